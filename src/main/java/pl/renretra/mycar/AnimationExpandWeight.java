/*
 * Grows a LinearLayout child by animating its layout weight up by a given amount over 500 ms; it
 * makes the view visible first and starts as soon as it is constructed. While it runs, an optional
 * second view is disabled and the animated view's tag is false, and both are reversed at the end.
 */
package pl.renretra.mycar;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class AnimationExpandWeight extends Animation {

	private float Weight;
	private int ViewWeight;
	private View mView;
	private View mToDisable;
	private AnimationExpandWeight mAnimation;

	public AnimationExpandWeight(View view, float Weight, View toDisable) {
		mView = view;
		mToDisable = toDisable;
		this.Weight = Weight;
		// The starting weight is truncated to an int, so a weight of 0.5 starts from 0.
		ViewWeight = (int) ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
		view.setVisibility(View.VISIBLE);

		setDuration(500);
		setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				 if (mToDisable != null) mToDisable.setEnabled(false);
				 mView.setTag(false);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if (mToDisable != null) mToDisable.setEnabled(true);
				mView.setTag(true);
			}
		});
		mView.startAnimation(this);
	}

	/**
	 * With a start of 0 and an amount of 3, the weight is 1.5 halfway and 3 at the end.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		((LinearLayout.LayoutParams) mView.getLayoutParams()).weight = ViewWeight
				+ (Weight * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
	
	

}
