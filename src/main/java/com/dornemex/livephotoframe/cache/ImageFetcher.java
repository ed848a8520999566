package com.dornemex.livephotoframe.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads Dropbox photos, or their thumbnails, into image views off the main thread, through the
 * memory and disk caches, decoded no larger than the fetcher's size.
 */
public class ImageFetcher {
  private static final String TAG = "ImageFetcher";
  private static final String CACHE_FRAGMENT_TAG = "ImageCache";
  private static final int FADE_IN_TIME = 200;
  private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

  private final Resources mResources;
  private final int mWidth;
  private final int mHeight;
  private final boolean mThumbnails;
  private final DropboxAPI mApi;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  // the file each view waits for; read and written on the main thread only
  private final Map<ImageView, String> mWantedFiles = new WeakHashMap<ImageView, String>();
  private final Object mPauseLock = new Object();
  private ImageCache mImageCache;
  private int mLoadingImage;
  private boolean mFadeIn = true;
  private boolean mPauseWork;
  private volatile boolean mExitTasksEarly;

  public ImageFetcher(Context context, int size, boolean thumbnails, DropboxAPI api) {
    this(context, size, size, thumbnails, api);
  }

  public ImageFetcher(Context context, int width, int height, boolean thumbnails, DropboxAPI api) {
    mResources = context.getResources();
    mWidth = width;
    mHeight = height;
    mThumbnails = thumbnails;
    mApi = api;
  }

  public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
    ImageCache.RetainFragment fragment =
        (ImageCache.RetainFragment) fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);

    if (fragment == null) {
      fragment = new ImageCache.RetainFragment();
      fragmentManager.beginTransaction().add(fragment, CACHE_FRAGMENT_TAG).commitAllowingStateLoss();
    }

    if (fragment.mCache == null)
      fragment.mCache = new ImageCache(params);

    mImageCache = fragment.mCache;

    try {
      mImageCache.open();
    } catch (IOException e) {
      Log.e(TAG, "Cannot open the disk cache", e);
    }
  }

  public void setLoadingImage(int resId) {
    mLoadingImage = resId;
  }

  public void setImageFadeIn(boolean fadeIn) {
    mFadeIn = fadeIn;
  }

  public void loadImage(final String file, final ImageView imageView) {
    mWantedFiles.put(imageView, file);
    Bitmap bitmap = mImageCache.mMemoryCache.get(file);

    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      return;
    }

    imageView.setImageResource(mLoadingImage);

    sExecutor.execute(new Runnable() {
      @Override
      public void run() {
        synchronized (mPauseLock) {
          while (mPauseWork && !mExitTasksEarly) {
            try {
              mPauseLock.wait();
            } catch (InterruptedException e) {
              return;
            }
          }
        }

        if (mExitTasksEarly)
          return;

        final Bitmap bitmap = loadImageOnThread(file);

        mHandler.post(new Runnable() {
          @Override
          public void run() {
            if (bitmap != null && !mExitTasksEarly && file.equals(mWantedFiles.get(imageView)))
              setImageBitmap(imageView, bitmap);
          }
        });
      }
    });
  }

  private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
    if (mFadeIn) {
      TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
          new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });

      imageView.setImageDrawable(drawable);
      drawable.startTransition(FADE_IN_TIME);

    } else
      imageView.setImageBitmap(bitmap);
  }

  /** Fetches and decodes a file on the calling thread; null when it cannot be had. */
  public Bitmap loadImageOnThread(String file) {
    Bitmap bitmap = mImageCache.mMemoryCache.get(file);

    if (bitmap != null)
      return bitmap;

    try {
      String key = ImageCache.key(file);
      DiskLruCache diskCache = mImageCache.mDiskCache;

      if (diskCache.get(key) == null) {
        DiskLruCache.Editor editor = diskCache.edit(key);
        InputStream in = mThumbnails ? mApi.getThumbnailStream(file, Math.max(mWidth, mHeight))
            : mApi.getFileStream(file);
        OutputStream out = editor.newOutputStream(0);

        try {
          byte[] buffer = new byte[8192];
          int read;

          while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);

          out.close();
          editor.commit();

        } catch (IOException e) {
          editor.abort();
          throw e;

        } finally {
          in.close();
        }
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      decode(diskCache, key, options);

      // the smallest power of two that fits the bitmap into the fetcher's size
      options.inSampleSize = 1;

      while (ceilDiv(options.outWidth, options.inSampleSize) > mWidth
          || ceilDiv(options.outHeight, options.inSampleSize) > mHeight)
        options.inSampleSize *= 2;

      options.inJustDecodeBounds = false;
      bitmap = decode(diskCache, key, options);

      if (bitmap != null)
        mImageCache.mMemoryCache.put(file, bitmap);

    } catch (Exception e) {
      Log.e(TAG, "Cannot load " + file, e);
    }

    return bitmap;
  }

  private static int ceilDiv(int a, int b) {
    return (a + b - 1) / b;
  }

  private static Bitmap decode(DiskLruCache diskCache, String key, BitmapFactory.Options options)
      throws IOException {
    DiskLruCache.Snapshot snapshot = diskCache.get(key);

    try {
      return BitmapFactory.decodeStream(snapshot.getInputStream(0), null, options);
    } finally {
      snapshot.close();
    }
  }

  public void setPauseWork(boolean pauseWork) {
    synchronized (mPauseLock) {
      mPauseWork = pauseWork;
      mPauseLock.notifyAll();
    }
  }

  public void setExitTasksEarly(boolean exitTasksEarly) {
    mExitTasksEarly = exitTasksEarly;
    setPauseWork(false);
  }

  public void flushCache() {
    try {
      mImageCache.flush();
    } catch (IOException e) {
      Log.e(TAG, "Cannot flush the disk cache", e);
    }
  }

  public void closeCache() {
    try {
      mImageCache.close();
    } catch (IOException e) {
      Log.e(TAG, "Cannot close the disk cache", e);
    }
  }
}
