/*
 * A TextView that keeps the context it was built with and then, in whichever of its four
 * constructors runs, replaces its background with one fixed drawable resource. Because init runs
 * after the superclass constructor, any background set through XML attributes or styles is
 * overwritten.
 */
package com.solmera.picpal.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solmera.picpal.R;

public class solmeraInvitationTextView  extends TextView {

    private Context iContext;

    public solmeraInvitationTextView(Context context) {
        super(context);
        iContext = context;
        init();
    }

    public solmeraInvitationTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        iContext = context;
        init();
    }

    public solmeraInvitationTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        iContext = context;
        init();
    }

    /**
     * The annotation only silences the lint warning for this newer-API superclass constructor; it
     * adds no runtime check.
     */
    @SuppressLint("NewApi")
    public solmeraInvitationTextView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        iContext = context;
        init();
    }

    private void init()
    {
        // The single-argument getDrawable resolves the drawable without a theme.
        setBackground(iContext.getResources().getDrawable(R.drawable.invite_textview_background));
    }
}
