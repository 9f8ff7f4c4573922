/*
 * Moves a floating action button in step with an AppBarLayout inside a CoordinatorLayout, and
 * hides or shows it during nested scrolls. Whenever the app bar moves, the button is translated
 * vertically in proportion to the bar's position divided by one action-bar height. A positive
 * consumed vertical scroll hides the button, and a negative one shows it again.
 */
package com.zalritra.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import cn.pedant.SweetAlert.R;

public class OPScrollAwareFabBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * Action-bar size in pixels, read from the theme once at construction and used as the
     * denominator of every translation ratio.
     */
    private int toolbarHeight;

    public OPScrollAwareFabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.toolbarHeight = getToolbarHeight(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;

            float distanceToScroll = child.getHeight() + fabBottomMargin;
            // Example: a 56 px button with a 16 px bottom margin gives a distance of 72. With the
            // app bar at y = -28 and toolbarHeight 56, the ratio is -0.5, so the button is
            // translated 36 px downward.
            float ratio = dependency.getY()/(float)toolbarHeight;
            child.setTranslationY(-distanceToScroll * ratio);
        }

        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The visibility checks keep hide() and show() from being called again on every scroll
        // step in the same direction.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting every nested scroll, on either axis, is what lets onNestedScroll receive the
        // scroll deltas at all.
        return true;
    }

    public static int getToolbarHeight(Context context) {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { R.attr.actionBarSize });
        // The dimension is truncated to whole pixels, and it is 0 when the theme does not define
        // the attribute.
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        return toolbarHeight;
    }
}
