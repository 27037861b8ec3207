/*
 * Follows recommendations from MainActivity's start to the launcher cards. The service that
 * MainActivity starts is run by hand, and its three notifications are checked against the server's
 * recommendations data, including one whose preview image is missing. The second card's intent is
 * then fed to PlayerActivity to check which video it plays.
 */
package com.velnemex.meteonews.tv.recommendation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.VideoView;

import com.velnemex.meteonews.tv.ServerTest;
import com.velnemex.meteonews.tv.ui.PlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateRecommendationsServiceTest extends ServerTest {

    @Test
    public void postsThreeCardsWithTheirImagesOrTheLogoAndACardPlaysItsVideo() throws Exception {
        // The second recommendation's preview names a file the server does not have, so that card
        // has to fall back to the logo.
        server.data.getJSONArray("recommendations").getJSONObject(1).put("preview", "missing.png");
        startMain();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateRecommendationsService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the captured intent is handed
        // to a new service instance here.
        Robolectric.buildIntentService(UpdateRecommendationsService.class, started).create().handleIntent();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Images arrive asynchronously, so the main looper runs until all three cards are posted.
        idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 3);
        // Card ids start at 1 and follow the order of the recommendations array.
        for (int id = 1; id <= 3; id++) {
            JSONObject recommendation = server.data.getJSONArray("recommendations").getJSONObject(id - 1);
            Notification card = shadowOf(manager).getNotification(id);
            assertEquals(recommendation.getString("title"), card.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(recommendation.getString("description"), card.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(Notification.CATEGORY_RECOMMENDATION, card.category);
            // The background URI is built from the preview name even for the missing image.
            assertEquals(base + "/media/" + recommendation.getString("preview"), card.extras.getString(Notification.EXTRA_BACKGROUND_IMAGE_URI));
            // The expected width is height × 4 / 3 for cropped previews and equal to the height
            // for the logo card.
            Bitmap image = card.getLargeIcon().getBitmap();
            // a 16:9 preview is cropped to 4:3; a missing one gives the (square) logo
            assertEquals(id == 2 ? image.getHeight() : image.getHeight() * 4 / 3, image.getWidth());
        }

        // The intent saved in the second card's PendingIntent carries the video URL as extraUrl.
        // PlayerActivity, started with it, puts that URL on the VideoView it uses as its content.
        Intent play = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(base + "/media/semaine.mp4", play.getStringExtra("extraUrl"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        assertEquals(base + "/media/semaine.mp4", shadowOf((VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getVideoURIString());
    }
}
