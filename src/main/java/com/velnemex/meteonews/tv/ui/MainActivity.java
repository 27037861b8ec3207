/*
 * Runs the main screen of a weather app built on android.app.Activity. It shows the current
 * weather from a shared MeteoService, a row of city widgets that each load their own summary from
 * the network, a paged five-slot video playlist and optional VAST pre-roll ads. onCreate wires the
 * views and calls initMeteo. initMeteo fills the header, draws the playlist, builds the widgets
 * and starts advManager after 1.5 s. From then on, advManager, playVideo and the video completion
 * listener form a loop that plays the next video with an ad in between when one is due. Choosing a
 * city moves mMeteoWidgetLevel from the widget list to a ten-day view and then to a seven-slot
 * hourly view, and onBackPressed walks back through those levels. Adding, removing and relocating
 * cities keep the child order of mWidgetListLayout in step with the widgetlist indices stored in
 * each view's tag.
 */
package com.velnemex.meteonews.tv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.velnemex.meteonews.tv.MeteoApplication;
import com.velnemex.meteonews.tv.R;
import com.velnemex.meteonews.tv.data.MeteoForcasts;
import com.velnemex.meteonews.tv.data.MeteoSearch;
import com.velnemex.meteonews.tv.data.MeteoService;
import com.velnemex.meteonews.tv.recommendation.UpdateRecommendationsService;
import com.velnemex.meteonews.tv.util.AlertDialogHelper;
import com.velnemex.meteonews.tv.util.AnalyticsHelper;

import fr.velnemex.adcontroler.VastView;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private long mLastBackPressedTime = 0;

	/**
	 * Filled once in onCreate; togglePlayerFullscreen uses its pixel size for fullscreen and its
	 * density to compute the windowed padding.
	 */
	DisplayMetrics mDisplayMetrics;
	/**
	 * Non-cancelable, so it stays up until a network callback or initMeteo dismisses it.
	 */
	ProgressDialog mMeteoProgressDialog;
	LinearLayout mWidgetListLayout;
	LinearLayout mPlayListLayout;
	ImageButton mPlayListArrowTop;
	ImageButton mPlayListArrowDown;
	ProgressBar mVideoProgressBar;
	TextView mCityDesc;
	ImageButton mCitySetting;
    ImageButton mCityBack;
	RelativeLayout mWidgetList;
	RelativeLayout mForcastWidgetList;
	HorizontalScrollView mMeteoWidgetList;
	HorizontalScrollView mForcastDaysWidgetList;
	HorizontalScrollView mForcastHoursWidgetList;
	/**
	 * Slot 0 to 4 of the selected video within a five-item page; playVideo reads it together with
	 * mPlayListPageIndex.
	 */
	int mPlayListRelativeIndex;
	/**
	 * Playlist position of the video that playVideo last started, equal to slot + page * 5; for
	 * example, slot 2 on page 1 gives 7.
	 */
	int mPlayListAbsoluteIndex;
	/**
	 * Slot whose play icon playVideo hides before it marks the new slot.
	 */
	int mLastPlayListRelativeIndex;
	/**
	 * Page currently drawn in the playlist panel; the arrow buttons change it, and updatePlayList
	 * renders items page * 5 to page * 5 + 4.
	 */
	int mPlayListPageIndex;
	/**
	 * Page of the video that is playing, which can differ from the page the user is browsing; the
	 * completion listener uses it to advance.
	 */
	int mCurVideoPageIndex;
	/**
	 * Number of completed videos; shouldPlayPreRoll compares it with the ad delay and period.
	 */
	int mVideoPlayedCount;
	RelativeLayout mVideoContainer;
	VideoView mVideoView;
	VastView mVastView;
	NetworkImageView mAdvNetworkImageView;
	/**
	 * True while the video container fills the display; onBackPressed checks it before any level
	 * change.
	 */
	boolean mVideoFullscreen = false;

	/**
	 * Tracks which of the three list screens is showing; onBackPressed and the city settings
	 * dialog use it to decide how far to step back.
	 */
	MeteoWidgetLevel mMeteoWidgetLevel = MeteoWidgetLevel.WIDGET_LIST;

	public enum MeteoWidgetLevel {
		WIDGET_LIST, FORCAST_DAYS_WIDGET_LIST, FORCAST_HOURS_LIST
	}
	
	// Base of the view ids given to city widgets (base + widget index)
	int mWidgetButtonViewIndex = 2000;
	// Current Widget index Used in CITY callbacks
	int mCurWidgetIndex = 0;
	// Store the current forcasts to make an API call in FORCAST_HOURS_LIST
	MeteoForcasts mCurMeteoForcastDays;
	
	/**
	 * Shared data source for weather, playlist, ads and widgets; relocateCity replaces this
	 * reference with a freshly parsed instance.
	 */
	MeteoService mMeteoService;
	
	// Last key code received in onKeyDown
	int mLastKeyCode;
	
	// Search prompt, dismissed when the IME search action fires
	AlertDialog searchDialog;

	private MediaSession mSession;

	/**
	 * Every view reference and listener is set up before initMeteo runs, because initMeteo and the
	 * playback loop use them directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        AnalyticsHelper.getInstance().trackScreenView("/screen/home");

		mMeteoService = MeteoApplication.getMeteoService();

		// Raw display size, read once; it is not refreshed if the display changes later.
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		// One dialog instance is reused by search, add, remove and relocate, and each is shown and
		// dismissed around its request.
		mMeteoProgressDialog = new ProgressDialog(this);
		mMeteoProgressDialog.setTitle(R.string.loading);
		mMeteoProgressDialog.setMessage(getString(R.string.get_data));
		mMeteoProgressDialog.setCancelable(false);

		mWidgetList = (RelativeLayout) findViewById(R.id.widgetList);
		mForcastWidgetList = (RelativeLayout) findViewById(R.id.forcastWidgetList);
		mMeteoWidgetList = (HorizontalScrollView) findViewById(R.id.widgetListHorizontalScrollView);
		mForcastDaysWidgetList = (HorizontalScrollView) findViewById(R.id.forcastDaysHorizontalScrollView);
		mForcastHoursWidgetList = (HorizontalScrollView) findViewById(R.id.forcastHoursHorizontalScrollView);

		mCityDesc = (TextView) findViewById(R.id.cityDesc);
		mCitySetting = (ImageButton) findViewById(R.id.citySetting);
		mCitySetting.setOnClickListener(citySettingClickListener);
        mCitySetting.setFocusable(true);
        mCitySetting.setFocusableInTouchMode(true);
        mCityBack = (ImageButton) findViewById(R.id.cityBack);
        mCityBack.setOnClickListener(cityBackClickListener);
        mCityBack.setFocusable(true);
        mCityBack.setFocusableInTouchMode(true);
        
		mPlayListLayout = (LinearLayout) findViewById(R.id.playListLayout);
		mWidgetListLayout = ((LinearLayout) findViewById(R.id.widgetListLinearLayout));
		mPlayListArrowTop = (ImageButton) findViewById(R.id.playList_arrow_top);
		mPlayListArrowTop.setFocusable(true);
		mPlayListArrowTop.setFocusableInTouchMode(true);
		// Pages back one step; updatePlayList hides this arrow on page 0, so in normal use the
		// page index does not go below zero.
		mPlayListArrowTop.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						mPlayListPageIndex--;
						updatePlayList();
					}
				});

		mPlayListArrowDown = (ImageButton) findViewById(R.id.playList_arrow_down);
		mPlayListArrowDown.setFocusable(true);
		mPlayListArrowDown.setFocusableInTouchMode(true);
		// Pages forward one step; updatePlayList hides this arrow when the page contains the last
		// video.
		mPlayListArrowDown.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						mPlayListPageIndex++;
						updatePlayList();
					}
				});

		mAdvNetworkImageView = (NetworkImageView) findViewById(R.id.advNetworkImageView);
		// Without an ad block or a companion image URL, the bundled image is shown; otherwise
		// Volley's image loader fetches the companion image.
		if ((mMeteoService.ads == null)
				|| (mMeteoService.ads.companion_res_300x250 == null)) {
			mAdvNetworkImageView.setImageResource(R.drawable.sidekick);
			// Kept as the default image too: without a URL, NetworkImageView shows its default
			// image once laid out.
			mAdvNetworkImageView.setDefaultImageResId(R.drawable.sidekick);
		} else {
			mAdvNetworkImageView
					.setImageUrl(mMeteoService.ads.companion_res_300x250,
							MeteoApplication.getVolleyImageLoader());
		}

		mVideoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
		mVideoContainer = (RelativeLayout) findViewById(R.id.videoContainer);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVastView = (VastView) findViewById(R.id.vastView);
		// The spinner is shown by playVideo and afterAd, and it is hidden only once the new source
		// is prepared.
		mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mVideoProgressBar.setVisibility(View.INVISIBLE);
					}
				});
		// Completion drives the playlist: it advances the indices and passes control to
		// advManager, which may insert an ad first.
		mVideoView.setOnCompletionListener(MediaPlayerOnCompletionListener());

        mVideoContainer.setFocusable(true);
        mVideoContainer.setFocusableInTouchMode(true);

		// The container is focusable, so a remote-control select can also toggle fullscreen.
		mVideoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePlayerFullscreen();
			}
		});

		// Also called again by relocateCity after a new MeteoService is loaded, so it must work on
		// an already-built screen.
		initMeteo();
	}

	private void initMeteo() {

		ImageView atmosphereBig = (ImageView) findViewById(R.id.atmosphereBig);
		// Drawable names follow "big_" + day or night + "_" + atmosphere. getIdentifier returns 0
		// when no drawable has that name.
		String daytime = (mMeteoService.daytime == true) ? "day" : "night";
		int resId = getResources().getIdentifier(
				"big_" + daytime + "_" + mMeteoService.atmosphere, "drawable",
				getPackageName());
		atmosphereBig.setImageResource(resId);

		TextView temp = (TextView) findViewById(R.id.temp);
		temp.setText(mMeteoService.temp);

		TextView displayDate = (TextView) findViewById(R.id.displayDate);
		displayDate.setText(mMeteoService.displayDate);

		// All playlist counters restart from the first video; a relocate that re-runs initMeteo
		// therefore starts the loop over, including the pre-roll count.
		mPlayListAbsoluteIndex = 0;
		mPlayListRelativeIndex = 0;
		mLastPlayListRelativeIndex = 0;
		mPlayListPageIndex = 0;
		mCurVideoPageIndex = 0;
		mVideoPlayedCount = 0;

		// Stops any running ad and marks the ad view not ready before playback restarts.
		if (mVastView.isPlaying) {
			mVastView.stopAd();
		}
		mVastView.isReady = false;

		// Runs before the widget check; a null playlist raises its own error dialog, which
		// finishes the activity when clicked.
		updatePlayList();

		// Without a widget list the screen cannot be built. The error dialog closes the activity,
		// and the early return also skips the ad timer and the recommendations update.
		if (mMeteoService.widgetlist == null) {
			AlertDialogHelper.getInstance(MainActivity.this)
					.afficheDataErrorDialog(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							});
			return;
		}

		// Widgets are appended in list order: city entries through buildCityWidget, search entries
		// inline, and entries of any other type get no view. A child's position therefore equals
		// its widgetlist index only while every entry is a city or search.
		for (int i = 0; i < mMeteoService.widgetlist.size(); i++) {
			if (mMeteoService.widgetlist.get(i).type
					.equalsIgnoreCase("city")) {
				buildCityWidget(i, true);
			} else if (mMeteoService.widgetlist.get(i).type
					.equalsIgnoreCase("search")) {
				// The search widget gets a type tag but no index tag, which lets removeCity tell
				// it apart from city widgets.
				View widgetListButtonView = getLayoutInflater().inflate(R.layout.widget_search, null);
				widgetListButtonView.setTag(R.id.widgetType, "search");

				RelativeLayout widgetListButton = (RelativeLayout) widgetListButtonView.findViewById(R.id.widgetListButton);
                widgetListButton.setFocusable(true);
                widgetListButton.setFocusableInTouchMode(true);
				widgetListButton
						.setOnClickListener(widgetSearchOnClickListener);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widgetListButton
						.getLayoutParams();
				int marginLeft = (int) getResources().getDimension(
						R.dimen.widget_search_marginLeft);
				int marginRight = (int) getResources().getDimension(
						R.dimen.widget_margin);
				params.setMargins(marginLeft, 0, marginRight, 0);
				widgetListButton.setLayoutParams(params);

				mWidgetListLayout.addView(widgetListButtonView);
			}
		}

		// Needed on the relocate path, where the settings handler left the dialog showing.
		if (mMeteoProgressDialog.isShowing()) {
			mMeteoProgressDialog.dismiss();
		}

		// The first video or pre-roll starts 1500 ms after the screen is built, through
		// advManager.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				advManager();
			}
		}, 1500);

		updateRecommendations();
	}

	/**
	 * Starts the recommendation service only on API 21 (Lollipop) and later; on older versions
	 * this does nothing.
	 */
	private void updateRecommendations() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent recommendationIntent = new Intent(this, UpdateRecommendationsService.class);
			startService(recommendationIntent);
		}
	}

	/**
	 * Returns a fresh listener that advances the playlist and then lets advManager choose between
	 * an ad and the next video.
	 */
	private android.media.MediaPlayer.OnCompletionListener MediaPlayerOnCompletionListener() {
		return new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
                // Counted before advManager runs, so shouldPlayPreRoll sees the number of videos
                // already finished.
                mVideoPlayedCount++;
                // Auto-advance moves on while the next absolute index (slot + 1 + page * 5)
                // exists; otherwise playback restarts at index 0 on page 0. With 12 videos,
                // finishing index 9 (page 1, slot 4) moves to page 2, slot 0, and finishing
                // index 11 restarts at 0.
                if ((mPlayListRelativeIndex + 1 + mCurVideoPageIndex * 5) < mMeteoService.playlist
                        .size()) {
                    if (mPlayListRelativeIndex + 1 == 5) {
                        mPlayListRelativeIndex = 0;
                        mCurVideoPageIndex++;
                    } else {
                        mPlayListRelativeIndex++;
                    }
                    // The visible list is only redrawn when it is not already showing the page
                    // of the next video. If the user has browsed to another page, it is pulled
                    // back to the playing page, which playVideo reads.
                    if(mPlayListPageIndex != mCurVideoPageIndex) {
                        mPlayListPageIndex = mCurVideoPageIndex;
                        updatePlayList();
                    }
                } else {
                    mPlayListRelativeIndex = 0;
                    mPlayListPageIndex = 0;
                    mCurVideoPageIndex = 0;
                    updatePlayList();
                }

                // Every completion goes back through advManager, so a pre-roll can come before the
                // next video.
                advManager();
			}
		};
	}

	/**
	 * Decides what plays next. With no ad config it goes straight to afterAd. On the first call
	 * with ads it loads the VAST view and returns. Once the view reports it is loaded, it either
	 * requests an ad or plays the next video.
	 */
	private void advManager() {
        if ((mMeteoService.ads == null) || (mMeteoService.ads.vast == null)) {
			afterAd();
			return;
		}

		// The listener passed here handles every later ad: a ready ad is shown over the video, and
		// both the error and completion paths lead to afterAd and then to playVideo.
		if (mVastView.isLoaded == false) {

			mVastView.advText = getResources().getString(R.string.pub_text);
			mVastView.load(MainActivity.this, new VastView.VASTEventListener() {

				@Override
				public void vastLoaded() {
					Log.v(TAG, "vast is loaded");
					// Re-enters advManager, which checks isLoaded again to reach the pre-roll
					// decision.
					advManager();

				}

				@Override
				public void vastReady() {
					Log.v(TAG, "vast is ready play ad");

					// Posted to the UI thread because it changes visibility and starts playback;
					// the video view is hidden while the ad shows.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mVideoProgressBar.setVisibility(View.VISIBLE);
							mVastView.setVisibility(View.VISIBLE);
							mVideoView.setVisibility(View.INVISIBLE);
							mVastView.playAd();
						}
					});
				}

				@Override
				public void vastStarting() {
					Log.v(TAG, "vast is Starting");
					mVideoProgressBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void vastError(int cause) {
					Log.v(TAG, "vastError");
					afterAd();
				}

				@Override
				public void vastCompleted() {
					Log.v(TAG, "vastCompleted");
					afterAd();
				}
			});

		} else {

			// When an ad is due, playVideo is not called here; playback resumes through the
			// listener's afterAd after the ad ends or fails.
			boolean shouldPlayPreRoll = shouldPlayPreRoll();

			if (shouldPlayPreRoll == true) {
				Log.v(TAG, "shouldPlayPreRoll return true");
				// The ad URL is HOST plus the vast template with "{random}" replaced by a fresh
				// Math.random() value, so each request URL differs.
				String vastUrl = MeteoService.HOST
						+ mMeteoService.ads.vast.replace("{random}",
								String.valueOf(Math.random()));
				mVastView.setVastModelFromUrl(vastUrl);
			} else {
				Log.v(TAG, "shouldPlayPreRoll return false");
				playVideo();
			}
		}
	}

	/**
	 * Returns true once at least prerollDelay videos have completed and the count is a multiple of
	 * prerollPeriod. For example, with delay 2 and period 3, counts 0, 1 and 2 give false, and 3
	 * and 6 give true. With delay 0, the first video at count 0 already gets an ad.
	 */
	private boolean shouldPlayPreRoll() {
		Log.v(TAG, "shouldPlayPreRoll");

        // A missing ad block or either missing setting means no pre-roll.
        if ((mMeteoService.ads == null) || (mMeteoService.ads.prerollDelay == null) || (mMeteoService.ads.prerollPeriod == null)) {
			return false;
		}

        // Both settings arrive as strings and are parsed with Integer.valueOf, which throws
        // NumberFormatException on non-numeric text.
        int prerollDelay = Integer.valueOf(mMeteoService.ads.prerollDelay);
        int prerollPeriod = Integer.valueOf(mMeteoService.ads.prerollPeriod);

		Log.v(TAG, "prerollDelay " + prerollDelay);
		Log.v(TAG, "prerollPeriod " + prerollPeriod);
		Log.v(TAG, "mPlayListAbsoluteIndex " + mPlayListAbsoluteIndex);

        if ((mVideoPlayedCount >= prerollDelay)
                && ((mVideoPlayedCount % prerollPeriod == 0))) {
			return true;
		}

		return false;
	}

	/**
	 * Common exit after any ad or the no-ad path. It restores the video view, shows the spinner
	 * until onPrepared fires and starts playVideo on the UI thread.
	 */
	private void afterAd() {
		Log.v(TAG, "afterAd");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mVastView.setVisibility(View.INVISIBLE);
				mVideoView.setVisibility(View.VISIBLE);
				mVideoProgressBar.setVisibility(View.VISIBLE);
				playVideo();
			}
		});
	}

	/**
	 * true dismisses and false shows. The call is posted to the UI thread so that network
	 * callbacks can use it.
	 */
	private void hideMeteoProgressDialog(final boolean dismiss) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dismiss) {
					mMeteoProgressDialog.dismiss();
				} else {
					mMeteoProgressDialog.show();
				}
			}
		});
	}

	/**
	 * Releases both players when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		if (mVastView != null) {
			mVastView.stopAd();
		}
	}

	/**
	 * Media keys act on the video only when no ad is playing, so an ad cannot be paused or skipped
	 * this way. The key is always passed on to the default handling as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        mLastKeyCode = keyCode;

		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if ((mVideoView.isPlaying() == false)
						&& (mVastView.isPlaying == false)) {
					mVideoView.start();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if ((mVideoView.isPlaying() == true)
						&& (mVastView.isPlaying == false)) {
					mVideoView.pause();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (mVastView.isPlaying == false) {
					if (mVideoView.isPlaying() == true) {
						mVideoView.pause();
					} else {
						mVideoView.start();
					}
				}
				break;
			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fills a city widget from its overview data on the UI thread, then swaps the loader for the
	 * content.
	 */
	private void setWidgetOverview(final View view,
			final MeteoService.MeteoWidgetOverview meteoWidgetOverview) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TextView widgetCiyName = (TextView) view
						.findViewById(R.id.textCiyName);
				TextView widgetCiyTemp = (TextView) view
						.findViewById(R.id.textCityTemp);

				ImageView widgetImageCity = (ImageView) view
						.findViewById(R.id.imageTodayBig);

				RelativeLayout widgetContent = (RelativeLayout) view
						.findViewById(R.id.widgetContent);
				RelativeLayout widgetLoader = (RelativeLayout) view
						.findViewById(R.id.widgetLoader);

				widgetCiyName.setText(meteoWidgetOverview.description);
				widgetCiyTemp.setText(meteoWidgetOverview.observations.temp);
				String widgetCiyDayTime;
				Boolean widgetCiyDayTimeBoolean = meteoWidgetOverview.observations.daytime;
				if (widgetCiyDayTimeBoolean) {
					widgetCiyDayTime = "day";
				} else {
					widgetCiyDayTime = "night";
				}
				String atmosphereBig = meteoWidgetOverview.observations.atmosphere;
				widgetImageCity
						.setImageDrawable(getResources()
								.getDrawable(
										getResources()
												.getIdentifier(
														"big_" + widgetCiyDayTime
																+ "_"
																+ atmosphereBig,
														"drawable",
														getPackageName())));

				// Five forecast slots are filled through view ids built by name, for example
				// textCityTime0 to textCityTime4. forecasts must hold at least five entries, or
				// get(i) throws IndexOutOfBoundsException.
				for (int i = 0; i < 5; i++) {
					TextView widgetCityTime = (TextView) view
							.findViewById(getResources().getIdentifier(
									"textCityTime" + i, "id", getPackageName()));
					widgetCityTime
							.setText(meteoWidgetOverview.forecasts.get(i).displayDate);

					String widgetImageCityForecastDayTime;
					Boolean widgetImageCityBoolean = meteoWidgetOverview.forecasts
							.get(i).daytime;
					if (widgetImageCityBoolean) {
						widgetImageCityForecastDayTime = "day";
					} else {
						widgetImageCityForecastDayTime = "night";
					}
					String ImageCityForecastAtmosphere = meteoWidgetOverview.forecasts
							.get(i).atmosphere;

					ImageView widgetImageCityForecast = (ImageView) view
							.findViewById(getResources().getIdentifier(
									"imageCityF" + i, "id", getPackageName()));
					// Forecast icons use the "mini_" drawable set, while the current weather uses
					// "big_".
					widgetImageCityForecast
							.setImageDrawable(getResources()
									.getDrawable(
											getResources()
													.getIdentifier(
															"mini_"
																	+ widgetImageCityForecastDayTime
																	+ "_"
																	+ ImageCityForecastAtmosphere,
															"drawable",
															getPackageName())));

					// Slots 0 to 2 show a single temperature, and slots 3 and 4 show a min and max
					// pair, matching the ids textCityTempMin3, textCityTempMax4 and so on.
					if (i < 3) {
						TextView widgetCityTemp = (TextView) view
								.findViewById(getResources().getIdentifier(
										"textCityTemp" + i, "id",
										getPackageName()));
						widgetCityTemp
								.setText(meteoWidgetOverview.forecasts.get(i).temp);
					} else {
						TextView widgetCityTempMin = (TextView) view
								.findViewById(getResources().getIdentifier(
										"textCityTempMin" + i, "id",
										getPackageName()));
						widgetCityTempMin
								.setText(meteoWidgetOverview.forecasts.get(i).tempMin);

						TextView widgetCityTempMax = (TextView) view
								.findViewById(getResources().getIdentifier(
										"textCityTempMax" + i, "id",
										getPackageName()));
						widgetCityTempMax
								.setText(meteoWidgetOverview.forecasts.get(i).tempMax);
					}
				}

				// The loader stays visible until this point, so a widget whose request fails keeps
				// it until onFailure replaces the view.
				widgetContent.setVisibility(View.VISIBLE);
				widgetLoader.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds a single-line search prompt. The keyboard's search action and the positive button
	 * both call launchSearch with the typed text.
	 */
	private View.OnClickListener widgetSearchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

            AnalyticsHelper.getInstance().trackScreenView("/screen/search-input");

			// Prompt for searching city
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
			alertBuilder.setTitle(R.string.city_search_title);
			alertBuilder.setMessage(R.string.city_search_prompt);
			final EditText input = new EditText(MainActivity.this);
			input.setSingleLine();
			input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			// The dialog is not yet created when this listener is set, so it reaches the dialog
			// through the searchDialog field, which is assigned before show.
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionID,
								KeyEvent keyEvent) {
							switch (actionID) {
								case EditorInfo.IME_ACTION_SEARCH:

									InputMethodManager imm = (InputMethodManager) getSystemService(
																				Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
														input.getWindowToken(),
														0);
									searchDialog
											.dismiss();
									launchSearch(input
											.getText()
											.toString());
									// Returning true consumes the search action; any other action
									// returns false and gets the default handling.
									return true;

							}
							return false;
						}
					});
			alertBuilder.setView(input);

			alertBuilder.setPositiveButton(getResources().getString(android.R.string.search_go),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							launchSearch(input.getText().toString());
						}
					});

			alertBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});

			searchDialog = alertBuilder.create();
			searchDialog.show();

		}
	};

	/**
	 * Retry for a city that failed to load. The index tag copied onto the error view tells
	 * buildCityWidget where to rebuild it.
	 */
	private View.OnClickListener widgetErrorOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mCurWidgetIndex = (int) view.getTag(R.id.widgetIndex);
			// The city is built again in the error view's place.
			mWidgetListLayout.removeView(view);
			buildCityWidget(mCurWidgetIndex, false);
		}
	};

	/**
	 * The listener sits on the inner button, so the widget index is read from the parent view,
	 * where buildCityWidget stores it.
	 */
	private View.OnClickListener widgetOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mCurWidgetIndex = (int) ((View) view.getParent()).getTag(R.id.widgetIndex);
			afficheForcastDaysWidgetList();
		}
	};

	private View.OnClickListener citySettingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			afficherCitySetting();
		}
	};

    /**
     * The on-screen back button follows the same level logic as the remote's back key.
     */
    private View.OnClickListener cityBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

	/**
	 * Long press opens the city settings for every widget except index 0, whose view id equals the
	 * base id. Returning true stops a normal click from following.
	 */
	private View.OnLongClickListener widgetOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
            Log.v(TAG, "widgetOnLongClickListener");
            // No settings for the first widget (view id equal to the base id)
            if (((View)view.getParent()).getId() != mWidgetButtonViewIndex) {
                mCurWidgetIndex = (int) ((View) view.getParent())
                        .getTag(R.id.widgetIndex);
                afficherCitySetting();
            }
			return true;
		}
	};

	/**
	 * Shows the shared progress dialog; both outcomes dismiss it before showing results or an
	 * error.
	 */
	private void launchSearch(String name) {
		mMeteoProgressDialog.show();

		MeteoSearch.searchCity(name, new MeteoService.Callbacks() {
			@Override
			public void onSuccess(JSONObject response) {
				hideMeteoProgressDialog(true);
				MeteoSearch.MeteoSearchResult meteoSearchResult = new MeteoSearch.MeteoSearchResult(
						response);
				afficheSearchResult(meteoSearchResult);
			}

			@Override
			public void onFailure(VolleyError error) {
				hideMeteoProgressDialog(true);
				AlertDialogHelper.getInstance(MainActivity.this)
						.afficheDataErrorDialog();
			}
		});
	}

	/**
	 * An empty result gives an information dialog. Otherwise each city is listed as "name
	 * description", and picking one calls addCity with that city's add action.
	 */
	private void afficheSearchResult(final MeteoSearch.MeteoSearchResult meteoSearchResult) {
        Log.v(TAG, "afficheSearchResult");

		if (meteoSearchResult.cities.size() < 1) {
			AlertDialogHelper.getInstance(MainActivity.this).afficheDialog(
					getString(R.string.city_search_title),
					getString(R.string.no_result));
		} else {

            AnalyticsHelper.getInstance().trackScreenView("/screen/search-results");

            final AlertDialog.Builder citiesResultDialogBuilder = new AlertDialog.Builder(
                    this);

            citiesResultDialogBuilder.setTitle(R.string.city_list_title);

            citiesResultDialogBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            // Rows are added in the same order as cities, so the position the dialog reports
            // indexes cities directly.
            ArrayAdapter mArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1);
            for (int i = 0; i < meteoSearchResult.cities.size(); i++) {
                mArrayAdapter.add(meteoSearchResult.cities.get(i).name + " "
                        + meteoSearchResult.cities.get(i).description);
            }

            mArrayAdapter.notifyDataSetChanged();

            citiesResultDialogBuilder.setAdapter(mArrayAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            addCity(meteoSearchResult.cities.get(i).actions.add);
                        }
                    });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    citiesResultDialogBuilder.show();
                }
            });

        }
	}

	/**
	 * Inflates one city widget, tags it with its widgetlist index and view id base + index (index
	 * 3 gives 2003), and places it in the row. It then requests the overview. On failure, the view
	 * is swapped in place for a clickable error view with the same index.
	 */
	private void buildCityWidget(final int indexWidget, final boolean initBuild) {

		// Inflate Widget
		final View widgetListButtonView = getLayoutInflater().inflate(
				R.layout.widget_city, null);
		widgetListButtonView.setTag(R.id.widgetType, "city");
		widgetListButtonView.setTag(R.id.widgetIndex, Integer.valueOf(indexWidget));
		widgetListButtonView.setId(mWidgetButtonViewIndex + indexWidget);

		RelativeLayout widgetListButton = (RelativeLayout) widgetListButtonView.findViewById(R.id.widgetListButton);

		// Only the first widget gets a left margin; the others rely on the layout's own spacing.
		if (indexWidget == 0) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widgetListButton.getLayoutParams();
			int marginLeft = (int) getResources().getDimension(R.dimen.widget_margin);
			params.setMargins(marginLeft, 0, 0, 0);
			widgetListButton.setLayoutParams(params);
		}
        widgetListButton.setFocusable(true);
        widgetListButton.setFocusableInTouchMode(true);
		widgetListButton.setOnClickListener(widgetOnClickListener);
		widgetListButton.setOnLongClickListener(widgetOnLongClickListener);

		// Initial builds append in list order; retries and added cities are inserted at their
		// index.
		if (initBuild) {
			mWidgetListLayout.addView(widgetListButtonView);
		} else {
			// The view is inserted at its widget index: a retried city takes its error view's place,
			// and an added city goes before the search widget, so the child order keeps matching
			// widgetlist.
			mWidgetListLayout.addView(widgetListButtonView, indexWidget);
            // Focus moves to the new or retried widget so the remote lands on it.
            widgetListButtonView.requestFocus();
		}

		// Load Widget from API
		MeteoService.getWidgetOverview(
				mMeteoService.widgetlist.get(indexWidget).widgetActions.overview,
				new MeteoService.Callbacks() {
					@Override
					public void onSuccess(JSONObject response) {
						MeteoService.MeteoWidgetOverview meteoWidgetOverview = new MeteoService.MeteoWidgetOverview(
								response);
						setWidgetOverview(widgetListButtonView, meteoWidgetOverview);
					}

					@Override
					public void onFailure(VolleyError error) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The error view keeps the index tag, so
								// widgetErrorOnClickListener can retry at the same position.
								View widgetListButtonViewError = getLayoutInflater().inflate(R.layout.widget_city_error, null);
								widgetListButtonViewError.setTag(R.id.widgetIndex, Integer.valueOf(indexWidget));
								widgetListButtonViewError.setOnClickListener(widgetErrorOnClickListener);

								// The error view takes the exact child position of the widget it
								// replaces.
								int index = mWidgetListLayout.indexOfChild(widgetListButtonView);
								mWidgetListLayout.removeView(widgetListButtonView);
								mWidgetListLayout.addView(widgetListButtonViewError, index);

							}
						});
					}
				});
	}

	/**
	 * Adds a city through the service, then inserts it into the list and the row on success. A
	 * failure only shows a toast.
	 */
	private void addCity(String addUrl) {

		mMeteoProgressDialog.show();

        AnalyticsHelper.getInstance().trackScreenView("/screen/widget-add");


        MeteoService.addCity(addUrl, new MeteoService.Callbacks() {
			@Override
			public void onSuccess(JSONObject response) {
				hideMeteoProgressDialog(true);

				// The new entry goes just before the last one. With three cities and the search
				// entry (size 4), it is inserted at index 3, pushing the search entry to 4.
				mMeteoService.widgetlist.add(
						mMeteoService.widgetlist.size() - 1,
						new MeteoService.MeteoWidget(response));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After the insert, size - 2 is the new city's index (5 - 2 = 3 in the
						// example above), so its view is placed right before the search widget.
						buildCityWidget(mMeteoService.widgetlist.size() - 2, false);
					}
				});

			}

			@Override
			public void onFailure(VolleyError error) {
				hideMeteoProgressDialog(true);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * Redraws the five fixed playlist slots for the current page, binding titles, click handlers
	 * and play icons, and sets both arrows.
	 */
	private void updatePlayList() {

		if (mMeteoService.playlist == null) {
			AlertDialogHelper.getInstance(MainActivity.this)
					.afficheDataErrorDialog(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							});
			return;
		}

		// The first playlist index on this page. For example, page 2 covers indices 10 to 14; with
		// 12 videos, only slots 0 and 1 are visible.
		int MeteoServicePlayListIndex = mPlayListPageIndex * 5 + 0;
		for (int i = 0; i < 5; i++, MeteoServicePlayListIndex++) {

			LinearLayout playListButton = (LinearLayout) mPlayListLayout.findViewById(getResources()
							.getIdentifier("playListButton" + i, "id", getPackageName()));
			// The slot number 0 to 4 is stored on the button, so the click handler knows which
			// slot was chosen.
			playListButton.setTag(R.id.playListIndex, Integer.valueOf(i));
            playListButton.setFocusable(true);
            playListButton.setClickable(true);
            playListButton.setFocusableInTouchMode(true);

			if (MeteoServicePlayListIndex < mMeteoService.playlist.size() )  {
				playListButton.setVisibility(View.VISIBLE);

				playListButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Clicks are ignored while an ad plays. The chosen slot combines
								// with the visible page in playVideo.
								if (!mVastView.isPlaying) {
									mPlayListRelativeIndex = (int) view.getTag(R.id.playListIndex);
									playVideo();
								}
							}
						});

				TextView playListButtonTitle = (TextView) playListButton
						.findViewById(getResources().getIdentifier("playListButtonTitle" + i, "id", getPackageName()));
				playListButtonTitle.setText(mMeteoService.playlist.get(MeteoServicePlayListIndex).title);

				ImageView playList_icn_play = ((ImageView) findViewById(getResources()
								.getIdentifier("playList_icn_play" + i, "id", getPackageName())));

				// The play icon marks the slot whose playlist index matches the last started
				// video, so it only appears on that video's page.
				if (MeteoServicePlayListIndex == mPlayListAbsoluteIndex) {
					playList_icn_play.setVisibility(View.VISIBLE);
				} else {
					playList_icn_play.setVisibility(View.INVISIBLE);
				}
			} else  {
				playListButton.setVisibility(View.INVISIBLE);
            }

            // The down arrow is hidden when a slot holds the last video and shown when a video
            // exists five positions later; otherwise it keeps its previous state. With 12 videos,
            // page 1 shows it (5 + 5 < 12), and page 2 hides it at index 11.
            if (MeteoServicePlayListIndex == (mMeteoService.playlist.size() - 1)) {
                mPlayListArrowDown.setVisibility(View.INVISIBLE);
            } else if ((MeteoServicePlayListIndex + 5) < mMeteoService.playlist.size()) {
                mPlayListArrowDown.setVisibility(View.VISIBLE);
            }

            // The up arrow is hidden on the first page and visible on every later one.
            if (mPlayListPageIndex == 0) {
                mPlayListArrowTop.setVisibility(View.INVISIBLE);
            } else if(mPlayListPageIndex > 0){
                mPlayListArrowTop.setVisibility(View.VISIBLE);
            }
		}
	}

	/**
	 * Plays the video in the selected slot of the visible page, moves the play icon from the
	 * previous slot, logs an analytics event named after the file and records which page and
	 * absolute index are now playing.
	 */
	private void playVideo() {

		Log.v(TAG, "playVideo mPlayListRelativeIndex : "
				+ mPlayListRelativeIndex + " mLastPlayListRelativeIndex : "
				+ mLastPlayListRelativeIndex);

		mVideoProgressBar.setVisibility(View.VISIBLE);

		ImageView playList_icn_play = null;

		// reset play icon
		playList_icn_play = ((ImageView) findViewById(getResources()
				.getIdentifier("playList_icn_play"
						+ mLastPlayListRelativeIndex, "id", getPackageName())));
		playList_icn_play.setVisibility(View.INVISIBLE);

		// set play icon
		playList_icn_play = ((ImageView) findViewById(getResources()
				.getIdentifier("playList_icn_play" + mPlayListRelativeIndex, "id", getPackageName())));
		playList_icn_play.setVisibility(View.VISIBLE);

        // The playlist index combines slot and visible page. The completion listener realigns the
        // page before advManager runs, so auto-advance plays from the right page.
        Uri videoUri = Uri.parse(mMeteoService.playlist.get(mPlayListRelativeIndex + mPlayListPageIndex * 5).src);
        String category = "Videos";
        String action = "Play";
        String label = videoUri.getLastPathSegment();
        AnalyticsHelper.getInstance().trackEventAction(category, action, label, 0L);

		Log.v(TAG, "playVideo " + label);

        mVideoView.setVideoURI(videoUri);

		mVideoView.start();
		// Recorded after start so the completion listener can advance from this position.
		mCurVideoPageIndex = mPlayListPageIndex;
		mPlayListAbsoluteIndex = mPlayListRelativeIndex + mPlayListPageIndex * 5;
		mLastPlayListRelativeIndex = mPlayListRelativeIndex;
	}

	/**
	 * Switches the video container between full display size with no margins or padding and the
	 * dimension-resource size with a top margin and padding. Both layout params are reassigned to
	 * apply the change.
	 */
	private void togglePlayerFullscreen() {

		RelativeLayout.LayoutParams paramsContainer = (RelativeLayout.LayoutParams) mVideoContainer
				.getLayoutParams();

		RelativeLayout.LayoutParams paramsVideo = (RelativeLayout.LayoutParams) mVideoView
				.getLayoutParams();

		if (!mVideoFullscreen) {
			paramsContainer.width = mDisplayMetrics.widthPixels;
			paramsContainer.height = mDisplayMetrics.heightPixels;
			paramsContainer.setMargins(0, 0, 0, 0);
			paramsVideo.setMargins(0, 0, 0, 0);

			mVideoFullscreen = true;

			mVideoContainer.setPadding(0, 0, 0, 0);

		} else {

			paramsContainer.width = (int) getResources().getDimension(
					R.dimen.player_width);
			paramsContainer.height = (int) getResources().getDimension(
					R.dimen.player_height);
			int marginTop = (int) getResources().getDimension(
					R.dimen.player_margin_top);
			paramsContainer.setMargins(0, marginTop, 0, 0);

			mVideoFullscreen = false;

			// Five density-independent pixels; on a 2.0-density display this gives 10 px of
			// padding on each side.
			int containerPadding = (int) (5 * mDisplayMetrics.density);
			mVideoContainer.setPadding(containerPadding, containerPadding,
					containerPadding, containerPadding);

		}
		mVideoContainer.setLayoutParams(paramsContainer);
		mVideoView.setLayoutParams(paramsVideo);
	}

	/**
	 * Returns to the city row and refocuses the widget last acted on, found by its view id (base +
	 * mCurWidgetIndex).
	 */
	private void afficheWidgetList() {
		mMeteoWidgetLevel = MeteoWidgetLevel.WIDGET_LIST;

		mForcastWidgetList.setVisibility(View.INVISIBLE);
		mWidgetList.setVisibility(View.VISIBLE);
        View widgetListButtonView = findViewById(mWidgetButtonViewIndex + mCurWidgetIndex);
        widgetListButtonView.requestFocus();
	}

    /**
     * Opens the ten-day view for mCurWidgetIndex. The ten slots show their loaders until the
     * details request answers, and the first slot takes focus.
     */
    private void afficheForcastDaysWidgetList() {
        AnalyticsHelper.getInstance().trackScreenView("/screen/widget-select");

        mMeteoWidgetLevel = MeteoWidgetLevel.FORCAST_DAYS_WIDGET_LIST;
        mWidgetList.setVisibility(View.INVISIBLE);
        mForcastWidgetList.setVisibility(View.VISIBLE);

        mForcastDaysWidgetList.setVisibility(View.VISIBLE);
        // The hourly list is made unfocusable, so remote navigation stays within the day slots.
        mForcastHoursWidgetList.setVisibility(View.INVISIBLE);
        mForcastHoursWidgetList.setFocusable(false);
        mForcastHoursWidgetList.setFocusableInTouchMode(false);
        // Settings are hidden for the first city, matching the long-press rule.
        if (mCurWidgetIndex == 0) {
            mCitySetting.setVisibility(View.INVISIBLE);
        } else {
            mCitySetting.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < 10; i++) {
            FrameLayout forcastWidgetListButton = (FrameLayout) findViewById(getResources().
                    getIdentifier("forecast_days_" + i, "id", getPackageName()));
            if(i == 0) forcastWidgetListButton.requestFocus();
            RelativeLayout forcastContent = (RelativeLayout) forcastWidgetListButton
                    .findViewById(R.id.forcastContent);
            RelativeLayout forcastLoading = (RelativeLayout) forcastWidgetListButton
                    .findViewById(R.id.forcastLoading);
            forcastContent.setVisibility(View.INVISIBLE);
            forcastLoading.setVisibility(View.VISIBLE);
        }

        // Cleared here; updateForcastDaysWidgetList writes the city name once the data arrives.
        mCityDesc.setText("");

        MeteoService.getForecasts(mMeteoService.widgetlist.get(mCurWidgetIndex).widgetActions.details,
                new MeteoService.Callbacks() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        List<MeteoForcasts> meteoForcastList = MeteoForcasts
                                .getMeteoForcastList(response);
                        updateForcastDaysWidgetList(meteoForcastList);
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this,
                                        getString(R.string.loading_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Shows the day view again without a new request; the ten slots still hold the data from the
     * last load. The description is reset without the date suffix that the hourly view added.
     */
    private void backToForcastDaysWidgetList() {

        AnalyticsHelper.getInstance().trackScreenView("/screen/widget-select");

        mCityDesc.setText(mMeteoService.widgetlist.get(mCurWidgetIndex).description);

        mMeteoWidgetLevel = MeteoWidgetLevel.FORCAST_DAYS_WIDGET_LIST;
        mWidgetList.setVisibility(View.INVISIBLE);
        mForcastWidgetList.setVisibility(View.VISIBLE);
        mForcastDaysWidgetList.setVisibility(View.VISIBLE);
        mForcastHoursWidgetList.setVisibility(View.INVISIBLE);
    }

    private View.OnGenericMotionListener genericMotionListener() {
            return new View.OnGenericMotionListener() {

                @Override
                public boolean onGenericMotion(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == 9 || motionEvent.getAction() == 7) {
                        view.clearFocus();
                        view.requestFocus();
                    }

                    return true;
                }
            };
        }

	/**
	 * Fills the ten day slots on the UI thread; the list must hold at least ten entries. Each
	 * slot's click stores its day and opens the hourly view.
	 */
	private void updateForcastDaysWidgetList(
			final List<MeteoForcasts> mMeteoForcastList) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCityDesc.setText(mMeteoService.widgetlist
						.get(mCurWidgetIndex).description);
				for (int i = 0; i < 10; i++) {

					// Copied into a final local so that each click handler keeps its own slot
					// number.
					final int MeteoForcastsIndex = i;

					FrameLayout forcastWidgetListView = (FrameLayout) findViewById(getResources()
							.getIdentifier("forecast_days_" + i, "id", getPackageName()));

					RelativeLayout forcastButton = (RelativeLayout) forcastWidgetListView
							.findViewById(R.id.forcastButton);
                    forcastButton.setFocusable(true);
                    forcastButton.setFocusableInTouchMode(true);
					forcastButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mCurMeteoForcastDays = mMeteoForcastList.get(MeteoForcastsIndex);
									Log.v(TAG, "href = "+ mCurMeteoForcastDays.href);
									afficheForcastHoursList();
								}
							});

					RelativeLayout forcastContent = (RelativeLayout) forcastWidgetListView
							.findViewById(R.id.forcastContent);
					RelativeLayout forcastLoading = (RelativeLayout) forcastWidgetListView
							.findViewById(R.id.forcastLoading);

					ImageView forcastWeekend = (ImageView) forcastWidgetListView.
                            findViewById(R.id.forcastWeekend);
					if (!mMeteoForcastList.get(i).workday) {
						forcastWeekend.setVisibility(View.VISIBLE);
					} else {
						// The slots are shared by every city, so a workday hides an earlier mark.
						forcastWeekend.setVisibility(View.INVISIBLE);
					}

					TextView forcastDate = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastDate);
					forcastDate.setText(mMeteoForcastList.get(i).displayDate);

					String dayTime = (mMeteoForcastList.get(i).daytime) ? "day" : "night";
					ImageView forcastAtmosphere = (ImageView) forcastWidgetListView
							.findViewById(R.id.forcastAtmosphere);
					forcastAtmosphere
							.setImageDrawable(getResources()
									.getDrawable(
											getResources()
													.getIdentifier(
															"big_"
																	+ dayTime
																	+ "_"
																	+ mMeteoForcastList.get(i).atmosphere,
															"drawable",
															getPackageName())));

					TextView forcastTempMax = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastTempMax);
					forcastTempMax.setText(mMeteoForcastList
							.get(i).tempMax);

					TextView forcastTempMin = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastTempMin);
					forcastTempMin.setText(mMeteoForcastList
							.get(i).tempMin);

					ImageView forcastWindDir = (ImageView) forcastWidgetListView
							.findViewById(R.id.forcastWindDir);

					// Wind icons are named "wind_dir_" + the lower-cased wind direction from the
					// forecast.
					forcastWindDir
							.setImageDrawable(getResources()
									.getDrawable(
                                            getResources()
                                                    .getIdentifier(
                                                            "wind_dir_" + mMeteoForcastList.get(i).windRose.toLowerCase(),
                                                            "drawable",
                                                            getPackageName())));

					TextView forcastWindForce = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastWindForce);
					forcastWindForce
							.setText(mMeteoForcastList.get(i).windForce);

					forcastContent.setVisibility(View.VISIBLE);
					forcastLoading.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Opens the hourly view for the day in mCurMeteoForcastDays, resets seven slots to loading and
	 * fetches that day's href. Focus moves to the back button because the hourly slots are made
	 * unfocusable.
	 */
	private void afficheForcastHoursList() {

        AnalyticsHelper.getInstance().trackScreenView("/screen/widget-select-day");

		mMeteoWidgetLevel = MeteoWidgetLevel.FORCAST_HOURS_LIST;
		mWidgetList.setVisibility(View.INVISIBLE);
		mForcastDaysWidgetList.setVisibility(View.INVISIBLE);
		mForcastWidgetList.setVisibility(View.VISIBLE);
		mForcastHoursWidgetList.setVisibility(View.VISIBLE);
        mCityBack.requestFocus();

		for (int i = 0; i < 7; i++) {
			FrameLayout forcastWidgetListButton = (FrameLayout) findViewById(getResources()
					.getIdentifier("forecast_hours_" + i, "id", getPackageName()));
			View forcastButton = (View) forcastWidgetListButton.findViewById(R.id.forcastButton);
			forcastButton.setFocusable(false);
            forcastButton.setFocusableInTouchMode(false);
            RelativeLayout forcastContent = (RelativeLayout) forcastWidgetListButton
					.findViewById(R.id.forcastContent);
			RelativeLayout forcastLoading = (RelativeLayout) forcastWidgetListButton
					.findViewById(R.id.forcastLoading);
			forcastContent.setVisibility(View.INVISIBLE);
			forcastLoading.setVisibility(View.VISIBLE);
		}

		// mCurMeteoForcastDays is only set by a day-slot click, which must therefore come before
		// this call.
		MeteoService.getForecasts(mCurMeteoForcastDays.href,
				new MeteoService.Callbacks() {
					@Override
					public void onSuccess(JSONObject response) {

						List<MeteoForcasts> meteoForcastList = MeteoForcasts
								.getMeteoForcastList(response);
						String displayDate = MeteoForcasts
								.getMeteoForcastListDate(response);
						updateForcastHoursWidgetList(meteoForcastList,
								displayDate);
					}

					@Override
					public void onFailure(VolleyError error) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, getString(R.string.loading_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	/**
	 * Fills the seven hourly slots; the list must hold at least seven entries. The city
	 * description gets the date appended, as "name - date".
	 */
	private void updateForcastHoursWidgetList(
			final List<MeteoForcasts> meteoForcastList,
			final String forcastHoursListDate) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCityDesc.setText(mMeteoService.widgetlist
						.get(mCurWidgetIndex).description
						+ " - " + forcastHoursListDate);

				for (int i = 0; i < 7; i++) {
					FrameLayout forcastWidgetListView = (FrameLayout) findViewById(getResources()
							.getIdentifier("forecast_hours_" + i, "id", getPackageName()));

					RelativeLayout forcastContent = (RelativeLayout) forcastWidgetListView
							.findViewById(R.id.forcastContent);
					RelativeLayout forcastLoading = (RelativeLayout) forcastWidgetListView
							.findViewById(R.id.forcastLoading);

					TextView forcastHours = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastHours);
					forcastHours.setText(meteoForcastList.get(i).displayDate);

					String dayTime = (meteoForcastList.get(i).daytime) ? "day"
							: "night";
					ImageView forcastAtmosphere = (ImageView) forcastWidgetListView
							.findViewById(R.id.forcastAtmosphere);
					forcastAtmosphere
							.setImageDrawable(getResources()
									.getDrawable(
											getResources()
													.getIdentifier(
															"big_"
																	+ dayTime
																	+ "_"
																	+ meteoForcastList.get(i).atmosphere,
															"drawable",
															getPackageName())));

					TextView forcastTemp = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastTemp);
					forcastTemp.setText(meteoForcastList.get(i).temp);

					ImageView forcastWindDir = (ImageView) forcastWidgetListView
							.findViewById(R.id.forcastWindDir);
					forcastWindDir
							.setImageDrawable(getResources().getDrawable(
									getResources().getIdentifier("wind_dir_"+ meteoForcastList.get(i).windRose.toLowerCase(),
                                            "drawable",
                                            getPackageName())));

					TextView forcastWindForce = (TextView) forcastWidgetListView
							.findViewById(R.id.forcastWindForce);
					forcastWindForce
							.setText(meteoForcastList.get(i).windForce);

					forcastContent.setVisibility(View.VISIBLE);
					forcastLoading.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Offers Remove (position 0) and Relocate (position 1) for the city at mCurWidgetIndex. Before
	 * sending the request, it collapses the screen back to the widget list and shows the progress
	 * dialog.
	 */
	private void afficherCitySetting() {
		final AlertDialog.Builder citiesParamDialogBuilder = new AlertDialog.Builder(
				this);
		citiesParamDialogBuilder.setTitle(R.string.city_settings);
		citiesParamDialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		ArrayAdapter mArrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1);

		mArrayAdapter.add(getString(R.string.city_remove));
		mArrayAdapter.add(getString(R.string.city_relocate));

		mArrayAdapter.notifyDataSetChanged();

		citiesParamDialogBuilder.setAdapter(mArrayAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int userSelection) {
						if (MainActivity.this != null) {

							// The two checks run in order, so the hourly level first steps back to
							// days and the second check then reaches the widget list.
							if (mMeteoWidgetLevel.equals(MeteoWidgetLevel.FORCAST_HOURS_LIST)) {

								backToForcastDaysWidgetList();
							}
							if (mMeteoWidgetLevel.equals(MeteoWidgetLevel.FORCAST_DAYS_WIDGET_LIST)) {

								afficheWidgetList();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mMeteoProgressDialog.show();
								}
							});

							if (userSelection == 0) {

								AnalyticsHelper.getInstance().trackScreenView("/screen/widget-delete");

								MeteoService.removeCity(mMeteoService.widgetlist.get(mCurWidgetIndex).widgetActions.remove,
										new MeteoService.Callbacks() {
											@Override
											public void onSuccess(JSONObject response) {
												Log.v(TAG,"here we remove " + mMeteoService.widgetlist.get(mCurWidgetIndex).widgetActions.remove);

												hideMeteoProgressDialog(true);
												// The service has confirmed removal, so the view and
												// list entry are dropped locally.
												removeCity();
											}

											@Override
											public void onFailure(VolleyError error) {
												hideMeteoProgressDialog(true);
												Log.v(TAG, "error"+ error);

												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(MainActivity.this,getString(R.string.loading_error),Toast.LENGTH_SHORT).show();
													}
												});
											}
										});
							} else if (userSelection == 1) {

								AnalyticsHelper.getInstance().trackScreenView("/screen/widget-relocate");

								MeteoService.relocateCity(mMeteoService.widgetlist.get(mCurWidgetIndex).widgetActions.relocate,
										new MeteoService.Callbacks() {
											@Override
											public void onSuccess(JSONObject response) {
                                                Log.v(TAG, "here we relocate");
												// The progress dialog stays up on success; initMeteo
												// dismisses it after the rebuild.
												relocateCity();
											}

											@Override
											public void onFailure(VolleyError error) {
												hideMeteoProgressDialog(true);
												Log.v(TAG, "error" + error);

												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(MainActivity.this,getString(R.string.loading_error),Toast.LENGTH_SHORT).show();
													}
												});
											}
										});
							}
						}
					}
				});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				citiesParamDialogBuilder.show();
			}
		});
	}

	/**
	 * Removes the current city's view and list entry, renumbers the later city views' tags and
	 * ids, and focuses the previous widget. It relies on child index matching widgetlist index.
	 */
	private void removeCity() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWidgetListLayout.removeViewAt(mCurWidgetIndex);

				// Runs from the last child down, so each later city takes its predecessor's own
				// remove action before that one is overwritten in turn.
				for (int i = mWidgetListLayout.getChildCount() - 1; i >= mCurWidgetIndex; i--) {

					// Only city views carry an index tag; the search widget is skipped. For
					// example, removing index 1 from [A, B, C, search] retags C from 2 to 1, with
					// id 2001.
					if(mWidgetListLayout.getChildAt(i).getTag(R.id.widgetIndex) != null){
						int newIndex = (int) mWidgetListLayout.getChildAt(i)
								.getTag(R.id.widgetIndex);
						--newIndex;

						mWidgetListLayout.getChildAt(i).setTag(
								R.id.widgetIndex, Integer.valueOf(newIndex));

						mWidgetListLayout.getChildAt(i).setId(
                                mWidgetButtonViewIndex + newIndex);
					}

					if (mMeteoService.widgetlist.get(i).widgetActions.remove != null) {
						if(mMeteoService.widgetlist.get(i + 1).widgetActions.remove != null)
							mMeteoService.widgetlist.get(i + 1).widgetActions.remove = mMeteoService.widgetlist
									.get(i).widgetActions.remove;
					}
				}

				// The list entry is removed after the loop, because the loop still reads entries
				// by their old indices.
				mMeteoService.widgetlist.remove(mCurWidgetIndex);

                // mCurWidgetIndex is at least 1 here, because settings are never offered for index
                // 0, so the previous widget exists.
                View widgetListButtonView = findViewById(
                        mWidgetButtonViewIndex + (mCurWidgetIndex - 1));
                widgetListButtonView.requestFocus();
			}
		});
	}

	/**
	 * Reloads all services after a relocate and replaces this activity's MeteoService. It then
	 * clears the row, stops the video and re-runs initMeteo. On failure, the error dialog finishes
	 * the activity.
	 */
	private void relocateCity() {
		MeteoService.getServices(new MeteoService.Callbacks() {
			@Override
			public void onSuccess(JSONObject response) {
                mMeteoService = null;
                mMeteoService = new MeteoService(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWidgetListLayout.removeAllViews();
                        mVideoView.stopPlayback();
                        initMeteo();
                    }
                });
            }

			@Override
			public void onFailure(VolleyError error) {
				Log.v(TAG, "error " + error);
				AlertDialogHelper.getInstance(MainActivity.this)
						.afficheDataErrorDialog(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										finish();
									}
								});
			}
		});
	}

	/**
	 * Back first leaves fullscreen, then steps from hours to days and from days to the widget
	 * list, and only at the top level falls through to the default, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
		if(mVideoFullscreen) {
            togglePlayerFullscreen();
        }else if(mMeteoWidgetLevel.equals(MeteoWidgetLevel.FORCAST_DAYS_WIDGET_LIST))
		{
            afficheWidgetList();
		} else  if(mMeteoWidgetLevel.equals(MeteoWidgetLevel.FORCAST_HOURS_LIST))
		{
            backToForcastDaysWidgetList();
        }else {
            super.onBackPressed();
        }
	}

    /**
     * Suspends the video when the activity leaves the foreground; onResume resumes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.suspend();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }


}
