/*
 * Refreshes one webcam widget: onPreExecute shows the spinner, doInBackground asks for the webcam
 * JSON and builds a Webcam, which also downloads the picture on the worker thread, and
 * onPostExecute shows the picture or the error state. m_webcam is the only value passed from the
 * worker thread to the UI thread, and it stays null on failure. Each refresh needs a new instance.
 */
package com.velnemex.meteonews.tv.widget.webcam;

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

public class WebcamRefreshTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "WebcamRefreshTask";
	
	private Context m_context;
	private String m_geonameID;
	private AppWidgetManager m_appWidgetManager;
	private int m_appWidgetId; 
	private RemoteViews m_remoteViews;
	private Webcam m_webcam;
	
	public WebcamRefreshTask(Context context, String geonameID,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		m_context = context;
		m_geonameID = geonameID;
		m_appWidgetManager = appWidgetManager;
		m_appWidgetId = appWidgetId;
		m_remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_webcam); 
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "doInBackground()");
		// Cleared first so a failed run can't show an earlier picture.
		m_webcam = null;
		
		HttpClient client = new DefaultHttpClient(); // Create HTTP Client
		String webcamUrl = MeteonewsGlobal.getWebcamURL(m_geonameID);
		// With no URL no request is made, m_webcam stays null, and the error state is shown; the
		// client is still shut down below.
		if (webcamUrl != null) {
			HttpGet httpget = new HttpGet(webcamUrl);
			try {
				httpget.addHeader("accept-language", Locale.getDefault().getLanguage());
				HttpResponse response = client.execute(httpget); // Execute HTTP Get Request
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
	
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					String json = EntityUtils.toString(entity, "UTF-8");
					JSONObject j = new JSONObject(json);
					// The Webcam constructor performs the image download, so it has to stay inside
					// doInBackground, off the UI thread.
					m_webcam = new Webcam(j);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		client.getConnectionManager().shutdown();

		return null;
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute()");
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
		Log.d(TAG, "onPostExecute()");
		if (m_remoteViews != null) {
			Intent updateWidgetIntent = new Intent(m_context, WebcamWidgetProvider.class);
		    updateWidgetIntent.setAction(WebcamWidgetProvider.ACTION_WIDGET_UPDATE);
			// Request code 0 with the provider's update action; clicking broadcasts to
			// WebcamWidgetProvider, which refreshes every webcam instance.
			PendingIntent updateWidgetPendingIntent = PendingIntent.getBroadcast(m_context, 0, updateWidgetIntent, 0);
			m_remoteViews.setOnClickPendingIntent(R.id.buttonRefresh, updateWidgetPendingIntent);
			
			m_remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
			
			// The refresh button stays hidden on Google TV devices
			if (!m_context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
				m_remoteViews.setViewVisibility(R.id.buttonRefresh, View.VISIBLE);
			}
			
			// Without its picture the webcam shows the error state too.
			if (m_webcam != null && m_webcam.m_webcamBitmap != null) {
				m_remoteViews.setTextViewText(R.id.textBigLocation, m_webcam.m_description);
				Log.d(TAG, "bitmap width = " + m_webcam.m_webcamBitmap.getWidth());
				Log.d(TAG, "bitmap height = " + m_webcam.m_webcamBitmap.getHeight());
				m_remoteViews.setImageViewBitmap(R.id.imageWebcam, m_webcam.m_webcamBitmap);
				// Visibility is set again because an earlier failed run may have left the image
				// view GONE on this same layout.
				m_remoteViews.setViewVisibility(R.id.imageWebcam, View.VISIBLE);
			} else {
				// No value due to error or network is not reachable => set all to default
				m_remoteViews.setTextViewText(R.id.textBigLocation, "");
				m_remoteViews.setViewVisibility(R.id.imageWebcam, View.GONE);
				// The error text was hidden in onPreExecute, so it shows only when this run
				// failed.
				m_remoteViews.setViewVisibility(R.id.textError, View.VISIBLE);
			}
			
			m_appWidgetManager.updateAppWidget(m_appWidgetId, m_remoteViews);
		}
		super.onPostExecute(result);
	}
	
}
