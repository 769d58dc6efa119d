/*
 * A WebView that shows a comic image from a local file, plain text or a random error picture, and
 * sets the starting zoom from the image and view sizes. Touch input goes first to an optional
 * swipe-shift listener, which can claim a down-move-up sequence and get horizontal offsets.
 * Otherwise a gesture detector turns long presses and long, fast horizontal flings into numbered
 * swipe events, and anything still unhandled reaches the WebView. Scroll changes are passed to a
 * listener together with a computed maximum scroll. destroy drops all listeners.
 */
package com.belrizo.xkcd.comic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belrizo.xkcd.utils.AppCrashHandler;
import com.belrizo.xkcd.utils.SwipeEventCallback;

import java.util.Random;

public class ComicView extends WebView {

	public interface SwipeShiftListener {
		public boolean onHorizontalShiftStart(float x);
		public void onHorizontalShift(float offsetX, int direction);
		public void onHorizontalShiftEnd();
	}

	public interface OnScrollListener {
		/** The factor based on 96 DPI at which the display DPI is for the comic image. */
		public float getDpiFactor();
		/** @param delta how much the scrollY is from the last event */
		public void onScrollChange(int delta, int scrollY, int maxScrollY);
	}

	private OnScrollListener onScrollListener;
	private SwipeEventCallback swipeEventCallback;
	private SwipeShiftListener swipeShiftListener;
	private GestureDetector flingDetector;
	private float[] startSwipeCoords = null; // in raw coordinates
	private float[] prevSwipeCoords = null; // in raw coordinates

	public ComicView(Context context) {
		// Each constructor builds the view on the application context rather than the context
		// passed in.
		super(context.getApplicationContext());
		init();
	}

	public ComicView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		init();
	}

	public ComicView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		init();
	}

	private void init() {
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		clearCache(true);
		// Long press always sends code 2. A fling sends 1 for right-to-left and -1 for
		// left-to-right, and only a fling that passes all three checks is consumed.
		flingDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				// animate to top
				if (swipeEventCallback != null)
					swipeEventCallback.swipeEventHandling(2);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean intercept = false;
				if (swipeEventCallback != null) {
					DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
					int screenWidth = dm.widthPixels;
					int lengthX = (int) (e2.getRawX() - e1.getRawX());
					int lengthY = (int) (e2.getRawY() - e1.getRawY());
					// Example at density 2 on a 1080 px wide screen: the threshold is 100 px, so
					// the swipe must exceed 1080 / 3 + 100 = 460 px horizontally, beat its
					// vertical length, and be faster than 3200 px/s.
					int dpThreshold = (int) (50 * dm.density);
					float dpVelocity = 1600 * dm.density;
					boolean triggerJumpEventX;
					triggerJumpEventX = Math.abs(velocityX) > dpVelocity
							&& Math.abs(lengthX) > screenWidth / 3 + dpThreshold
							&& Math.abs(lengthX) > Math.abs(lengthY);

					if (triggerJumpEventX && lengthX < 0) {
						// jump to next comic
						intercept = swipeEventCallback
								.swipeEventHandling(1);
					} else if (triggerJumpEventX && lengthX > 0) {
						// jump to previous comic
						intercept = swipeEventCallback
								.swipeEventHandling(-1);
					}
				}
				return intercept;
			}
		});
	}

	@SuppressLint("NewApi")
	public void setDefaultParams(boolean hideZoomButtons) {
		WebSettings sets = getSettings();
		sets.setJavaScriptEnabled(false);
		sets.setSupportZoom(true);
		sets.setBuiltInZoomControls(true); // only controls ...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			try {
				// ... while this decides whether to show them
				sets.setDisplayZoomControls(!hideZoomButtons);
			} catch (Exception e) {
			}
		setVisibility(VISIBLE);
	}

	/**
	 * Accepts "adjsemi", "adjfull", two- or three-digit percentages such as "85%", or anything
	 * else for 100. The view should already be laid out, because the fit modes use getWidth() and
	 * getHeight().
	 */
	public void setInitialZoom(String imagePath, String zoomDirective) {
		int zoomPercent = 0;
		if (zoomDirective.equals("adjsemi") || zoomDirective.equals("adjfull")) {
			float frameWidth = this.getWidth(), frameHeight = this.getHeight();
			int imageWidth, imageHeight; // decode the bitmap size
			try {
				// Decode image size
				BitmapFactory.Options bitopt = new BitmapFactory.Options();
				bitopt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, bitopt);
				imageWidth = bitopt.outWidth;
				imageHeight = bitopt.outHeight;
				// Zero or negative bounds mean the file could not be decoded; both that case and
				// any exception fall back to a 600x600 image.
				if (imageWidth <= 0 || imageHeight <= 0)
					throw new Exception("Bitmap decoding error");
			} catch (Exception e1) {
				// take arbitrary values.. that's better than nothing
				imageWidth = imageHeight = 600;
			}

			if (zoomDirective.equals("adjsemi")) {
				float dpi = getResources().getDisplayMetrics().density;
				// scale the density only partially
				float custom_dpi_w = 1 + (dpi - 1) * 0.8f;
				// calculate if zooming out is necessary, cause image is too big
				float custom_dpi_h = custom_dpi_w;
				float virtualFrameWidth = frameWidth / custom_dpi_w;
				float virtualFrameHeight = frameHeight / custom_dpi_h;
				float xTooMuchFactor = imageWidth / virtualFrameWidth;
				float yTooMuchFactor = imageHeight / virtualFrameHeight;
				// Taking the smaller factor means the zoom shrinks only when both sides overflow.
				// Example: a 1080x1920 frame at density 3 is a virtual 415x738 frame; a 740x500
				// image gives factors 1.78 and 0.68, so the min is under 1 and the zoom stays 260.
				float tooMuchFactor = Math.min(xTooMuchFactor, yTooMuchFactor);
				// calc, on which zoom the web view will render the image pixelcorrect
				float pixelcorrectZoomFactor = 100 * custom_dpi_w; // also custom_dpi_h
				// adjust zoom value if image would appear too big
				pixelcorrectZoomFactor = tooMuchFactor > 1 ? pixelcorrectZoomFactor / tooMuchFactor
						: pixelcorrectZoomFactor;
				zoomPercent = (int) pixelcorrectZoomFactor;
			} else if (zoomDirective.equals("adjfull")) {
				float customZoomFactor = frameWidth / imageWidth;
				float customZoomFactorY = frameHeight / imageHeight;
				// take smaller value, to fit the whole image into the screen
				customZoomFactor = Math.min(customZoomFactor, customZoomFactorY);
				zoomPercent = (int) (customZoomFactor * 100);
			}
		}
		else if (zoomDirective.matches("\\d{2,3}%")) {
			zoomPercent = Integer.parseInt(zoomDirective.replace("%", ""));
		}
		else {
			zoomPercent = 100;
		}
		setInitialScale(zoomPercent);
	}

	public void loadText(String comicText) {
		// The text is placed into the HTML unescaped.
		loadData("<html><body>" + comicText + "</body></html>", "text/html", "UTF-8");
	}

	public void loadImage(String imagePath, String alignment) {
		// Loaded against the image's own file URL; alignment becomes the body's text-align, and
		// the viewport allows zoom from 0.05 to 20.
		loadDataWithBaseURL("file://" + imagePath,
				"<html><head><meta name='viewport' content='user-scalable=yes,minimum-scale=0.05,maximum-scale=20' /></head><body style='"
						+ "text-align:" + alignment + ";margin:0;padding:0'><img " + "src='file://"
						+ imagePath + "'></body></html>", "text/html", "UTF-8", null);
	}

	public void showErrorImage() {
		WebSettings sets = getSettings();
		sets.setJavaScriptEnabled(false);
		sets.setBuiltInZoomControls(false);
		sets.setSupportZoom(false);
		// The scale grows with density, e.g. density 3 gives 200 and density 1.5 gives 100.
		setInitialScale((int) Math.round(200 / 3.0 * getResources().getDisplayMetrics().density));
		// nextInt(5) + 1 picks one of the assets numbered 1 to 5.
		int randImgN = new Random().nextInt(5) + 1;
		loadDataWithBaseURL("file:///android_asset/", "<html><body><img "
				+ "src='error/unavailable_" + randImgN + ".png' "
				+ "style='position:absolute;top:50%;left:50%;width:284px;height:150px;"
				+ "margin:-80px 0 0 -142px;'>" + "</body></html>", "text/html", "UTF-8", null);
		setVisibility(VISIBLE);
	}

	public void setSwipeCallback(SwipeEventCallback swipeEventCallback) {
		this.swipeEventCallback = swipeEventCallback;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void setSwipeShiftListener(SwipeShiftListener listener) {
		swipeShiftListener = listener;
	}

	@Override
	public void destroy() {
		onScrollListener = null;
		swipeEventCallback = null;
		swipeShiftListener = null;
		flingDetector = null;
		super.destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// handle swipe shifts (e.g. to move to previous or next comic)
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (swipeShiftListener != null) {
			// A shift starts only if the listener accepts the down position; a non-null
			// startSwipeCoords marks an active shift until ACTION_UP.
			if (action == MotionEvent.ACTION_DOWN && startSwipeCoords == null) {
				float rawX = ev.getRawX();
				float rawY = ev.getRawY();
				boolean response = swipeShiftListener.onHorizontalShiftStart(rawX);
				if(response) {
					startSwipeCoords = new float[] {rawX, rawY};
					prevSwipeCoords = new float[] {rawX, rawY};
					return true;
				} else {
					startSwipeCoords = null;
				}
			}
			else if (action == MotionEvent.ACTION_MOVE && startSwipeCoords != null) {
				float rawX = ev.getRawX();
				float rawY = ev.getRawY();
				
				float wholeOffsetX = rawX - startSwipeCoords[0];
				// Direction compares with the previous move, not the start, and equal x counts as
				// -1. Example: start 500, previous 420, now 400 gives an offset of -100 and
				// direction -1.
				int direction = (rawX > prevSwipeCoords[0]) ? 1 : -1;

				prevSwipeCoords[0] = rawX;
				prevSwipeCoords[1] = rawY;
				swipeShiftListener.onHorizontalShift(wholeOffsetX, direction);
				return true;
			}
			else if(action == MotionEvent.ACTION_UP && startSwipeCoords != null) {
				startSwipeCoords = null;
				swipeShiftListener.onHorizontalShiftEnd();
				return true;
			}
		}
		// handle other fling gestures
		if (!flingDetector.onTouchEvent(ev)) {
			try {
				return super.onTouchEvent(ev);
			} catch (RuntimeException e1) {
				// "android.os.TransactionTooLargeException... size appr. 2MB"
				AppCrashHandler.catchTransactionTooLargeException(e1);
				return false;
			}
		} else {
			return true;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		if(onScrollListener != null) {
			float scale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getScaleY() : 1;
			// Content height is scaled by the listener's factor before the view height is
			// subtracted, e.g. content 1000, factor 2, view 1200 and scale 1 give 800. The delta
			// oldY - y is positive when scrolling up.
			int maxScrollY = (int)Math.floor((getContentHeight() * onScrollListener.getDpiFactor() - getHeight()) * scale);
			onScrollListener.onScrollChange(oldY-y, y, maxScrollY);
		}
		super.onScrollChanged(x, y, oldX, oldY);
	}

}
