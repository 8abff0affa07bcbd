/*
 * A compound button inflated from a layout holding an icon, a text and an inner button view, which
 * receives all touches. Pressing insets the inner view with margins as visual feedback. Clicks and
 * long clicks on the inner view are forwarded to listeners stored on this view, with this view as
 * the source. setVisibility notifies a registered VisibilityChangeListener, such as FlowLayout,
 * only when the visibility really changes.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.norbero.callforwarding_app.R;

public class RoundIconedButton extends ConstraintLayout implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, VisibilityChangeExposer {

    OnClickListener mClickListener;
    OnLongClickListener mLongClickListener;
    View mButton;
    ImageView mIcon;
    VisibilityChangeListener mVisibilityChangeListener = null;

    public RoundIconedButton(Context context) {
        this(context, null);
    }

    public RoundIconedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundIconedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.round_iconed_button, this, true);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundIconedButton, 0, 0);

        mIcon = findViewById(R.id.button_icon);
        TextView mText = findViewById(R.id.button_text);

        // A missing text attribute gives id 0, so the text set in the layout is kept.
        mIcon.setImageResource(a.getResourceId(R.styleable.RoundIconedButton_button_icon, 0) );
        int textId = a.getResourceId(R.styleable.RoundIconedButton_button_text, 0);
        if( textId != 0 )
        {
            mText.setText(textId);
        }
        mButton = findViewById(R.id.button);
        // The inner view handles all input, and this view only relays it.
        mButton.setOnTouchListener(this);
        mButton.setOnClickListener(this);
        mButton.setOnLongClickListener(this);
        mClickListener = null;
        mLongClickListener = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch( motionEvent.getAction() )
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Release or cancel restores zero margins, while a press sets 7-pixel margins on
                // every side so the button looks pushed in.
                ViewGroup.MarginLayoutParams mParam = (ViewGroup.MarginLayoutParams)mButton.getLayoutParams();
                mParam.setMargins(0,0,0,0);
                mButton.setLayoutParams(mParam);
                break;
            }
            case MotionEvent.ACTION_DOWN:
            {
                ViewGroup.MarginLayoutParams mParam = (ViewGroup.MarginLayoutParams)mButton.getLayoutParams();
                mParam.setMargins(7,7,7,7);
                mButton.setLayoutParams(mParam);
                break;
            }
        }

        // Returning false lets the inner view go on to detect clicks and long clicks.
        return false;
    }

    @Override
    public void setOnClickListener( OnClickListener l )
    {
        // The listener is stored rather than passed to super, so it fires only through clicks on
        // the inner button.
        mClickListener = l;
    }

    @Override
    public void onClick( View view )
    {
        if( mClickListener != null )
        {
            mClickListener.onClick(this);
        }
    }

    @Override
    public void setOnLongClickListener( OnLongClickListener l )
    {
        mLongClickListener = l;
    }

    @Override
    public boolean onLongClick( View view ) {
        if( mLongClickListener != null )
        {
            // Without a listener, the long click is not consumed.
            return mLongClickListener.onLongClick(this);
        }

        return false;
    }



    @Override
    public void setVisibilityChangeListener( VisibilityChangeListener l )
    {
        mVisibilityChangeListener = l;
    }

    @Override
    public void setVisibility( int visibility )
    {
        // The old visibility is read first so the listener fires only on a real change, not on
        // repeated calls with the same value.
        int vis = getVisibility();
        super.setVisibility(visibility);
        if( mVisibilityChangeListener != null && vis != getVisibility() )
        {
            mVisibilityChangeListener.onVisibilityChanged(this);
        }
    }

    @Override
    public boolean isPressed()
    {
        // The pressed state reflects the inner button, which is the view that receives the
        // touches.
        return mButton.isPressed();
    }
}
