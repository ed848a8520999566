/*
 * Shows a thumbnail grid of every photo file held by the shared cast manager and lets the user
 * mark files hidden, either one at a time by tapping a cell or all at once from the menu. Each
 * change edits the manager's hiddenFiles list in place, so other screens see it at once. Each
 * change is also saved to the default shared preferences under "hiddenFiles". Thumbnails come from
 * an ImageFetcher backed by a "thumbs" cache, and that fetcher's work follows the activity's
 * resume, pause and destroy.
 */
package com.dornemex.livephotoframe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dornemex.livephotoframe.cache.ImageCache;
import com.dornemex.livephotoframe.cache.ImageFetcher;
import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageAdapter;
import com.dornemex.livephotoframe.util.ImageCastManager;
import com.dornemex.livephotoframe.util.Utils;

public class GridActivity extends ActionBarActivity {
  private ImageCastManager mCastManager;
  private ImageFetcher mFetcher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_grid);

    mCastManager = CastApplication.getCastManager(this);

    // The fetcher and its cache are built before the loading check because onPause and onDestroy
    // use mFetcher even when the activity finishes right away.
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
        true, mFetcher));
      
      grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          // Each cell's tag is the adapter's ViewHolder, which carries the file name the cell
          // shows.
          ImageAdapter.ViewHolder holder = (ImageAdapter.ViewHolder) v.getTag();
          
          // Toggle: a hidden file becomes visible again and any other file becomes hidden.
          if (mCastManager.hiddenFiles.contains(holder.file))
            mCastManager.hiddenFiles.remove(holder.file);
          else
            mCastManager.hiddenFiles.add(holder.file);
  
          // Restyles only the tapped cell from the updated list instead of rebuilding the adapter.
          Utils.setGridItem(holder, mCastManager.hiddenFiles);

          SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(GridActivity.this).edit();

          // commit writes synchronously, so the saved string matches the list before the next tap
          // is handled.
          editor.putString("hiddenFiles", Utils.stringFromList(mCastManager.hiddenFiles));
          editor.commit();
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.grid_activity_actions, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_show_all:
        mCastManager.hiddenFiles.clear();
        break;
        
      case R.id.action_hide_all:
        // The contains check keeps hiddenFiles free of duplicates, e.g. with three files of which
        // one is already hidden, only the other two are added.
        for (String file: mCastManager.photoFiles) {
          if (!mCastManager.hiddenFiles.contains(file))
            mCastManager.hiddenFiles.add(file);
        }

        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    // A fresh adapter redraws every cell, since both menu actions can change many items at once;
    // unknown items return earlier without rebuilding or saving.
    GridView grid = findViewById(R.id.grid_view);
    grid.setAdapter(new ImageAdapter(this, mCastManager.photoFiles, mCastManager.hiddenFiles, true, mFetcher));

    SharedPreferences.Editor editor =
      PreferenceManager.getDefaultSharedPreferences(this).edit();

    editor.putString("hiddenFiles", Utils.stringFromList(mCastManager.hiddenFiles));
    editor.commit();

    return true;
  }
}
