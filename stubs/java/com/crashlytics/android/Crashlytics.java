// Stand-in for Crashlytics (crash reports; not served): a kit that Fabric.with takes and that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
