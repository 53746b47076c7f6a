// Stand-in for the Crashlytics crash reporter: plain, it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
