/*
 * Posts up to three recommendation notifications for the home screen. onHandleIntent asks
 * Recommendation for the server list. On success, buildRecommendation starts one
 * DownloadImagesTask for each of the first MAX_RECOMMENDATIONS items. When a task finishes, with
 * the downloaded image or the bundled logo in its place, it fills the shared RecommendationBuilder
 * and posts a notification whose id is the item's position plus one. A failed fetch posts nothing.
 */
package com.velnemex.meteonews.tv.recommendation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.ui.PlayerActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * This service builds the recommendation cards to be shown on Home Launcher.
 */
public class UpdateRecommendationsService extends IntentService {
    private final static String TAG = UpdateRecommendationsService.class.getSimpleName();
    /**
     * Caps how many items become notifications and also sets the priority scale: item 0 gets
     * priority 3, item 1 gets 2 and item 2 gets 1.
     */
    private static final int MAX_RECOMMENDATIONS = 3;
    private NotificationManager mNotificationManager;
    private RecommendationBuilder mRecommendationBuilder;

    public UpdateRecommendationsService() {
        super("RecommendationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Updating recommendation cards");

        Recommendation.getRecommendations(getApplicationContext(), new Recommendation.Callbacks() {
            @Override
            public void onSuccess(List<Recommendation> recommendations) {
                buildRecommendation(recommendations);
            }

            @Override
            public void onFailure(Exception e) {
                // failures are ignored
            }
        });
    }

    private void buildRecommendation(List<Recommendation> recommendationList) {
        // The manager and builder are created only on the first call for this service instance.
        // cancelAll runs at that point too, clearing this app's posted notifications once before
        // any new ones go out.
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
            mRecommendationBuilder =
                    new RecommendationBuilder()
                            .setContext(getApplicationContext());
        }
        int count = 0;
        for (final Recommendation r : recommendationList) {
            Log.d(TAG, "Recommendation - " + r.getDescription());
            // Ids run from 1 to 3, so a later update with the same id replaces the notification at
            // that position instead of adding another.
            final int id = count + 1;
            final int finalCount = count;
            // The task captures r, id and finalCount as finals because onPostExecute runs later,
            // after the loop has moved on.
            final DownloadImagesTask task = new DownloadImagesTask() {
                @Override
                protected void onPostExecute(Bitmap result) {
                    // All tasks share one builder, and each callback sets every field on it before
                    // calling build.
                    mRecommendationBuilder
                            .setBackground(r.getCardImageUrl())
                            .setId(id)
                            .setPriority(MAX_RECOMMENDATIONS - finalCount)
                            .setTitle(r.getTitle())
                            .setDescription(r.getDescription())
                            .setSmallIcon(R.drawable.big_day_1)
                            .setIntent(buildPendingIntent(r, id))
                            .setBitmap(result);
                    Notification notification = mRecommendationBuilder.build();
                    mNotificationManager.notify(id, notification);
                }
            };
            task.execute(r.getCardImageUrl());
            // count rises after the task has started, so the loop stops once three tasks are
            // running; an empty list starts none.
            if (++count >= MAX_RECOMMENDATIONS) break;
        }
    }

    private PendingIntent buildPendingIntent(Recommendation r, int id) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("extraUrl", r.getSrc());
        // Using id as the request code keeps each item's PendingIntent separate.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same code, so the new src extra is
        // the one delivered.
        return PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private class DownloadImagesTask extends AsyncTask<String, Integer, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // The left part is kept at width height*4/3, so a 1280x720 image becomes 960x720.
                // createBitmap throws if the image is narrower than that, and a null from
                // decodeStream also throws; both cases drop to the logo below.
                Bitmap downloaded = BitmapFactory.decodeStream(input);
                // keep only the left part of the image to get a 4/3 aspect ratio
                bitmap = Bitmap.createBitmap(downloaded, 0, 0, downloaded.getHeight() * 4 / 3, downloaded.getHeight());
            } catch (Exception e) {
                // get logo as backup
                e.printStackTrace();
                // Any exception in the try block gives the bundled logo, so onPostExecute always
                // gets a bitmap from this path.
                Drawable drawable = getResources().getDrawable(R.drawable.recommendation_logo);
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } finally {
                // also closes the input stream
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return bitmap;
        }

    }
}
