package com.velnemex.meteonews.tv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnemex.meteonews.tv.MeteoApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to save and get cookies contained in a {@link SharedPreferences}. Singleton.
 */
public class PrefsHelper {

	private static final String TAG = "PrefsHelper";

	/**
	 * The unique instance for this singleton.
	 */
	private static PrefsHelper uniqueInstance;

	/**
	 * The Shared Preferences.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * The Shared Preferences Editor.
	 */
	private SharedPreferences.Editor mSharedPreferencesEditor;

	/**
	 * The Context.
	 */
	private Context mContext;

	/**
	 * Gives the unique instance {@link PrefsHelper}.
	 * 
	 * @return the unique instance {@link PrefsHelper}.
	 */
	public static synchronized PrefsHelper getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new PrefsHelper();
			uniqueInstance.mContext = MeteoApplication.getAppContext();
			uniqueInstance.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(uniqueInstance.mContext);
			// One editor is kept and reused for every save.
			uniqueInstance.mSharedPreferencesEditor = uniqueInstance.mSharedPreferences.edit();
		}
		return uniqueInstance;
	}

	/**
	 * Saves the cookies with a non-empty value in preferences, under the "cookies" and "cities" keys.
	 * 
	 * @param cookies The list of cookies
	 */
	public void saveCookieList(List<Cookie> cookies) {
		JSONArray jsonArrayCookieList = new JSONArray();
		for (int i = 0; i < cookies.size(); i++) {
			JSONObject jsonObjectCookie = new JSONObject();
			try {
				// Cookies with an empty value are not stored, so adding a cookie with an empty
				// value under an existing name removes that cookie.
				if (!cookies.get(i).getValue().isEmpty()) {
					jsonObjectCookie.put("version", cookies.get(i).getVersion());
					jsonObjectCookie.put("name", cookies.get(i).getName());
					jsonObjectCookie.put("value", cookies.get(i).getValue());
					jsonObjectCookie.put("domain", cookies.get(i).getDomain());
					jsonObjectCookie.put("path", cookies.get(i).getPath());
					jsonArrayCookieList.put(jsonObjectCookie);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.v(TAG, "saveCookieList cookies list = " + cookies);
		mSharedPreferencesEditor.putString("cookies", jsonArrayCookieList.toString());
		// The same JSON goes under both keys; getCookieList reads only "cookies".
		mSharedPreferencesEditor.putString("cities", jsonArrayCookieList.toString());
		// commit writes to disk before returning, so a following getCookieList sees the new list.
		mSharedPreferencesEditor.commit();
	}

	/**
	 * Adds the cookie in parameter to the list of cookies in the preferences, or replace the previous if it has the same name.
	 * 
	 * @param cookie the cookie to add
	 */
	public void addCookie(Cookie cookie) {
		boolean cookieAlreadyInList = false;

		// gets the list of cookies
		List<Cookie> cookies = getCookieList();

		// if already in the list, then replaces it
		for (int i = 0; i < cookies.size(); i++) {
			Cookie c = cookies.get(i);

			// Names match without regard to case, and domain and path are ignored. Replacing at
			// index i keeps the order, and only the first match is replaced.
			if (c.getName().equalsIgnoreCase(cookie.getName())) {
				cookies.remove(c);
				cookies.add(i, cookie);
				cookieAlreadyInList = true;
				break;
			}
		}

		// sinon on l'ajoute à la liste
		if (!cookieAlreadyInList) {
			cookies.add(cookie);
		}

		saveCookieList(cookies);
	}

	/**
	 * Gets the list of cookies saved in preferences, each expiring one hour from now. Returns an empty list if no cookies have been saved.
	 * 
	 * @return a List of Cookie
	 */
	public List<Cookie> getCookieList() {
		List<Cookie> cookies = new ArrayList<Cookie>();

		// gets the cookies saved in preferences
		try {
			// Null when nothing was ever saved, which yields an empty list.
			String user_cookies = mSharedPreferences.getString("cookies", null);
			if (user_cookies != null) {
				JSONArray jsonArrayCookieList = new JSONArray(user_cookies);
				for (int i = 0; i < jsonArrayCookieList.length(); i++) {
					JSONObject jsonObjectCookie = jsonArrayCookieList.getJSONObject(i);
					BasicClientCookie cookie = new BasicClientCookie(jsonObjectCookie.get("name").toString(), jsonObjectCookie.get("value").toString());
					cookie.setVersion(jsonObjectCookie.getInt("version"));
					// saveCookieList leaves out a domain or path that the cookie has not
					cookie.setDomain(jsonObjectCookie.optString("domain", null));
					cookie.setPath(jsonObjectCookie.optString("path", null));
					Date expdate = new Date();
					// The expiry is not stored; each read sets it to now plus 1 × 1000 × 60 × 60 =
					// 3,600,000 ms, one hour after the read rather than after the save.
					expdate.setTime(expdate.getTime() + (1 * 1000 * 60 * 60));
					cookie.setExpiryDate(expdate);
					cookies.add(cookie);
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops the parsing; the cookies read before it are still returned.
			e.printStackTrace();
		}

		Log.v(TAG, "getCookieList cookies list = " + cookies);

		return cookies;
	}

}
