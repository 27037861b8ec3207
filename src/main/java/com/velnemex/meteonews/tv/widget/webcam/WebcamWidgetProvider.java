/*
 * Starts a WebcamRefreshTask for each instance of the webcam widget, both on system updates and on
 * the custom refresh broadcast from the widget's button. The city id is always the fixed string
 * "auto", so unlike the overview widget nothing per instance is stored. Other broadcasts fall
 * through to the base class.
 */
package com.velnemex.meteonews.tv.widget.webcam;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WebcamWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "MeteonewsWebcamWidgetProvider";
    
    /**
     * The same text as the overview provider's action, but refresh intents target each provider
     * class explicitly, so each provider receives only its own refresh broadcasts.
     */
    public static String ACTION_WIDGET_UPDATE = "ActionWidgetUpdate";
    public static String EXTRA_WIDGET_ID = "ExtraWidgetId";
    public static String EXTRA_GEONAME_ID = "ExtraGeonameId";
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate");
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Update datas
			WebcamRefreshTask refreshTask = new WebcamRefreshTask(context, "auto", appWidgetManager, appWidgetIds[i]);
			refreshTask.execute();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d(TAG, "onReceive: " + action);
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (ACTION_WIDGET_UPDATE.equals(action)) {
			// Refresh all the widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Looks up every live instance of this provider, because the broadcast carries no
			// widget id.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WebcamWidgetProvider.class));
			for (int i = 0; i < appWidgetIds.length; i++) {
				// Update datas
				WebcamRefreshTask refreshTask = new WebcamRefreshTask(context, "auto", AppWidgetManager.getInstance(context), appWidgetIds[i]);
				refreshTask.execute();
			}
		} else {
			// Lets the base class dispatch the standard widget broadcasts, including the one that
			// leads to onUpdate.
			super.onReceive(context, intent);
		}
	}

}
