/*
 * Base activity that adds AdMob ads to any screen that extends it. It loads an interstitial in
 * onCreate, and after each setContentView it places a smart banner into the layout's ad container.
 * The lifecycle callbacks keep a started flag that gates showing the interstitial, and they pass
 * pause, resume and destroy on to the banner. The interstitial is reloaded after each close, shown
 * once by a timer ten minutes after creation, and offered again in onDestroy. The banner listener
 * and the enable/disable methods share bannerEnabled to decide whether a loaded banner sits in the
 * container.
 */
package app.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.utils.AdsConfig;

import com.almabper.radioLithuania.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import bratania.android.fad7.utils.Views;

public abstract class AdMobActivity extends FragmentBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String interstitialAdUnitId = getString(R.string.google__ad_mob__interstitial_ad_unit_id);
        // The interstitial is created only when the SDK is supported and an ad unit id is
        // configured; otherwise interstitialAd stays null and showInterstitial always returns
        // false.
        if (AdsConfig.AdRequestFactory.isSdkSupported() && !TextUtils.isEmpty(interstitialAdUnitId)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("RUY_CFAAA4A0", CLASS_NAME
                            + " >> AdMob interstitial ad >> onAdFailedToLoad() >> " + errorCode);
                }//onAdFailedToLoad()

                @Override
                public void onAdLoaded() {
                    Log.d("RUY_CFAAA4A0", CLASS_NAME
                            + " >> AdMob interstitial ad >> onAdLoaded()");
                }//onAdLoaded()

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // The next ad is loaded as soon as one closes, so a later showInterstitial
                    // call finds a loaded ad ready.
                    interstitialAd.loadAd(AdsConfig.AdRequestFactory.buildAdRequest());
                }//onAdClosed()
            });
            interstitialAd.loadAd(AdsConfig.AdRequestFactory.buildAdRequest());
        }

        // One-shot timer: 600000 ms is ten minutes. It is never re-posted, and onDestroy removes
        // it if it has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInterstitial();
            }//run()
        }, 600000);
    }//onCreate()

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload tries loadBanner after the layout is set, because the ad container can
        // only be found once the content view exists.
        loadBanner();
    }//setContentView()

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        loadBanner();
    }//setContentView()

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        loadBanner();
    }//setContentView()

    @Override
    protected void onStart() {
        super.onStart();

        started = true;
    }//onStart()

    @Override
    protected void onResume() {
        super.onResume();

        started = true;
        if (bannerAdView != null)
            bannerAdView.resume();
    }//onResume()

    @Override
    protected void onPause() {
        // The banner is paused before the superclass pause and resumed after the superclass
        // resume.
        if (bannerAdView != null)
            bannerAdView.pause();

        super.onPause();

        started = false;
    }//onPause()

    @Override
    protected void onStop() {
        super.onStop();

        started = false;
    }//onStop()

    @Override
    protected void onDestroy() {
        // This is a last try at showing the interstitial, under the same started and loaded
        // checks. Then the ad reference and the pending timer are dropped so the timer cannot fire
        // after destruction.
        showInterstitial();
        interstitialAd = null;
        handler.removeCallbacksAndMessages(null);

        if (bannerAdView != null)
            bannerAdView.destroy();

        super.onDestroy();
    }//onDestroy()

    /**
     * @return {@code true} if the ad is showing, {@code false} otherwise.
     */
    protected boolean showInterstitial() {
        boolean result = false;

        // started is true only between onStart/onResume and onPause/onStop, so the ad is never
        // shown while the activity is in the background.
        if (started && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            result = true;
        }

        return result;
    }//showInterstitial()

    private static final String
            CLASS_NAME = AdMobActivity.class.getName();

    private InterstitialAd interstitialAd;
    private final Handler handler = new Handler();

    @SuppressLint("InlinedApi")
    protected void loadBanner() {
        if (!AdsConfig.AdRequestFactory.isSdkSupported())
            return;

        // Stops a second banner from being built when setContentView is called more than once.
        if (adContainer != null || bannerAdView != null)
            return;

        adContainer = (ViewGroup) Views.findById(this, R.id.ad_view_container);
        // A layout without the ad container gets no banner; adContainer stays null, so a later
        // setContentView can try again.
        if (adContainer == null)
            return;

        final AdRequest adRequest = AdsConfig.AdRequestFactory.buildAdRequest();
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId(getString(R.string.google__ad_mob__banner_ad_unit_id));
        bannerAdView.setAdListener(bannerAdListener);
        bannerAdView.loadAd(adRequest);
    }//loadBanner()

    private ViewGroup adContainer;
    private AdView bannerAdView;
    private final AdListener bannerAdListener
            = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("RUY_CFAAA4A0", CLASS_NAME
                    + " >> AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);

            // bannerEnabled is false only after disableBanner, which has already emptied the
            // container, so nothing is left to clear.
            if (bannerEnabled)
                showBanner(false);
        }//onAdFailedToLoad()

        @Override
        public void onAdLoaded() {
            Log.d("RUY_CFAAA4A0", CLASS_NAME + " >> AdMob banner ad >> onAdLoaded()");

            // A freshly loaded banner is attached only when banners are enabled; otherwise the
            // container is emptied.
            showBanner(bannerEnabled);
        }//onAdLoaded()
    };

    protected void showBanner(boolean showing) {
        if (adContainer == null)
            return;

        // Clearing first keeps at most one banner view in the container, even when
        // showBanner(true) runs repeatedly.
        adContainer.removeAllViews();
        if (showing && bannerAdView != null)
            adContainer.addView(bannerAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }//showBanner()

    private boolean started = false, bannerEnabled = true;

    public void enableBanner() {
        bannerEnabled = true;
        showBanner(true);
    }//enableBanner()

    public void disableBanner() {
        bannerEnabled = false;
        showBanner(false);
    }//disableBanner()

}//AdMobActivity
