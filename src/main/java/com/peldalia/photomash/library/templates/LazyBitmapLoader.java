/*
 * Loads thumbnail bitmaps for TemplateThumb views off the UI thread and hands them back through
 * the given Handler. updateTemplateThumb shows a cached bitmap at once, or queues a
 * BitmapLoaderRunnable on a pool sized to the processor count. That runnable decodes the file,
 * caches it and posts a backToUI after 400 ms, which sets the image only if the view still shows
 * the same path. The cache holds weak references, so a bitmap no view keeps alive can be collected
 * and is then decoded again.
 */
package com.peldalia.photomash.library.templates;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyBitmapLoader
{
  /**
   * Counted in entries, because sizeOf is not overridden, so at most 30 paths are kept.
   */
  private static final int CACHE_SIZE = 30;
  private static final long DELAY = 400L;
  private final ExecutorService mBitmapLoaderPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  private Handler mUiHandler;
  private BitmapCache bitmapCache = new BitmapCache(CACHE_SIZE);

  private class backToUI implements Runnable
  {
    private TemplateThumb mThumbView;
    private String path;
    private Bitmap fBitmap;

    public backToUI(TemplateThumb view, String path, Bitmap bitmap)
    {
      mThumbView = view;
      this.path = path;
      fBitmap = bitmap;
    }

    public void run()
    {
      try
      {
        TemplatePair pair = mThumbView.getPair();

        if (fBitmap != null && pair != null && pair.getThumbnailFilePath() != null)
        {
          // Views get rebound to other pairs while a load runs; the path check drops results meant
          // for a pair the view no longer shows.
          if (pair.getThumbnailFilePath().equals(path))
          {
            mThumbView.setThumb(fBitmap);
          }
        }
      } 

      catch (Exception e)
      {
        Log.e("photomash", "failed update: " + e.toString());
        e.printStackTrace();
      }
    }
  }
  
  
  private class BitmapLoaderRunnable implements Runnable
  {
    private TemplateThumb mThumbView;

    public BitmapLoaderRunnable(TemplateThumb view)
    {
      mThumbView = view;
    }

    public void run()
    {
      try
      {
        String path = mThumbView.getPair().getThumbnailFilePath();
        
        if (path != null)
        {
          Bitmap bitmap = null;
          WeakReference<Bitmap> ref = bitmapCache.get(path);

          if (ref != null)
          {
            bitmap = ref.get();
          }
          
          if (bitmap == null)
          {
            // decodeFile gives null for an unreadable file; the null is cached too, and backToUI
            // then skips the update.
            bitmap = BitmapFactory.decodeFile(path);
            bitmapCache.put(path, new WeakReference<Bitmap>(bitmap));
          }
          
          mUiHandler.postDelayed(new backToUI(mThumbView, path, bitmap), DELAY);
        }
      }
     
      catch (Exception e)
      {
        Log.e("photomash", "failed run: " + e.toString());
        e.printStackTrace();
      }
    }
  }

  private class BitmapCache extends LruCache<String, WeakReference<Bitmap>>
  {
    public BitmapCache(int maxSize)
    {
      super(maxSize);
    }

    protected void entryRemoved(boolean evicted, String key, WeakReference<Bitmap> oldValue, WeakReference<Bitmap> newValue)
    {
      super.entryRemoved(evicted, key, oldValue, newValue);
    }
  }

  public LazyBitmapLoader(Handler uiHandler)
  {
    mUiHandler = uiHandler;
  }

  /**
   * Interrupts running loads, drops queued ones and clears the cache; runnables already posted to
   * the handler still run.
   */
  public void shutdownNow()
  {
    mBitmapLoaderPool.shutdownNow();
    bitmapCache.evictAll();
  }

  public void updateTemplateThumb(TemplateThumb thumb)
  {
    String path = thumb.getPair().getThumbnailFilePath();

    if (path != null)
    {
      Bitmap bitmap = null;
      WeakReference<Bitmap> ref = bitmapCache.get(path);

      if (ref != null)
      {
        bitmap = ref.get();
      }

      // A null here clears the image left over from the pair the view showed before.
      thumb.setThumb(bitmap);
      
      if (bitmap == null)
      {
        mBitmapLoaderPool.submit(new BitmapLoaderRunnable(thumb));
      }
      
    }
    
  }
}
