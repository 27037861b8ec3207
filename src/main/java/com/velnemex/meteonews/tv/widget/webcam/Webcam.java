/*
 * Builds one webcam entry from a JSON object, downloading its picture and shrinking it to a
 * quarter of each side. Each key is read in its own try block, so a missing key leaves only that
 * field at its default (0 or null), and the others are still filled.
 */
package com.velnemex.meteonews.tv.widget.webcam;

import android.graphics.Bitmap;

import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class Webcam {
	
	public Bitmap m_webcamBitmap;
	public String m_description;
	public int m_geonameId;
	
	public Webcam(JSONObject jObject) {
		try {
			m_geonameId = jObject.getInt("geonameId"); 
		} catch (JSONException e) {
		}
		try {
			m_description = jObject.getString("description"); 
		} catch (JSONException e) {
		}
		try {
			String webcamPictureURL = jObject.getString("src");
			// Load webcam image
			m_webcamBitmap = MeteonewsGlobal.downloadBitmap(webcamPictureURL);
			// A failed download leaves the picture null, with nothing to resize
			if (m_webcamBitmap == null) {
				return;
			}
			// Resize image to application
			int w = m_webcamBitmap.getWidth();
			int h = m_webcamBitmap.getHeight();
			// Integer division, for example 640x480 becomes 160x120; the copy is a mutable
			// ARGB_8888 bitmap.
			m_webcamBitmap = Bitmap.createScaledBitmap(m_webcamBitmap, w/4, h/4, true).copy(Bitmap.Config.ARGB_8888, true);
		} catch (JSONException e) {
		}
	}

}
