/*
 * Drives SplashActivity under Robolectric against the served test data and checks each way the
 * splash can end. A normal launch shows the installed version, loads the services and finishes. A
 * newer server version shows an update dialog whose Later button goes on to MainActivity. A
 * required version above the installed one disables Later. A failed services load shows an error
 * dialog whose OK closes the app. With no network, only a toast shows. Each test changes the
 * server data, a host or the connectivity before building the activity, because the splash starts
 * its requests during setup().
 */
package com.velnemex.meteonews.tv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.android.volley.toolbox.NetworkImageView;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.ServerTest;
import com.velnemex.meteonews.tv.data.MeteoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends ServerTest {

    @Test
    public void showsTheVersionThenLoadsTheServicesIntoMain() {
        launch();
        // 12 is the installed version code that the update tests compare the server's codes
        // against.
        assertEquals("version 1.2.1 / 12", text(splash.getWindow().getDecorView(), R.id.versioncode));
        // Finishing shows the splash has handed over once the services loaded.
        assertTrue(splash.isFinishing());
        // the session's three cities and the search widget
        assertEquals(4, MeteoApplication.getMeteoService().widgetlist.size());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseLaterButtonGoesOn() throws Exception {
        // 13 is above the installed 12, so an update is offered. The required code is left as it
        // is, so Later stays enabled. This has to be set before setup(), which starts the version
        // request.
        server.data.getJSONObject("version").put("currentVersionCode", 13);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog opens only after the version reply arrives, so the main looper is idled until
        // it exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The server sends the notes as a JSON array. The dialog shows each note followed by a
        // newline.
        assertEquals("Recherche et ajout de villes\nWidgets pour l'écran d'accueil\n", text(dialog.getWindow().getDecorView(), R.id.release_notes));
        // the release image comes through Volley's ImageLoader
        NetworkImageView image = dialog.findViewById(R.id.release_image);
        // Waits until a decoded 320-pixel-wide bitmap is set, meaning the release image itself has
        // loaded rather than nothing.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        // While the update dialog is open, the splash has not moved on to MainActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Button later = dialog.findViewById(R.id.dialogButtonKO);
        assertTrue(later.isEnabled());
        later.performClick();
        // MainActivity is started only once the services have loaded and the splash is finishing,
        // so both are awaited.
        idleUntil(() -> MeteoApplication.getMeteoService() != null && activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRequiredVersionAboveTheInstalledOneDisablesLater() throws Exception {
        // Current 14 and required 13 are both above the installed 12, so the update is forced.
        server.data.getJSONObject("version").put("currentVersionCode", 14).put("requiredVersionCode", 13);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonKO).isEnabled());
    }

    @Test
    public void aFailedServicesLoadShowsTheDataErrorDialogWhoseOkClosesTheApp() throws Exception {
        // Only the services host is made unreachable, so the version check can still pass and the
        // services load is what fails.
        MeteoService.HOST = deadUrl();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.loading_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal and finish() that the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The app closes without going on to MainActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutANetworkOnlyAToastShows() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the splash sees that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The toast is already shown when setup() returns, so no idling is needed here.
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Even after idling, no services were loaded, because no request was made.
        assertNull(MeteoApplication.getMeteoService());
    }
}
