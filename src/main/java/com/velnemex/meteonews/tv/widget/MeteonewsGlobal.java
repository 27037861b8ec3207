/*
 * Builds request URLs for the weather JSON API from a shared base address and fetches remote
 * resources from it. The URL helpers only join strings, while getWebcamURL and downloadBitmap
 * block on network I/O and turn every failure into a null result. Each helper reads URL_BASE when
 * it is called, so changing it affects all URLs built afterwards.
 */
package com.velnemex.meteonews.tv.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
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

public class MeteonewsGlobal
{
	public static final String JSON_ROOT = "/api/v2";
	/**
	 * Read on every call, so reassigning it redirects every URL built later, including the webcam
	 * link, which is URL_BASE plus a path from the server.
	 */
	public static String URL_BASE = "http://weather.example";

	//------------------------------------------------------------------------------------------------------
	public static String getCityOverviewURL(String geonameID)
	{
		// For geonameID "123" this gives URL_BASE followed by "/api/v2/cities/123/overview.json";
		// the ID is inserted as given, without encoding.
		return URL_BASE + JSON_ROOT + "/cities/" + geonameID + "/overview.json";
	}
	
	//------------------------------------------------------------------------------------------------------
	public static String getWebcamURL(String geonameID)
	{
		// Requests the API root and scans its "widgets" array for the first entry whose type is
		// "webcam", returning URL_BASE plus that widget's actions.overview path; a non-200 status,
		// no such widget, or any protocol, I/O or JSON error gives null.
		HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpRequest = new HttpGet(URL_BASE + JSON_ROOT);
		
		try
		{
			// Asks the server for text in the device language, for example "de".
			httpRequest.addHeader("accept-language", Locale.getDefault().getLanguage());
			
			HttpResponse response = httpclient.execute(httpRequest);
	        StatusLine statusLine = response.getStatusLine();
	        HttpEntity entity = response.getEntity();
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK)
	        {
	            String result = EntityUtils.toString(entity, HTTP.UTF_8);
	            JSONObject jsonRoot = new JSONObject(result);

	            JSONArray jsonWidgets = jsonRoot.getJSONArray("widgets");
	            for(int i=0; i<jsonWidgets.length(); ++i)
	            {
	            	JSONObject widget = jsonWidgets.getJSONObject(i);
	            	if(widget.getString("type").equals("webcam"))
	            	{
	            		return URL_BASE + widget.getJSONObject("actions").getString("overview");
	            	}
	            }
	            return null;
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
			// A finally block runs on every path, including the returns inside the try, so the
			// client's connections are released each time.
			httpclient.getConnectionManager().shutdown();
		}
		
		return null;
	}

	//------------------------------------------------------------------------------------------------------
	public static String getCitySearchURL(String cityToSearch)
	{
		try
		{
			// Form-encodes the name, so "New York" is sent as "New+York".
			return URL_BASE + JSON_ROOT + "/cities/search/?name=" + URLEncoder.encode(cityToSearch, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// Java platforms must support UTF-8, so this branch is not expected to run; if it did,
			// the name would be sent unencoded.
			return URL_BASE + JSON_ROOT + "/cities/search/?name=" + cityToSearch;
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	public static Bitmap downloadBitmap(String fromURL)
	{
		Bitmap bmp = null;
		
		try
		{
			URL url = new URL(fromURL);
			// The content object is cast to InputStream, and try-with-resources closes it once
			// decoding ends.
			try (InputStream in = (InputStream)url.getContent())
			{
				bmp = BitmapFactory.decodeStream(in);
			}
		}
		catch(Throwable t)
		{
			// Catching Throwable turns a malformed URL, a failed download, a failed cast or
			// running out of memory while decoding into a null return; decodeStream itself also
			// returns null for data it cannot decode.
			t.printStackTrace();
		}
		
		return bmp;
	}
}
