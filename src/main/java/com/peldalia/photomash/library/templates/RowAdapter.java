/*
 * Builds or rebinds one list row of TemplateThumb views for a fixed group of TemplatePairs. A
 * RowHolder stored as the row's tag keeps its thumbs, so a recycled row is rebound in place while
 * a new row is inflated and filled. Slots past the last pair are hidden but keep their space, so
 * columns stay aligned on a short last row. Each bound thumb is passed to the LazyBitmapLoader to
 * get its image.
 */
package com.peldalia.photomash.library.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.peldalia.photomash.library.R;

public class RowAdapter
{
  private TemplatePair[] pairs;
  private Context context;
  private LayoutInflater inflator;
  private int mNumberPerRow;
  private int mRemainder;
  
  /**
   * In a short row, pairs.length must equal remainder so that the placeholder indexes stay inside
   * the holder array.
   */
  public RowAdapter(Context c, TemplatePair[] p, int numberPerRow, int remainder)
  {
    context = c;
    pairs = p;
    inflator = LayoutInflater.from(context);
    mNumberPerRow = numberPerRow;
    mRemainder = remainder;
  }
  
  /**
   * @param canDelete display a delete icon overlay if true
   */
  public View getView(View convertView, LazyBitmapLoader lazyBitmapLoader, boolean canDelete)
  {
    RowHolder holder;
    LinearLayout view;

    // convertView must come from this method, because its tag is read as a RowHolder; thumb i gets
    // pair i and thumbs past pairs.length are hidden.
    if (convertView != null)
    {
      holder = (RowHolder) convertView.getTag();
      
      view = (LinearLayout) convertView;
      
      int count = 0;
      
      for (TemplateThumb t : holder.thumbs)
      {
        if (count < pairs.length)
        {
            t.setPair(pairs[count]);
            t.setDeletedEnabled(canDelete);
            lazyBitmapLoader.updateTemplateThumb(t);
            enableTemplateThumb(t);
        }
        else
        {
          disableTemplateThumb(t);
        }
        
        count++;
      }
    }
    
    else
    {
      view = (LinearLayout) inflator.inflate(R.layout.template_row, null);
      holder = new RowHolder();
      int i = 0;
      
      for (i = 0; i < pairs.length; i ++)
      {
        TemplateThumb b = new TemplateThumb(context, null);
        b.setPair(pairs[i]);
        b.setDeletedEnabled(canDelete);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        view.addView(b, param);
        holder.thumbs[i] = b;
        lazyBitmapLoader.updateTemplateThumb(b);
      }

      // Example: 4 per row, remainder 1 and one pair add 3 placeholders at indexes 1 to 3.
      if (pairs.length < mNumberPerRow)
      {
        for (i = 0; i < (mNumberPerRow - mRemainder); i ++)
        {
          TemplateThumb b = new TemplateThumb(context, null);
          b.setPair(null);
          b.setDeletedEnabled(canDelete);
          holder.thumbs[(i + pairs.length)] = b;
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
          disableTemplateThumb(b);
          view.addView(b, param);
        }
      }
      
    }
    
    view.setTag(holder);
    return view;

  }
  
  private void disableTemplateThumb(TemplateThumb t)
  {
    t.setClickable(false);
    t.setFocusable(false);
    // INVISIBLE keeps the slot's space.
    t.setVisibility(View.INVISIBLE);
  }
  
  private void enableTemplateThumb(TemplateThumb t)
  {
    t.setClickable(true);
    t.setFocusable(true);
    t.setVisibility(View.VISIBLE);
  }
  
  /**
   * Sized to a full row; slots that are never filled stay null.
   */
  class RowHolder
  {
    TemplateThumb[] thumbs;

    RowHolder()
    {
      thumbs = new TemplateThumb[mNumberPerRow];
    }
    
  }
  
}
