package com.talvarix.bpmtap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Taps the tap view as a finger does, with Robolectric's clock moved between taps, and reads
 * what the view draws.
 */
@RunWith(RobolectricTestRunner.class)
public class TapViewTest {

    /** What one draw of the view put on the screen: its texts and the highlight's alpha. */
    static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<String>();
        int highlightAlpha;
        int background;

        Drawn(View view) {
            // The view must already be laid out, since a zero width or height makes createBitmap
            // throw.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        /**
         * Only the last bitmap and the last rect drawn are kept, so these hold the values from the
         * end of the draw.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            highlightAlpha = paint.getAlpha();
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            background = paint.getColor();
        }
    }

    static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** The laid out tap view; from then on frames wait for the clock, so only the test moves it. */
    static View tapView(Activity activity) {
        // A paused choreographer only runs frames when the looper clock moves. Idling one frame
        // delay lays the view out.
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        return activity.findViewById(R.id.tapLayout);
    }

    /** A finger touching the view at (x, y), then lifted. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant make a tap, not a hold.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the middle of the view once after each quiet interval. */
    static void tap(View view, long... intervals) {
        for (long interval : intervals) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
            touch(view, view.getWidth() / 2, view.getHeight() / 2);
        }
    }

    static String screen(View view) {
        return new Drawn(view).texts.toString();
    }

    @Test
    public void tapsHalfASecondApartRead120WithTheSetDecimals() throws Exception {
        View view = tapView(Start.launch().get());
        assertEquals("[0, .00, 0 taps, About, Settings]", screen(view));
        // 3 intervals of 500 ms give 60000 / 500 = 120. The default of two decimals shows ".00".
        tap(view, 0, 500, 500, 500);
        assertEquals("[120, .00, 4 taps, About, Settings]", screen(view));
        // 1702 ms over 4 intervals averages 425.5 ms, which is 141.01 BPM.
        tap(view, 202);
        assertEquals("[141, .01, 5 taps, About, Settings]", screen(view));
    }

    @Test
    public void onlyTheLastTapsToCountIntervalsCount() throws Exception {
        setting("tapsToCount", "4");
        View view = tapView(Start.launch().get());
        // Only the last intervals count, and they are all 400 ms, so the result is 60000 / 400 =
        // 150. All 9 intervals (4100 ms) would give about 132.
        tap(view, 0, 500, 500, 500, 500, 500, 400, 400, 400, 400);
        assertEquals("[150, .00, 10 taps, About, Settings]", screen(view));
    }

    @Test
    public void aTapAfterResetTimeOfQuietStartsAgain() throws Exception {
        setting("resetTime", "1");
        View view = tapView(Start.launch().get());
        // Intervals of 500 and 1000 ms average 750 ms, which is 80 BPM. 1000 ms of quiet is not
        // yet more than the 1 set here.
        tap(view, 0, 500, 1000);
        assertEquals("[80, .00, 3 taps, About, Settings]", screen(view));
        // The tap after 1001 ms of quiet only resets; it is not counted.
        tap(view, 1001);
        assertEquals("[0, .00, 0 taps, About, Settings]", screen(view));
        tap(view, 0);
        assertEquals("[0, .00, 1 taps, About, Settings]", screen(view));
    }

    /** Real time for the view's threads to act, then the highlight's alpha as drawn. */
    static int highlightAfter(View view, long realMillis) throws InterruptedException {
        // A real sleep, because the view's threads run on wall time, not on Robolectric's clock.
        Thread.sleep(realMillis);
        return new Drawn(view).highlightAlpha;
    }

    /** Taps at 120 BPM, waits for the taps' own flash to fade, then lets the clock run past a beat. */
    static int flashAfterTappingStops(boolean metronome) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("metronome", metronome).commit();
        View view = tapView(Start.launch().get());
        tap(view, 0, 500, 500, 500);
        // Waits up to about 1 s for the taps' flash to appear, then up to about 2 s for it to
        // fade.
        for (int i = 0; i < 100 && highlightAfter(view, 10) == 0; i++);
        for (int i = 0; i < 200 && highlightAfter(view, 10) > 0; i++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        int alpha = highlightAfter(view, 100);
        // 500 ms is one beat at 120 BPM, so a running metronome must flash within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 100 && alpha == 0; i++) {
            alpha = highlightAfter(view, 10);
        }
        return alpha;
    }

    @Test
    public void metronomeFlashesOnTheBeatOnlyWhenOn() throws Exception {
        assertTrue(flashAfterTappingStops(true) > 0);
        // With the metronome off, the alpha stays 0 through all 100 polls.
        assertEquals(0, flashAfterTappingStops(false));
    }
}
