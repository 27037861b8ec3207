/*
 * Configures a newly placed home-screen widget by leading the user through a chain of managed
 * dialogs. Picking the location choice updates the widget with "auto". Picking search sends the
 * entered name to CitySearchTask, which fills the shared m_cityList in the background;
 * onPostExecute then shows the adapter-backed result list or a no-result message, and picking a
 * city updates the widget with its geoname ID. Only these two picks set RESULT_OK with the widget
 * ID before finishing; finishing any other way leaves RESULT_CANCELED.
 */
package com.velnemex.meteonews.tv.widget.overview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewConfigureActivity extends Activity
{
	/**
	 * Dialog IDs for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes it every time it is shown.
	 */
	private static final int DIALOG_CREATION = 1;
	private static final int DIALOG_SEARCH_PROMPT = 2;
	private static final int DIALOG_SEARCHING = 3;
	private static final int DIALOG_SEARCH_RESULT = 4;
	private static final int DIALOG_SEARCH_NO_RESULT = 5;
	
	/**
	 * Bundle key that carries the search text from the prompt to the searching dialog.
	 */
	private static final String EXTRA_CITY_NAME = "ExtraCityName";
	private static final String EXTRA_CITY_LIST = "ExtraCityList";
	
	private int m_appWidgetId;
	/**
	 * Shared by CitySearchTask, which fills it, and CityListAdapter, which shows it; the result
	 * click handler looks up a city in it by list position.
	 */
	private ArrayList<City> m_cityList;
	private CityListAdapter m_cityListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		m_cityList = new ArrayList<City>();
		m_cityListAdapter = new CityListAdapter(this, m_cityList);
		// Set first so that leaving early, including the finish() below, cancels the widget
		// placement, as the app widget configuration contract expects.
		setResult(RESULT_CANCELED);

		showDialog(DIALOG_CREATION);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			m_appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a valid widget ID there is nothing to configure, so the activity closes.
		if(m_appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Resources r = getResources();
		String fromLocationText = r.getString(R.string.location);
		String fromSearchText = r.getString(android.R.string.search_go);
		// Index 0 is the location choice and index 1 the search choice, matching the which cases
		// in the item listener.
		final CharSequence[] creationChoices = {fromLocationText, fromSearchText};
		
		Dialog result;
		switch(id)
		{
		case DIALOG_CREATION:
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.city_search_title)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setItems(creationChoices, new Dialog.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case 0:
								{
									// "auto" is passed instead of a geoname ID when the location
									// choice is picked.
									OverviewWidgetProvider.updateWidget(OverviewConfigureActivity.this, "auto", AppWidgetManager.getInstance(OverviewConfigureActivity.this), m_appWidgetId);
									Intent resultValue = new Intent();
									resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
									setResult(RESULT_OK, resultValue);
									finish();
								} break;
							case 1:
								showDialog(DIALOG_SEARCH_PROMPT);
								break;
							}
						}
					})
				.create();
			break;
		case DIALOG_SEARCH_PROMPT:
			{
				final LayoutInflater inflater = (LayoutInflater)getSystemService (LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.city_search, null);

				result = new AlertDialog.Builder(this)
					.setTitle(R.string.city_search_title)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
						{ 
							public void onClick(DialogInterface dialog, int which)
							{
								EditText edit = (EditText)view.findViewById(R.id.editText);

								Bundle b = new Bundle();
								b.putString(EXTRA_CITY_NAME, edit.getText().toString());
								// The name travels in the Bundle because onPrepareDialog, which
								// starts the search, only sees the args given here.
								showDialog(DIALOG_SEARCHING, b);
							}
						})
					.setNegativeButton(android.R.string.cancel , new Dialog.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showDialog(DIALOG_CREATION);
							}
						})
					.create();
			}
			break;
		case DIALOG_SEARCHING:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setTitle(R.string.loading);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so it stays up until onPostExecute dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setMessage("empty");
			}
			break;
		case DIALOG_SEARCH_RESULT:
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.city_list_title)
				.setAdapter(m_cityListAdapter, new Dialog.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// which is the clicked list position, and it matches m_cityList
							// because the adapter wraps that same list.
							City city = m_cityList.get(which);
							OverviewWidgetProvider.updateWidget(OverviewConfigureActivity.this, city.m_geonameId, AppWidgetManager.getInstance(OverviewConfigureActivity.this), m_appWidgetId);
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
							setResult(RESULT_OK, resultValue);
							finish();
						}
					} )
				.setCancelable(false).setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showDialog(DIALOG_CREATION);
					}
				})
				.create();
			break;
		case DIALOG_SEARCH_NO_RESULT:
			// The message given at creation is replaced with R.string.no_result each time
			// onPrepareDialog runs.
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.no_result_title)
				.setCancelable(false)
				.setMessage("empty")
				.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showDialog(DIALOG_SEARCH_PROMPT);
					}
				})
				.create();
			break;
		default:
			result = super.onCreateDialog(id);
		}
	
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle arg)
	{
		switch(id)
		{
		// The search starts here and not in onCreateDialog because a managed dialog is built once
		// but prepared on every showDialog; arg must carry EXTRA_CITY_NAME, or getString would be
		// called on a null Bundle.
		case DIALOG_SEARCHING:
			CitySearchTask task = new CitySearchTask();
			task.execute(arg.getString(EXTRA_CITY_NAME));

			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.loading));
			break;
		case DIALOG_SEARCH_RESULT:
			// The cached result dialog reuses the same adapter, so the adapter is told that the
			// list changed since it was last shown.
			m_cityListAdapter.notifyDataSetChanged();
			break;
		case DIALOG_SEARCH_NO_RESULT:
			AlertDialog alert = (AlertDialog)dialog;
			alert.setMessage(getString(R.string.no_result));
			break;
		}
		super.onPrepareDialog(id, dialog, arg);
	}

	//------------------------------------------------------------------------------------------------------
	private class CitySearchTask extends AsyncTask<String, Void, Void>
	{
		private String m_cityName;
		
		@Override
		protected Void doInBackground(String... args)
		{
			// Kept so onPostExecute can pass the name on to the no-result dialog.
			m_cityName = args[0];

			HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpRequest = new HttpGet(MeteonewsGlobal.getCitySearchURL(m_cityName));
	        
	        // Cleared before the request so results from an earlier search never mix in; after a
	        // non-200 status the list stays empty, and after an error it may be empty or partial.
	        m_cityList.clear();
	        
			try
			{
				httpRequest.addHeader("accept-language", Locale.getDefault().getLanguage());
				
				HttpResponse response = httpclient.execute(httpRequest);
		        StatusLine statusLine = response.getStatusLine();
		        HttpEntity entity = response.getEntity();
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK)
		        {
		            String result = EntityUtils.toString(entity, HTTP.UTF_8);
		            JSONObject jsonRoot = new JSONObject(result);
		            
		            JSONArray jsonCities = jsonRoot.getJSONArray("cities");
		            for(int i=0; i<jsonCities.length(); ++i)
		            {
		            	JSONObject jsonCity = jsonCities.getJSONObject(i);
		            	City city = new City(jsonCity);
		            	// City parsing tolerates missing keys, so each object in the array adds an
		            	// entry even if some of its fields are null.
		            	m_cityList.add(city);
		            }
		        }
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// onPostExecute runs on the UI thread, so dialogs can be switched here.
			dismissDialog(DIALOG_SEARCHING);
			// An empty list, whether from no matches, a non-200 status or an error, leads to the
			// no-result dialog, whose OK returns to the prompt.
			if(m_cityList.size() > 0)
			{
				showDialog(DIALOG_SEARCH_RESULT);
			}
			else
			{
				Bundle b = new Bundle();
				b.putString(EXTRA_CITY_NAME, m_cityName);
				showDialog(DIALOG_SEARCH_NO_RESULT, b);
			}
			super.onPostExecute(result);
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	private class CityListAdapter extends ArrayAdapter<City>
	{
		public CityListAdapter(Context context, List<City> objects)
		{
			super(context, android.R.layout.simple_list_item_2, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// Reuses the recycled row the list passes in, and inflates simple_list_item_2 only
			// when there is none.
			if(v == null) 
			{
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(android.R.layout.simple_list_item_2, null);
			}
			City c = getItem(position);

			TextView tv1 = (TextView)v.findViewById(android.R.id.text1);
			TextView tv2 = (TextView)v.findViewById(android.R.id.text2);

			// Colors are ARGB: opaque white for the name and opaque mid-gray, 0x80 in each
			// channel, for the description.
			tv1.setTextColor(0xFFFFFFFF);
			tv1.setText(c.m_name);
			tv2.setTextColor(0xFF808080);
			tv2.setText(c.m_description);
			return v;
		}
	}
}
