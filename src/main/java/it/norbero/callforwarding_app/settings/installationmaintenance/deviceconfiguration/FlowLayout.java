/*
 * A LinearLayout that arranges added children into a fixed number of equal-width vertical columns,
 * filling them row by row. The constructor builds the columns, each ending in a weighted filler
 * view. addView places each child before the filler of the shortest column and retunes the filler
 * weights so that rows line up. Children that expose visibility changes get this layout as their
 * listener, and each real change runs adaptColumns. adaptColumns rebuilds the grid from
 * mRealViews, which holds every child placed by addView in insertion order.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.norbero.callforwarding_app.R;

import java.util.ArrayList;

public class FlowLayout extends LinearLayout implements VisibilityChangeListener
{
    /**
     * Key under which each filler view is tagged.
     */
    static final int FILLER_TAG = 136801783;
    /**
     * Column count from the columns_number attribute, 1 by default; at zero or below no columns
     * are built and addView drops children.
     */
    private int mNumColumns;
    private int mColumnsMargin;
    ArrayList<View> mRealViews = new ArrayList<>();
    /**
     * One filler per column, in column order; it ends the column and its weight takes up the
     * height of missing rows.
     */
    ArrayList<View> mFillers = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlowLayout, 0, 0);
        this.mNumColumns = a.getInt(R.styleable.FlowLayout_columns_number, 1);
        // getLayoutDimension gives the margin in pixels, 5 when unset, and it is applied as the
        // start margin of every column except the first.
        this.mColumnsMargin = a.getLayoutDimension(R.styleable.FlowLayout_columns_margin, 5);

        if (this.mNumColumns > 0)
        {
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.setOrientation(LinearLayout.HORIZONTAL);
            ArrayList<LinearLayout> columns = new ArrayList<>();

            for (int i = 0; i < this.mNumColumns; i++)
            {
                LinearLayout column = new LinearLayout(context);

                // Width 0 with weight 1 splits the width equally among the columns.
                LinearLayout.LayoutParams columnLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                if (i > 0)
                {
                    columnLP.setMarginStart(this.mColumnsMargin);
                }
                column.setLayoutParams(columnLP);
                column.setOrientation(LinearLayout.VERTICAL);

                columns.add(column);
            }

            for( LinearLayout column: columns )
            {
                View v = new View(context);
                LinearLayout.LayoutParams columnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                v.setTag( FILLER_TAG, new Object() );
                // Each column starts holding only its filler, so child counts start at 1 and
                // addView inserts before the last child.
                column.addView(v, columnLP);
                mFillers.add(v);
            }

            for( LinearLayout column: columns )
            {
                // super.addView is needed here because the overridden addView would put the
                // columns inside the columns.
                super.addView(column, -1, column.getLayoutParams());
            }
        }
    }

    /**
     * Child views added through XML or through any addView call arrive here; index and params are
     * ignored, and each child gets height 0 with weight 1 so that rows in a column share the
     * height evenly.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        if (this.mNumColumns > 0)
        {
            int insertionIndex = -1;
            int childElementsNumber = -1;
            for (int i = 0; i < this.getChildCount(); i++)
            {
                View c = this.getChildAt(i);
                if (c instanceof LinearLayout)
                {
                    int lElNumber = ((LinearLayout) c).getChildCount();
                    // Picks the column with the fewest children, the leftmost one on a tie, which
                    // fills the grid row by row.
                    if ((childElementsNumber == -1) || (childElementsNumber > lElNumber ))
                    {
                        insertionIndex = i;
                        childElementsNumber = lElNumber;
                    }
                }
            }

            if (insertionIndex >= 0)
            {
                LinearLayout.LayoutParams newChildLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                LinearLayout column = (LinearLayout) this.getChildAt(insertionIndex);
                column.addView(child, column.getChildCount()-1, newChildLP);
                mRealViews.add(child);
                if( child instanceof VisibilityChangeExposer )
                {
                    ((VisibilityChangeExposer)child).setVisibilityChangeListener(this);
                }

                // While a row is partial, the later columns lack a child there, so their fillers
                // get weight 1 to stand in for it; when the last column receives its child the row
                // is full and every filler drops to weight 0. With two columns, A goes to column 0
                // and column 1's filler gets weight 1, then B fills column 1 and both fillers go
                // to 0.
                if( insertionIndex != mNumColumns - 1 )
                {
                    for( int i = insertionIndex + 1; i < mNumColumns; i++ )
                    {
                        column = (LinearLayout) this.getChildAt(i);
                        column.getChildAt(column.getChildCount()-1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                    }
                }
                else
                {
                    for( int i = 0; i < mNumColumns; i++ )
                    {
                        column = (LinearLayout) this.getChildAt(i);
                        column.getChildAt(column.getChildCount()-1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
                    }
                }
            }
        }
    }

    public void adaptColumns()
    {
        if (this.mNumColumns > 0)
        {
            int columnIndex = 0;
            for (int i = 0; i < this.getChildCount(); i++)
            {
                View c = this.getChildAt(i);
                if (c instanceof LinearLayout)
                {
                    ((LinearLayout) c).removeAllViews();
                }

            }

            // Rows needed for all added children, gone ones included: 5 children in 2 columns
            // gives 3.
            int columnsNumber = (int) Math.ceil( (float)mRealViews.size() / (float)this.mNumColumns );

            for( View b : mRealViews )
            {
                // Visible and invisible children both take a slot, since invisible views still
                // occupy space.
                if( b.getVisibility() == View.VISIBLE || b.getVisibility() == View.INVISIBLE )
                {
                    LinearLayout column = (LinearLayout) this.getChildAt(columnIndex);
                    LinearLayout.LayoutParams newChildLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    column.addView(b, newChildLP);
                    columnIndex = (columnIndex + 1) % this.mNumColumns;
                }
            }

            for( int i = 0; i < mNumColumns; i++ )
            {
                LinearLayout column = (LinearLayout) this.getChildAt(i);
                // The filler weight tops each column up to the row count: with 5 children in 2
                // columns and one of them gone, the other four fill 2 per column and each filler
                // gets weight 1.
                column.addView( mFillers.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, columnsNumber-column.getChildCount()) );
            }

            columnIndex = 0;
            // Gone children are placed after the fillers and stay attached, so a later visibility
            // change can bring them back into the grid.
            for( View b : mRealViews )
            {
                if( b.getVisibility() == View.GONE )
                {
                    LinearLayout column = (LinearLayout) this.getChildAt(columnIndex);
                    LinearLayout.LayoutParams newChildLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    column.addView(b, newChildLP);
                    columnIndex = (columnIndex + 1) % this.mNumColumns;
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged( View v )
    {
        // A visibility change in any exposer child rebuilds the whole grid.
        adaptColumns();
    }
}
