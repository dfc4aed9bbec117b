/*
 * Plays an animated GIF asset in a loop. init decodes the file into a Movie once per construction,
 * and onDraw picks the frame from elapsed uptime and then invalidates, so drawing repeats
 * continuously.
 */
package com.solmera.picpal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.solmera.picpal.solmeraCommon.Logger;

import java.io.IOException;
import java.io.InputStream;

public class HourGlass extends View {
	private static final String TAG = "HourGlass";

	private Movie mMovie;
	private long mMovieStart;

	public HourGlass(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HourGlass(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HourGlass(Context context) {
		super(context);
		init(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Logger.d(TAG, "onDraw is called");

		long now = SystemClock.uptimeMillis();

		// Zero means the animation has not started yet, so the first draw sets the start of the
		// animation clock.
		if (mMovieStart == 0) { // first time
			mMovieStart = now;
		}

		// Elapsed time wraps by the movie's duration, so 2500 ms elapsed on a 1000 ms GIF shows
		// the frame at 500 ms.
		int relTime = (int) ((now - mMovieStart) % mMovie.duration());
		Logger.d(TAG, "real time duration is "+relTime);
		mMovie.setTime(relTime);
		mMovie.draw(canvas, getWidth()/2, getHeight()/2);
		// Requesting another draw straight away is what keeps the animation moving.
		invalidate();
	}

	public void init(Context context) {
		Logger.d(TAG, "Initializing hour glass view");
		InputStream inputStream;
		try {
			Logger.d(TAG, "opening gif file");
			inputStream = context.getAssets().open("hour_glass.gif");
		} catch (IOException e) {
			Logger.e(TAG, "Failed to open file");
			e.printStackTrace();
			return;
		}
		Logger.d(TAG, "decoding gif file");
		try {
			mMovie = Movie.decodeStream(inputStream);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Logger.e(TAG, "Failed to close file");
			}
		}
	}

}
