/*
 * Splash screen that makes sure an account exists and loads ads before the user can go on to
 * MainActivity. onCreate either starts an account-creation task or, when an account is stored,
 * schedules the loading state after 8 seconds. The state field moves SPLASH, LOADING, READY, MAIN;
 * setStateLoading always schedules setStateReady 4 seconds later, and READY is reached only when
 * no task is pending and an account exists. Ad callbacks decide whether the interstitial shows at
 * once or is held for the Begin button, and closing it either starts MainActivity or resumes
 * loading.
 */
package com.jalmerio.free.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jalmerio.free.R;
import com.jalmerio.free.logic.JalmeRioApplication;
import com.jalmerio.free.utils.AdUtils;
import com.jalmerio.free.utils.Tracker;

public class WelcomeActivity extends AppCompatActivity implements GetAccountApiTask.GetAccountListener {

    String TAG = "Welcome";
    String TAG_EVENT = TAG + "-event";

    AdView mBannerTop;
    AdView mBannerBottom;
    InterstitialAd mInterstitialAd;
    /**
     * setStateLoading, setStateReady and startMain test this before acting, so repeated timers and
     * callbacks don't redo their work.
     */
    State state;
    private Tracker mTracker;
    private int adCounter = 0;
    /**
     * Millisecond timestamps, -1 until the event happens; tsBanner and tsInterstitial steer the ad
     * logic, and tsCreate is the base for the ad-timer logs.
     */
    long tsCreate = -1;
    long tsInterstitial = -1;
    long tsBanner = -1;
    long tsApi = -1;
    /**
     * The account task in flight, or null; while it is set setStateReady refuses to enable Begin
     * and onClickBegin does nothing.
     */
    private ApiTask mCurrentTask;
    /**
     * True when the interstitial should wait for the Begin click instead of showing as soon as it
     * loads.
     */
    public boolean delayedInterstitial = false;
    boolean disableInterstitial = false;
    boolean disableBanners = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        state = State.SPLASH;
        this.tsCreate = new java.util.Date().getTime();

        Account acc = Account.getInstance();
        // Without a stored account, READY waits for the task's callback; with one, loading starts
        // after 8 s, so Begin is enabled about 12 s after creation (8000 + 4000 ms) unless a
        // banner load starts loading sooner.
        if (!acc.hasAccount()) {
            startCreateAccount();
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStateLoading();
                }
            }, 8000);
        }

        // interstitial ads -------------------------------------------------------
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
        // Both flags are still false at this point, so ads are always requested on creation.
        if (!disableInterstitial) {
            createInterstitial();
        }
        if (!disableBanners) {
            createBanners();
        }

        mTracker = new Tracker(this, TAG);
        mTracker.track("create");
    }

    private void createInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_welcome_inter));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WelcomeActivity.this.onAdLoadedInterstitial();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                WelcomeActivity.this.onInterstitialClosed();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mTracker.trackAd("open", "inter");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mTracker.trackAd("fail", "inter", Integer.toString(errorCode));
            }
        });
        AdRequest adRequest = AdUtils.getAdRequest();
        mInterstitialAd.loadAd(adRequest);
    }

    private void createBanners() {
        // configure adMob banners
        mBannerTop = findViewById(R.id.adViewTop);
        mBannerBottom = findViewById(R.id.adViewBottom);
        // An exception while loading or wiring the banners is swallowed so the rest of onCreate
        // still runs.
        try {
            mBannerTop.loadAd(AdUtils.getAdRequest());
            mBannerBottom.loadAd(AdUtils.getAdRequest());

            // One listener serves both banners, so onAdLoadedBanner can run twice; only the first
            // call sets tsBanner.
            final AdListener bannerAdListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    WelcomeActivity.this.onAdLoadedBanner();
                }
            };
            mBannerTop.setAdListener(bannerAdListener);
            mBannerBottom.setAdListener(bannerAdListener);
        } catch (Exception e) {
        }
    }

    private void startCreateAccount() {
        Account acc = Account.getInstance();
        mCurrentTask = new CreateAccountApiTask(this, acc.getTempLogin(), acc.getTempPassword());
        mCurrentTask.execute((Void) null);
    }

    private void onAdLoadedInterstitial() {
        Log.d(TAG_EVENT, "onAdLoadedInterstitial");
        Log.w(TAG,"ad-timer Interstitial: "+ (new java.util.Date().getTime() - this.tsCreate));
        mTracker.trackAd("load", "inter");

        if (!disableInterstitial) {
            tsInterstitial = new java.util.Date().getTime();

            // Once a banner has loaded or a show is already deferred, the interstitial is kept for
            // the Begin click; otherwise it shows as soon as it loads.
            if (tsBanner != -1 || delayedInterstitial || disableInterstitial) {
                if (!disableInterstitial) {
                    delayedInterstitial = true;
                }
            } else {
                mInterstitialAd.show();
            }
        }
    }

    public void onAdLoadedBanner() {
        Log.d(TAG_EVENT, "onAdLoadedBanner");
        if (tsBanner == -1) {
            mTracker.trackAd("load", "banner");
            long now = new java.util.Date().getTime();
            Log.w(TAG, "ad-timer Banner: " + (now - this.tsCreate));
            tsBanner = now;
        }
        adCounter += 1;
        // If a banner arrives before the interstitial, loading starts now and the interstitial is
        // deferred, so onAdLoadedInterstitial will not pop it up later.
        if (tsInterstitial == -1 && !disableInterstitial) {
            setStateLoading();
            delayedInterstitial = true;
        }
    }

    public void onInterstitialClosed() {
        Log.d(TAG_EVENT, "onInterstitialClosed");
        mTracker.trackAd("close", "inter");
        // A deferred interstitial was shown from the Begin click, so closing it continues to
        // MainActivity; one shown on load sends the screen into loading instead.
        if (delayedInterstitial) {
            startMain();
        } else {
            setStateLoading();
        }
    }

    @Override
    public void onGetAccount() {
        Log.d(TAG_EVENT, "onGetAccount");
        Account acc = Account.getInstance();
        if (acc.hasAccount()) {
            acc.setTempFlag(true);
            acc.saveAccount();
            if (state != WelcomeActivity.State.READY) {
                // A LOADING timer may have run out while the task was pending: load anew
                state = WelcomeActivity.State.SPLASH;
                setStateLoading();
            }
        } else {
            Log.wtf(TAG,"account still not populated after onGetAccount");
        }
        mCurrentTask = null;
    }

    @Override
    public void onGetAccountError() {
        Log.d(TAG_EVENT, "onGetAccountError");
        if (mCurrentTask != null && mCurrentTask.lastApiError != null) {
            // Code 20 from the create task is handled by fetching the existing account with the
            // same temp login and password; the new task reports back to this listener, so the
            // method returns before mCurrentTask is cleared.
            if (mCurrentTask instanceof CreateAccountApiTask && mCurrentTask.lastApiError.code == 20) {
                // try to get account
                Account acc = Account.getInstance();
                mCurrentTask = new GetAccountApiTask(this, acc.getTempLogin(), acc.getTempPassword());
                mCurrentTask.execute((Void) null);
                return;
            }

            // Any other described error turns off and hides the ads, enters loading, which reaches
            // READY only once an account exists, and offers Retry, which restarts creation, or
            // Cancel, which sends the user to the home screen.
            if (mCurrentTask.lastApiError.description != null) {
                mTracker.track("error-api", mCurrentTask.lastApiError.description + " (" + mCurrentTask.lastApiError.code + ")");
                disableInterstitial = true;
                disableBanners = true;
                this.mBannerTop.setVisibility(View.INVISIBLE);
                this.mBannerBottom.setVisibility(View.INVISIBLE);
                setStateLoading();
                String desc = mCurrentTask.lastApiError.description + " ";
                desc += "(" + mCurrentTask.lastApiError.code + ")";
                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setMessage("ERROR: " + desc);
                bld.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WelcomeActivity.this.startCreateAccount();
                    }
                });
                bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                // A failure to show the dialog is ignored, leaving the screen in the loading
                // state.
                try {
                    bld.create().show();
                } catch (Exception e) {
                }
            }
        } else {
            // Without a task error there is nothing to show, so the error is only tracked.
            mTracker.track("error-api");
        }
        mCurrentTask = null;
    }

    enum State {
        SPLASH, LOADING, READY, MAIN
    }

    public void onClickTerms(View view) {
        Log.d(TAG_EVENT, "onClickTerms");
        mTracker.track("terms");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(getString(R.string.terms_url)));
        startActivity(browserIntent);
    }

    public void onClickBegin(View view) {
        Log.d(TAG_EVENT, "onClickBegin");
        // Begin acts only after the account task has finished and an account exists.
        if (mCurrentTask == null  && Account.getInstance().hasAccount()) {
            if (delayedInterstitial && !disableInterstitial) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    return;
                }
                // While the interstitial is still loading, one more check is made after 4 s; if it
                // still isn't loaded nothing happens and the user must press Begin again.
                if (mInterstitialAd.isLoading()) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Do something after 4000ms
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                        }
                    }, 4000);
                    return;
                }
            }
            startMain();
        }
    }

    private void setStateLoading() {
        // Returning early stops a second caller from scheduling another 4 s timer while the screen
        // is already loading.
        if (this.state == State.LOADING) {
            Log.d(TAG_EVENT, "setStateLoading - SKIPPING");
            return;
        }
        Log.d(TAG_EVENT, "setStateLoading");
        this.state = State.LOADING;
        View pb = findViewById(R.id.progressBar);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
        View m = findViewById(R.id.main);
        if (m != null) {
            m.setVisibility(View.VISIBLE);
        }
        // Begin stays disabled until setStateReady succeeds.
        Button b = findViewById(R.id.buttonBegin);
        b.setEnabled(false);
        b.setClickable(false);
        // 4 sec delay
        final Handler handler = new Handler();
        // The 4 s timer always fires; setStateReady itself decides whether the screen can become
        // ready.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Do something after 4000ms
                WelcomeActivity.this.setStateReady();
            }
        }, 4000);
    }

    private void setStateReady() {
        // This runs on every call, before the guard, including calls that are then skipped.
        JalmeRioApplication.initLocalCertificateKeyStoreProvider();
        // A pending task or missing account leaves the screen in LOADING; onGetAccount later
        // resets state to SPLASH and calls setStateLoading, which schedules this check again.
        if (this.state == State.READY || mCurrentTask != null || !Account.getInstance().hasAccount()) {
            Log.d(TAG_EVENT, "setStateReady - SKIPPING");
            return;
        }
        Log.d(TAG_EVENT, "setStateReady");
        this.state = State.READY;
        View pb = findViewById(R.id.progressBar);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
        View m = findViewById(R.id.main);
        if (m != null) {
            m.setVisibility(View.VISIBLE);
        }
        Button b = findViewById(R.id.buttonBegin);
        b.setEnabled(true);
        b.setClickable(true);
    }

    private void startMain() {
        Log.d(TAG_EVENT, "startMain");
        // Guards against starting MainActivity twice, for example from both the Begin click and an
        // interstitial close.
        if (this.state == State.MAIN) {
            return;
        }
        this.state = State.MAIN;
        Intent intent = new Intent( getApplicationContext(), MainActivity.class );

        ApiFragment.resetServerListTimer();

        startActivity(intent);
        // finish() removes the welcome screen so Back from MainActivity does not return to it.
        finish();
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        Log.d(TAG_EVENT, "onPause");
        // The null checks cover banners that were never found or created.
        if (mBannerTop != null) {
            mBannerTop.pause();
        }
        if (mBannerBottom != null) {
            mBannerBottom.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        Log.d(TAG_EVENT, "onResume");
        // mTracker is normally set in onCreate; this creates it again only if it is missing.
        if( mTracker == null) {
            mTracker = new Tracker(this, TAG);
        }
        super.onResume();
        if (mBannerTop != null) {
            mBannerTop.resume();
        }
        if (mBannerBottom != null) {
            mBannerBottom.resume();
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        Log.d(TAG_EVENT, "onDestroy");
        if (mBannerTop != null) {
            mBannerTop.destroy();
        }
        if (mBannerBottom != null) {
            mBannerBottom.destroy();
        }
        super.onDestroy();
    }
}
