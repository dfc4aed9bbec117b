/*
 * Declares a callback interface reporting when a View's animation completes.
 */
package com.solmera.picpal.solmeraUtils;

import android.view.View;

public class solmeraAnimationCallback {
    public interface onAnimationCompleteListener {
        public void onAnimationComplete(View aView);
    }
}
