/*
 * A TextView that keeps the context it was built with and then, in whichever of its four
 * constructors runs, sets one fixed text color from resources. Because init runs after the
 * superclass constructor, a text color given through XML attributes or styles is overwritten.
 */
package com.solmera.picpal.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solmera.picpal.R;

public class solmeraTextView extends TextView {

    private Context iContext;

    public solmeraTextView(Context context) {
        super(context);
        iContext = context;
        init();
    }

    public solmeraTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        iContext = context;
        init();
    }

    public solmeraTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        iContext = context;
        init();
    }

    /**
     * The annotation only silences the lint warning for this newer-API superclass constructor; it
     * adds no runtime check.
     */
    @SuppressLint("NewApi")
    public solmeraTextView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        iContext = context;
        init();
    }

    private void init()
    {
        // The single-argument getColor resolves the color without a theme, so theme-dependent
        // colors are not applied.
        setTextColor(iContext.getResources().getColor(R.color.textview_text_color_1_1_3));
    }
}
