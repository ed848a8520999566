/*
 * Loads Dropbox images into ImageViews through ImageCache. loadImage, on the main thread, serves a
 * memory hit at once; otherwise it shows the loading image and starts one thread for the request.
 * That thread waits while work is paused, then runs loadImageOnThread: memory cache, then the disk
 * cache (filled from Dropbox on a miss), then a two-pass sampled decode. It posts the bitmap back
 * to the view. addImageCache must run before any load, since both load paths dereference
 * mImageCache. The pause flag is guarded by the fetcher's own monitor, which setPauseWork
 * notifies.
 */
package com.dornemex.livephotoframe.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;

/** Loads Dropbox photos or thumbnails through the caches, decoded no larger than its size. */
public class ImageFetcher {
  private static final String TAG = "ImageFetcher";

  private final int mWidth;
  private final int mHeight;
  private final boolean mThumbnails;
  private final DropboxAPI mApi;
  // the file each view waits for, used on the main thread only
  private final Map<ImageView, String> mWantedFiles = new WeakHashMap<ImageView, String>();
  private ImageCache mImageCache;
  private int mLoadingImage;
  private boolean mFadeIn = true;
  private boolean mPauseWork;
  /**
   * Volatile because worker threads and posted runnables read it without taking the monitor.
   */
  private volatile boolean mExitTasksEarly;

  public ImageFetcher(Context context, int size, boolean thumbnails, DropboxAPI api) {
    this(context, size, size, thumbnails, api);
  }

  public ImageFetcher(Context context, int width, int height, boolean thumbnails, DropboxAPI api) {
    mWidth = width;
    mHeight = height;
    mThumbnails = thumbnails;
    mApi = api;
  }

  public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
    mImageCache = ImageCache.findOrCreateCache(fragmentManager, params);
  }

  public void setLoadingImage(int resId) {
    mLoadingImage = resId;
  }

  public void setImageFadeIn(boolean fadeIn) {
    mFadeIn = fadeIn;
  }

  public void loadImage(final String file, final ImageView imageView) {
    // Recorded before the cache check so that a slower, earlier request for this view is dropped
    // when it finishes.
    mWantedFiles.put(imageView, file);
    Bitmap bitmap = mImageCache.mMemoryCache.get(file);

    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      return;
    }

    imageView.setImageResource(mLoadingImage);

    new Thread() {
      @Override
      public void run() {
        synchronized (ImageFetcher.this) {
          // A loop rechecks the flags after every wakeup, and an exit-early request ends the wait
          // even while still paused; interruption ends the thread without touching the view.
          while (mPauseWork && !mExitTasksEarly) {
            try {
              ImageFetcher.this.wait();
            } catch (InterruptedException e) {
              return;
            }
          }
        }

        // Exiting early skips the network and disk work; the posted runnable then returns on the
        // null bitmap.
        final Bitmap bitmap = mExitTasksEarly ? null : loadImageOnThread(file);

        // Views may only be touched on the main thread, which is also the only thread that reads
        // mWantedFiles.
        imageView.post(new Runnable() {
          @Override
          public void run() {
            // Drops stale results: if a recycled grid cell was reassigned from /a.jpg to /c.jpg,
            // the /a.jpg bitmap arriving later finds /c.jpg wanted and is discarded.
            if (bitmap == null || mExitTasksEarly || !file.equals(mWantedFiles.get(imageView)))
              return;

            imageView.setImageBitmap(bitmap);

            if (mFadeIn) {
              // Fades from transparent to opaque over 200 ms.
              Animation fadeIn = new AlphaAnimation(0, 1);
              fadeIn.setDuration(200);
              imageView.startAnimation(fadeIn);
            }
          }
        });
      }
    }.start();
  }

  /** Fetches and decodes a file on the calling thread; null when it can't be had. */
  public Bitmap loadImageOnThread(String file) {
    Bitmap bitmap = mImageCache.mMemoryCache.get(file);

    if (bitmap != null)
      return bitmap;

    // %032x pads the key to 32 hex digits, because the BigInteger drops the digest's leading
    // zeros.
    try {
      // disk cache keys allow only [a-z0-9_-]: a file is keyed by its path's MD5
      String key = String.format("%032x",
          new BigInteger(1, MessageDigest.getInstance("MD5").digest(file.getBytes("UTF-8"))));
      DiskLruCache diskCache = mImageCache.mDiskCache;
      // Only presence matters here; the snapshot is closed at once to release its streams, and
      // decode reopens the entry.
      DiskLruCache.Snapshot cached = diskCache.get(key);

      if (cached != null)
        cached.close();
      else {
        DiskLruCache.Editor editor = diskCache.edit(key);
        // Thumbnails are requested at the larger of the two dimensions; otherwise the full file is
        // streamed.
        InputStream in = mThumbnails ? mApi.getThumbnailStream(file, Math.max(mWidth, mHeight))
            : mApi.getFileStream(file);
        OutputStream out = editor.newOutputStream(0);
        byte[] buffer = new byte[8192];

        // Copies in 8 KB chunks and commits only after the whole stream is written. The finally
        // block aborts an uncommitted edit, so a failed download never leaves a partial entry, and
        // it closes the Dropbox stream either way.
        try {
          for (int read; (read = in.read(buffer)) != -1; )
            out.write(buffer, 0, read);

          out.close();
          editor.commit();

        } finally {
          in.close();
          editor.abortUnlessCommitted();
        }
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      // This pass only fills outWidth and outHeight, without allocating pixels.
      options.inJustDecodeBounds = true;
      decode(diskCache, key, options);

      // the smallest power of two that fits the photo into the fetcher's size
      options.inSampleSize = 1;

      // For a 320 × 240 photo and a 240 × 240 fetcher: at 1, 320 > 240; at 2, 320 ≤ 480 and 240 ≤
      // 480, so the photo decodes at 160 × 120.
      while (options.outWidth > mWidth * options.inSampleSize
          || options.outHeight > mHeight * options.inSampleSize)
        options.inSampleSize *= 2;

      options.inJustDecodeBounds = false;
      bitmap = decode(diskCache, key, options);
      mImageCache.mMemoryCache.put(file, bitmap);

    } catch (Exception e) {
      Log.e(TAG, "Cannot load " + file, e);
    }

    return bitmap;
  }

  private static Bitmap decode(DiskLruCache diskCache, String key, BitmapFactory.Options options)
      throws Exception {
    // Each pass opens its own snapshot because a decode consumes the stream; if the entry is gone
    // by then, the resulting exception reaches the caller's catch.
    DiskLruCache.Snapshot snapshot = diskCache.get(key);

    try {
      return BitmapFactory.decodeStream(snapshot.getInputStream(0), null, options);
    } finally {
      snapshot.close();
    }
  }

  /**
   * Synchronized on the same monitor the loading threads wait on; notifyAll wakes each of them to
   * recheck the flags.
   */
  public synchronized void setPauseWork(boolean pauseWork) {
    mPauseWork = pauseWork;
    notifyAll();
  }

  public void setExitTasksEarly(boolean exitTasksEarly) {
    mExitTasksEarly = exitTasksEarly;
    // Unpausing lets waiting threads wake, see the flag and finish without loading or touching
    // their views.
    setPauseWork(false);
  }

  public void flushCache() {
    try {
      // Failures are only logged.
      mImageCache.mDiskCache.flush();
    } catch (Exception e) {
      Log.e(TAG, "Cannot flush the disk cache", e);
    }
  }

  public void closeCache() {
    try {
      // A closed disk cache is reopened by the next findOrCreateCache.
      mImageCache.mDiskCache.close();
    } catch (Exception e) {
      Log.e(TAG, "Cannot close the disk cache", e);
    }
  }
}
