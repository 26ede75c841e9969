// Stand-in for the Facebook Audience Network SDK: the served SDK loads a dex file at run time, which
// the JVM cannot run.
package com.facebook.ads;

public class AdError {
}
