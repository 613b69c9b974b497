package com.garlalia.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports single taps on a view through onTap. It leaves every event to the view too, so the view
 * still scrolls.
 */
public abstract class ContextTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public ContextTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e);
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return false;
	}

	public abstract void onTap(MotionEvent e);
}
