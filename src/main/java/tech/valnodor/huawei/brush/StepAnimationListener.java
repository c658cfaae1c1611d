/*
 * Keeps the activity's nextStep view pulsing: when an animation ends and nextAnimationIsOn is set,
 * it plays a one-second fade and shrink, and a LoopAnimationListener on that fade then replays the
 * stored animation set. Clearing the flag stops the chain at the next end.
 */
package tech.valnodor.huawei.brush;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

class StepAnimationListener implements Animation.AnimationListener {

    final BrushActivity activity;
    final AnimationSet animationSet;


    StepAnimationListener(BrushActivity activity, AnimationSet animationSet) {
        this.activity = activity;
        this.animationSet = animationSet;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (activity.nextAnimationIsOn) {
            Animation aAnimation = new AlphaAnimation(1f, 0.25f);
            // Scale runs from 110% to 90% on both axes around the view's centre (pivot at 0.5 of
            // its own size) while alpha drops from full to a quarter; both last 1000 ms, so the
            // listener on the fade fires as the whole set ends.
            Animation sAnimation = new ScaleAnimation(1.1f, 0.9f, 1.1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            sAnimation.setDuration(1000);
            aAnimation.setDuration(1000);
            AnimationSet fanimationSet = new AnimationSet(true);
            fanimationSet.addAnimation(aAnimation);
            fanimationSet.addAnimation(sAnimation);
            aAnimation.setAnimationListener(new LoopAnimationListener(this));
            activity.nextStep.startAnimation(fanimationSet);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
