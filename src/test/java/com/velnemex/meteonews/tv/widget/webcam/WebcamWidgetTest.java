/*
 * Checks the webcam widget, which loads as soon as it is created, with no configure step. The test
 * covers the drawn picture and name, then the error state when the server is unreachable, then the
 * error state when only the picture fails.
 */
package com.velnemex.meteonews.tv.widget.webcam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.ServerTest;
import com.velnemex.meteonews.tv.widget.MeteonewsGlobal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WebcamWidgetTest extends ServerTest {

    @Test
    public void showsTheWebcamPictureAtAQuarterWithItsNameAndTheErrorStateOnRefreshWithoutServer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Creating the widget starts its load by itself. There is no configure activity to run.
        int id = widgets.createWidget(WebcamWidgetProvider.class, R.layout.widget_webcam);
        // The progress bar going away marks the end of the load.
        idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        View view = widgets.getViewFor(id);
        assertEquals("Zürich, bord du lac", text(view, R.id.textBigLocation));
        Bitmap picture = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imageWebcam)).getDrawable()).getBitmap();
        // The 640×480 source picture is shown at a quarter of each side, which is 160×120.
        assertEquals(640 / 4, picture.getWidth());
        assertEquals(480 / 4, picture.getHeight());
        assertEquals(View.GONE, view.findViewById(R.id.textError).getVisibility());

        // With the base URL dead, the webcam JSON request itself fails on the next update.
        MeteonewsGlobal.URL_BASE = deadUrl();
        new WebcamWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), new Intent(WebcamWidgetProvider.ACTION_WIDGET_UPDATE));
        idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.textError).getVisibility() == View.VISIBLE);
        // In the error state, both the picture and the name are cleared.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.imageWebcam).getVisibility());
        assertEquals("", text(widgets.getViewFor(id), R.id.textBigLocation));

        // a picture that fails to load shows the error state too
        MeteonewsGlobal.URL_BASE = base;
        // The JSON reply still succeeds, but the server has no such media file and answers it with
        // 404, so only the picture fails.
        server.data.getJSONObject("webcam").put("picture", "missing.png");
        new WebcamWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), new Intent(WebcamWidgetProvider.ACTION_WIDGET_UPDATE));
        // Waits on the progress bar rather than on the error text, so the check below also proves
        // the error shows once loading stops.
        idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.textError).getVisibility());
    }
}
