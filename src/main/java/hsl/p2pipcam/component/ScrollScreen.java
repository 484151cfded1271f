/*
 * Lays out every child at the pager's full size, side by side, with child i starting at i times
 * the width, and moves between them by changing the scroll x. onInterceptTouchEvent passes
 * horizontal drags to onTouchEvent, which scrolls with the finger and picks a target screen on
 * release. snapToScreen clamps that target, animates there with the Scroller, and notifies the
 * indicator and the listener. computeScroll advances the animation frame by frame, and
 * onSizeChanged uses currentScreen to stay on the same screen when the width changes.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: screens sit side by side, a swipe scrolls them and on release the pager snaps
 * to the nearest screen, or to the next one on a fast fling.
 */
public class ScrollScreen extends ViewGroup {

	/**
	 * Called from snapToScreen with the clamped index on every snap, even when the index is
	 * unchanged.
	 */
	public interface OnScreenChangeListener {
		void onScreenChanged(int index);
	}

	/**
	 * addScreen asks for each index once to build that screen's view.
	 */
	public interface ScreenContentFactory {
		View createScreenContent(int index);
	}

	public interface ScreenIndicator {
		void addIndicator(int position);

		void setCurrentScreen(int index);

		void setScrollScreen(ScrollScreen scrollScreen);
	}

	/**
	 * Fling speed in pixels per second, as computed in onTouchEvent; above it a release moves one
	 * screen instead of to the nearest.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	/**
	 * How far a finger must move sideways before the pager takes the gesture from its children.
	 */
	private int touchSlop;
	private float lastX;
	private int currentScreen = 0;
	private OnScreenChangeListener onScreenChangeListener;
	private ScreenIndicator screenIndicator;

	public ScrollScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Appends count screens after any already present. The indicator is filled only if it was set
	 * before this call, so setScreenIndicator must come first.
	 */
	public void addScreen(int count, ScreenContentFactory factory) {
		for (int i = 0; i < count; i++) {
			addView(factory.createScreenContent(i));
			if (screenIndicator != null) {
				screenIndicator.addIndicator(i);
			}
		}
		if (screenIndicator != null) {
			screenIndicator.setCurrentScreen(currentScreen);
		}
	}

	public void setOnScreenChangedListener(OnScreenChangeListener listener) {
		onScreenChangeListener = listener;
	}

	public void setScreenIndicator(ScreenIndicator indicator) {
		screenIndicator = indicator;
	}

	public void snapToScreen(int whichScreen) {
		// Out-of-range targets are clamped: a fling toward the previous screen while on the first
		// gives -1, which becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a 720 px move takes 720
		// ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		// currentScreen changes when the animation starts, not when it ends.
		currentScreen = whichScreen;
		if (screenIndicator != null) {
			screenIndicator.setCurrentScreen(whichScreen);
		}
		if (onScreenChangeListener != null) {
			onScreenChangeListener.onScreenChanged(whichScreen);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the pager's own measured size.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Example: with width 720, child 2 spans 1440 to 2160, and a scroll x of 1440 shows
			// it.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each screen's left edge scales with the width, so the scroll is moved to keep the
		// current screen in view.
		scrollTo(currentScreen * w, 0);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Asks for another frame, so computeScroll runs again until the Scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taps go to the screen's content, horizontal drags to the pager.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
		}
		// Only a MOVE beyond the slop from the DOWN point is intercepted. DOWN itself never is, so
		// taps reach the children.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops a running snap where it is, and the finger picks the screen up
			// mid-motion.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left (x falling) scrolls right, toward later screens.
			scrollBy((int) (lastX - x), 0);
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the previous screen comes in.
			if (velocity > SNAP_VELOCITY) {
				snapToScreen(currentScreen - 1);
			} else if (velocity < -SNAP_VELOCITY) {
				snapToScreen(currentScreen + 1);
			} else {
				// Rounds to the nearest screen: width 720 and scroll x 1100 give (1100 + 360) /
				// 720 = 2.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// The tracker is freed after each gesture and obtained again on the next event.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}
}
