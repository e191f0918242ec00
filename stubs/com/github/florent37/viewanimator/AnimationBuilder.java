// Stand-in for ViewAnimator 1.0.x (com.github.florent37.viewanimator; not served by any registry):
// collects property animators for a group of views; timing and listeners belong to the owning
// ViewAnimator, which runs them together with an AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {

    private final ViewAnimator viewAnimator;
    private final List<View> views = new ArrayList<>();
    private final List<Animator> animators = new ArrayList<>();
    private boolean valuesInDp = false;

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        if (views != null) {
            for (View v : views) {
                if (v != null) this.views.add(v);
            }
        }
    }

    /** Later dimension values (translations, height) of this builder are read as dp. */
    public AnimationBuilder dp() {
        valuesInDp = true;
        return this;
    }

    private float[] dimension(View view, float... values) {
        if (!valuesInDp) return values;
        float density = view.getResources().getDisplayMetrics().density;
        float[] px = new float[values.length];
        for (int i = 0; i < values.length; i++) px[i] = values[i] * density;
        return px;
    }

    private AnimationBuilder property(String name, boolean isDimension, float... values) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, name, isDimension ? dimension(view, values) : values));
        }
        return this;
    }

    public AnimationBuilder translationX(float... x) {
        return property("translationX", true, x);
    }

    public AnimationBuilder translationY(float... y) {
        return property("translationY", true, y);
    }

    public AnimationBuilder alpha(float... alpha) {
        return property("alpha", false, alpha);
    }

    public AnimationBuilder scale(float... scale) {
        property("scaleX", false, scale);
        return property("scaleY", false, scale);
    }

    public AnimationBuilder rotation(float... rotation) {
        return property("rotation", false, rotation);
    }

    public AnimationBuilder fadeIn() {
        return alpha(0f, 1f);
    }

    public AnimationBuilder fadeOut() {
        return alpha(1f, 0f);
    }

    /** Animates layoutParams.height. */
    public AnimationBuilder height(float... height) {
        for (final View view : views) {
            ValueAnimator animator = ValueAnimator.ofFloat(dimension(view, height));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params == null) return;
                    params.height = (int) (float) (Float) animation.getAnimatedValue();
                    view.setLayoutParams(params);
                }
            });
            animators.add(animator);
        }
        return this;
    }

    public AnimationBuilder backgroundColor(int... colors) {
        for (View view : views) {
            ObjectAnimator animator = ObjectAnimator.ofInt(view, "backgroundColor", colors);
            animator.setEvaluator(new ArgbEvaluator());
            animators.add(animator);
        }
        return this;
    }

    /** Runs the values through a ValueAnimator and hands each one to update for every view. */
    public AnimationBuilder custom(final AnimationListener.Update update, float... values) {
        for (final View view : views) {
            ValueAnimator animator = ValueAnimator.ofFloat(values);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onAnimationUpdate(ValueAnimator animation) {
                    update.update(view, (Float) animation.getAnimatedValue());
                }
            });
            animators.add(animator);
        }
        return this;
    }

    public AnimationBuilder duration(long duration) {
        viewAnimator.duration(duration);
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        viewAnimator.startDelay(startDelay);
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        viewAnimator.interpolator(interpolator);
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start startListener) {
        viewAnimator.onStart(startListener);
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        viewAnimator.onStop(stopListener);
        return this;
    }

    /** More views animated at the same time as these. */
    public AnimationBuilder andAnimate(View... views) {
        return viewAnimator.addAnimationBuilder(views);
    }

    /** Views animated after this group has finished. */
    public AnimationBuilder thenAnimate(View... views) {
        return viewAnimator.thenAnimate(views);
    }

    public ViewAnimator start() {
        return viewAnimator.start();
    }

    List<Animator> getAnimators() {
        return animators;
    }
}
