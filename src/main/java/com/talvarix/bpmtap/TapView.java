package com.talvarix.bpmtap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvarix.bpmtap.model.Tap;

import java.util.LinkedList;
import java.util.List;

public class TapView extends ImageView {
	// Animation constants
	private static final int ANIMATION_MIN = 0;
	private static final int ANIMATION_MAX = 1;
	
	// Animation speeds
	private static final double TRANSITION_PROGRESS_FADE_IN = .2;
	private static final double TRANSITION_PROGRESS_FADE_OUT = .1;
	
	// Thread sleep times
	private static final int THREAD_SLEEP_DRAW = 20;
	private static final int THREAD_SLEEP_SOUND = 5;
	
	// Time constants
	private static final int SECOND_IN_MS = 1000;
	private static final int MINUTE_IN_MS = 60 * SECOND_IN_MS;
	
	// Values and variables
	private int tapCount = 0;
	private long startTime = 0;
	private long previousTime = 0;
	private double bpm = 0;
	private boolean isRunning = false;
	private Thread drawThread = null;
	private Thread soundThread = null;
	private boolean animationFadeIn = true;
	private double animationProgress = ANIMATION_MIN;
	
	// Next beat for metronome
	private long nextBeat = 0;
	
	private Rect aboutBounds;
	private Rect settingsBounds;
	
	// Settings
	private int decimalDigits = 2;
    private int highlightColor = Color.RED;
    private int resetTimeSeconds = 1;
    private boolean metronome = true;
    private int padding = 15;
    private int highlightIntensity = 2;
    private int tapsToCount = 10;
	
    // Data
	private List<Tap> tapHistory;
	
	// Objects for painting on canvas
	private Bitmap gradientImage;
	private Paint paintBackground;
	private Paint paintBackgroundGradient;
    private Paint paintBpmValue;
    private Paint paintBpmDecimals;
    private Paint paintSecondLine;
    private Paint paintAbout;
    private Paint paintSettings;

	/**
	 * The context must be an Activity whose layout holds an ImageView with this id. This view
	 * takes the placeholder's place, its layout params and its id.
	 */
	public TapView(Context context, int id)
	{
		super(context);
		
		// Get the placeholder ImageView defined in the layout XML
		ImageView placeholder = (ImageView)((Activity)context).findViewById(id);
		
		// Copy the placeholder's layout params to this object
		ViewGroup.LayoutParams params = placeholder.getLayoutParams();
		this.setLayoutParams(params);
				
		// Set the TapView to respond to user events
		setLongClickable(true);
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Replace the current object in the view with this one
		ViewGroup parent = (ViewGroup) placeholder.getParent();
		// Inserting at the same index keeps the placeholder's position among its siblings.
		int index = parent.indexOfChild(placeholder);
		parent.removeView(placeholder);
		parent.addView(this, index);
		
		// Set the id of this TapView
		this.setId(id);
		
		// Get padding
		this.padding = this.getResources().getDimensionPixelSize(R.dimen.buttonPadding);
		
		// Get preferences object
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				
		// Get number of digits to show
    	String decimalDigitsString = sharedPrefs.getString("decimalDigits", "2");
    	// Preferences are stored as strings. A non-numeric value throws NumberFormatException
    	// here.
    	this.decimalDigits = Integer.parseInt(decimalDigitsString);
    	
    	// Read the time to reset the BPM counter
    	String resetTimeSecondsString = sharedPrefs.getString("resetTime", "2");
    	this.resetTimeSeconds = Integer.parseInt(resetTimeSecondsString);
    	
    	// See if we need to make a sound
    	this.metronome = sharedPrefs.getBoolean("metronome", true);
    	
    	// Available highlight colors, selected by a 1-based preference index
    	int[] colorList = {
    			Color.RED,
    			Color.rgb(76, 175, 80),
				Color.rgb(41,128,185),
				Color.rgb(241,196,15),
				Color.rgb(155,89,182),
				Color.rgb(189,195,199)
    	};
    	
    	// Get back the number of the list and see what color we have to use
    	String colorNumberString = sharedPrefs.getString("backgroundColor", "1");
    	// The preference is 1-based, so "1" maps to index 0. Any value outside 1 to 6 throws
    	// ArrayIndexOutOfBoundsException.
    	this.highlightColor = colorList[Integer.parseInt(colorNumberString) - 1];
    	
    	// Get the value of the intensity
    	String intensityString = sharedPrefs.getString("highlightIntensity", "2");
    	this.highlightIntensity = Integer.parseInt(intensityString);
    	
    	// Get list of taps to use
    	String tapsToCountString = sharedPrefs.getString("tapsToCount", "10");
    	// A value of 0 stands for "Unlimited" and selects the average-since-start branch in
    	// onTouchEvent.
    	this.tapsToCount = tapsToCountString.equals("Unlimited") ? 0 : Integer.parseInt(tapsToCountString);
    	
		// Create a new list for tap history
		tapHistory = new LinkedList<Tap>();
		
		// Create background Paint object
		paintBackground = new Paint();
		paintBackground.setColor(this.highlightColor);
		paintBackground.setStyle(Paint.Style.FILL);
		
		// Paint used to paint the gradient
		paintBackgroundGradient = new Paint();
		paintBackgroundGradient.setAntiAlias(true);
		paintBackgroundGradient.setDither(true);
		
        // Create Paint object for the text
		paintBpmValue = new Paint();
		paintBpmValue.setColor(Color.WHITE);
        paintBpmValue.setAntiAlias(true);
        paintBpmValue.setTextSize(getResources().getDimensionPixelSize(R.dimen.bpmValueFontSize));
        paintBpmValue.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paintBpmValue.setShadowLayer(
        	getResources().getDimensionPixelSize(R.dimen.bigShadowX),
        	getResources().getDimensionPixelSize(R.dimen.bigShadowX),
        	getResources().getDimensionPixelSize(R.dimen.bigShadowY),
        	Color.argb(100, 0, 0, 0)
        );
        
        // Create Paint object for the decimals of BPM
        paintBpmDecimals = new Paint();
        paintBpmDecimals.setColor(Color.WHITE);
        paintBpmDecimals.setAntiAlias(true);
        paintBpmDecimals.setTextSize(getResources().getDimensionPixelSize(R.dimen.bpmDecimalsFontSize));
        paintBpmDecimals.setShadowLayer(
        	getResources().getDimensionPixelSize(R.dimen.shadowX),
        	getResources().getDimensionPixelSize(R.dimen.shadowX),
        	getResources().getDimensionPixelSize(R.dimen.shadowY),
        	Color.argb(100, 0, 0, 0)
        );
        
        // Create Paint object for the info line at the bottom
        paintSecondLine = new Paint(); 
        paintSecondLine.setTextAlign(Paint.Align.CENTER);
        paintSecondLine.setColor(Color.WHITE);
        paintSecondLine.setAntiAlias(true);
        paintSecondLine.setTextSize(getResources().getDimensionPixelSize(R.dimen.bottomLineInfoTextSize));
        paintSecondLine.setShadowLayer(
        	getResources().getDimensionPixelSize(R.dimen.shadowX),
        	getResources().getDimensionPixelSize(R.dimen.shadowX),
        	getResources().getDimensionPixelSize(R.dimen.shadowY),
        	Color.argb(100, 0, 0, 0)
        );
        
        // Create Paint object for the about text
        paintAbout = new Paint(); 
        paintAbout.setTextAlign(Paint.Align.CENTER);
        paintAbout.setColor(Color.WHITE);
        paintAbout.setAntiAlias(true);
        paintAbout.setTextSize(getResources().getDimensionPixelSize(R.dimen.activityButtonsFontSize));
        paintAbout.setShadowLayer(
            	getResources().getDimensionPixelSize(R.dimen.shadowX),
            	getResources().getDimensionPixelSize(R.dimen.shadowX),
            	getResources().getDimensionPixelSize(R.dimen.shadowY),
            	Color.argb(100, 0, 0, 0)
            );
        
        // Paint object for the settings text
        paintSettings = new Paint(); 
        paintSettings.setTextAlign(Paint.Align.CENTER);
        paintSettings.setColor(Color.WHITE);
        paintSettings.setAntiAlias(true);
        paintSettings.setTextSize(getResources().getDimensionPixelSize(R.dimen.activityButtonsFontSize));
        paintSettings.setShadowLayer(
            	getResources().getDimensionPixelSize(R.dimen.shadowX),
            	getResources().getDimensionPixelSize(R.dimen.shadowX),
            	getResources().getDimensionPixelSize(R.dimen.shadowY),
            	Color.argb(100, 0, 0, 0)
            );
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Paint canvas region
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paintBackground);
		
		// gradientImage is null when the intensity is 0, so this check has to stay in place.
		if(this.highlightIntensity != 0) {
			// Paint background gradient with alpha channel, if used
			paintBackgroundGradient.setAlpha((int) (animationProgress * 255));
			canvas.drawBitmap(gradientImage, 0, 0, paintBackgroundGradient);
		}
		
		// Generate and position the BPM text
   		String bpmDecimalText = decimalDigits == 0 ? "" :
   			String.format("." + "%0"+decimalDigits+"d", 
   				Math.round(
   					bpm * Math.pow(10.0, decimalDigits) - Math.floor(bpm) * Math.pow(10.0, decimalDigits)
   				));
   		float startX = canvas.getWidth() / 2;
        // Shifts the baseline by a quarter of the text height, since ascent is negative, so the
        // large number sits near the vertical middle.
        float startY = (int) (canvas.getHeight() / 2 - (paintBpmValue.descent() + paintBpmValue.ascent()) / 4);
        float bpmValueSpace = paintBpmValue.measureText("" + Math.round(Math.floor(bpm)));
        float bpmDecimalsSpace = decimalDigits == 0 ? 0 : paintBpmDecimals.measureText(bpmDecimalText);
        
        // Draw BPM text with decimals, if they're used
        startX -= (bpmValueSpace + bpmDecimalsSpace) / 2;
        canvas.drawText("" + Math.round(Math.floor(bpm)), startX, startY, paintBpmValue);
        if(this.decimalDigits != 0) {
        	canvas.drawText(bpmDecimalText, startX + bpmValueSpace, startY, paintBpmDecimals);   		
        }
       		
        // Generate and draw the string at the bottom of the screen
        startY += (float)(getResources().getDimensionPixelSize(R.dimen.bottomLineInfoTextSize) * 1.5);
        String bottomLineText = String.format(getContext().getString(R.string.view_beats_per_minute), tapCount, 5);
        canvas.drawText(bottomLineText, canvas.getWidth()/2, startY, paintSecondLine);
        
        // Draw About button
        canvas.drawText(
        	getContext().getString(R.string.view_about_button),
        	aboutBounds.centerX(),
        	aboutBounds.centerY() + getResources().getDimensionPixelSize(R.dimen.activityButtonsFontSize),
        	paintAbout
        );
        
        // Draw Settings button
        canvas.drawText(
        	getContext().getString(R.string.view_settings_button),
        	settingsBounds.centerX(),
        	settingsBounds.centerY() + getResources().getDimensionPixelSize(R.dimen.activityButtonsFontSize),
        	paintSettings
        );
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Calculate background gradient
		gradientImage = createBackgroundRadial(w, h);
		
		// Calculate bounds for the about and settings text
		aboutBounds = new Rect(
			0,
			h - padding * 4 - getResources().getDimensionPixelSize(R.dimen.activityButtonsFontSize),
			padding * 2 + (int) paintAbout.measureText(getContext().getString(R.string.view_about_button)),
			h
		);
		settingsBounds = new Rect(
			w - padding * 2 - (int) paintSettings.measureText(getContext().getString(R.string.view_settings_button)),
			h - padding * 4 - getResources().getDimensionPixelSize(R.dimen.activityButtonsFontSize),
			w,
			h
		);
	}
	
	// This creates a radial gradient, using the widget's size data
	private Bitmap createBackgroundRadial(int width, int height) {
		Bitmap bitmap = null;
		
		// With intensity 0 no bitmap is made and null is returned. onDraw checks the same
		// condition before drawing it.
		if(highlightIntensity != 0) {
			// Radius of "zero-circle"
			float gradientSize = (float)Math.max(width, height) * highlightIntensity;
			
			float midWidth = width/2;
			float midHeight = height/2;
			
			RadialGradient gradient = new RadialGradient(
				midWidth,
				midHeight,
				gradientSize,
				this.highlightColor,
				Color.BLACK,
				Shader.TileMode.CLAMP
			);
			
			// Paint object for the radial gradient
			Paint paintGradient = new Paint();
			paintGradient.setDither(true);
			paintGradient.setShader(gradient);
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			// Apply the radial gradient to the bitmap
			c.drawCircle(midWidth, midHeight, gradientSize, paintGradient);
		}
		return bitmap;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only react when a touch starts
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			
			// Taps on the buttons
			if(aboutBounds.contains((int) event.getX(), (int) event.getY())) {
				Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
				getContext().startActivity(aboutIntent);
			} else if(settingsBounds.contains((int) event.getX(), (int) event.getY())) {
				Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
				getContext().startActivity(settingsIntent);
			} else {
				// Taps on the screen
				long currentTime = System.currentTimeMillis();
				// A tap that comes after a pause longer than resetTimeSeconds only clears the
				// state and is not counted. The next tap becomes the first one. The tapCount check
				// stops a first tap, where previousTime is 0, from triggering a reset.
				if ((currentTime - previousTime) > (resetTimeSeconds * SECOND_IN_MS) && this.tapCount > 0) {
					// Figure out when the tap transaction ended and reset the timer if it's too long ago
					// Reset everything
					resetEverything();
				} else {   
					if(this.tapsToCount == 0) {
						// Let the user count the number of taps and calculate the average since the beginning
						// Initialize the start time if this is the first time
						if (this.tapCount == 0)
							startTime = System.currentTimeMillis();
						else { // Calculate the new BPM
							// tapCount has not been incremented yet, so it equals the number of
							// intervals since startTime. For example, the 5th tap has 4 intervals.
							bpm = calculateBPM(currentTime - startTime, this.tapCount);
						}
					} else {
						// We have a limit on the number of taps to consider
						// Remove first element from the History and add the current tap to the list
						if(this.tapCount > this.tapsToCount) {
							// Drops the oldest entry once the count passes tapsToCount, so the
							// history stops growing. The BPM then covers only the most recent
							// taps.
							tapHistory.remove(0);
						}
						
						tapHistory.add(new Tap(currentTime));
						
						// If this is the first tap, set the tap start time to the first item in the list
						// Otherwise, set the tap start time to the first item in the list and calculate BPM
						// The calculation takes into account only the first and last item in the list of taps
						startTime = tapHistory.get(0).getTimestamp();
						
						if(this.tapCount != 0) {
							// n stored taps span n - 1 intervals between the first and the last.
							bpm = calculateBPM(currentTime - tapHistory.get(0).getTimestamp(), tapHistory.size() - 1);
						}
					}

					++tapCount;
					previousTime = currentTime;
					animationFadeIn = true;
				}
			}
		}
		// Every event is consumed so that later ACTION_DOWN events keep arriving.
		return true;
	}
	
	private void resetEverything() {
		tapCount = 0;		
		bpm = 0;
		previousTime = 0;
		startTime = 0;
		nextBeat = 0;
		tapHistory.clear();
		invalidate();
	}
	
	private double calculateBPM(long timeElapsed, int intervalCount) {
		// Rounds to decimalDigits places. For example, 3 intervals over 1700 ms with 2 digits
		// gives 60000 * 3 / 1700 = 105.882..., stored as 105.88. The callers pass a nonzero
		// elapsed time.
		return Math.round((double) MINUTE_IN_MS * intervalCount / timeElapsed * Math.pow(10, decimalDigits)) / Math.pow(10, decimalDigits);
	}
	
	private long calculateNextBeat(long startTime, long currentTime, double bpm) {	
		// Beat length in ms. For example, 120 BPM gives 500 ms. It is only called when bpm is
		// nonzero, so the division stays finite.
		double msPerBeat = MINUTE_IN_MS / bpm;
		
		// Keep incrementing a beat until we catch up with the current time
		// Ignore possible numerical errors in the long casting
		long beatTime = startTime;
		// Steps forward from the first counted tap in whole beats, so the metronome stays in phase
		// with what the user tapped.
		while(beatTime < currentTime) {
			// The compound assignment converts the sum back to long, so each step drops the
			// fractional milliseconds.
			beatTime += msPerBeat;
		}
		
		return beatTime;
	}
	
	private void startRunThreads() {
		this.soundThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(isRunning && soundThread == Thread.currentThread()) {
					try {
						// Figure out the current time
						long currentTime = System.currentTimeMillis();
						
						// A BPM is known and no tap has come in for the "reset" time: keep the beat going
						if(metronome && bpm != 0 && (currentTime-previousTime) > (resetTimeSeconds * SECOND_IN_MS)) {
							// A nextBeat of 0 means no beat is scheduled. resetEverything sets it
							// back to 0, so the next metronome run realigns to the new taps.
							if(nextBeat == 0) {
								nextBeat = calculateNextBeat(startTime, currentTime, bpm);	
							}
							
							if(currentTime > nextBeat) {
								animationFadeIn = true;
								// Schedules from the previous beat rather than from the current
								// time, so the sleep delay does not accumulate into drift.
								nextBeat += MINUTE_IN_MS / bpm;
							}
						}
						
						Thread.sleep(THREAD_SLEEP_SOUND);	
					}
					
					catch(java.lang.InterruptedException e){}
				}
			}
		});
		
		soundThread.start();
		
		drawThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(isRunning && drawThread == Thread.currentThread()) {
					try {
						// Check if we need to change the transparency for the background
						if(animationProgress > ANIMATION_MIN || animationFadeIn) {
							if(animationFadeIn) { // Transition is going up or still high
								animationProgress += TRANSITION_PROGRESS_FADE_IN;
								
								if(animationProgress >= ANIMATION_MAX) {
									animationFadeIn = false;
								}
							} else { // Transition is going down
								animationProgress -= TRANSITION_PROGRESS_FADE_OUT;
							}
							
							if(animationProgress < ANIMATION_MIN)
								animationProgress = ANIMATION_MIN;
							
							if(animationProgress > ANIMATION_MAX)
								animationProgress = ANIMATION_MAX;
							
							// Ask the widget to redraw itself
							postInvalidate();
						}
							
						Thread.sleep(THREAD_SLEEP_DRAW);
					}
					
					catch(java.lang.InterruptedException e){}
				}
			}
		});
		
		drawThread.start();
	}
	
	/**
	 * Each call creates two new threads.
	 */
	public void start() {
		this.isRunning = true;
		startRunThreads();
	}
	
	public void stop() {
		// The loops check isRunning and their own reference between sleeps, so the threads stop
		// within one sleep period, even when start() sets isRunning again before that.
		this.isRunning = false;
		this.drawThread = null;
		this.soundThread = null;
	}
}
