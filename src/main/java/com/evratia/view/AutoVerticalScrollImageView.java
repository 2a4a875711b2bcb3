/*
 * Image switcher whose changes slide vertically. The outgoing image fades out while moving one
 * view height away, and the incoming one fades in while moving from one height off into place. The
 * factory supplies the two centred ImageViews that the switcher swaps. Each in or out animation is
 * a set of an alpha fade and a ScrollImageAnimation. The most recently created scroll animations
 * are kept in fields so refreshAnimations can tell whether the installed animations are still
 * those sets.
 */
package com.evratia.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class AutoVerticalScrollImageView extends ImageSwitcher implements ViewSwitcher.ViewFactory {

    private Context context;
    private ScrollImageAnimation outAnimation;
    private ScrollImageAnimation inAnimation;

    public AutoVerticalScrollImageView(Context context) {
        this(context, null);
    }

    public AutoVerticalScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // context must be stored before setupAnimations, because setFactory calls makeView at once
        // to build the switcher's two child views.
        this.context = context;
        setupAnimations();
    }

    private void setupAnimations() {
        setFactory(this);
        setInAnimation(createInAnimation());
        setOutAnimation(createOutAnimation());
    }

    private ScrollImageAnimation createScrollAnimation(final boolean entering, final boolean upward) {
        ScrollImageAnimation animation = new ScrollImageAnimation(entering, upward);
        // The 1200 ms here gives way to the 1000 ms that the enclosing AnimationSet pushes down to
        // its children.
        animation.setDuration(1200);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        return imageView;
    }

    public void refreshAnimations() {
        // The installed animations are sets that hold the stored scroll animations.
        Animation inAnim = getInAnimation();
        // Rebuilt when another animation has been installed, or a set that no longer holds the
        // stored scroll animation.
        if (!(inAnim instanceof AnimationSet && ((AnimationSet) inAnim).getAnimations().contains(inAnimation))) {
            setInAnimation(createInAnimation());
        }

        Animation outAnim = getOutAnimation();
        if (!(outAnim instanceof AnimationSet && ((AnimationSet) outAnim).getAnimations().contains(outAnimation))) {
            setOutAnimation(createOutAnimation());
        }
    }

    public AnimationSet createInAnimation() {
        // Storing the new scroll animation before wrapping it is what lets refreshAnimations
        // recognise this set later.
        inAnimation = createScrollAnimation(true, true);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.addAnimation(inAnimation);
        set.setDuration(1000);
        return set;
    }

    public AnimationSet createOutAnimation() {
        outAnimation = createScrollAnimation(false, true);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        set.addAnimation(outAnimation);
        set.setDuration(1000);
        return set;
    }

    class ScrollImageAnimation extends Animation {
        private final boolean entering;
        private final boolean upward;
        private Camera camera;
        private float viewWidth;
        private float viewHeight;

        public ScrollImageAnimation(boolean entering, boolean upward) {
            this.entering = entering;
            this.upward = upward;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Animation has no getHeight or getWidth, so these calls read the enclosing switcher's
            // size; the width and height arguments only reach super.
            viewHeight = getHeight();
            viewWidth = getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Camera camera = this.camera;
            int dir = upward ? 1 : -1;
            final Matrix matrix = t.getMatrix();
            camera.save();
            // the entering view slides in over one view height, the leaving one slides out
            if (entering) {
                // With viewHeight 100 and interpolatedTime 0.25, the entering view is offset -75
                // and the leaving one 25. Both move the same way, so the new image follows the old
                // one.
                camera.translate(0.0F, dir * viewHeight * (interpolatedTime - 1.0F), 0.0F);
            } else {
                camera.translate(0.0F, dir * (viewHeight) * (interpolatedTime), 0.0F);
            }
            camera.getMatrix(matrix);
            camera.restore();
            // The pre and post translations apply the camera matrix about the point (viewWidth,
            // viewHeight).
            matrix.preTranslate(-viewWidth, -viewHeight);
            matrix.postTranslate(viewWidth, viewHeight);
        }
    }
}
