/*
 * Drives a vertical on/off switch built from a thumb view that slides over a back view, with a
 * progress body filled to match. setChecked puts the thumb at the top of the back view when
 * checked and at its bottom when unchecked, either at once or through a ValueAnimator whose
 * updates also set the progress. The first layout pass applies the current state again, because
 * the target positions depend on measured sizes. Clicks on the root view are only passed on to the
 * listener given to setOnClickListener and do not change the state.
 */
package com.dradania.gmixapp.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public class VerticalSwitchController
{
	private static final long ANIM_DURATION = 200;

	private final View mRootView;
	private final View mBackView;
	private final VerticalProgressBody mProgressView;
	private final View mThumbView;

	private boolean mIsInitialized;
	private boolean mIsLayout;
	private boolean mIsChecked;
	private ValueAnimator mAnimator;
	private View.OnClickListener mOnClickListener;

	public VerticalSwitchController(final View aRoot, final View aBack, final VerticalProgressBody aProgress,
									final View aBottom, final View aThumb)
	{
		super();
		mRootView = aRoot;
		mBackView = aBack;
		mProgressView = aProgress;
		mThumbView = aThumb;

		mRootView.setOnClickListener(mRootOnClickListener);
		mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
									   final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
			{
				// Only the first layout runs this. Inverting mIsChecked and then asking for its
				// opposite requests the original state while making the two differ, so setChecked
				// cannot skip the call even if it already ran before the views had sizes.
				if (!mIsLayout)
				{
					mIsLayout = true;
					mIsChecked = !mIsChecked;
					setChecked(mIsChecked ? false : true, false);
				}
			}
		});
	}

	public void setOnClickListener(final View.OnClickListener l)
	{
		mOnClickListener = l;
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}

	public void setChecked(final boolean aIsChecked, final boolean aAnimate)
	{
		// The first call always applies, so the thumb is placed even when the requested state
		// equals the default of false.
		if (!mIsInitialized || (mIsChecked != aIsChecked))
		{
			mIsInitialized = true;
			mIsChecked = aIsChecked;
			if (mAnimator != null)
			{
				// Ending a running animation jumps it to its end value, and the new move then
				// starts from the thumb's current Y.
				mAnimator.end();
				mAnimator = null;
			}

			float targetY;
			if (mIsChecked)
			{
				targetY = mBackView.getY();
			}
			else
			{
				// Aligns the thumb's bottom edge with the back view's bottom edge.
				targetY = mBackView.getBottom() - mThumbView.getHeight();
			}
			if (aAnimate)
			{
				mAnimator = ValueAnimator.ofFloat(mThumbView.getY(), targetY);
				mAnimator.addUpdateListener(mAnimUpdateListener);
				mAnimator.addListener(mAnimListener);
				mAnimator.setDuration(ANIM_DURATION);
				mAnimator.start();
			}
			else
			{
				mThumbView.setY(targetY);
				mProgressView.setProgress(mIsChecked ? 0 : 1);
			}
		}
	}

	public void setVisibility(final int visibility)
	{
		mRootView.setVisibility(visibility);
	}

	private final ValueAnimator.AnimatorUpdateListener mAnimUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{
		@Override
		public void onAnimationUpdate(final ValueAnimator animation)
		{
			float value = (Float)animation.getAnimatedValue();
			mThumbView.setY(value);

			// Progress follows elapsed time, not the animated Y. For example, 50 ms into the 200
			// ms run gives 0.25, and a move to checked turns that into 0.75, so progress runs from
			// 1 down to 0.
			value = (animation.getCurrentPlayTime() * 1f) / animation.getDuration();
			if (mIsChecked)
				value = 1f - value;
			mProgressView.setProgress(value);
		}
	};

	private final Animator.AnimatorListener mAnimListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationStart(final Animator animation)
		{
			// do nothing
		}

		@Override
		public void onAnimationRepeat(final Animator animation)
		{
			// do nothing
		}

		@Override
		public void onAnimationEnd(final Animator animation)
		{
			mAnimator = null;
		}

		@Override
		public void onAnimationCancel(final Animator animation)
		{
			// do nothing
		}
	};

	private final View.OnClickListener mRootOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (mOnClickListener != null)
				mOnClickListener.onClick(v);
		}
	};
}
