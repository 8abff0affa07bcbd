/*
 * A drag handle drawn from a drawable that the user stretches in one of four directions, set by
 * the one-argument constructor or by the first styleable attribute. Touch events go to a
 * GestureDetector whose onScroll changes sliderX or sliderY and calls invalidate. onDraw then
 * sizes the drawable to the new offset and calls the listener once the drag passes the trigger
 * distance. Lifting the finger resets the offsets and the sliding flag, so the handle snaps back.
 */
package it.norbero.callme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View implements GestureDetector.OnGestureListener {
	/**
	 * Fraction of the view's width or height that the handle must cover, after subtracting the
	 * handle's own size. Example: a 500 px wide view with a 100 px handle needs 500 * 0.6 - 100 =
	 * 200 px of drag.
	 */
	private static final double mCoeff = 0.6;
	private GestureDetector mGestures = new GestureDetector(getContext(), this);
	private Drawable sliderImg;
	/**
	 * sliderX and sliderY are drag offsets in pixels; slidersWidth and slidersHeight are the
	 * drawable's intrinsic size, used as the resting size and for measuring.
	 */
	private int sliderX, slidersWidth, sliderY, slidersHeight;
	private SliderTriggered mTriggerListener;

	public static final int RIGHT_TO_LEFT = 0;
	public static final int LEFT_TO_RIGHT = 1;
	public static final int TOP_TO_BOTTOM = 2;
	public static final int BOTTOM_TO_TOP = 3;
	private int side;

	/**
	 * Set only by onScroll and cleared on ACTION_UP, so onDraw can trigger only while a drag is in
	 * progress.
	 */
	private boolean slidingHandle;

	public Slider(Context context) {
		super(context);
		// A slider built in code is always LEFT_TO_RIGHT and so always uses the accept drawable.
		this.side = LEFT_TO_RIGHT;
		if (side == LEFT_TO_RIGHT || side == TOP_TO_BOTTOM)
			sliderImg = getResources().getDrawable(R.drawable.box_accept);
		else
			sliderImg = getResources().getDrawable(R.drawable.box_reject);
		slidersHeight = sliderImg.getIntrinsicHeight();
		slidersWidth = sliderImg.getIntrinsicWidth();
		sliderX = sliderY = 0;
		slidingHandle = false;
	}

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Slider);
		// A missing attribute gives -1, which matches no direction: the reject drawable is loaded,
		// but nothing is drawn and scrolls move no offset.
		side = a.getInt(0, -1);
		a.recycle();
		if (side == LEFT_TO_RIGHT || side == TOP_TO_BOTTOM)
			sliderImg = getResources().getDrawable(R.drawable.box_accept);
		else
			sliderImg = getResources().getDrawable(R.drawable.box_reject);
		slidersHeight = sliderImg.getIntrinsicHeight();
		slidersWidth = sliderImg.getIntrinsicWidth();
		sliderX = sliderY = 0;
		slidingHandle = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// EXACTLY takes the parent's size, AT_MOST caps the drawable size at the limit (a 120 px
		// drawable under AT_MOST 80 gives 80), and UNSPECIFIED uses the drawable size.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(slidersWidth, widthSize);
		} else {
			width = slidersWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(slidersHeight, heightSize);
		} else {
			height = slidersHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Negative offsets are clamped to zero, so the handle never shrinks below its resting
		// size.
		if (sliderX < 0)
			sliderX = 0;
		if (sliderY < 0)
			sliderY = 0;

		// The horizontal handles sit on the bottom edge: RIGHT_TO_LEFT keeps its right edge fixed
		// and grows leftward, LEFT_TO_RIGHT grows rightward. TOP_TO_BOTTOM grows down from the
		// top-left corner, and BOTTOM_TO_TOP grows up from the bottom-right corner.
		if (side == RIGHT_TO_LEFT) {
			sliderImg.setBounds(this.getWidth() - slidersWidth - sliderX,
					this.getHeight() - slidersHeight, this.getWidth(),
					this.getHeight());
			sliderImg.draw(canvas);
		} else if (side == LEFT_TO_RIGHT) {
			sliderImg.setBounds(0, this.getHeight() - slidersHeight, slidersWidth + sliderX,
					this.getHeight());
			sliderImg.draw(canvas);
		} else if (side == TOP_TO_BOTTOM) {
			sliderImg.setBounds(0, 0, slidersWidth, slidersHeight + sliderY);
			sliderImg.draw(canvas);
		} else if (side == BOTTOM_TO_TOP) {
			sliderImg.setBounds(this.getWidth() - slidersWidth, this.getHeight() - slidersHeight
					- sliderY, this.getWidth(), this.getHeight());
			sliderImg.draw(canvas);
		}

		// The trigger check lives in onDraw, so it fires on the redraw after a scroll passes the
		// threshold. Since the offsets were already clamped to zero or more, the abs and plain
		// comparisons give the same result.
		if ((side == LEFT_TO_RIGHT && slidingHandle && (Math.abs(sliderX) >= (this.getWidth() * mCoeff - slidersWidth)))
				|| (side == TOP_TO_BOTTOM
						&& slidingHandle && (Math.abs(sliderY) >= (this
						.getHeight() * mCoeff - slidersHeight)))) {
			if (mTriggerListener != null)
				mTriggerListener.onHandleTriggered();
		} else if (((side == RIGHT_TO_LEFT && slidingHandle && (sliderX >= (this
				.getWidth() * mCoeff - slidersWidth))) || (side == BOTTOM_TO_TOP
				&& slidingHandle && (sliderY >= (this.getHeight() * mCoeff - slidersHeight))))) {
			if (mTriggerListener != null)
				mTriggerListener.onHandleTriggered();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Release resets the handle before the event reaches the detector.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			sliderX = 0;
			sliderY = 0;
			slidingHandle = false;
			invalidate();
		}
		return mGestures.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		// Returning true for the down event keeps the rest of the gesture flowing to onScroll.
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (side == LEFT_TO_RIGHT || side == RIGHT_TO_LEFT) {
			// Horizontal drags count only if they begin in the bottom strip as tall as the handle;
			// vertical drags only in the right strip as wide as the handle.
			if (e1.getY() < this.getHeight() - slidersHeight)
				return false;
			// distanceX is the previous x minus the current x. A 10 px move to the right that
			// starts in the left half gives distanceX = -10 and raises sliderX by 10; from the
			// right half, moving left raises it.
			if (e1.getX() < this.getWidth() / 2)
				sliderX -= distanceX;
			else
				sliderX += distanceX;
			slidingHandle = true;
		} else if (side == TOP_TO_BOTTOM || side == BOTTOM_TO_TOP) {
			if (e1.getX() < this.getWidth() - slidersWidth)
				return false;
			if (e1.getY() < this.getHeight() / 2)
				sliderY -= distanceY;
			else
				sliderY += distanceY;
			slidingHandle = true;
		}
		invalidate();
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The listener is called from onDraw each time a redraw finds the threshold passed.
	 */
	public void setOnTriggerListener(SliderTriggered l) {
		mTriggerListener = l;
	}

	public interface LinphoneSliderTriggered {
		void onLeftHandleTriggered();

		void onRightHandleTriggered();
	}
}
