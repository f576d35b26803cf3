// Stands in for ViewAnimator's (com.github.florent37:viewanimator) AnimationListener callbacks.
package com.github.florent37.viewanimator;

public class AnimationListener {

    public interface Start {
        void onStart();
    }

    public interface Stop {
        void onStop();
    }
}
