/*
 * Runs the startup sequence: it reads the installed version and shows it, checks connectivity,
 * then asks LastVersion for the newest version code. If the server's code is higher, an update
 * dialog is shown. Otherwise, or if the version check fails, getServices fetches the services,
 * stores them in MeteoApplication and launches MainActivity. pinfo is filled in onCreate and read
 * later by the asynchronous callbacks and the dialog. With no network, only a toast appears and
 * nothing is fetched.
 */
package com.velnemex.meteonews.tv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.data.LastVersion;
import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.util.AlertDialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen: shows the installed version, checks the network and for updates, loads the services and then launches
 * the {@link MainActivity}.
 */
public class SplashActivity extends Activity {

	/**
	 * Debug tag.
	 */
	private static final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * The current installed Info of this application.
	 */
	private PackageInfo pinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		try {
			// Flag 0 asks only for the basic package info; its versionCode is what both server
			// version codes are compared against.
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			String versionName = pinfo.versionName;

			TextView versioncode = (TextView) findViewById(R.id.versioncode);
			versioncode.setText("version " + versionName + " / " + versionNumber);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Without a network the splash stays on screen, since neither the version check nor the
		// service load is started.
		if (checkNetwork()) {
			checkUpdate();
		} else {
			Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Method which checks if the device is connected or not.
	 * 
	 * @return true if the device is connected or connecting to a network
	 */
	private boolean checkNetwork() {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network and counts as disconnected; the type switch
		// below only picks the log message, so any connected type returns true.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			switch (netInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				Log.v(TAG, "device is connected with wifi network");
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				Log.v(TAG, "device is connected with ethernet network");
				break;
			default:
				Log.v(TAG, "device is connected with " + netInfo.getType() + " network");
				break;
			}
			isConnected = true;
		} else {
			Log.v(TAG, "device seems not connected");
		}
		return isConnected;
	}

	/**
	 * Method to get the update version info.
	 */
	private void checkUpdate() {
		LastVersion.get(new MeteoService.Callbacks() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				int currentVersionCode;
				try {
					currentVersionCode = jsonObject.getInt("currentVersionCode");
					// For example, installed 12 and server 14 shows the dialog, while installed 14
					// and server 14 goes straight to loading services.
					if (pinfo.versionCode < currentVersionCode) { // update
						Log.v(TAG, "update found");
						showUpdateDialog(jsonObject);
					} else {
						Log.v(TAG, "no update found");
						getServices();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getServices();
				}
			}

			@Override
			public void onFailure(VolleyError volleyError) {
				getServices();
			}
		});
	}

	/**
	 * Gets the services and stores them in the application.
	 */
	private void getServices() {
		MeteoService.getServices(new MeteoService.Callbacks() {

			@Override
			public void onSuccess(JSONObject response) {
				// parses the response and then launches the main activity
				MeteoApplication.setMeteoServices(new MeteoService(response));
				goToMain();
			}

			@Override
			public void onFailure(VolleyError error) {
				Log.v(TAG, "error " + error);
				// The error dialog cannot be cancelled, and its Ok button finishes the splash, so
				// a failed service load ends the start of the app.
				AlertDialogHelper.getInstance(SplashActivity.this).afficheDataErrorDialog(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SplashActivity.this.finish();
					}

				});
			}
		});
	}

	/**
	 * Displays a dialogue to prompts the user to update to the newest version.
	 * 
	 * @param jsonObject the version info
	 */
	private void showUpdateDialog(JSONObject jsonObject) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_update);
		dialog.setTitle(getString(R.string.new_version_available));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Back finishes the splash instead of skipping the update; returning false still
				// lets the dialog handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					SplashActivity.this.finish();
					dialog.dismiss();
				}

				return false;
			}
		});

		// The image and notes are read before this value, so a JSONException in any of them leaves
		// it at 0 and the later button stays enabled.
		int requiredVersionCode = 0;
		try {
			String release_image = jsonObject.getString("release_image");
			NetworkImageView niv = (NetworkImageView) dialog.findViewById(R.id.release_image);
			niv.setDefaultImageResId(R.drawable.ic_launcher);
			niv.setImageUrl(release_image, MeteoApplication.getVolleyImageLoader());

			TextView text = (TextView) dialog.findViewById(R.id.release_notes);

			JSONArray release_notes = jsonObject.getJSONArray("release_notes");
			for (int i = 0; i < release_notes.length(); i++) {
				String release_notes_row = release_notes.getString(i);
				// Each note is placed on its own line after any text the layout already holds.
				text.append(release_notes_row + "\n");
			}

			requiredVersionCode = jsonObject.getInt("requiredVersionCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String url = "https://play.google.com/store/apps/details?id=com.velnemex.meteonewsgtv";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// Opening the store leaves the dialog up and does not load the services.
				startActivity(i);
			}
		});

		Button dialogButtonKO = (Button) dialog.findViewById(R.id.dialogButtonKO);
		dialogButtonKO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Putting off the optional update goes on as "no update found" does.
				dialog.dismiss();
				getServices();
			}
		});

		// Makes the update mandatory; for example, installed 12 and required 13 disables the
		// button, leaving only the store or Back. Installed 13 and required 13 keeps it enabled.
		if (pinfo.versionCode < requiredVersionCode) {
			dialogButtonKO.setEnabled(false);
		}

		dialog.show();
	}

	/**
	 * Launches the {@link MainActivity}.
	 */
	private void goToMain() {
		// This is reached only after getServices has stored the services in MeteoApplication.
		Intent intent = new Intent(this, MainActivity.class);

		// starts the next Activity without transition animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);

		// closes this Activity
		finish();
	}

}
