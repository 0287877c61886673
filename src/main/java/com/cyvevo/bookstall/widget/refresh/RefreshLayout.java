package com.cyvevo.bookstall.widget.refresh;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

/**
 * Refresh layout for any view
 * 
 */
public class RefreshLayout extends LinearLayout {
	/**
	 * Listener for refresh events.
	 */
	public static interface OnRefreshListener {
		/**
		 * Called when needed to start refresh
		 * @param manually false when refresh started by pull, true if started by startRefresh() method
		 */
		public void onStartRefresh(boolean manually);

		/**
		 * Called when refresh completed.
		 */
		public void onRefreshCompleted();

		/**
		 * Cancel refresh click on updating layout.
		 */
		public void onCancelRefreshClick();
	}
	
	
	/**
	 * One of the states that the RefreshLayout can be in
	 */
	static enum State {

		/**
		 * When the RefreshLayout is completely hidden.
		 */
		RESET,

		/**
		 * When the Header is being when the RefreshLayout is being pulled by
		 * the user, but has not been pulled far enough so that it refreshes
		 * when released.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is in a state which means that user is ready for
		 * refreshing.
		 */
		RELEASE_TO_REFRESH,

		/** Wait for refreshing given state */
		WAIT_TO_REFRESHING,

		/** When refreshing has been started by pulling. */
		REFRESHING,

		/** When refreshing has been started manually. */
		MANUAL_REFRESHING
	}

	/**
	 * Friction coefficient.
	 */
	private static final float FRICTION = 2.0f;

	/** Duration of the smooth scroll in milliseconds */
	private static final int SMOOTH_SCROLL_DURATION_MS = 200;

	/** Save state: refreshing state */
	private static final String STATE_STATE = "state_state"; //$NON-NLS-1$

	/** Save the state of the super view */
	private static final String STATE_SUPER = "state_super"; //$NON-NLS-1$

	/** INTERNAL constant to saved state. Not use other values!!! */
	private State mState = State.RESET;

	/**
	 * Updating view layout. Simply {@link View} controlled by
	 * the refresh layout controller 
	 */
	private UpdatingLayout mUpdatingLayout;
	
	/** Refresh controller. Controls refresh layout actions. */
	private IRefreshController mRefreshController;
	
	/** Refresh listener. Listens engine and refresh layout actions. */
	private OnRefreshListener mOnRefreshListener;

	private int mTouchSlop;

	/**
	 * Interpolator used for the smooth scrolling.
	 */
	private Interpolator mScrollAnimationInterpolator;
	
	/** Current smooth scroll of the refresh layout */
	private SmoothScrollRunnable mCurrentSmoothScrollRunnable;

	/** Drag start Y position. Temporarily used in the action methods only. */
	private float mInitialMotionY;

	/** Last drag Y position. Temporarily used in the action methods only. */
	private float mLastMotionY;

	/** Drag start X position. Temporarily used in the action methods only. */
	private float mInitialMotionX;

	/** Drag starts. Temporarily used in the action methods only. */
	private boolean mIsBeingDragged;
	
	/**
	 * Constructor for use when instantiating views programmatically.
	 * 
	 * @see LinearLayout#LinearLayout(Context)
	 */	
	public RefreshLayout(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @see LinearLayout#LinearLayout(Context, AttributeSet)
	 */
	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Constructor that is called when inflating a view from XML and there is
	 * need to set default style attribute.
	 * 
	 * @see LinearLayout#LinearLayout(Context, AttributeSet, int)
	 */
	public RefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Init refresh layout. Called from one of the Constructor methods.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		setRefreshController(null);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		mUpdatingLayout = new UpdatingLayout(getContext(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != mOnRefreshListener) {
					mOnRefreshListener.onCancelRefreshClick();
				}
			}
		});

		updateUpdatingLayout();
	}
	
	/**
	 * Update updating (header) layout. 
	 */
	private void updateUpdatingLayout() {
		LinearLayout.LayoutParams lp = getUpdatingLayoutLayoutParams();

		// The header is removed before it is added again, so it is always child 0 and never has
		// two parents.
		if (this == mUpdatingLayout.getParent()) {
			removeView(mUpdatingLayout);
		}
		addView(mUpdatingLayout, 0, lp);

		refreshUpdatingViewSize();
	}

	/**
	 * Get updating layout layout params.
	 * 
	 * @return the layout parameters to specify the layout view
	 */
	private LinearLayout.LayoutParams getUpdatingLayoutLayoutParams() {
		return new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Refresh size of the updating view of the refresh layout according to the
	 * current orientation.
	 */
	private void refreshUpdatingViewSize() {
		int pLeft = getPaddingLeft();
		int pRight = getPaddingRight();

		int pTop;
		int pBottom;
		
		// The header is hidden by a negative top padding 1.2 times the maximum pull, so even a
		// full pull never uncovers its top. With a height of 1000 the maximum pull is 250, the top
		// padding is -300 and the header is 300 high. Before the first layout the height is 0, so
		// both stay 0 until onSizeChanged runs this again.
		pTop = -(int) (getMaximumPullScroll() * 1.2);
		pBottom = getPaddingBottom();

		mUpdatingLayout.setHeight(-pTop);

		setPadding(pLeft, pTop, pRight, pBottom);
	}
	
	/**
	 * Get the maximum scrolling value.
	 * 
	 * @return Maximum pixels the RefreshLayout can scroll
	 */
	private int getMaximumPullScroll() {
		return Math.round(getHeight() / 2.0f / FRICTION);
	}
	
	/**
	 * Set refresh controller.
	 * {@link IRefreshController} implementation including some refresh specific
	 * logic.
	 * 
	 * @param refreshController
	 *            refresh controller to use or null to use default one
	 */
	public void setRefreshController(IRefreshController refreshController) {
		mRefreshController = refreshController;
		if (null == mRefreshController) {
			mRefreshController = mDummyRefreshController;
		}
	}

	/**
	 * Field initializers run before the constructor body, so this exists when init() calls
	 * setRefreshController(null).
	 */
	private DummyRefreshController mDummyRefreshController = new DummyRefreshController();
	
	private class DummyRefreshController implements IRefreshController {
		@Override
		public boolean isReadyToRefresh() {
			return false;
		}
	}

	/**
	 * Set refresh listener.
	 * 
	 * @param onRefreshListener
	 *            refresh listener to use or null
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Set updating sublabel.
	 * 
	 * @param subText text for updating sublabel
	 */
	public void setUpdatingSublabel(CharSequence subText) {
		mUpdatingLayout.setUpdatingSublabel(subText);
	}
	
	/**
	 * Change the state of the pull to refresh header. <br>
	 * Layout will changed according to the changed state
	 * 
	 * @param state
	 *            State to switch to
	 * @param doScroll
	 * 			  true scroll updating layout and function {@link OnRefreshListener#onStartRefresh} or
	 * false only call function {@link OnRefreshListener#onStartRefresh}
	 */
	final void setState(State state, boolean... doScroll) {
		mState = state;
		switch (mState) {
		case RESET:
			onReset();
			break;
		case PULL_TO_REFRESH:
			onPullToRefresh();
			break;
		case RELEASE_TO_REFRESH:
			onReleaseToRefresh();
			break;
		case REFRESHING:
		case MANUAL_REFRESHING:
			// REFRESHING and MANUAL_REFRESHING read doScroll[0] unguarded, so callers must pass
			// that argument for these states.
			onRefreshing(doScroll[0]);
			break;
		case WAIT_TO_REFRESHING:
			// The header is reset first, then the layout waits until it has been measured.
			onReset();
			onWaitToRefreshing();
		default:
			break;
		}
	}
	
	/**
	 * Called when the UI has been set to the reseted state
	 */
	protected void onReset() {
		mUpdatingLayout.reset();
		smoothScrollTo(0);
	}

	/**
	 * Called when the UI has been set to the pull to refresh state.
	 * Indicating to the user that he needs pull a little more to start refreshing.
	 */
	protected void onPullToRefresh() {
		mUpdatingLayout.pullToUpdate();
	}

	/**
	 * Called when the UI has been set to the release to refresh state.
	 * <p/>
	 */
	protected void onReleaseToRefresh() {
		mUpdatingLayout.releaseToUpdate();
	}

	/**
	 * Called when the UI is currently in the refreshing state.
	 * 
	 * @param doScroll
	 *            true if we should scroll.  </br>
	 *            false if we should not scroll (eg, when the user is touching
	 *            the RefreshLayout and we don't want to mess with their touch
	 *            event)
	 */
	protected void onRefreshing(boolean doScroll) {
		mUpdatingLayout.updating();
		if (doScroll) {
			// Scrolling to minus the content height shows the whole header. The listener is told
			// after the scroll ends, and the manual flag is read at that moment.
			smoothScrollTo(-mUpdatingLayout.getContentHeight(), new OnSmoothScrollFinishedListener() {
				@Override
				public void onSmoothScrollFinished() {
					if (null != mOnRefreshListener) {
						mOnRefreshListener.onStartRefresh(State.MANUAL_REFRESHING == mState);
						}
				}
			});
		} else {
			if (null != mOnRefreshListener) {
				mOnRefreshListener.onStartRefresh(State.MANUAL_REFRESHING == mState);
			}
		}
	}

	/**
	 * Call when the RefreshLayout needs to wait refreshing state
	 */
	protected void onWaitToRefreshing() {
		// The retry loop ends as soon as the state leaves WAIT_TO_REFRESHING, for example after
		// completeRefresh resets it.
		if (State.WAIT_TO_REFRESHING == mState) {
			// Content height is greater than its top padding only once the inner layout has a
			// nonzero height. Until then this retries every SMOOTH_SCROLL_DURATION_MS.
			if (mUpdatingLayout.getContentHeight() > mUpdatingLayout.getContentPaddingTop()) {
				setState(State.MANUAL_REFRESHING, true);
			} else {
				postDelayed(mManualRefreshingStateRunnable, SMOOTH_SCROLL_DURATION_MS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));

			// Only refreshing states are reapplied; any other saved state leaves the layout at
			// rest. The saved value is an ordinal, so reordering State changes what older saved
			// values mean.
			State viewState = State.values()[bundle.getInt(STATE_STATE, 0)];
			if (viewState == State.REFRESHING
					|| viewState == State.MANUAL_REFRESHING) {
				setState(viewState, true);
			}

		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putInt(STATE_STATE, mState.ordinal());
		bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());

		return bundle;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, all touches go to the children.
		if (isRefreshing()) {
			return false;
		}

		final int action = event.getAction();

		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}

		// Once a drag has begun, every later event of the gesture is intercepted so onTouchEvent
		// receives it.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}

		switch (action) {
			case MotionEvent.ACTION_MOVE :
				// The dummy controller is never ready, so no pull can start until a real
				// controller is set.
				if (mRefreshController.isReadyToRefresh()) {
					float yView = event.getY();
					float yDiff = yView - mLastMotionY;
					float diff = Math.abs(yDiff);
					float xDiff = event.getX() - mInitialMotionX;
					float yDistance = yView - mInitialMotionY;

					float yDist = Math.abs(yDistance);
					float xDist = Math.abs(xDiff);

					// A drag starts only when all three hold: the move since the last position
					// exceeds the touch slop, it goes downward, and the total vertical distance
					// beats the horizontal one.
					if (diff > mTouchSlop && yDiff >= 1 && yDist > xDist) {
						mLastMotionY = yView;
						mIsBeingDragged = true;
					}
				}
				break;

			case MotionEvent.ACTION_DOWN :
				if (mRefreshController.isReadyToRefresh()) {
					mInitialMotionY = mLastMotionY = event.getY();
					mInitialMotionX = event.getX();
					mIsBeingDragged = false;
				}
				break;
		}

		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& event.getEdgeFlags() != 0) {
			return false;
		}

		boolean result = false;
		switch (event.getAction()) {
		
			case MotionEvent.ACTION_DOWN :
				if (mRefreshController.isReadyToRefresh()) {
					mInitialMotionY = mLastMotionY = event.getY();
					result = true;
				}
				break;
	
			case MotionEvent.ACTION_MOVE :
				if (mIsBeingDragged) {
					mLastMotionY = event.getY();
					pullEvent();
					result = true;
				}
				break;

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				if (mIsBeingDragged) {
					mIsBeingDragged = false;

					// A pull ends in a refresh only if a listener is set. Without one the layout
					// resets. If a refresh is already running, the header only scrolls back to 0
					// and the state is kept.
					if (State.RELEASE_TO_REFRESH == mState && null != mOnRefreshListener) {
						setState(State.REFRESHING, true);
						result = true;
					} else if (isRefreshing()) {
						result = true;
						smoothScrollTo(0);
					} else {
						setState(State.RESET);
						result = true;
					}
				}
				break;
		}

		return result;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshUpdatingViewSize();
		
		// Posted so the layout request runs after the current layout pass and the new padding and
		// header height take effect.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * Handles the pull to refresh event.
	 */
	private void pullEvent() {
		float initialMotionValue = mInitialMotionY;
		float lastMotionValue = mLastMotionY;

		// Only a downward drag (last Y below initial Y) yields a value; upward motion clamps to 0.
		// FRICTION halves finger travel, so a 200 px drag scrolls to -100.
		int newScrollValue = Math.round(Math.min(initialMotionValue
				- lastMotionValue, 0) / FRICTION);
		int itemDimension = mUpdatingLayout.getContentHeight();

		setUpdatingScroll(newScrollValue);

		if (newScrollValue != 0 && !isRefreshing()) {
			// Once the pull passes the header content height the state moves from PULL_TO_REFRESH
			// to RELEASE_TO_REFRESH. Pulling back under it switches back. No state changes while
			// refreshing.
			if (mState != State.PULL_TO_REFRESH && itemDimension >= Math.abs(newScrollValue)) {
				setState(State.PULL_TO_REFRESH);
			} else if (mState == State.PULL_TO_REFRESH && itemDimension < Math.abs(newScrollValue)) {
				setState(State.RELEASE_TO_REFRESH);
			}
		}
	}

	/**
	 * Smooth Scroll to position using the default duration of
	 * {@value #SMOOTH_SCROLL_DURATION_MS} ms.
	 * 
	 * @param scrollValue - Position to scroll to
	 */
	protected final void smoothScrollTo(int scrollValue) {
		smoothScrollTo(scrollValue, SMOOTH_SCROLL_DURATION_MS, 0, null);
	}
	
	/**
	 * Smooth Scroll to position using the default duration of
	 * {@value #SMOOTH_SCROLL_DURATION_MS} ms.
	 * 
	 * @param scrollValue	Position to scroll to
	 * @param listener		Listener for scroll
	 */
	protected final void smoothScrollTo(int scrollValue, OnSmoothScrollFinishedListener listener) {
		smoothScrollTo(scrollValue, SMOOTH_SCROLL_DURATION_MS, 0, listener);
	}

	private final void smoothScrollTo(int newScrollValue, int duration,
			int delayMillis, OnSmoothScrollFinishedListener listener) {

		// A new scroll stops the running one so two runnables never drive scrollY at once.
		if (null != mCurrentSmoothScrollRunnable) {
			mCurrentSmoothScrollRunnable.stop();
		}

		int oldScrollValue = getScrollY();
		if (oldScrollValue != newScrollValue) {
			if (null == mScrollAnimationInterpolator) {
				// Default interpolator is a Decelerate Interpolator
				mScrollAnimationInterpolator = new DecelerateInterpolator();
			}

			mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(
					oldScrollValue, newScrollValue, duration, listener);

			if (delayMillis > 0) {
				postDelayed(mCurrentSmoothScrollRunnable, delayMillis);
			} else {
				post(mCurrentSmoothScrollRunnable);
			}
		}
	}

	protected final void setUpdatingScroll(int value) {
		int maximumPullScroll = getMaximumPullScroll();
		// The scroll is clamped to plus or minus the maximum pull.
		scrollTo(0, Math.min(maximumPullScroll, Math.max(-maximumPullScroll, value)));
	}

	final class SmoothScrollRunnable implements Runnable {

		private final Interpolator mInterpolator;

		private final int mScrollFromY;
		private final int mScrollToY;
		private final long mDuration;
		private OnSmoothScrollFinishedListener mListener;

		private boolean mContinueRunning = true;
		private long mStartTime = -1;
		private int mCurrentY = -1;

		public SmoothScrollRunnable(int fromY, int toY, long duration,
				OnSmoothScrollFinishedListener listener) {
			mScrollFromY = fromY;
			mScrollToY = toY;
			// The interpolator is captured here, so replacing the field later does not affect a
			// scroll already running.
			mInterpolator = mScrollAnimationInterpolator;
			mDuration = duration;
			mListener = listener;
		}

		@Override
		public void run() {

			/**
			 * Only set mStartTime if this is the first time we're starting,
			 * else actually calculate the Y delta
			 */
			if (mStartTime == -1) {
				// The first frame only records the start time; movement begins on the next frame.
				mStartTime = System.currentTimeMillis();
			} else {

				/**
				 * Elapsed time is normalized to the range 0..1000 using long
				 * arithmetic.
				 */
				long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime))
						/ mDuration;
				// Example: with duration 200 and 100 ms elapsed the value is 500, which gives 0.5.
				// A decelerate curve maps that to 0.75, so a scroll from 0 to -300 is at -225.
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				final int deltaY = Math
						.round((mScrollFromY - mScrollToY)
								* mInterpolator
										.getInterpolation(normalizedTime / 1000f));
				mCurrentY = mScrollFromY - deltaY;
				setUpdatingScroll(mCurrentY);
			}

			// If we're not at the target Y, keep going...
			if (mContinueRunning && mScrollToY != mCurrentY) {
				// The scroll continues on the next animation frame. stop() removes pending frames,
				// so a stopped scroll never reaches the listener.
				ViewCompat.postOnAnimation(RefreshLayout.this, this);
			} else {
				if (null != mListener) {
					mListener.onSmoothScrollFinished();
				}
			}
		}

		public void stop() {
			mContinueRunning = false;
			removeCallbacks(this);
		}
	}

	/**
	 * Is the view currently refreshing content.
	 * @return true if the view is currently refreshing content.
	 */
	public final boolean isRefreshing() {
		return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
	}
	
	/**
	 * Start refresh if it is possible.
	 */
	public void startRefresh() {
		// Calls are ignored while refreshing or already waiting for the header to be measured.
		if (!isRefreshing() && State.WAIT_TO_REFRESHING != mState) {
			setState((mUpdatingLayout.getContentHeight() > mUpdatingLayout.getContentPaddingTop()) ? State.MANUAL_REFRESHING : State.WAIT_TO_REFRESHING, true);
		}
	}

	/**
	 * Complete refresh after specified delay. Resets the layout and notifies the refresh listener.
	 * @param delayMillis delay in milliseconds before completing the refresh
	 */
	public void completeRefresh(int delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The state resets only from a refreshing or waiting state, but the listener is
				// notified in every case.
				if (isRefreshing() || State.WAIT_TO_REFRESHING == mState) {
					setState(State.RESET);
				}
				if (null != mOnRefreshListener) {
					mOnRefreshListener.onRefreshCompleted();
				}
			}
		}, delayMillis);
	}
	
	private Runnable mManualRefreshingStateRunnable = new Runnable() {
		@Override
		public void run() {
			onWaitToRefreshing();
		}
	};

	static interface OnSmoothScrollFinishedListener {
		void onSmoothScrollFinished();
	}
}
