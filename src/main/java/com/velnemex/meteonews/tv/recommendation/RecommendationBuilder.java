package com.velnemex.meteonews.tv.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Builds the recommendation cards shown on the TV launcher. Each setter returns the builder, and
 * every value stays set for the next build until it is set again.
 */
public class RecommendationBuilder {
    private Context mContext;
    private String mBackgroundUri;
    private int mId;
    private int mPriority;
    private String mTitle;
    private String mDescription;
    private int mSmallIcon;
    private PendingIntent mIntent;
    private Bitmap mBitmap;

    public RecommendationBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    /**
     * @param uri the image the launcher shows behind a selected card
     */
    public RecommendationBuilder setBackground(String uri) {
        mBackgroundUri = uri;
        return this;
    }

    /**
     * @param id the card's id, which the caller posts the notification under
     */
    public RecommendationBuilder setId(int id) {
        mId = id;
        return this;
    }

    public RecommendationBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public RecommendationBuilder setDescription(String description) {
        mDescription = description;
        return this;
    }

    public RecommendationBuilder setSmallIcon(int resourceId) {
        mSmallIcon = resourceId;
        return this;
    }

    public RecommendationBuilder setIntent(PendingIntent intent) {
        mIntent = intent;
        return this;
    }

    /**
     * @param bitmap the card's image
     */
    public RecommendationBuilder setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public Notification build() {
        Bundle extras = new Bundle();
        extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, mBackgroundUri);

        return new Notification.Builder(mContext)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(mTitle)
                .setContentText(mDescription)
                .setSmallIcon(mSmallIcon)
                .setLargeIcon(mBitmap)
                .setPriority(mPriority)
                .setContentIntent(mIntent)
                .setExtras(extras)
                .build();
    }
}
