/*
 * Stores mash templates and their scaled thumbnails as PNG files, lists them back by name, deletes
 * them, and saves finished images as JPEGs to the camera folder with a media store entry. Each
 * save or list method first calls checkExternalStorage, which refreshes three static flags that
 * the later branches read, so the flags reflect the storage state only as of the last check.
 * Writes go to the app's external pictures folder when storage is mounted writable and to private
 * internal storage otherwise. Listing scans both places and tells templates from thumbnails by the
 * "temp" and "thumb" marks in their names.
 */
package com.peldalia.photomash.library.templates;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class ApplicationDirectory
{
  /**
   * Thumbnail size in density-independent units; toDIP turns each into pixels before the bitmap is
   * scaled.
   */
  public static int THUMB_HEIGHT = 146;
  public static int THUMB_WIDTH = 109;

  /**
   * Shared by all methods and written only by checkExternalStorage.
   */
  private static boolean mExternalStorageAvailable = false;
  private static boolean mExternalStorageWriteable = false;
  private static boolean mExternalStoragePresent = false;
  /**
   * Result codes returned by saveImageToGallery.
   */
  public static int SAVE_TO_GALLERY_SD_UNAVAILABLE = -1;
  public static int SAVE_TO_GALLERY_FAIL = 0;
  public static int SAVE_TO_GALLERY_OK = 1;

  /**
   * Absolute camera folder path, computed once when the class loads; saveImageToGallery writes its
   * JPEGs here.
   */
  public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
  /**
   * Built by getBucketId from the lowercased camera path.
   */
  public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);

  /**
   * Writes the bitmap as a PNG at quality 100 named from the time plus "temp__" and mashCount. It
   * then writes a thumbnail with the same time prefix and "thumb__" in place of "temp__", so the
   * two files can be matched and TemplatePair.getMashCount can read the count back from the
   * thumbnail name. Returns false if the template write fails, otherwise whatever the thumbnail
   * save returns.
   */
  public static boolean saveTemplate(Context context, Bitmap bit, int mashCount)
  {
    checkExternalStorage();

    // Create a file name and count
    Calendar cal = Calendar.getInstance();
    // Fields are joined with no separators but padded to two digits, e.g. hour 9, minute 5, second
    // 7 start the string as "090507", so two different seconds never give one name. MONTH is
    // zero-based.
    String currentTimeString = String.format("%02d%02d%02d%02d%02d%d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
    // Example: 09:05:07 on 15 April 2024 with mashCount 3 gives "09050715032024temp__3.png".
    String fileName = currentTimeString + "temp__" + mashCount + ".png";
    boolean thumbSavedSuccessfully;

    // The app-specific pictures folder written here is the same one getTemplateFiles scans.
    if (mExternalStorageWriteable) 
    {
      File templateFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
      
      try 
      {
        OutputStream out = new FileOutputStream(templateFile);
        try
        {
          bit.compress(Bitmap.CompressFormat.PNG, 100, out);
          out.flush();
        }
        finally
        {
          // Runs even when compress or flush throws; a failed close also lands in the catch below.
          out.close();
        }
      } 
          
      catch (IOException e) 
      {
        Log.e("photomash", "Unable to save template file to external directory.");
        e.printStackTrace();
        return false;
      }
      
      // create the thumbnail
      thumbSavedSuccessfully = saveThumbnailForTemplate(context, bit, currentTimeString + "thumb__" + mashCount + ".png");
    }
    
    else 
    {
      Log.e("photomash", "External Storage Unavailable, use internal storage.");
      
      try 
      {
        // MODE_PRIVATE writes into the folder from getFilesDir, which the list methods also scan.
        OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
          bit.compress(Bitmap.CompressFormat.PNG, 100, output);
          output.flush();
        }
        finally
        {
          output.close();
        }
      } 
      
      catch (Exception e) 
      {
        Log.e("photomash", "Unable to save template to internal storage.");
        e.printStackTrace();
        return false;
      }
      
      // create the thumbnail
      thumbSavedSuccessfully = saveThumbnailForTemplate(context, bit, currentTimeString + "thumb__" + mashCount + ".png");
    }

    return thumbSavedSuccessfully;
    
  }
  
  /**
   * Returns absolute paths of files whose names contain "temp", first from the external pictures
   * folder when it is mounted, then from internal storage. Thumbnail names hold only digits and
   * "thumb", so they never match.
   */
  public static ArrayList<String> getTemplateFiles(Context context)
  {
    checkExternalStorage();
    ArrayList<String> list = new ArrayList<String>();
    
    if (mExternalStorageAvailable) 
    {
      File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      File[] files = dir.listFiles();

      for (int i = 0; i < files.length; i ++) 
      {
        if (files[i].getName().contains("temp") )
        {
          list.add(files[i].getAbsolutePath());
        }
      }
    }
    
    else 
    {
      Log.e("photomash", "External storage unavailable");
    }
    
    File dir = context.getFilesDir();
    File[] files = dir.listFiles();

    for (int i = 0; i < files.length; i ++) 
    {
      if (files[i].getName().contains("temp"))
      {
        list.add(files[i].getAbsolutePath());
      }
    }
    
    // An empty result is returned as null, so callers must test for null rather than for an empty
    // list.
    if (list.size() <= 0)
    {
      list = null;
    }
    
    return list;
  }
  
  /**
   * Scales the bitmap to THUMB_WIDTH by THUMB_HEIGHT in pixels and saves it as a PNG under the
   * given name, externally when writable and internally otherwise. The context must be an Activity
   * because toDIP casts it to one. Returns false when the write fails.
   */
  public static boolean saveThumbnailForTemplate(Context context, Bitmap bit, String fileName) 
  {  
    checkExternalStorage();

    if (mExternalStorageWriteable) 
    {
      File thumbFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);

      try 
      {
        OutputStream out = new FileOutputStream(thumbFile);
        // Example: on a 320 dpi screen this yields 218 by 292 pixels; the last argument turns
        // filtering off.
        Bitmap thumbnail = Bitmap.createScaledBitmap(bit, (int)toDIP(context, THUMB_WIDTH), (int)toDIP(context, THUMB_HEIGHT), false);
        try
        {
          thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
          out.flush();
        }
        finally
        {
          out.close();
        }
      } 
    
      catch (IOException e) 
      {
        Log.e("photomash", "Unable to save thumbnail file to externalStorageWritable");
        e.printStackTrace();
        return false;
      }
    }
    
    else 
    {
      Log.e("photomash", "External storage unavailable, use internal");
      
      try 
      {
        OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        Bitmap thumbnail = Bitmap.createScaledBitmap(bit, (int)toDIP(context, THUMB_WIDTH), (int)toDIP(context, THUMB_HEIGHT), false);
        try
        {
          thumbnail.compress(Bitmap.CompressFormat.PNG, 100, output);
          output.flush();
        }
        finally
        {
          output.close();
        }
      } 
      
      catch (Exception e) 
      {
        Log.e("photomash", "Unable to save template to internal storage.");
        e.printStackTrace();
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Same two-folder scan as getTemplateFiles but matches "thumb". The result is not sorted, so its
   * order is whatever listFiles gives and is not paired with the template list.
   */
  public static ArrayList<String> getThumbnailFiles(Context context)
  {
    checkExternalStorage();
    ArrayList<String> list = new ArrayList<String>();
    
    if (mExternalStorageAvailable) 
    {
      File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      File[] files = dir.listFiles();

      for (int i = 0; i < files.length; i ++) 
      {
        if (files[i].getName().contains("thumb") )
        {
          list.add(files[i].getAbsolutePath());
        }
      }
    }
    
    else 
    {
      Log.e("photomash", "External storage unavailable");
    }
    
    File dir = context.getFilesDir();
    File[] files = dir.listFiles();

    for (int i = 0; i < files.length; i ++) 
    {
      if (files[i].getName().contains("thumb") )
      {
        list.add(files[i].getAbsolutePath());
      }
    }
    
    if (list.size() <= 0)
    {
      list = null;
    }
    
    return list;
  }
  
  /**
   * Returns every file path in the named external app folder, with no name filter, or null when
   * external storage is not mounted.
   */
  public static String[] getPathsToAllFilesInExternalDirectory(Context context, String subdirectory)
  {
    checkExternalStorage();

    if (mExternalStorageAvailable) 
    {
      File dir = context.getExternalFilesDir(subdirectory);
      File[] files = dir.listFiles();
      String[] paths = new String[files.length];

      for (int i = 0; i < files.length; i ++) 
      {
        paths[i] = files[i].getAbsolutePath();
      }

      return paths;
    }
    
    else 
    {
      Log.e("photomash", "External storage unavailable");
    }
    
    return null;
  }
  
  /**
   * Takes an absolute path such as one returned by the list methods; the context is not used. A
   * missing file is only logged at debug level, and the result of delete is not checked.
   */
  public static void deleteFileFromDirectory(Context context, String filePath)
  {
    File file = new File(filePath);
    
    if (file.exists())
    {
      file.delete();
    }
    else
    {
      Log.d("photomash", "Could not find file to delete.");
    }

  }
  
  /**
   * Mounted read-write is the only state that sets all three flags, so this equals the writable
   * flag after the check.
   */
  public static boolean isExternalWritable()
  {
    checkExternalStorage();
    return (mExternalStoragePresent && mExternalStorageAvailable && mExternalStorageWriteable);
  }
  
  /**
   * Mounted sets all three flags, mounted read-only turns off only writing, and removed clears all
   * three. Any other state clears available and writable but leaves present at its earlier value.
   */
  private static void checkExternalStorage() 
  {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) 
    {
      mExternalStorageAvailable = mExternalStorageWriteable = mExternalStoragePresent = true;
    } 
    
    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
    {
      mExternalStorageAvailable = mExternalStoragePresent = true;
      mExternalStorageWriteable = false;
    } 
    
    else if (Environment.MEDIA_REMOVED.equals(state)) 
    {
      mExternalStorageAvailable = mExternalStorageWriteable = mExternalStoragePresent =  false;
    } 
    
    else 
    {
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

  }
  
  /**
   * Converts dp to pixels as measure times densityDpi over 160. Example: 109 at 240 dpi gives
   * 163.5, which callers truncate to 163.
   */
  private static float toDIP(Context context, int measure) 
  {
    DisplayMetrics metrics = new DisplayMetrics();
    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return measure * (float) (metrics.densityDpi / 160.0);
  }

  /**
   * Lowercases the path and returns its Java string hash code as a decimal string, so paths that
   * differ only in case share one id.
   */
  public static String getBucketId(String string) 
  {
    return String.valueOf(string.toLowerCase().hashCode());
  }
  
  /**
   * Writes the bitmap as a quality-100 JPEG into the camera folder, named by the current
   * millisecond time, then inserts a media store row pointing at that file. Returns
   * SAVE_TO_GALLERY_SD_UNAVAILABLE when no media is present or the insert is unsupported,
   * SAVE_TO_GALLERY_FAIL when storage is read-only or a write throws, and SAVE_TO_GALLERY_OK
   * otherwise.
   */
  public static int saveImageToGallery(Context context, Bitmap bit)
  {
    checkExternalStorage();
    int result;

    if (mExternalStoragePresent)
    {
      if (mExternalStorageWriteable)
      {         
        try
        {
          String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
          String directory = CAMERA_IMAGE_BUCKET_NAME;
          String filePath = directory + "/" + filename;
          
          // Create directory for saving photo, if not already created
          File dir = new File(directory);
          // The result of mkdirs is not checked, so a failure shows up as FileNotFoundException
          // when the stream is opened.
          if (!dir.exists())
          {
            dir.mkdirs();
          }
          
          // Create new file by name
          File file = new File(directory, filename);
          
          // Write file to directory
          OutputStream output = new FileOutputStream(file);
          try
          {
            bit.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
          }
          finally
          {
            output.close();
          }
      
          // Read back file length
          long fileSize = new File(directory, filename).length();
          
          // The capacity matches the seven columns set below.
          ContentValues values = new ContentValues(7);
          values.put(MediaStore.Images.Media.TITLE, filename);
          values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
          values.put(MediaStore.Images.Media.DATE_TAKEN, "" + System.currentTimeMillis());
          values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
          values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
          // DATA holds the absolute path of the file already written above.
          values.put(MediaStore.Images.ImageColumns.DATA, filePath);
          values.put(MediaStore.Images.ImageColumns.SIZE, fileSize);
          context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          
          result = SAVE_TO_GALLERY_OK;
        }
        
        catch (FileNotFoundException e) 
        {
          e.printStackTrace();
          result = SAVE_TO_GALLERY_FAIL;
        }  
        
        catch (IOException e)
        {
          e.printStackTrace();
          result = SAVE_TO_GALLERY_FAIL;
        }
        
        catch (UnsupportedOperationException e)
        {
          // This case is reported as storage being unavailable rather than as a plain failure.
          e.printStackTrace();
          result = SAVE_TO_GALLERY_SD_UNAVAILABLE;
        }
        
      }
      
      else
      {
        result = SAVE_TO_GALLERY_FAIL;
      }
      
    }
    
    else
    {
      result = SAVE_TO_GALLERY_SD_UNAVAILABLE;
    }
    
    return result;
  }

}
