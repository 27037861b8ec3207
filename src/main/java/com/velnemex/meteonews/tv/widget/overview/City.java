/*
 * Holds one city search result parsed from a JSON object and lets it pass between components as a
 * Parcelable. Each field is parsed separately, so a missing or malformed key leaves only that
 * field null.
 */
package com.velnemex.meteonews.tv.widget.overview;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class City implements Parcelable
{
	public String m_geonameId;
	public String m_regionCode;
	public String m_href;
	public String m_name;
	public String m_description;

	//------------------------------------------------------------------------------------------------------
	public City(JSONObject citySource)
	{
		try
		{
			m_href = citySource.getString("href");
			// For href "/api/v2/cities/2657896/details.json" the ID starts at 7 + 8 = 15 and ends
			// where "/details.json" begins, giving "2657896".
			int dataPrefixLen = MeteonewsGlobal.JSON_ROOT.length() + 8;
			int jsonPostfixIdx = m_href.indexOf("/details.json");
			// If "/details.json" is absent, indexOf returns -1 and substring throws; the catch
			// then leaves m_geonameId null while m_href keeps its value.
			m_geonameId = m_href.substring(dataPrefixLen, jsonPostfixIdx);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			m_name = citySource.getString("name");
		}
		catch(JSONException e)
		{
		}

		try
		{
			m_regionCode = citySource.getString("regionCode");
		}
		catch(JSONException e)
		{
		}

		try
		{
			m_description = citySource.getString("description");
		}
		catch(JSONException e)
		{
		}
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1)
	{
		// The write order must match the read order in City(Parcel); reordering only one side
		// would put values into the wrong fields.
		out.writeString(m_geonameId);
		out.writeString(m_href);
		out.writeString(m_name);
		out.writeString(m_regionCode);
		out.writeString(m_description);
	};

	public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>()
	{
		public City createFromParcel(Parcel in)
		{
			return new City(in);
		}

		public City[] newArray(int size)
		{
			return new City[size];
		}
	};

	//------------------------------------------------------------------------------------------------------
	private City(Parcel in)
	{
		// Reads the fields back in exactly the order writeToParcel wrote them.
		m_geonameId = in.readString();
		m_href = in.readString();
		m_name = in.readString();
		m_regionCode = in.readString();
		m_description = in.readString();
	}
}
