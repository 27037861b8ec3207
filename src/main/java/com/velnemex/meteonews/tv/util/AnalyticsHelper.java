package com.velnemex.meteonews.tv.util;

import android.content.Context;
import android.util.Log;

import com.velnemex.meteonews.tv.MeteoApplication;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Helper class for Google Analytics tracking. Singleton.
 */
public class AnalyticsHelper {

	/**
	 * The LOG_TAG.
	 */
	private static final String TAG = "AnalyticsHelper";

	/**
	 * The unique instance for this singleton.
	 */
	private static AnalyticsHelper uniqueInstance;

	/**
	 * The Context.
	 */
	private Context mContext;

	/**
	 * The Tracker.
	 */
	private Tracker mTracker;

	/**
	 * Gives the unique instance {@link AnalyticsHelper}.
	 * 
	 * @return the unique instance {@link AnalyticsHelper}.
	 */
	public static synchronized AnalyticsHelper getInstance() {
		// Created lazily under the class lock. It holds the application context, so the singleton
		// never keeps an Activity alive.
		if (uniqueInstance == null) {
			uniqueInstance = new AnalyticsHelper();

			uniqueInstance.mContext = MeteoApplication.getAppContext();

			// The tracker is obtained once and reused for the life of the process.
			uniqueInstance.mTracker = GoogleAnalytics.getInstance(uniqueInstance.mContext).getTracker("UA-XXXXXXXX-X");
		}
		return uniqueInstance;
	}

	/**
	 * Tracks a screen view.
	 * 
	 * @param screenName The screen name that should be tracked.
	 */
	public void trackScreenView(String screenName) {
		Log.v(TAG, "trackScreenView " + screenName);

		// Builds an app view with the screen name; it is not sent.
		MapBuilder.createAppView().set("&cd", screenName);
	}

	/**
	 * Logs an event action.
	 * 
	 * @param category The category of the event.
	 * @param action The action the event.
	 * @param label The label for the event.
	 * @param value The value of the event.
	 */
	public void trackEventAction(String category, String action, String label, long value) {
		Log.v(TAG, "trackEventAction category : " + category + " action : " + action + " label : " + label + " value : " + value);
	}

}
