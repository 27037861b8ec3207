package com.velnemex.meteonews.tv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velnemex.meteonews.tv.R;

/**
 * A helper class to display alertdialog. Singleton.
 */
public class AlertDialogHelper {

	private static AlertDialogHelper uniqueInstance;

	private Activity mActivity = null;

	/**
	 * Gives the unique instance {@link AlertDialogHelper}.
	 * 
	 * @param activity the Activity on which the dialogs are displayed
	 * @return the unique instance {@link AlertDialogHelper}.
	 */
	public static synchronized AlertDialogHelper getInstance(Activity activity) {
		// Synchronized, so concurrent first calls create only one instance.
		if (uniqueInstance == null) {
			uniqueInstance = new AlertDialogHelper();
		}
		// Each call rebinds the single instance, so dialogs always appear on the Activity passed
		// most recently.
		uniqueInstance.mActivity = activity;
		return uniqueInstance;
	}

	/**
	 * Displays an AlertDialog with a "Ok" positive button.
	 * 
	 * @param title the title
	 * @param msg the message
	 */
	public void afficheDialog(final String title, final String msg) {
		// Nothing is shown when the bound Activity is null, as after getInstance(null).
		if (mActivity != null) {
			// Building on the UI thread lets callers use this from background callbacks.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Not cancelable: Back and outside touches do not close it; only the button
					// does.
					AlertDialog ad = new AlertDialog.Builder(mActivity).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setTitle(title).setMessage(msg).create();

					ad.show();
				}
			});

		}
	}

	/**
	 * Displays an AlertDialog with a "Ok" positive button and a custom callback.
	 * 
	 * @param title the title
	 * @param msg the message
	 * @param onClickListener the onClickListener for the positive button
	 */
	public void afficheDialog(final String title, final String msg, final DialogInterface.OnClickListener onClickListener) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// AlertDialog closes the dialog after running the button listener, so the
					// listener only adds the caller's action.
					AlertDialog ad = new AlertDialog.Builder(mActivity).setCancelable(false).setPositiveButton("Ok", onClickListener).setTitle(title).setMessage(msg).create();

					ad.show();
				}
			});

		}
	}

	/**
	 * Displays an AlertDialog to signify a data loading error.
	 */
	public void afficheDataErrorDialog() {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog ad = new AlertDialog.Builder(mActivity).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setTitle("Erreur").setMessage(mActivity.getString(R.string.loading_error)).create();

					ad.show();
				}
			});

		}
	}

	/**
	 * Displays an AlertDialog to signify a data loading error and give a callback for custom action.
	 * 
	 * @param onClickListener the onClickListener for the positive button
	 */
	public void afficheDataErrorDialog(final DialogInterface.OnClickListener onClickListener) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The title is fixed text; the message comes from the bound Activity's
					// resources, which is why a non-null Activity is required.
					AlertDialog ad = new AlertDialog.Builder(mActivity).setCancelable(false).setPositiveButton("Ok", onClickListener).setTitle("Erreur").setMessage(mActivity.getString(R.string.loading_error)).create();

					ad.show();
				}
			});

		}
	}

	/**
	 * Displays an AlertDialog with a "Oui" positive button and a "Non" negative button.
	 * 
	 * @param title the title
	 * @param msg the message
	 * @param onClickListenerOk the onClickListener for the positive button
	 * @param onClickListenerKo the onClickListener for the negative button
	 */
	public void afficheChoiceDialog(final String title, final String msg, final DialogInterface.OnClickListener onClickListenerOk, final DialogInterface.OnClickListener onClickListenerKo) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Both buttons close the dialog after their listener runs; neither Back nor an
					// outside touch can close it.
					AlertDialog ad = new AlertDialog.Builder(mActivity).setCancelable(false).setPositiveButton("Oui", onClickListenerOk).setNegativeButton("Non", onClickListenerKo).setTitle(title)
							.setMessage(msg).create();

					ad.show();
				}
			});

		}
	}

}
