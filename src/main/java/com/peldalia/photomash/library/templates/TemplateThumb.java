/*
 * Custom view for one template that inflates its layout into itself and keeps the thumbnail
 * button, count badge, color bar and delete icon. setPair binds a TemplatePair, stores it as the
 * button's tag and fills the badges. Built-in templates get their image from a resource straight
 * away, while saved ones get theirs later through setThumb from LazyBitmapLoader.
 */
package com.peldalia.photomash.library.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalia.photomash.library.R;

public class TemplateThumb extends RelativeLayout
{
  private TemplatePair pair;
  private ImageButton button;
  private TextView mashCountTextView;
  private ImageView mashColorBar;
  private ImageView deleteIcon;

  public TemplateThumb(Context c, AttributeSet attrs)
  {
    super(c, attrs);
    LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.template, this);
    
    button = (ImageButton)view.findViewById(R.id.template_thumb_button);
    mashCountTextView = (TextView)view.findViewById(R.id.template_badge_mash_number);
    mashColorBar = (ImageView)view.findViewById(R.id.template_badge_color_bar);
    deleteIcon = (ImageView)view.findViewById(R.id.template_delete_icon);
  }
  
  /**
   * A pair must already be set, because both log lines read its path; a null bitmap clears the
   * image.
   */
  public void setThumb(Bitmap bit)
  {
    
    if (bit != null)
    {
      Log.i("photomash", "setThumb: " + pair.getThumbnailFilePath());
    }
    else
    {
      Log.w("photomash", "setThumb null: " + pair.getThumbnailFilePath());
    }


    button.setImageBitmap(bit);
  }
  
  public void setDeletedEnabled(boolean enabled)
  {
    deleteIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
  }
  
  public String getThumb()
  {
    return (pair != null) ? pair.getThumbnailFilePath() : null;
  }
  
  public String getTemplateImage()
  {
    return (pair != null) ? pair.getTemplateFilePath() : null;
  }
  
  /**
   * A null pair leaves the tag, image and badges as they were, but the button is still enabled at
   * the end.
   */
  public void setPair(TemplatePair p)
  {
    pair = p;
    
    if (pair != null)
    {
      button.setTag(pair);
    }
    
    if (pair != null && !pair.isAppTemplate())
    {
      mashCountTextView.setText("" + pair.getMashCount());
      
      // Counts 0 and 1 give blue, 2 gives green, 3 or more give pink; getMashCount caches, so the
      // repeated calls parse only once.
      if (pair.getMashCount() < 2)
      {
        mashColorBar.setImageResource(R.drawable.templatebarblue);
      }
      
      else if (pair.getMashCount() < 3)
      {
        mashColorBar.setImageResource(R.drawable.templatebargreen);
      }
      
      else
      {
        mashColorBar.setImageResource(R.drawable.templatebarpink);
      }
      
      
    }
    
    else if (pair != null && pair.isAppTemplate())
    {
      // Built-in templates show no count.
      mashCountTextView.setText("");
      button.setImageResource(pair.getThumbnailResourceID());
      mashColorBar.setImageResource(R.drawable.templateicon);
    }
    
    button.setClickable(true);
    button.setFocusable(true);
    button.setEnabled(true);
    
  }
  
  public TemplatePair getPair()
  {
    return pair;
  }

}
