/*
 * Handles the overview widget's system updates and the custom broadcasts sent from its refresh
 * button and main layout. Each widget instance's city id lives in shared preferences under
 * "prefix_" plus the widget id; instances with no stored id are skipped. Refreshing goes through
 * updateWidget, which writes the id back and starts a new OverviewRefreshTask.
 */
package com.velnemex.meteonews.tv.widget.overview;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velnemex.meteonews.tv.ui.SplashActivity;

public class OverviewWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "MeteonewsOverviewWidgetProvider";
    
    /**
     * Action strings used by OverviewRefreshTask for its click intents; because those intents name
     * this class explicitly, matching strings in other providers don't collide with these.
     */
    public static String ACTION_WIDGET_UPDATE = "ActionWidgetUpdate";
    public static String ACTION_WIDGET_OPEN_APP = "ActionWidgetOpenApp";
    public static String EXTRA_WIDGET_ID = "ExtraWidgetId";
    public static String EXTRA_GEONAME_ID = "ExtraGeonameId";
    
    private static final String PREFS_NAME = "com.velnemex.meteonews.widget.overview.OverviewWidgetProvider";
    /**
     * Preference keys are this prefix followed by the widget id, for example widget 42 is stored
     * as prefix_42.
     */
    private static final String PREF_PREFIX_KEY = "prefix_";
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate...");
		
		// Update all sub-widgets
		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.d(TAG, "   => " + appWidgetIds[i]); 
			// A null result means no city was ever saved for this instance, so it is left
			// untouched.
			String geonameId = loadGeonameIdPref(context, appWidgetIds[i]);
			if (geonameId != null) {
				updateWidget(context, geonameId, appWidgetManager, appWidgetIds[i]);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d(TAG, "onReceive: " + action + "...");
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// The extra defaults to the invalid id, so a broadcast without a widget id does
			// nothing.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (ACTION_WIDGET_UPDATE.equals(action)) {
			// Refresh all the widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The refresh button refreshes every instance of this provider, not only the one that
			// was clicked.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, OverviewWidgetProvider.class));
			for (int i = 0; i < appWidgetIds.length; i++) {
				Log.d(TAG, "   => " + appWidgetIds[i]); 
				String geonameId = loadGeonameIdPref(context, appWidgetIds[i]);
				if (geonameId != null) {
					updateWidget(context, geonameId, AppWidgetManager.getInstance(context), appWidgetIds[i]);
				}
			}
		} else if (ACTION_WIDGET_OPEN_APP.equals(action)) {
			// Launch the activity
			Intent activityIntent = new Intent(context, SplashActivity.class);
			// Needed because the activity is started from a receiver context, which has no task of
			// its own.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
		} else {
			// Standard widget broadcasts, such as the periodic update, reach onUpdate through the
			// base class.
			super.onReceive(context, intent);
		}
	}
	
	/**
	 * Saves the city id before starting the task, so later onUpdate or refresh broadcasts can find
	 * it; execute is called on the calling thread, which the AsyncTask API requires to be the main
	 * thread.
	 */
	public static void updateWidget(Context context, String geonameId, AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateWidget: " + appWidgetId + "," + geonameId);
		
		// Store preference and id
		saveGeonameIdPref(context, appWidgetId, geonameId);
		
		// Launch update datas task
		OverviewRefreshTask refreshTask = new OverviewRefreshTask(context, geonameId, appWidgetManager, appWidgetId);
		refreshTask.execute();
	}

	public static void saveGeonameIdPref(Context context, int appWidgetId, String geonameId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, geonameId);
		// commit writes the value before returning, so the id is stored by the time the task
		// starts.
		prefs.commit();
	}

	static String loadGeonameIdPref(Context context, int appWidgetId) {
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
	    // Returns null when no value was saved for this widget id.
	    return prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
	}

}
