/*
 * A RelativeLayout header that inflates its own two text views and lets callers set the left and
 * right text separately.
 */
package com.peldalia.photomash.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalia.photomash.library.R;

/**
 * Header inflated from R.layout.split_header, with one text on the left and one on the right.
 */
public class SplitHeader extends RelativeLayout {

    private TextView leftText = null;
    private TextView rightText = null;

    public SplitHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the inflated views to the header and returns the header
        // itself, so both lookups search its new children.
        View view = inflater.inflate(R.layout.split_header, this);
        leftText = (TextView) view.findViewById(R.id.SplitHeader_left);
        rightText = (TextView) view.findViewById(R.id.SplitHeader_right);
    }

    public void setLeftText(String t) {
        leftText.setText(t);
    }

    public void setRightText(String t) {
        rightText.setText(t);
    }
}
