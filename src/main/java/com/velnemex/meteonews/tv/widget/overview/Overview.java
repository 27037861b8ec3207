/*
 * Turns a city overview JSON object into current observations plus a list of daily forecasts.
 * Every key is read in its own try block, so an absent key leaves the Java default: null strings,
 * 0 atmosphere codes and false daytime.
 */
package com.velnemex.meteonews.tv.widget.overview;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Overview
{
	public String m_geonameId;
	public String m_description;
	public int m_atmosphereBig;
	public boolean m_daytime;
	public String m_temp;
	/**
	 * Stays null when "forecasts" is missing; otherwise it holds one entry per array element, in
	 * array order.
	 */
	public ArrayList<Forecast> m_forecasts;
	
	//------------------------------------------------------------------------------------------------------
	public class Forecast
	{
		public String m_displayDate;
		public int m_atmosphere;
		public boolean m_daytime;
		public String m_minTemp;
		public String m_maxTemp;
	}

	//------------------------------------------------------------------------------------------------------
	public Overview(JSONObject overviewSource)
	{
		try
		{
			m_geonameId = overviewSource.getString("geonameId");
		}
		catch(JSONException e)
		{
		}

		try
		{
			m_description = overviewSource.getString("description");
		}
		catch(JSONException e)
		{
		}
		
		try
		{
			// If "observations" is missing, the throw skips all three fields below together.
			JSONObject observations = overviewSource.getJSONObject("observations");
			try
			{
				m_atmosphereBig = observations.getInt("atmosphereBig");
			}
			catch(JSONException e){}

			try
			{
				m_daytime = observations.getBoolean("daytime");
			}
			catch(JSONException e){}

			try
			{
				m_temp = observations.getString("temp");
			}
			catch(JSONException e){}
		}
		catch(JSONException e){}
		
		try
		{
			JSONArray forecastArr = overviewSource.getJSONArray("forecasts");
			// Created only after the array is found, so null means there was no "forecasts" key,
			// while an empty list means the array was empty.
			m_forecasts = new ArrayList<Overview.Forecast>();
			
			for(int i=0; i<forecastArr.length(); ++i)
			{
				// An element that is not an object throws out to the outer catch, ending the loop
				// but keeping the forecasts added so far.
				JSONObject forecast = forecastArr.getJSONObject(i);
				Forecast forecastObject = new Forecast();

				try
				{
					forecastObject.m_displayDate = forecast.getString("displayDate");
				}
				catch(JSONException e){}
				try
				{
					forecastObject.m_atmosphere = forecast.getInt("atmosphere");
				}
				catch(JSONException e){}
				try
				{
					forecastObject.m_daytime = forecast.getBoolean("daytime");
				}
				catch(JSONException e){}
				
				String temp = null;
				String tempMin = null;
				String tempMax = null;
				
				try
				{
					temp = forecast.getString("temp");
				}
				catch(JSONException e){}
				try
				{
					tempMin = forecast.getString("tempMin");
				}
				catch(JSONException e){}
				try
				{
					tempMax = forecast.getString("tempMax");
				}
				catch(JSONException e){}
				
				// A single "temp" wins and fills both bounds, so temp "12" gives min = max = "12";
				// otherwise both "tempMin" "8" and "tempMax" "15" are needed, and if either is
				// missing both bounds stay null.
				if(temp != null)
				{
					forecastObject.m_maxTemp = temp;
					forecastObject.m_minTemp = temp;
				}
				else if(tempMax != null && tempMin != null)
				{
					forecastObject.m_maxTemp = tempMax;
					forecastObject.m_minTemp = tempMin;
				}

				m_forecasts.add(forecastObject);
			}
		}
		catch(JSONException e){}
	}
}
