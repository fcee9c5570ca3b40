/*
 * Compound button that inflates a layout of an image button, a text label and an icon into itself
 * and forwards clicks, text and icon to those children. The null checks cover a layout missing any
 * of the three ids, since findViewById then returns null.
 */
package com.peldalia.photomash.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalia.photomash.library.R;

public class IconButton extends RelativeLayout {

    private ImageButton theRealButton = null;
    private TextView textButton = null;
    private ImageView iconImage = null;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.icon_button, this);
        textButton = (TextView) view.findViewById(R.id.IconButton_text);
        theRealButton = (ImageButton) view.findViewById(R.id.IconButton_src);
        iconImage = (ImageView) view.findViewById(R.id.IconButton_icon);
        // Centres the inflated children horizontally within this layout.
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * The listener goes to the inner image button, not to this layout itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (theRealButton != null) {
            theRealButton.setOnClickListener(l);
        }
    }

    public void setText(String t) {
        if (textButton != null) {
            textButton.setText(t);
        }
    }

    public void setIcon(int resourceId) {
        if (iconImage != null) {
            iconImage.setImageResource(resourceId);
        }
    }
}
