/*
 * Stand-in for QuickAction of the QuickAction popup library, which no registry here serves.
 * Written for this project from its callers: a popup window anchored to a view that lists its
 * entries (or any view added to it); tapping an enabled entry reports its position and closes it.
 */
package net.londatiga.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(int pos);
    }

    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private OnActionItemClickListener listener;
    private int count = 0;

    public QuickAction(Context context) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.VERTICAL);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        window.setBackgroundDrawable(new ColorDrawable(0xEE212121));
    }

    /**
     * Adds an entry and returns its view, which the caller may disable.
     */
    public View addActionItem(ActionItem item) {
        final int pos = count++;
        TextView entry = new TextView(context);
        entry.setText(item.getTitle());
        entry.setTextSize(18);
        entry.setPadding(32, 24, 32, 24);
        entry.setTextColor(new ColorStateList(
                new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { 0xFF757575, 0xFFFFFFFF }));
        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!v.isEnabled()) {
                    return;
                }
                window.dismiss();
                if (listener != null) {
                    listener.onItemClick(pos);
                }
            }
        });
        track.addView(entry);
        return entry;
    }

    public void addView(View view) {
        track.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }
}
