// Stand-in for WheelPicker 1.1.x (com.aigestudio.wheelpicker; not served by any registry): a
// vertical wheel of text items. Dragging scrolls it item by item; when it settles, the item at the
// centre becomes the selected one and OnItemSelectedListener is told.
package com.aigestudio.wheelpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public static final int ALIGN_CENTER = 0, ALIGN_LEFT = 1, ALIGN_RIGHT = 2;
    public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SCROLLING = 2;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    private static final int VISIBLE_ITEM_COUNT = 7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curtainPaint = new Paint();
    private List data = new ArrayList();
    private int selectedItemPosition = 0;
    /** Scroll position in items: item i is at the centre when position == i. */
    private float position = 0f;
    private int itemTextColor = 0xFF888888;
    private int selectedItemTextColor = 0xFF000000;
    private int itemTextSize;
    private int itemSpace;
    private int itemAlign = ALIGN_CENTER;
    private boolean curtain, atmospheric, curved;
    private OnItemSelectedListener onItemSelectedListener;
    private OnWheelChangeListener onWheelChangeListener;

    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;
    private float downY, lastY;
    private boolean dragging;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemTextSize = (int) (18 * getResources().getDisplayMetrics().scaledDensity);
        itemSpace = (int) (12 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        curtainPaint.setColor(0x22888888);
    }

    // ---- data and position ----

    public List getData() {
        return data;
    }

    public void setData(List data) {
        // In this stub a null list becomes an empty one, unlike WheelPicker, which throws
        // NullPointerException.
        this.data = data == null ? new ArrayList() : data;
        stopSettling();
        selectedItemPosition = clamp(selectedItemPosition);
        position = selectedItemPosition;
        requestLayout();
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        stopSettling();
        this.selectedItemPosition = clamp(selectedItemPosition);
        position = this.selectedItemPosition;
        invalidate();
    }

    /** The item at the centre now (follows the finger while dragging). */
    public int getCurrentItemPosition() {
        return clamp(Math.round(position));
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, data.size() - 1));
    }

    // ---- look ----

    public void setCurtain(boolean hasCurtain) {
        curtain = hasCurtain;
        invalidate();
    }

    public void setAtmospheric(boolean hasAtmospheric) {
        atmospheric = hasAtmospheric;
        invalidate();
    }

    public boolean isCurved() {
        return curved;
    }

    public void setCurved(boolean isCurved) {
        curved = isCurved;
        invalidate();
    }

    public int getItemTextColor() {
        return itemTextColor;
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    public int getSelectedItemTextColor() {
        return selectedItemTextColor;
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public int getItemTextSize() {
        return itemTextSize;
    }

    public void setItemTextSize(int size) {
        itemTextSize = size;
        requestLayout();
        invalidate();
    }

    public int getItemSpace() {
        return itemSpace;
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
        invalidate();
    }

    public int getItemAlign() {
        return itemAlign;
    }

    public void setItemAlign(int align) {
        itemAlign = align;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    // ---- measure and draw ----

    private int itemHeight() {
        paint.setTextSize(itemTextSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return Math.max(1, (int) Math.ceil(fm.descent - fm.ascent) + itemSpace);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(itemTextSize);
        float textWidth = 0;
        for (Object item : data) textWidth = Math.max(textWidth, paint.measureText(String.valueOf(item)));
        int width = (int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight() * VISIBLE_ITEM_COUNT + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = Math.max(1f, (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
        if (curtain) {
            canvas.drawRect(getPaddingLeft(), centerY - itemHeight / 2f,
                    getWidth() - getPaddingRight(), centerY + itemHeight / 2f, curtainPaint);
        }
        float x;
        if (itemAlign == ALIGN_LEFT) {
            paint.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        } else if (itemAlign == ALIGN_RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        int current = getCurrentItemPosition();
        int reach = VISIBLE_ITEM_COUNT / 2 + 1;
        for (int i = current - reach; i <= current + reach; i++) {
            if (i < 0 || i >= data.size()) continue;
            float offset = (i - position) * itemHeight;
            float ratio = Math.min(1f, Math.abs(offset) / half);
            float y = centerY + offset;
            float scaleY = 1f;
            if (curved) {
                // Items lie on a cylinder: they come closer together and flatten towards the edges.
                double angle = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, offset / half * Math.PI / 2));
                y = centerY + (float) Math.sin(angle) * half;
                scaleY = (float) Math.cos(angle);
            }
            paint.setColor(i == current ? selectedItemTextColor : itemTextColor);
            if (atmospheric) paint.setAlpha((int) (Color.alpha(paint.getColor()) * (1f - ratio * 0.8f)));
            canvas.save();
            canvas.scale(1f, Math.max(0.05f, scaleY), x, y);
            canvas.drawText(String.valueOf(data.get(i)), x, y + baselineShift, paint);
            canvas.restore();
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return super.onTouchEvent(event);
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                stopSettling();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    scrollStateChanged(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    position -= (event.getY() - lastY) / itemHeight();
                    position = Math.max(-0.5f, Math.min(position, data.size() - 0.5f));
                    if (onWheelChangeListener != null) {
                        onWheelChangeListener.onWheelScrolled((int) (position * itemHeight()));
                    }
                    invalidate();
                }
                lastY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!dragging) {
                    performClick();
                    // A tap that stopped a settling wheel lets it settle again; otherwise no change.
                    if (position != getCurrentItemPosition()) settleTo(getCurrentItemPosition());
                } else {
                    velocityTracker.computeCurrentVelocity(1000);
                    float flingItems = -velocityTracker.getYVelocity() * 0.2f / itemHeight();
                    settleTo(clamp(Math.round(position + flingItems)));
                }
                releaseTracker();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                settleTo(getCurrentItemPosition());
                releaseTracker();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void releaseTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        dragging = false;
    }

    private void stopSettling() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    private void settleTo(final int target) {
        stopSettling();
        if (Math.abs(target - position) < 0.001f) {
            position = target;
            selected(target);
            return;
        }
        scrollStateChanged(SCROLL_STATE_SCROLLING);
        final ValueAnimator animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration((long) Math.min(600, 150 + 60 * Math.abs(target - position)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator != animator) return; // cancelled by a new touch or new data
                settleAnimator = null;
                position = target;
                invalidate();
                selected(target);
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void selected(int index) {
        scrollStateChanged(SCROLL_STATE_IDLE);
        if (data.isEmpty()) return;
        selectedItemPosition = index;
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(this, data.get(index), index);
        if (onWheelChangeListener != null) onWheelChangeListener.onWheelSelected(index);
    }

    private void scrollStateChanged(int state) {
        if (onWheelChangeListener != null) onWheelChangeListener.onWheelScrollStateChanged(state);
    }
}
