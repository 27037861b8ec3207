/*
 * Keeps one overview home-screen widget showing a city's current weather and five day columns,
 * from a single JSON request. The constructor builds the RemoteViews, and the AsyncTask callbacks
 * then run in order: onPreExecute shows the progress bar, doInBackground fetches and parses into
 * m_overview, and onPostExecute fills or clears the views and re-wires the click intents.
 * m_overview is the only state passed from the worker thread to the UI thread. A fresh instance is
 * needed for each refresh, because an AsyncTask runs only once.
 */
package com.velnemex.meteonews.tv.widget.overview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewRefreshTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "OverviewRefreshTask";
	
	/**
	 * Fixed pause after a successful parse, so the progress bar stays visible for at least two
	 * seconds.
	 */
	private static final int DELAY_MILLIS = 2000;
	
	/**
	 * One row per forecast column, each holding the ids of the day label, icon, maximum
	 * temperature and minimum temperature; forecast i fills row i, so at most five forecasts fit.
	 */
	private static final int[][] COLUMN_IDS = new int[][] {
		{R.id.textDay1, R.id.imageDay1, R.id.textTempMaxDay1, R.id.textTempMinDay1},
		{R.id.textDay2, R.id.imageDay2, R.id.textTempMaxDay2, R.id.textTempMinDay2},
		{R.id.textDay3, R.id.imageDay3, R.id.textTempMaxDay3, R.id.textTempMinDay3},
		{R.id.textDay4, R.id.imageDay4, R.id.textTempMaxDay4, R.id.textTempMinDay4},
		{R.id.textDay5, R.id.imageDay5, R.id.textTempMaxDay5, R.id.textTempMinDay5},
	}; 
	
	private Context m_context;
	private String m_geonameID;
	private AppWidgetManager m_appWidgetManager;
	private int m_appWidgetId; 
	private RemoteViews m_remoteViews;
	/**
	 * Set on the worker thread and read in onPostExecute; it stays null on any network, status or
	 * parse failure, which selects the error display.
	 */
	private Overview m_overview;
	
	public OverviewRefreshTask(Context context, String geonameID,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		m_context = context;
		m_geonameID = geonameID;
		m_appWidgetManager = appWidgetManager;
		m_appWidgetId = appWidgetId;
		// The same RemoteViews is pushed in both onPreExecute and onPostExecute, so visibility
		// changes made first carry into the final update unless they are reset there.
		m_remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_overview); 
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "[" + m_appWidgetId + "," + m_geonameID + "] doInBackground()");
		// Reset first, so a failed request never shows data left over from earlier.
		m_overview = null;
		
		HttpClient client = new DefaultHttpClient(); // Create HTTP Client
		String overviewUrl = MeteonewsGlobal.getCityOverviewURL(m_geonameID);
		HttpGet httpget = new HttpGet(overviewUrl);
		try {
			// Asks the server to answer in the device language, for example "fr" on a
			// French-locale device.
			httpget.addHeader("accept-language", Locale.getDefault().getLanguage());
			HttpResponse response = client.execute(httpget); // Execute HTTP Get Request
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();

			// Any other status leaves m_overview null, which yields the error layout rather than
			// partial data.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(entity, "UTF-8");
				JSONObject j = new JSONObject(json);
				m_overview = new Overview(j);
				// Short pause before the result is shown
				try {
					Thread.sleep(DELAY_MILLIS);
				} catch (Exception e) {};
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every caught failure, releasing the connections of this
			// one-shot client.
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "[" + m_appWidgetId + "," + m_geonameID + "] onPreExecute()");
		// Runs on the UI thread before doInBackground, so the user sees the spinner while the
		// request is running.
		if (m_remoteViews != null) {
			m_remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
			m_remoteViews.setViewVisibility(R.id.buttonRefresh, View.GONE);
			m_remoteViews.setViewVisibility(R.id.textError, View.GONE);
			m_appWidgetManager.updateAppWidget(m_appWidgetId, m_remoteViews);
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.d(TAG, "[" + m_appWidgetId + "," + m_geonameID + "] onPostExecute()");
		if (m_remoteViews != null) {
			Intent updateWidgetIntent = new Intent(m_context, OverviewWidgetProvider.class);
		    updateWidgetIntent.setAction(OverviewWidgetProvider.ACTION_WIDGET_UPDATE);
			// Both PendingIntents use request code 0, but they carry different actions, so the
			// system keeps them as two separate intents.
			PendingIntent updateWidgetPendingIntent = PendingIntent.getBroadcast(m_context, 0, updateWidgetIntent, 0);
			Log.d(TAG, "updateWidgetPendingIntent = " + updateWidgetPendingIntent);
			m_remoteViews.setOnClickPendingIntent(R.id.buttonRefresh, updateWidgetPendingIntent);
			
			Intent openAppIntent = new Intent(m_context, OverviewWidgetProvider.class);
			openAppIntent.setAction(OverviewWidgetProvider.ACTION_WIDGET_OPEN_APP);
			PendingIntent openAppPendingIntent = PendingIntent.getBroadcast(m_context, 0, openAppIntent, 0);
			Log.d(TAG, "openAppPendingIntent = " + openAppPendingIntent);
			// A click anywhere on the main layout broadcasts the open-app action, which the
			// provider turns into a launch of the splash activity.
			m_remoteViews.setOnClickPendingIntent(R.id.mainLayout, openAppPendingIntent);
			
			m_remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
			m_remoteViews.setViewVisibility(R.id.buttonRefresh, View.VISIBLE);
			
			// Drawable names are built from the day or night flag plus the atmosphere value, for
			// example daytime with atmosphere "x" looks up big_day_x; getIdentifier returns 0 when
			// no such drawable exists.
			if (m_overview != null) {
				if (m_overview.m_daytime) {
					m_remoteViews.setImageViewResource(R.id.imageBig, m_context.getResources().getIdentifier(
							"big_day_" + m_overview.m_atmosphereBig, "drawable", m_context.getPackageName()));
				} else {
					m_remoteViews.setImageViewResource(R.id.imageBig, m_context.getResources().getIdentifier(
							"big_night_" + m_overview.m_atmosphereBig, "drawable", m_context.getPackageName()));
				}
				m_remoteViews.setTextViewText(R.id.textBigTemp, m_overview.m_temp);
				m_remoteViews.setTextViewText(R.id.textBigLocation, m_overview.m_description);
	
				// Loops over the parsed forecasts rather than the five rows, so columns beyond the
				// forecast count keep whatever they showed before.
				for (int i = 0; i < m_overview.m_forecasts.size(); i++) {
					Overview.Forecast f = m_overview.m_forecasts.get(i);
					m_remoteViews.setTextViewText(COLUMN_IDS[i][0], f.m_displayDate);
					if (f.m_daytime) {
						m_remoteViews.setImageViewResource(COLUMN_IDS[i][1], m_context.getResources().getIdentifier(
								"mini_day_" + f.m_atmosphere, "drawable", m_context.getPackageName()));
					} else {
						m_remoteViews.setImageViewResource(COLUMN_IDS[i][1], m_context.getResources().getIdentifier(
								"mini_night_" + f.m_atmosphere, "drawable", m_context.getPackageName()));
					} 
					m_remoteViews.setTextViewText(COLUMN_IDS[i][2], f.m_maxTemp);
					m_remoteViews.setTextViewText(COLUMN_IDS[i][3], f.m_minTemp);
				}
			} else {
				// No value due to error or network is not reachable => set all to default
				m_remoteViews.setImageViewResource(R.id.imageBig, 0);
				m_remoteViews.setTextViewText(R.id.textBigTemp, "");
				m_remoteViews.setTextViewText(R.id.textBigLocation, "");
				// Day columns
				for (int i = 0; i < COLUMN_IDS.length; i++) {
					m_remoteViews.setTextViewText(COLUMN_IDS[i][0], "");
					m_remoteViews.setImageViewResource(COLUMN_IDS[i][1], 0);
					m_remoteViews.setTextViewText(COLUMN_IDS[i][2], "");
					m_remoteViews.setTextViewText(COLUMN_IDS[i][3], "");
				}
				m_remoteViews.setViewVisibility(R.id.textError, View.VISIBLE);
			}
			
			// A single push applies all the accumulated changes to the given widget instance.
			m_appWidgetManager.updateAppWidget(m_appWidgetId, m_remoteViews);
		}
		super.onPostExecute(result);
	}
	
}
