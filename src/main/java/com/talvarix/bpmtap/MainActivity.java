/*
 * Runs the main tapping screen: it starts a TapView bound to the tap layout, loads a banner ad,
 * reports activity start and stop to Google Analytics, and shows an instruction dialog on launch.
 * The TapView is built and started in onCreate and again in each onResume, and stopped in onPause.
 * The ad view's pause, resume and destroy calls follow the activity lifecycle. The instruction
 * dialog stays hidden once the user has ticked its checkbox and confirmed.
 */
package com.talvarix.bpmtap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

public class MainActivity extends ActionBarActivity {

    private TapView tapView;
    private AdView adView;
    /**
     * Set in showInstructions before the dialog appears and read only by that dialog's positive
     * button callback.
     */
    CheckBox doNotShowAgain;

    /*
     * Overriding Activity Methods
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tapView = new TapView(this, R.id.tapLayout);
        tapView.start();

        adView = (AdView) findViewById(R.id.menuBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new MenuBannerAdListener());
        adView.loadAd(adRequest);

        // Initialise the app tracker
        BPMTapApplication application = (BPMTapApplication) getApplication();
        application.getTracker(BPMTapApplication.TrackerName.APP_TRACKER);

        getSupportActionBar().hide();

        showInstructions();
    }

    private void showInstructions()
    {
        // The flag defaults to false, so the dialog appears on each launch until the user opts
        // out.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dismissInstructions",false))
        {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.dialog_instructions_title))
                    .customView(R.layout.dialog_instruction, false)
                    .positiveText(getString(R.string.dialog_instructions_positive))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            // The checkbox is only read when the user presses the positive button,
                            // so dismissing the dialog any other way saves nothing.
                            if (doNotShowAgain.isChecked()) {
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putBoolean("dismissInstructions", true);
                                // apply writes the preference in the background without blocking
                                // the UI thread.
                                editor.apply();
                            }

                        }

                    })
                    .build();

            // This lookup must happen between build and show, because the callback depends on the
            // field already holding the dialog's checkbox.
            doNotShowAgain = (CheckBox) dialog.getCustomView().findViewById(R.id.dialog_instructions_do_not_show_again);

            dialog.show();
        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so each time the activity returns to the
        // foreground it gets a fresh TapView to pair with the stop in onPause.
        tapView = new TapView(this, R.id.tapLayout);
        tapView.start();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        tapView.stop();

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so that Analytics sees each visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // GOOGLE ANALYTICS REPORTING

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /*
     * Ad Listeners
     */
    private class MenuBannerAdListener extends AdListener {

        /**
         * Tracks whether any ad has loaded during this listener's life, so a later failure cannot
         * hide a banner that is already showing.
         */
        private boolean firstAdReceived = false;

        @Override
        public void onAdLoaded() {
            //Ad received.  Show banner.
            firstAdReceived = true;
            findViewById(R.id.menuBanner).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            //No ad received.  Hide banner only if this is the first ad load.  That way we don't see the banner
            //flicker if a request fails after already receiving ads
            if (!firstAdReceived) {
                findViewById(R.id.menuBanner).setVisibility(View.GONE);
            }
            super.onAdFailedToLoad(errorCode);
        }
    }
}
