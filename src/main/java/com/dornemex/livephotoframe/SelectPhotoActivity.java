/*
 * Shows the same kind of thumbnail grid as the show/hide screen, but a tap picks the photo to jump
 * to. The manager's photo index is set to the tapped file's position in photoFiles, the manager
 * switches photo and the activity closes. Thumbnails come from a 200-pixel ImageFetcher with a
 * "thumbs" cache, and that fetcher's work follows the activity's resume, pause and destroy.
 */
package com.dornemex.livephotoframe;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dornemex.livephotoframe.cache.ImageCache;
import com.dornemex.livephotoframe.cache.ImageFetcher;
import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageAdapter;
import com.dornemex.livephotoframe.util.ImageCastManager;

public class SelectPhotoActivity extends ActionBarActivity {
  private ImageCastManager mCastManager;
  private ImageFetcher mFetcher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_select_photo);

    mCastManager = CastApplication.getCastManager(this);

    // Created before the loading check because onPause and onDestroy use mFetcher even when the
    // activity closes right away.
    mFetcher = new ImageFetcher(this, 200, true, mCastManager.mDropBoxApi);
    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
    
    cacheParams.setMemCacheSizePercent(0.25f);
    mFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    mFetcher.setImageFadeIn(false);

    if (mCastManager.mLoadingFiles) {
      finish();
      
    } else {
      GridView grid = findViewById(R.id.grid_view);

      grid.setAdapter(new ImageAdapter(this, mCastManager.photoFiles, mCastManager.hiddenFiles,
        false, mFetcher));
      
      grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          ImageAdapter.ViewHolder holder = (ImageAdapter.ViewHolder) v.getTag();
          
          // Linear search by name: the first matching index wins, and if no file matches nothing
          // happens and the screen stays open.
          for (int i=0; i<mCastManager.photoFiles.length; i++) {
            String file = mCastManager.photoFiles[i];

            if (file.equals(holder.file)) {
              // The index counts over all of photoFiles, as PhotoActivity reads
              // photoFiles[photoIndex].
              mCastManager.setPhotoIndex(i);
              mCastManager.switchPhoto(1, true);
              finish();
              break;
            }
          }
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    mFetcher.setExitTasksEarly(false);
  }

  @Override
  public void onPause() {
    super.onPause();

    mFetcher.setPauseWork(false);
    mFetcher.setExitTasksEarly(true);
    mFetcher.flushCache();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    mFetcher.closeCache();
  }
}
