/*
 * Stand-in for Google's Analytics v3 tracker (see GoogleAnalytics): it sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {
}
