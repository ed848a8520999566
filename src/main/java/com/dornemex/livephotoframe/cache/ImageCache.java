/*
 * Keeps decoded bitmaps in a size-bounded memory LRU cache in front of a 20 MiB DiskLruCache of
 * fetched files, both handed out by findOrCreateCache. The cache lives on a retained, UI-less
 * fragment found by tag. A screen recreated with the same fragment manager therefore gets the same
 * memory cache back instead of decoding again. ImageFetcher, in the same package, reads both
 * caches' fields directly.
 */
package com.dornemex.livephotoframe.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/** A memory cache of decoded bitmaps in front of a disk cache of the fetched files. */
public class ImageCache {
  private static final String TAG = "ImageCache";

  public static class ImageCacheParams {
    private final File mDiskCacheDir;
    private int mMemCacheSize; // kilobytes

    public ImageCacheParams(Context context, String uniqueName) {
      mDiskCacheDir = new File(context.getCacheDir(), uniqueName);
    }

    public void setMemCacheSizePercent(float percent) {
      // Kilobytes, to match sizeOf: with percent 0.25 and a 64 MiB heap limit, 0.25 × 67108864 /
      // 1024 gives 16384 KB.
      mMemCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
  }

  /** Keeps a screen's cache while the screen is recreated. */
  public static class RetainFragment extends Fragment {
    ImageCache mCache;
  }

  final LruCache<String, Bitmap> mMemoryCache;
  DiskLruCache mDiskCache;

  private ImageCache(ImageCacheParams params) {
    mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Charged in kilobytes, the unit of the maximum size: a 160 × 120 ARGB_8888 bitmap has 640
        // row bytes, so 640 × 120 / 1024 = 75 KB.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
      }
    };
  }

  /** The fragment manager's cache, its disk cache opened if closed. */
  static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
    RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);

    if (fragment == null) {
      fragment = new RetainFragment();
      fragment.setRetainInstance(true);
      fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    // Params set the memory size only when the fragment has no cache yet; a retained cache keeps
    // its first size.
    if (fragment.mCache == null)
      fragment.mCache = new ImageCache(params);

    try {
      // Reopens the disk cache after closeCache has closed it; app version 1 and one value per
      // entry. A failure is only logged, and the disk cache is left as it was.
      if (fragment.mCache.mDiskCache == null || fragment.mCache.mDiskCache.isClosed())
        fragment.mCache.mDiskCache = DiskLruCache.open(params.mDiskCacheDir, 1, 1, 20 * 1024 * 1024);
    } catch (IOException e) {
      Log.e(TAG, "Cannot open the disk cache", e);
    }

    return fragment.mCache;
  }
}
