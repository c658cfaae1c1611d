package tech.valnodor.huawei.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import tech.valnodor.huawei.pictureedit.OnExpandListener;

/**
 * Bottom sheet that animates its own height between 0 and maxHeight and reports every height to
 * the OnExpandListener; the last value is exactly maxHeight after expand and 0 after collapse.
 * It starts collapsed when the layout gives it a height of 0, expanded otherwise.
 */
public class ExpandableRelativeLayout extends RelativeLayout {

    private static final long DURATION = 300;

    public boolean isExpanded;
    private int maxHeight;
    private OnExpandListener onExpandListener;
    private ValueAnimator animator;

    public ExpandableRelativeLayout(Context context) {
        this(context, null);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
        isExpanded = a.getLayoutDimension(0, 0) != 0;
        a.recycle();
    }

    /**
     * An expanded sheet takes the new height at once.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        if (isExpanded)
            setHeight(maxHeight);
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    public void expand() {
        isExpanded = true;
        animateTo(maxHeight);
    }

    public void collapse() {
        isExpanded = false;
        animateTo(0);
    }

    public void toggle() {
        if (isExpanded)
            collapse();
        else
            expand();
    }

    private void animateTo(int target) {
        if (animator != null)
            animator.cancel();
        ViewGroup.LayoutParams params = getLayoutParams();
        int from = params != null && params.height >= 0 ? params.height : getHeight();
        animator = ValueAnimator.ofInt(from, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The last frame gives the target itself, which callers compare with maxHeight.
                setHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
        if (onExpandListener != null)
            onExpandListener.onScroll(height);
    }
}
