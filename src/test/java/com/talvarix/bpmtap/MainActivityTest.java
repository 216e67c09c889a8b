/*
 * Robolectric tests that launch the app through Start.launch and check the main screen: the
 * TapView and banner, the instructions dialog, the settings and About corners, banner visibility
 * and TapView's worker threads across pause and resume. Default shared preferences persist between
 * launches within one test, which the instructions test relies on. Helpers from TapViewTest pause
 * the choreographer and feed touches, and tapViewThreads counts threads by their stack frames.
 */
package com.talvarix.bpmtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the main screen does, run from the start as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheTapViewAndRequestsABanner() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Start.launch().get();
        assertTrue(activity.findViewById(R.id.tapLayout) instanceof TapView);
        assertFalse(activity.getSupportActionBar().isShowing());
        // The banner is already loading an ad request once launch returns.
        assertTrue(((AdView) activity.findViewById(R.id.menuBanner)).isLoading());
    }

    /** Launches the app and answers the instructions dialog, with the box ticked or not. */
    static void answerInstructions(boolean doNotShowAgain) throws Exception {
        Start.launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.dialog_instructions_do_not_show_again)).setChecked(doNotShowAgain);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void instructionsShowUntilDismissedForGood() throws Exception {
        // Unticked, the first answer leaves the instructions to show again; ticked, the second
        // sets dismissInstructions, so the third launch shows none and only two dialogs were ever
        // shown.
        answerInstructions(false);
        answerInstructions(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("dismissInstructions", false));
        Start.launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingsChangeTheTapViewWhenTheMainScreenResumes() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        Activity main = controller.get();
        View tapView = TapViewTest.tapView(main);
        // A touch 5 px inside the bottom-right corner opens SettingsActivity, while the
        // bottom-left corner, touched at the end, opens About.
        TapViewTest.touch(tapView, tapView.getWidth() - 5, tapView.getHeight() - 5);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals(6, screen.getPreferenceScreen().getPreferenceCount());
        ((ListPreference) screen.findPreference("decimalDigits")).setValue("0");
        ((ListPreference) screen.findPreference("tapsToCount")).setValue("Unlimited");
        ((ListPreference) screen.findPreference("backgroundColor")).setValue("3");
        ((CheckBoxPreference) screen.findPreference("metronome")).setChecked(false);
        // The preference setters write straight to the default shared preferences, as this check
        // shows for metronome.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("metronome", true));

        // Pause and resume make the main screen build a new TapView that reads the new settings,
        // so the view is fetched again.
        controller.pause().resume();
        tapView = TapViewTest.tapView(main);
        // Fourteen taps give 13 intervals of 11 × 500 and 2 × 1000 ms, 7500 ms in all; with
        // Unlimited all count, 60000 × 13 / 7500 = 104 BPM, and 0 decimal digits drop the decimals
        // text.
        TapViewTest.tap(tapView, 0, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 1000, 1000);
        TapViewTest.Drawn drawn = new TapViewTest.Drawn(tapView);
        assertEquals("[104, 14 taps, About, Settings]", drawn.texts.toString());
        assertEquals(Color.rgb(41, 128, 185), drawn.background);

        TapViewTest.touch(tapView, 5, tapView.getHeight() - 5);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerShowsOnceAnAdLoadsAndHidesOnlyOnAFirstFailure() throws Exception {
        View banner = Start.launch().get().findViewById(R.id.menuBanner);
        AdListener listener = ((AdView) banner).getAdListener();
        // A failure before any ad has loaded hides the banner; a load shows it again, and a
        // failure after that leaves it visible.
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(View.GONE, banner.getVisibility());
        listener.onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** Live threads that run TapView's loops, a moment after a change. */
    static int tapViewThreads() throws InterruptedException {
        // The sleep gives TapView's threads time to start or finish after a change.
        Thread.sleep(100);
        int threads = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Frames of nested or anonymous classes of TapView have names starting with
                // TapView$, and the break counts each thread once however many such frames it has.
                if (frame.getClassName().startsWith(TapView.class.getName() + "$")) {
                    threads++;
                    break;
                }
            }
        }
        return threads;
    }

    @Test
    public void pauseStopsTheTapViewAndResumePutsANewOneInItsPlace() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        View before = controller.get().findViewById(R.id.tapLayout);
        int running = tapViewThreads();
        controller.pause();
        // Pausing ends two such threads, and resuming starts as many again in a new TapView
        // instance.
        assertEquals(running - 2, tapViewThreads());
        controller.resume();
        View after = controller.get().findViewById(R.id.tapLayout);
        assertTrue(after instanceof TapView);
        assertNotSame(before, after);
        assertEquals(running, tapViewThreads());
    }
}
