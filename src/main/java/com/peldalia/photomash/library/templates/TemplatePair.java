/*
 * Describes one template, either as two resource ids for a built-in template or as two file paths
 * for a saved one, and isAppTemplate records which constructor was used. The mash count is parsed
 * from the thumbnail file name on first request and then cached.
 */
package com.peldalia.photomash.library.templates;

import android.util.Log;

public class TemplatePair
{
  private String templateFilePath;
  private String thumbnailFilePath;
  private boolean isAppTemplate;
  private int templateResourceID;
  private int thumbnailResourceID;
  /**
   * -1 means the count has not been parsed yet.
   */
  private int mashCount = -1;

  public TemplatePair(int templateResourceID, int thumbnailResourceID)
  {
    this.templateResourceID = templateResourceID;
    this.thumbnailResourceID = thumbnailResourceID;
    this.isAppTemplate = true;
  }

  public TemplatePair(String templateFilePath, String thumbnailFilePath)
  {
    this.templateFilePath = templateFilePath;
    this.thumbnailFilePath = thumbnailFilePath;
    this.isAppTemplate = false;
  }

  public String getTemplateFilePath()
  {
    return templateFilePath;
  }

  public String getThumbnailFilePath()
  {
    return thumbnailFilePath;
  }

  public int getMashCount()
  {
    // get mash count from the thumb file name.
    // [timestamp]thumb__[mash count].png
    if (mashCount == -1)
    {
      try
      {
        // Example: a name ending "thumb__3.png" splits to "3.png", then to "3", giving 3. A null
        // path, as in a resource pair, or a bad number ends in the catch and gives 0.
        String[] tmpFrags = thumbnailFilePath.split("__");
        tmpFrags = tmpFrags[tmpFrags.length - 1].split(".png");
        mashCount = Integer.parseInt(tmpFrags[0]);
      }
      
      catch (Exception ex)
      {
        Log.e("photomash", "Count not parse template mash count for: " + thumbnailFilePath);
        mashCount = 0;
      }
    }
    
    return mashCount;
  }
  
  public boolean isAppTemplate()
  {
    return isAppTemplate;
  }
  
  public int getTemplateResourceID()
  {
    return templateResourceID;
  }

  public int getThumbnailResourceID()
  {
    return thumbnailResourceID;
  }

}
