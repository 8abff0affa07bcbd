/*
 * Draws a drawable handle against one edge and stretches it as the user drags. Once the stretch
 * passes a threshold, it notifies a SliderTriggered listener. The direction comes from the `side`
 * value, set to left-to-right in code or read from a layout attribute, and it also picks the
 * accept or reject drawable. onTouchEvent feeds events to a GestureDetector, which calls onScroll
 * to grow sliderX or sliderY. onScroll then invalidates, and onDraw resizes the drawable and
 * checks the threshold. Lifting the finger resets the offsets.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import it.norbero.callforwarding_app.R;

public class Slider extends View implements GestureDetector.OnGestureListener {
    /**
     * These values must match the integers that the Slider styleable attribute gives in layouts.
     */
    private static final int RIGHT_TO_LEFT = 0;
    private static final int LEFT_TO_RIGHT = 1;
    private static final int TOP_TO_BOTTOM = 2;
    private static final int BOTTOM_TO_TOP = 3;

    /**
     * The trigger point as a fraction of the view's width or height, minus the handle's size.
     */
    private static final double mCoeff= 0.6;

    /**
     * Field initializers run after super(context), so getContext() is already set here.
     */
    private final GestureDetector mGestures = new GestureDetector(this.getContext(), this);
    private SliderTriggered mTriggerListener;

    private final int side;
    private final Drawable SliderImg;
    private final int slidersHeight;
    private final int slidersWidth;
    /**
     * How far, in pixels, the handle has been stretched from its resting size.
     */
    private int sliderY;
    private int sliderX;
    /**
     * True only between the first scroll of a drag and ACTION_UP. It keeps the trigger check from
     * firing when no drag is under way.
     */
    private boolean slidingHandle;

    public Slider(Context context) {
        super(context);
        side = LEFT_TO_RIGHT;
        SliderImg = getResources().getDrawable(R.drawable.box_accept);
        slidersHeight = SliderImg.getIntrinsicHeight();
        slidersWidth = SliderImg.getIntrinsicWidth();
        sliderY = 0;
        sliderX = 0;
        slidingHandle = false;
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.Slider);
        // If the attribute is missing, side is -1. That matches no direction, so nothing is drawn
        // and the listener never fires, but the reject drawable is still loaded.
        side = custom.getInt(0, -1);
        custom.recycle();

        if(side== LEFT_TO_RIGHT || side== TOP_TO_BOTTOM) {
            SliderImg = getResources().getDrawable(R.drawable.box_accept);
        } else {
            SliderImg = getResources().getDrawable(R.drawable.box_reject);
        }

        slidersHeight = SliderImg.getIntrinsicHeight();
        slidersWidth  = SliderImg.getIntrinsicWidth();
        sliderY = 0;
        sliderX = 0;
        slidingHandle = false;
    }

    /**
     * When the parent does not give an exact size, the view falls back to the drawable's intrinsic
     * size, capped by any AT_MOST limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if(widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else if(widthSpecMode == MeasureSpec.AT_MOST) {
            width = Math.min(slidersWidth,widthSpecSize);
        } else {
            width = slidersWidth;
        }

        if(heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else if(heightSpecMode == MeasureSpec.AT_MOST) {
            height = Math.min(slidersHeight,heightSpecSize);
        } else {
            height = slidersHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offsets are clamped at zero, so dragging backwards cannot shrink the handle below
        // its resting size.
        if(sliderX < 0) {
            sliderX = 0;
        }

        if(sliderY < 0) {
            sliderY = 0;
        }

        // The handle grows leftward from the right edge. For example, with width 500, slidersWidth
        // 100 and sliderX 50, the bounds run from 350 to 500.
        if(side == RIGHT_TO_LEFT) {
            SliderImg.setBounds(getWidth() - slidersWidth - sliderX,
                    getHeight()-slidersHeight,
                    getWidth(),
                    getHeight());

            SliderImg.draw(canvas);
        } else if(side == LEFT_TO_RIGHT) {
            SliderImg.setBounds(0,
                    getHeight()-slidersHeight,
                    slidersWidth + sliderX,
                    getHeight());

            SliderImg.draw(canvas);
        } else if(side == TOP_TO_BOTTOM) {
            SliderImg.setBounds(0,
                    0,
                    slidersWidth,
                    slidersHeight + sliderY);

            SliderImg.draw(canvas);
        } else if(side == BOTTOM_TO_TOP) {
            SliderImg.setBounds(getWidth() - slidersWidth,
                    getHeight() - slidersHeight - sliderY,
                    getWidth(),
                    getHeight());

            SliderImg.draw(canvas);
        }

        // Example threshold: with width 500 and slidersWidth 100, it is 500*0.6-100 = 200, so
        // sliderX of at least 200 triggers. The check runs on each draw, so the listener is called
        // again on every redraw while the drag stays past that point.
        if ((side == LEFT_TO_RIGHT && slidingHandle && Math.abs(sliderX) >= (getWidth() * mCoeff) - slidersWidth) ||
                (side == TOP_TO_BOTTOM && slidingHandle && Math.abs(sliderY) >= (getHeight() * mCoeff) - slidersHeight)) {
            if (mTriggerListener != null) {
                mTriggerListener.onHandleTriggered();
            }
        } else if ((side == RIGHT_TO_LEFT && slidingHandle && sliderX >= (getWidth() * mCoeff) - slidersWidth) ||
                (side == BOTTOM_TO_TOP && slidingHandle && sliderY >= (getHeight() * mCoeff) - slidersHeight)) {
            if (mTriggerListener != null) {
                mTriggerListener.onHandleTriggered();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger snaps the handle back and ends the drag before the detector sees the
        // event.
        if(event.getAction()== MotionEvent.ACTION_UP) {
            sliderX = 0;
            sliderY = 0;
            slidingHandle = false;
            invalidate();
        }
        return mGestures.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * distanceX and distanceY are the previous position minus the current one, so they are
     * negative when the finger moves right or down.
     */
    @Override
    public boolean onScroll(MotionEvent firstEvent, MotionEvent currentEvent,
                            float distanceX, float distanceY) {

        if(side== LEFT_TO_RIGHT || side== RIGHT_TO_LEFT) {
            // Horizontal drags count only if they start in the bottom strip that is as tall as the
            // handle.
            if(firstEvent.getY() < getHeight()-slidersHeight) {
                return false;
            }

            // The sign flips by the half where the drag began. A drag from the left half moving
            // right by 10 gives distanceX -10, so sliderX gains 10. A drag from the right half
            // moving left by 10 gives +10, so sliderX also gains 10.
            if(firstEvent.getX() < getWidth()/2) {
                sliderX -= distanceX;
            } else {
                sliderX += distanceX;
            }
            slidingHandle = true;
        } else if(side== TOP_TO_BOTTOM || side== BOTTOM_TO_TOP) {
            // Only drags that start in the handle's column move it: the left edge for top to
            // bottom, the right edge for bottom to top.
            if((side== TOP_TO_BOTTOM && firstEvent.getX() > slidersWidth) ||
                    (side== BOTTOM_TO_TOP && firstEvent.getX() < getWidth() - slidersWidth)) {
                return false;
            }

            if(firstEvent.getY() < getHeight()/2) {
                sliderY -= distanceY;
            } else {
                sliderY += distanceY;
            }
            slidingHandle = true;
        }
        invalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * The listener is optional; onDraw skips the call when it is null.
     */
    public void setOnTriggerListener(SliderTriggered listener) {
        mTriggerListener = listener;
    }
}
