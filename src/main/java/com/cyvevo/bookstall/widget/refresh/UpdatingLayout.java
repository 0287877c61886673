/*
 * Builds the header panel that RefreshLayout places above its content and switches between idle,
 * pulling, release and updating looks. The constructor inflates a layout resource, looks up the
 * label, sub-label, arrow, spinner and cancel button, loads the three labels and the arrow
 * drawable, then calls reset and finally onInit, so the rotation animations exist only once
 * construction ends. pullToUpdate, releaseToUpdate, updating and reset each set the main text and
 * then call a protected hook that flips the arrow or swaps the arrow, spinner and cancel button.
 * RefreshLayout reads getContentHeight and getContentPaddingTop to decide when a pull has gone far
 * enough and whether the header has been measured yet.
 */
package com.cyvevo.bookstall.widget.refresh;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

/**
 * Implement {@link IUpdatingLayout} interface. Updating layout for the refresh layout {@link RefreshLayout}.
 * 
 */
class UpdatingLayout extends FrameLayout implements IUpdatingLayout {
	/** Duration of the rotation animation */
	private final int FLIP_ANIMATION_DURATION = 150;

	/** Linear interpolator to add rotation to the updating updating arrow */ 
	private final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	/**
	 * Its height plus its top padding is the content height that RefreshLayout compares with the
	 * pull distance.
	 */
	private RelativeLayout mInnerLayout;

	private TextView mUpdatingTextView;
	private TextView mUpdatingSubtextView;
	private ImageView mUpdatingImageView;
	private ProgressBar mUpdatingProgressView;
	private View mCancelButton;

	/** Pull from label */
	private CharSequence mPullLabel;
	/** Used label when refresh starts */
	private CharSequence mUpdatingLabel;
	/** Release to start refresh label */
	private CharSequence mReleaseLabel;
	
	/** Animation to rotate updating arrow ccw 180 degree */
	private Animation mRotationAnim;
	/** Animation to rotate updating arrow cw 180 degree */
	private Animation mResetRotationAnim;

	/**
	 * Create updating view for the {@link RefreshLayout}.
	 * 
	 * @param context
	 *            non-null context for the updating layout
	 * @param cancelRefreshListener
	 *            non-null listener for catches cancel refresh event
	 */
	public UpdatingLayout(Context context, OnClickListener cancelRefreshListener) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.sa_updating_layout, this);
		
		mInnerLayout = (RelativeLayout) findViewById(R.id.sa_updating_inner);
		mUpdatingTextView = (TextView) findViewById(R.id.sa_updating_text);
		mUpdatingSubtextView = (TextView) findViewById(R.id.sa_updating_sub_text);
		mUpdatingImageView = (ImageView) findViewById(R.id.sa_updating_image);
		mUpdatingProgressView = (ProgressBar) findViewById(R.id.sa_updating_progress);
		mCancelButton = findViewById(R.id.sa_updating_cancel_btn);
		// The button only shows while updating: onUpdating makes it visible and onReset hides it
		// again.
		mCancelButton.setOnClickListener(cancelRefreshListener);

		// ARGB colour value, giving a translucent black background behind the header.
		this.setBackgroundColor(0x88000000);

		mPullLabel = context.getText(R.string.scan_pull_to_start);
		mUpdatingLabel = context.getText(R.string.scanning);
		mReleaseLabel = context.getText(R.string.scan_release_to_start);

		Drawable updatingIcon = context.getResources().getDrawable(R.drawable.sa_updating_arrow);
		setUpdatingDrawable(updatingIcon);
		
		// Hides the spinner and cancel button and shows the arrow before the header is first
		// displayed.
		reset();
		
		onInit();
	}

	@Override
	public void setUpdatingDrawable(Drawable imageDrawable) {
		mUpdatingImageView.setImageDrawable(imageDrawable);
		onSetUpdatingDrawable(imageDrawable);
	}

	@Override
	public void setUpdatingSublabel(final CharSequence subText) {
		// The change is posted, so it runs later on the view's message queue; a null or empty text
		// hides the sub-label, and pullToUpdate and releaseToUpdate use this to clear it.
		post(new Runnable() {
			@Override
			public void run() {
				mUpdatingSubtextView.setVisibility(TextUtils.isEmpty(subText) ? View.GONE : View.VISIBLE);
				mUpdatingSubtextView.setText(subText);
			}
		});
	}


	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
	}

	@Override
	public void setUpdatingLabel(CharSequence refreshingLabel) {
		mUpdatingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	/**
	 * Needs layout params to exist already, so it only works after the view has been added to a
	 * parent, as RefreshLayout does in updateUpdatingLayout.
	 */
	public final void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		requestLayout();
	}

	/**
	 * Example: inner height 80 and top padding 20 give 100; before layout the height is 0, so the
	 * result equals the padding and RefreshLayout.startRefresh waits instead of refreshing.
	 */
	public final int getContentHeight() {
		return mInnerLayout.getHeight() + mInnerLayout.getPaddingTop();
	}

	public final int getContentPaddingTop() {
		return mInnerLayout.getPaddingTop();
	}
	
	public final void pullToUpdate() {
		mUpdatingTextView.setText(mPullLabel);
		setUpdatingSublabel(null);
		onPullToUpdate();
	}

	public final void releaseToUpdate() {
		mUpdatingTextView.setText(mReleaseLabel);
		setUpdatingSublabel(null);
		onReleaseToUpdate();
	}

	public final void updating() {
		mUpdatingTextView.setText(mUpdatingLabel);
		onUpdating();
	}

	public final void reset() {
		mUpdatingTextView.setText(null);
		// Visibility follows the text already shown, so a sub-label set earlier survives a reset.
		mUpdatingSubtextView.setVisibility(TextUtils.isEmpty(mUpdatingSubtextView.getText()) ? View.GONE : View.VISIBLE);
		onReset();
	}

	/** Creates the updating arrow rotation animations */
	protected void onInit() {
		// Flips the arrow from 0 to -180 degrees about its centre; fillAfter keeps it flipped
		// after the 150 ms.
		mRotationAnim = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotationAnim.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotationAnim.setDuration(FLIP_ANIMATION_DURATION);
		mRotationAnim.setFillAfter(true);

		mResetRotationAnim = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mResetRotationAnim.setInterpolator(ANIMATION_INTERPOLATOR);
		mResetRotationAnim.setDuration(FLIP_ANIMATION_DURATION);
		mResetRotationAnim.setFillAfter(true);
	}


	/**
	 * Set Updating Drawable
	 * 
	 * @param imageDrawable - Drawable to display
	 */
	protected void onSetUpdatingDrawable(Drawable imageDrawable) {
		if (null != imageDrawable) {
			int dWidth = imageDrawable.getIntrinsicWidth();
			int dHeight = imageDrawable.getIntrinsicHeight();

			ViewGroup.LayoutParams lp = mUpdatingImageView.getLayoutParams();

			// The image view becomes a square with a side equal to the larger dimension; a 24x48
			// drawable gets a 48x48 view and is shifted by (12, 0) to be centred.
			lp.width = lp.height = Math.max(dWidth, dHeight);
			mUpdatingImageView.requestLayout();

			mUpdatingImageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.postTranslate((lp.width - dWidth) / 2f,
					(lp.height - dHeight) / 2f);
			matrix.postRotate(0f, lp.width / 2f,
					lp.height / 2f);
			mUpdatingImageView.setImageMatrix(matrix);
		}
	}

	protected void onPullToUpdate() {
		// The reverse flip plays only when the arrow is currently flipped, so moving back below
		// the threshold turns it back without replaying on every pull.
		if (mRotationAnim == mUpdatingImageView.getAnimation()) {
			mUpdatingImageView.startAnimation(mResetRotationAnim);
		}
	}

	protected void onReleaseToUpdate() {
		mUpdatingImageView.startAnimation(mRotationAnim);
	}

	protected void onUpdating() {
		// Dropping the kept flip means the arrow shows unrotated when onReset makes it visible
		// again.
		mUpdatingImageView.clearAnimation();
		mUpdatingImageView.setVisibility(View.GONE);
		mUpdatingProgressView.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);
	}

	protected void onReset() {
		mUpdatingImageView.clearAnimation();
		mUpdatingImageView.setVisibility(View.VISIBLE);
		mUpdatingProgressView.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);
	}	
}
