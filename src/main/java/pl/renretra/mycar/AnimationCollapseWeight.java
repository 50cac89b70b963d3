/*
 * Shrinks a LinearLayout child by animating its layout weight down by a given amount over 500 ms,
 * and starts itself as soon as it is constructed. While it runs, an optional second view is
 * disabled and the animated view's tag is false. When it ends, the second view is enabled again
 * and the tag is set to true.
 */
package pl.renretra.mycar;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class AnimationCollapseWeight extends Animation {
    
    private float Weight;
    private int ViewWeight;
    private View mView;
    private View mToDisable;
    
    public AnimationCollapseWeight(View view, float Weight, View toDisable) {
        mView = view;
        mToDisable = toDisable;
        this.Weight = Weight;
        // The starting weight is truncated to an int, so a weight of 2.5 starts from 2.
        ViewWeight = (int) ((LinearLayout.LayoutParams) view
                .getLayoutParams()).weight;
        
        

        setDuration(500);
        setAnimationListener(new Animation.AnimationListener() {
            
            public void onAnimationStart(Animation animation) {
                if (mToDisable != null)  mToDisable.setEnabled(false);
                mView.setTag(false);
            }
            
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            public void onAnimationEnd(Animation animation) {
                if (mToDisable != null)
                    mToDisable.setEnabled(true);
                mView.setTag(true);
            }
        });
        mView.startAnimation(this);
    }
    
    
    
    /**
     * The weight falls linearly from the start value to the start value minus the amount. With a
     * start of 3 and an amount of 2 it is 2 halfway and 1 at the end. Each frame requests a new
     * layout so the sibling views take up the change.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ((LinearLayout.LayoutParams) mView.getLayoutParams()).weight = ViewWeight - (Weight
                * interpolatedTime);
        mView.requestLayout();
    }
    
    @Override
    public boolean willChangeBounds() {
        return false;
    }
    
}
