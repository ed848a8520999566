package com.dornemex.livephotoframe.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A memory cache of decoded bitmaps in front of a disk cache of the fetched files.
 */
public class ImageCache {
  private static final long DISK_CACHE_SIZE = 20 * 1024 * 1024;

  public static class ImageCacheParams {
    private final File mDiskCacheDir;
    private int mMemCacheSize = 5 * 1024; // kilobytes

    public ImageCacheParams(Context context, String uniqueName) {
      mDiskCacheDir = new File(context.getCacheDir(), uniqueName);
    }

    public void setMemCacheSizePercent(float percent) {
      mMemCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
  }

  /** Keeps the cache of a screen across its recreation. */
  public static class RetainFragment extends Fragment {
    ImageCache mCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setRetainInstance(true);
    }
  }

  final LruCache<String, Bitmap> mMemoryCache;
  DiskLruCache mDiskCache;
  private final ImageCacheParams mParams;

  ImageCache(ImageCacheParams params) {
    mParams = params;
    mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
      }
    };
  }

  /** Opens the disk cache unless it is open. */
  synchronized void open() throws IOException {
    if (mDiskCache == null || mDiskCache.isClosed())
      mDiskCache = DiskLruCache.open(mParams.mDiskCacheDir, 1, 1, DISK_CACHE_SIZE);
  }

  synchronized void flush() throws IOException {
    if (mDiskCache != null && !mDiskCache.isClosed())
      mDiskCache.flush();
  }

  synchronized void close() throws IOException {
    if (mDiskCache != null && !mDiskCache.isClosed())
      mDiskCache.close();
  }

  /** Disk cache keys allow only [a-z0-9_-], so a path is keyed by its MD5. */
  static String key(String file) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(file.getBytes("UTF-8"));
      return String.format("%032x", new BigInteger(1, digest));

    } catch (IOException | NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
