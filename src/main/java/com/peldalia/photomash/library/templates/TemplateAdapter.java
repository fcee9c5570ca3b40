/*
 * List adapter whose items are rows; each row draws itself through RowAdapter.getView with the
 * shared bitmap loader and the current editing flag.
 */
package com.peldalia.photomash.library.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class TemplateAdapter extends ArrayAdapter<RowAdapter>
{
  private LazyBitmapLoader mBitmapLoader;
  private boolean editingEnabled = false;

  public TemplateAdapter(Context context, int textViewResourceId, ArrayList<RowAdapter> objects, LazyBitmapLoader bitmapLoader)
  {
    super(context, textViewResourceId, objects);
    mBitmapLoader = bitmapLoader;
  }

  /**
   * Affects only rows drawn after this call, since the flag is read in getView.
   */
  public void setEditingEnabled(boolean val)
  {
    editingEnabled = val;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    return getItem(position).getView(convertView, mBitmapLoader, editingEnabled);
  }

}
