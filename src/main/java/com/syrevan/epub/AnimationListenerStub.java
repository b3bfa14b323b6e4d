/*
 * Animation listener tied to a SkyBookView whose start, repeat and end callbacks all have empty
 * bodies, so attaching it adds no behavior to an animation.
 */
package com.syrevan.epub;

import android.view.animation.Animation;

class AnimationListenerStub implements Animation.AnimationListener {
    final SkyBookView controller;

    AnimationListenerStub(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
