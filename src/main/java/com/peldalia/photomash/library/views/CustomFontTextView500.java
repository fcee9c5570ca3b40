/*
 * A text view that loads the shared fonts on first use and applies the 500-weight typeface; the
 * layout editor skips both steps.
 */
package com.peldalia.photomash.library.views;

import android.content.Context;
import android.util.AttributeSet;

public class CustomFontTextView500 extends CustomFontTextView {
    public CustomFontTextView500(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            synchronized (lock) {
                loadFonts(context);
                setTypeface(museosans500);
            }
        }
    }
}
