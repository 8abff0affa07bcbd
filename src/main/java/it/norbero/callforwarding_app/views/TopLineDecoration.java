/*
 * Draws the theme's list divider along the top of the first adapter item of a RecyclerView, across
 * the width inside the padding. The divider comes from the Context theme once, in the constructor.
 * onDraw looks for the child at adapter position 0 among the attached children and draws the
 * divider only there. When that item scrolls off screen, no line is drawn.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TopLineDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute for the system's standard list divider drawable.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider };

    private final Drawable divider;

    public TopLineDecoration(Context context) {
        // The TypedArray is recycled right after the drawable is read, since it comes from a
        // shared pool.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;

        int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Matching on adapter position, not on child index, keeps the line on the true first
            // item even when earlier children are scrolled away.
            if(parent.getChildAdapterPosition(child) == 0) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts at the top of the item's margin and extends down by its
                // intrinsic height. No offset is reserved for it, and ItemDecoration.onDraw runs
                // before the children are drawn, so an opaque item can cover it.
                top = child.getTop() - params.topMargin;
                bottom = top + divider.getIntrinsicHeight();

                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
