package com.belrizo.xkcd.utils;

/** Callback for handling swipe events */
public interface SwipeEventCallback {
	/**
	 * Handles a swipe in the given direction and returns a boolean to the code that dispatched it.
	 */
	public boolean swipeEventHandling(int direction);
}
