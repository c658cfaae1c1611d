/*
 * When an animation ends and the activity's nextAnimationIsOn flag is still set, replays the step
 * listener's stored animation set on the activity's nextStep view; start and repeat events do
 * nothing.
 */
package tech.valnodor.huawei.brush;

import android.view.animation.Animation;

class LoopAnimationListener implements Animation.AnimationListener {
    final StepAnimationListener stepListener;


    LoopAnimationListener(StepAnimationListener stepListener) {
        this.stepListener = stepListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The flag is read at every end, so clearing it stops the loop after the running
        // animation.
        if (stepListener.activity.nextAnimationIsOn)
        stepListener.activity.nextStep.startAnimation(stepListener.animationSet);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
