/*
 * Robolectric tests of the mixing screen that run the host's ffmpeg to produce real audio. setUp
 * gives each test a fresh native library folder, an in-memory media provider with a single
 * 61-second tone song, and a record of every MediaPlayer created. open() reaches the screen
 * through the song list as a user does, and make() types a name and presses make. While background
 * work runs, tests poll with await, which keeps idling the main looper. They then check dialogs,
 * toasts, saved files and intents, and that every player reached END.
 */
package in.belnenix.djnamemixer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mixing runs the app's ffmpeg stand-in, which hands on to Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class MixingTest {

    /**
     * A fresh folder is made before each test and deleted after it; setUp points the app's native
     * library directory there.
     */
    @Rule
    public TemporaryFolder nativeLibraryDir = new TemporaryFolder();

    /**
     * The app saves mixes here, and its data subfolder holds one voice mp3 for each name.
     */
    File mixes = new File(Environment.getExternalStorageDirectory(), "BelneNix.in");
    ListsTest.MediaRows media;
    File song;
    /**
     * The create listener set in setUp fills this list.
     */
    List<MediaPlayer> players = new ArrayList<>();

    /**
     * Writes a sine tone of the given length with the host's ffmpeg; the extension picks the
     * format, -y overwrites any file already there, and a non-zero exit fails the test.
     */
    static void tone(File out, int seconds) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=duration=" + seconds, out.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    /**
     * Polls up to 1200 times at 50 ms each, about 60 s, idling the main looper each time so
     * callbacks posted from background threads run; the test fails if done is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean shows(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only when the latest alert dialog is showing with exactly this message; a null
        // message compares as "null".
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    File[] mixed() {
        // Mixes are told apart by names ending in "-song.mp3"; listFiles gives null if the folder
        // does not exist.
        return mixes.listFiles((folder, name) -> name.endsWith("-song.mp3"));
    }

    @Before
    public void setUp() throws Exception {
        ListsTest.dataFolder();
        // FileProvider keeps the storage roots it first saw; each test here has storage of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getRoot().getPath();
        media = Robolectric.setupContentProvider(ListsTest.MediaRows.class, "media");
        // Sees every MediaPlayer constructed, so assertPlayersReleased can check all of them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        song = media.song("song.mp3", "Song", "Ann", 61000);
        tone(song, 61);
        // The shadow player only plays sources it has media info for; this one reports 61000 ms
        // for the song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(song)),
                new ShadowMediaPlayer.MediaInfo(61000, 0));
    }

    /** Chooses the song in the list, as the user does, and opens the mixing screen it starts. */
    mixing open() {
        lists songs = Robolectric.buildActivity(lists.class).setup().get();
        ((ListView) songs.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // mixing is built with the intent lists started, so it gets exactly what lists put into
        // it.
        return Robolectric.buildActivity(mixing.class, shadowOf(songs).getNextStartedActivity()).setup().get();
    }

    /** Makes the mix of the name, whose voice is in the app's cache when cached. */
    mixing make(String name, boolean cached) throws Exception {
        mixing activity = open();
        if (cached) {
            // A 1-second tone at data/<name>.mp3 lets the app find the voice without downloading
            // it.
            tone(new File(mixes, "data/" + name + ".mp3"), 1);
        }
        ((EditText) activity.findViewById(R.id.edit_t)).setText(name);
        activity.findViewById(R.id.make).performClick();
        return activity;
    }

    static void assertOpens(Intent view, String path) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        // Files are shared through FileProvider under its "external" root, with the path taken
        // relative to external storage.
        assertEquals(Uri.parse("content://in.belnenix.djnamemixer/external/" + path), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    void assertPlayersReleased() {
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void showsTheChosenSongAndPlaysIt() {
        mixing activity = open();
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.selectedFileName)).getText().toString());
        activity.findViewById(R.id.sec_play).performClick();
        assertOpens(shadowOf(activity).getNextStartedActivity(), "song.mp3");
    }

    @Test
    public void makesSavesAndPlaysTheMix() throws Exception {
        mixing activity = make("DJ", true);
        // For the 61-second song the dialog reads "Save the Mixing 2"; the unreadable song in the
        // next test reads 20.
        await(() -> shows("Save the Mixing 2"));
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> shows("Saving Complete..."));

        File mix = mixed()[0];
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(mix)) {
            in.read(head);
        }
        // The saved mix starts with an ID3 tag header.
        assertArrayEquals("ID3".getBytes(), head);
        // The app registers the mix with the media provider, so the last inserted row carries its
        // absolute path.
        assertEquals(mix.getAbsolutePath(), media.rows.get(media.rows.size() - 1).getAsString("_data"));

        // The positive button of the completion dialog opens the mix in a player.
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertOpens(shadowOf(activity).getNextStartedActivity(), "BelneNix.in/" + mix.getName());
        assertPlayersReleased();
    }

    @Test
    public void aSongThePlayerCannotReadIsMixedAsTenMinutes() throws Exception {
        // The player now fails on this source, so the app cannot read the duration, toasts and
        // mixes as if the song were ten minutes long.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(song)), new IOException());
        make("DJ", true);
        await(() -> shows("Save the Mixing 20"));
        assertEquals("0 Duration! Limited to 10 minute.", ShadowToast.getTextOfLatestToast());
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> shows("Saving Complete..."));
    }

    @Test
    public void stopEndsTheMixAndDeletesIt() throws Exception {
        make("DJ", true);
        await(() -> shows("Save the Mixing 2"));
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Waits up to 600 × 20 ms = 12 s for the mix file to appear, so Stop arrives while ffmpeg
        // is still writing.
        for (int i = 0; i < 600 && mixed().length == 0; i++) {
            Thread.sleep(20);
        }
        // The latest dialog is the progress dialog, and its negative button stops the mix.
        MainActivityTest.click((ProgressDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        await(() -> "Incompleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, mixed().length);
    }

    @Test
    public void aNameThatLeavesTheDataFolderIsRefused() throws Exception {
        // "../x" would point outside the data folder, so the app toasts and shows no dialog.
        make("../x", false);
        assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNetworkTheNameIsSpoken() throws Exception {
        mixing activity = make("DJ R&B", false);
        // The name is URL-encoded: the space becomes %20 and & becomes %26, followed by a literal
        // '&'.
        assertTrue(activity.convertArgs[3].endsWith("DJ%20R%26B&"));
        await(() -> activity.tts != null);
        assertEquals("No Network Connection! Making low Quality Voice", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech speech = shadowOf(activity.tts);
        // The shadow engine never calls onInit itself, so the test reports that it is ready.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("DJ R&B", speech.getLastSynthesizeToFileText());
        // The speech engine writes the wav, which then plays.
        File wav = speech.getLastSynthesizeToFile();
        // Writes a real 1-second tone where the engine was asked to write the wav.
        tone(wav, 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Moves the main looper's clock 5 s forward so delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(speech.isShutdown());
        await(() -> shows("Save the Mixing 2"));
        // The spoken voice is saved as data/singeltone.mp3.
        assertTrue(new File(mixes, "data/singeltone.mp3").length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertPlayersReleased();
    }

    /** Answers each request with the first bytes of a chunk, then hangs up. */
    static void breakOff(ServerSocket server) {
        while (true) {
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                }
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nnot".getBytes());
            } catch (IOException closed) {
                return;
            }
        }
    }

    @Test
    public void aDownloadThatBreaksOffIsNotKeptAsTheName() throws Exception {
        // Port 0 takes any free port, and the server listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> breakOff(server)).start();
            mixing activity = open();
            // Points the app's voice download at the local server, with the name appended after
            // "?name=".
            activity.decodedAdsId = "http://localhost:" + server.getLocalPort() + "/?name=";
            ((EditText) activity.findViewById(R.id.edit_t)).setText("DJ");
            activity.findViewById(R.id.make).performClick();
            await(() -> activity.tts != null);
            // Once tts exists the app has moved on to speech, and the truncated download must not
            // be kept as the name's voice.
            assertFalse(new File(mixes, "data/DJ.mp3").exists());
        }
    }

    @Test
    public void nativeAdIsBoundOnlyWhenInstalledFromThePlayStore() {
        // Without a Play Store installer, the container gets no ad view.
        assertEquals(0, ((ViewGroup) open().findViewById(R.id.native_ad_container)).getChildCount());
        MainActivityTest.installFromPlayStore();
        mixing activity = open();
        ViewGroup container = activity.findViewById(R.id.native_ad_container);
        assertEquals(container.getChildAt(0), activity.findViewById(R.id.native_ad_title).getParent());
    }
}
