/*
 * A ListView whose inflated header sits above the first row with a negative top padding equal to
 * its own measured height, which keeps it out of sight until pulled. onTouchEvent divides the
 * vertical drag by RATIO, turns it into header padding, and picks one of four states. changeState
 * alone updates the arrow, spinner and tip text, and for REFRESHING and DONE it also sets the
 * padding. A release in RELEASE_TO_REFRESH calls the listener's onRefresh, and the header stays
 * open until the caller invokes onRefreshComplete.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import security.ipcam.R;

/**
 * ListView with a hidden header: pulling the list down past the header's height and releasing
 * starts a refresh, onRefreshComplete hides the header again.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Callbacks for the owner: onRefresh when a pull is released past the threshold,
	 * onListViewTouch on every ACTION_DOWN, and onScrollStateChanged relayed from the list's own
	 * scroll listener.
	 */
	public interface OnRefreshListener {
		void onRefresh();

		void onListViewTouch();

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	/**
	 * The header's states; state moves between them only through changeState.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// The header moves a third of the finger's way
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * animation turns the arrow from 0 to -180 degrees about its centre when the pull reaches
	 * release, and reverseAnimation turns it back; setFillAfter makes each keep its end pose.
	 */
	private RotateAnimation animation, reverseAnimation;

	/**
	 * Measured once in the constructor; it is both the hiding offset and the pull distance that
	 * arms a refresh.
	 */
	private int headHeight;
	private int state = DONE;
	/**
	 * The y the pull is measured from; recording is true only while the gesture began at the top
	 * of the list or has since reached it.
	 */
	private int startY;
	private boolean recording = false;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.pullrefresh_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_updatedTextView);
		// Unspecified specs let the header report its natural height before it has a parent.
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header, so a tap on it is not an item click.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);

		animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		// DONE passes changeState's early-return guard even when state is already DONE, so this
		// call applies the hiding padding.
		changeState(DONE);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		// Stamps the last-updated line with the local date and time before folding the header
		// away.
		lastUpdatedTextView.setText(DateFormat.getDateTimeInstance().format(new Date()));
		changeState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (refreshListener != null) {
				refreshListener.onListViewTouch();
			}
			// A press below the first row starts no pull; ACTION_MOVE can start one later, once
			// the list scrolls back to the top.
			recording = getFirstVisiblePosition() == 0;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts measuring the pull once the top of the list is reached.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// Example: headHeight 60 and a finger 240 px down give pull 80, which is at least
				// 60, so the state is RELEASE_TO_REFRESH and the padding is 20. At 90 px, pull is
				// 30, the state is PULL_TO_REFRESH, and padding -30 shows half the header.
				int pull = (y - startY) / RATIO;
				if (pull > 0) {
					changeState(pull >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, pull - headHeight, 0, 0);
				} else if (state != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL counts as a release, so a cancelled gesture past the threshold also
			// starts a refresh.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				// A release short of the threshold folds the header away without refreshing.
				changeState(DONE);
			}
			recording = false;
			break;
		}
		// The list still gets every event, so it scrolls normally alongside the pull.
		return super.onTouchEvent(event);
	}

	private void changeState(int newState) {
		// A repeated non-DONE state is ignored, which keeps each move event from restarting the
		// arrow animation; DONE is always reapplied to reset the padding.
		if (newState == state && newState != DONE) {
			return;
		}
		int oldState = state;
		state = newState;
		switch (newState) {
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			arrowImageView.clearAnimation();
			// The arrow turns back only when the state drops from RELEASE_TO_REFRESH; coming from
			// DONE it stays as it is.
			if (oldState == RELEASE_TO_REFRESH) {
				arrowImageView.startAnimation(reverseAnimation);
			}
			break;
		case RELEASE_TO_REFRESH:
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			break;
		case REFRESHING:
			// Zero padding keeps the whole header visible while refreshing, whatever the pull was.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			// DONE lands here, and the negative padding hides the header.
			headView.setPadding(0, -headHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (refreshListener != null) {
			refreshListener.onScrollStateChanged(view, scrollState);
		}
	}
}
