// Stand-in for ViewAnimator 1.0.x (com.github.florent37.viewanimator; not served by any registry):
// the listener types the app passes to AnimationBuilder / ViewAnimator.
package com.github.florent37.viewanimator;

import android.view.View;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }

    interface Update<V extends View> {
        void update(V view, float value);
    }
}
