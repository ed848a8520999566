package com.dornemex.livephotoframe;

import static com.dornemex.livephotoframe.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.dornemex.livephotoframe.cache.ImageCache;
import com.dornemex.livephotoframe.cache.ImageFetcher;
import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageCastManager;
import com.dropbox.client2.DropboxAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GridsTest {
  private ImageCastManager mManager;
  private File mFolder;

  @Before
  public void setUp() throws Exception {
    mFolder = folder("a.jpg", "b.jpg", "c.jpg");
    mManager = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
  }

  private static View tapCell(GridView grid, int position) {
    View cell = grid.getChildAt(position);
    grid.performItemClick(cell, position, position);
    return cell;
  }

  @Test
  public void selectedPhotoIsShown() throws Exception {
    mManager.hiddenFiles.add("/b.jpg");
    ActivityController<PhotoActivity> controller = start();
    tap(controller.get(), R.id.action_select_photo);
    controller.pause();
    SelectPhotoActivity select = opened(controller.get(), SelectPhotoActivity.class);
    GridView grid = (GridView) select.findViewById(R.id.grid_view);

    assertEquals(2, grid.getCount());
    tapCell(grid, 1);
    assertTrue(select.isFinishing());
    controller.resume();
    assertEquals(2, mManager.photoIndex);
    assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
  }

  @Test
  public void hiddenPhotosAreDimmedLeftOutAndKept() throws Exception {
    ActivityController<PhotoActivity> controller = start();
    tap(controller.get(), R.id.action_show_hide);
    controller.pause();
    GridActivity showHide = opened(controller.get(), GridActivity.class);
    GridView grid = (GridView) showHide.findViewById(R.id.grid_view);

    assertEquals(3, grid.getCount());
    assertTrue(tapCell(grid, 1).getAlpha() < 1);
    assertEquals(Arrays.asList("/b.jpg"), mManager.hiddenFiles);
    shadowOf(showHide).clickMenuItem(R.id.action_hide_all);
    assertEquals(3, mManager.hiddenFiles.size());
    shadowOf(showHide).clickMenuItem(R.id.action_show_all);
    assertEquals(0, mManager.hiddenFiles.size());
    idleFor(0);
    assertEquals(1f, grid.getChildAt(1).getAlpha(), 0);
    assertTrue(tapCell(grid, 1).getAlpha() < 1);

    controller.resume();
    tap(controller.get(), R.id.action_next);
    assertEquals("/c.jpg", mManager.photoFiles[mManager.photoIndex]);
    // the app starts again
    ((CastApplication) RuntimeEnvironment.getApplication()).onCreate();
    assertEquals(Arrays.asList("/b.jpg"), CastApplication.getCastManager(RuntimeEnvironment.getApplication()).hiddenFiles);
  }

  private static ImageFetcher fetcher(FragmentActivity activity) {
    ImageFetcher fetcher = new ImageFetcher(activity, 100, false, new DropboxAPI());
    fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "test"));
    return fetcher;
  }

  @Test
  public void fetchedPhotoFitsAndComesAgainFromTheDiskCache() throws Exception {
    ImageFetcher first = fetcher(Robolectric.buildActivity(FragmentActivity.class).create().get());
    android.graphics.Bitmap bitmap = first.loadImageOnThread("/a.jpg");
    assertTrue(bitmap.getWidth() <= 100 && bitmap.getHeight() <= 100);
    first.closeCache();

    new File(mFolder, "a.jpg").delete();
    ImageFetcher second = fetcher(Robolectric.buildActivity(FragmentActivity.class).create().get());
    assertNotNull(second.loadImageOnThread("/a.jpg"));
    assertNull(second.loadImageOnThread("/b-gone.jpg"));
  }
}
