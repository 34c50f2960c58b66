package com.norterel.android.jgxcore;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Ads on AdMob: a banner, an interstitial (popupAd) and a rewarded video.
 *
 * Properties: AdMobAppId (MobileAds.initialize), AdMobInterstitialAdId, AdMobRewardedVideoAdId.
 * There is no banner unit property in the app, so the banner uses the interstitial unit.
 *
 * Event codes sent to the engine by OnAdInterstitialAdEvent and OnAdVideoAdEvent:
 *   1 loaded
 *   2 failed to load (the SDK error code is logged)
 *   3 opened (shown)
 *   4 closed (a new ad is then loaded)
 *   5 not ready: show was asked with no loaded ad (a load starts if none is running)
 *   6 failed to show (video only; the SDK error code is logged)
 * OnAdRewarded(amount) comes when the user earned the video's reward, before 4.
 *
 * The engine calls from the GL thread, so SDK and view work is posted to the UI thread.
 */
public class JNIAdSystem {

	private static final String TAG = "JNIAdSystem";

	public static final int AD_LOADED = 1;
	public static final int AD_FAILED_TO_LOAD = 2;
	public static final int AD_OPENED = 3;
	public static final int AD_CLOSED = 4;
	public static final int AD_NOT_READY = 5;
	public static final int AD_FAILED_TO_SHOW = 6;

	private JNIApp mMainApp;
	private boolean mInited = false;
	private AdView mBanner = null;
	private InterstitialAd mInterstitial = null;
	private RewardedAd mVideo = null;
	private String mVideoUnitId = null;
	// Written on the UI thread, read by hasRewardedVideo on the GL thread.
	private volatile boolean mVideoReady = false;
	private boolean mVideoLoading = false;

	public JNIAdSystem(JNIApp app) {
		mMainApp = app;
	}

	public void initAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mInited ) {
					return;
				}
				mInited = true;
				MobileAds.initialize(mMainApp.mMainActivity, mMainApp.getProperty("AdMobAppId"));

				String bannerid = mMainApp.getProperty("AdMobInterstitialAdId");
				if( bannerid != null ) {
					mBanner = new AdView(mMainApp.mMainActivity);
					mBanner.setAdSize(AdSize.BANNER);
					mBanner.setAdUnitId(bannerid);
					mBanner.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int error) {
							Log.i(TAG, "banner failed to load: " + error);
						}
					});
					// Hidden until showAd.
					mBanner.setVisibility(View.GONE);
					mMainApp.mMainLayout.addView(mBanner, bannerParams(0, 0));
					mBanner.loadAd(new AdRequest.Builder().build());
				}

				String interstitialid = mMainApp.getProperty("AdMobInterstitialAdId");
				if( interstitialid != null ) {
					mInterstitial = new InterstitialAd(mMainApp.mMainActivity);
					mInterstitial.setAdUnitId(interstitialid);
					mInterstitial.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							mMainApp.OnAdInterstitialAdEvent(AD_LOADED);
						}
						@Override
						public void onAdFailedToLoad(int error) {
							Log.i(TAG, "interstitial failed to load: " + error);
							mMainApp.OnAdInterstitialAdEvent(AD_FAILED_TO_LOAD);
						}
						@Override
						public void onAdOpened() {
							mMainApp.OnAdInterstitialAdEvent(AD_OPENED);
						}
						@Override
						public void onAdClosed() {
							mMainApp.OnAdInterstitialAdEvent(AD_CLOSED);
							if( mInterstitial != null ) {
								mInterstitial.loadAd(new AdRequest.Builder().build());
							}
						}
					});
					mInterstitial.loadAd(new AdRequest.Builder().build());
				}

				mVideoUnitId = mMainApp.getProperty("AdMobRewardedVideoAdId");
				loadVideo();
			}
		});
	}

	public void freeAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mBanner != null ) {
					mMainApp.mMainLayout.removeView(mBanner);
					mBanner.destroy();
					mBanner = null;
				}
				if( mInterstitial != null ) {
					mInterstitial.setAdListener(null);
					mInterstitial = null;
				}
				// Callbacks of the old video check mVideo and are ignored.
				mVideo = null;
				mVideoReady = false;
				mVideoLoading = false;
				mInited = false;
			}
		});
	}

	/**
	 * @param top 1 puts the banner at the top of the screen, 0 at the bottom
	 * @param pos distance in pixels from that edge
	 */
	public void showAd(final int top, final int pos) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mBanner == null ) {
					return;
				}
				mBanner.setLayoutParams(bannerParams(top, pos));
				mBanner.setVisibility(View.VISIBLE);
				mBanner.bringToFront();
			}
		});
	}

	public void hideAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mBanner != null ) {
					mBanner.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Banner width and height in pixels, also before initAd.
	 */
	public void getAdSize(int[] size) {
		size[0] = AdSize.BANNER.getWidthInPixels(mMainApp.mMainActivity);
		size[1] = AdSize.BANNER.getHeightInPixels(mMainApp.mMainActivity);
	}

	public void popupAd() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mInterstitial != null && mInterstitial.isLoaded() ) {
					mInterstitial.show();
					return;
				}
				mMainApp.OnAdInterstitialAdEvent(AD_NOT_READY);
				if( mInterstitial != null && !mInterstitial.isLoading() ) {
					mInterstitial.loadAd(new AdRequest.Builder().build());
				}
			}
		});
	}

	public void showRewardedVideo() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( mVideo == null || !mVideoReady ) {
					mMainApp.OnAdVideoAdEvent(AD_NOT_READY);
					loadVideo();
					return;
				}
				final RewardedAd video = mVideo;
				mVideoReady = false;
				video.show(mMainApp.mMainActivity, new RewardedAdCallback() {
					@Override
					public void onRewardedAdOpened() {
						mMainApp.OnAdVideoAdEvent(AD_OPENED);
					}
					@Override
					public void onUserEarnedReward(RewardItem reward) {
						mMainApp.OnAdRewarded(reward.getAmount());
					}
					@Override
					public void onRewardedAdClosed() {
						mMainApp.OnAdVideoAdEvent(AD_CLOSED);
						if( mVideo == video ) {
							mVideo = null;
							loadVideo();
						}
					}
					@Override
					public void onRewardedAdFailedToShow(int error) {
						Log.i(TAG, "video failed to show: " + error);
						mMainApp.OnAdVideoAdEvent(AD_FAILED_TO_SHOW);
						if( mVideo == video ) {
							mVideo = null;
							loadVideo();
						}
					}
				});
			}
		});
	}

	/**
	 * @return 1 when a rewarded video is loaded and not yet shown, else 0
	 */
	public int hasRewardedVideo() {
		return mVideoReady ? 1 : 0;
	}

	public void onResume() {
		if( mBanner != null ) {
			mBanner.resume();
		}
	}

	public void onPause() {
		if( mBanner != null ) {
			mBanner.pause();
		}
	}

	// UI thread. A RewardedAd is shown once, so each load makes a new one.
	private void loadVideo() {
		if( !mInited || mVideoUnitId == null || mVideoLoading || mVideoReady ) {
			return;
		}
		final RewardedAd video = new RewardedAd(mMainApp.mMainActivity, mVideoUnitId);
		mVideo = video;
		mVideoLoading = true;
		video.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdLoaded() {
				if( mVideo != video ) {
					return;
				}
				mVideoLoading = false;
				mVideoReady = true;
				mMainApp.OnAdVideoAdEvent(AD_LOADED);
			}
			@Override
			public void onRewardedAdFailedToLoad(int error) {
				if( mVideo != video ) {
					return;
				}
				Log.i(TAG, "video failed to load: " + error);
				mVideoLoading = false;
				mMainApp.OnAdVideoAdEvent(AD_FAILED_TO_LOAD);
			}
		});
	}

	private RelativeLayout.LayoutParams bannerParams(int top, int pos) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if( top != 0 ) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.topMargin = pos;
		}
		else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = pos;
		}
		return params;
	}
}
