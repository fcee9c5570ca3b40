/*
 * Base for text views sharing three font weights, created once from asset font files and kept in
 * static fields that every subclass instance reuses.
 */
package com.peldalia.photomash.library.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class CustomFontTextView extends TextView {
    protected static Typeface museosans500 = null;
    protected static Typeface museosans300 = null;
    protected static Typeface museosans700 = null;

    protected static Object lock = new Object();

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected static void loadFonts(final Context context) {
        synchronized (lock) {
            // Only the 300 field is checked, because all three are assigned together under the
            // lock, so one being set means all are.
            if (museosans300 == null) {
                museosans300 = Typeface.createFromAsset(context.getAssets(), "fonts/museosans_300.otf");
                museosans500 = Typeface.createFromAsset(context.getAssets(), "fonts/museosans_500.otf");
                museosans700 = Typeface.createFromAsset(context.getAssets(), "fonts/museosans_700.otf");
            }
        }
    }

}
