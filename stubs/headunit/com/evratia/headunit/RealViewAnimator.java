package com.evratia.headunit;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in (test code) for Robolectric's own ViewAnimator shadow, which keeps the shown child apart from
 * the one TextSwitcher and ImageSwitcher fill (getNextView), so every other line they show stayed blank:
 * here ViewAnimator runs its own code. Set in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
