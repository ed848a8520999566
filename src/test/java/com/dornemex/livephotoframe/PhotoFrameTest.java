/*
 * Drives PhotoActivity and the screens it opens with Robolectric, as a user would: menu taps, grid
 * cells, pager swipes and lifecycle calls. Each test checks the cast manager's public state and
 * the views. Each test copies sample photos into a fresh temporary folder and points the
 * dropbox.root property at it; hidden photos are arranged on the shared manager before starting.
 * Background threads run for real, so tap and waitFor mix real sleeps with advancing the paused
 * main looper, letting worker threads finish and then running what they posted. idleFor alone
 * moves timers such as the slideshow interval.
 */
package com.dornemex.livephotoframe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.dornemex.livephotoframe.util.*;
import com.dropbox.client2.DropboxAPI;
import com.google.android.gms.ads.AdView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** The jobs, through the screens as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Read once; after mApp.onCreate() replaces the manager, tests must ask CastApplication again.
   */
  private ImageCastManager mManager = CastApplication.getCastManager(mApp);
  private File mFolder;
  private ActivityController<PhotoActivity> mController;
  PhotoActivity mActivity;

  @Before
  public void setUp() throws Exception {
    // Four photos, /a.jpg to /d.jpg in sorted order.
    mFolder = folder("a.jpg", "b.jpg", "c.jpg", "d.jpg");
  }

  /** Points Dropbox at a new folder of the named sample photos. */
  static File folder(String... names) throws Exception {
    File folder = Files.createTempDirectory("dropbox").toFile();

    // Even positions get blue.jpg and odd ones green.jpg, so b.jpg and d.jpg are green.
    for (int i = 0; i < names.length; i++)
      Files.copy(Paths.get("stubs/dropbox", i % 2 == 0 ? "blue.jpg" : "green.jpg"), folder.toPath().resolve(names[i]));

    // Replaces the folder of any earlier call, so folder() with no names leaves an empty root.
    System.setProperty("dropbox.root", folder.getPath());
    return folder;
  }

  PhotoActivity start() throws Exception {
    // setup runs create, start and resume; the listing thread is then awaited.
    mController = Robolectric.buildActivity(PhotoActivity.class).setup();
    mActivity = mController.get();
    waitFor(() -> !CastApplication.getCastManager(mApp).mLoadingFiles);
    return mActivity;
  }

  /** Taps a slideshow menu item and lets the threads it starts finish. */
  void tap(int id) throws Exception {
    shadowOf(mActivity).getOptionsMenu().performIdentifierAction(id, 0);
    // Gives threads the item started real time to finish, then runs the main-looper tasks they
    // posted.
    Thread.sleep(50);
    idleFor(0);
  }

  /** Taps the menu item of a screen, which pauses the slideshow, and opens the screen. */
  <T extends Activity> T open(int id, Class<T> screen) throws Exception {
    tap(id);
    // The photo screen is leaving; getNextStartedActivity consumes the intent the tap started.
    mController.pause();
    return Robolectric.buildActivity(screen, shadowOf(mActivity).getNextStartedActivity()).setup().get();
  }

  static void idleFor(int millis) {
    // Advances the main looper's clock, running tasks that fall due by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Runs the main looper, its clock and the app's threads until the condition holds. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    // At most 500 rounds of 10 ms of real time and 10 ms of looper time, about 5 s each; the final
    // assert fails the test if the condition never held.
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(10);
      idleFor(10);
    }

    assertTrue(condition.call());
  }

  /** The bitmap on the pager's current page, once loaded. */
  Bitmap shownBitmap() {
    ViewGroup pager = mActivity.findViewById(R.id.pager);

    // The current page is the child whose left edge equals the pager's scroll position.
    for (int i = 0; i < pager.getChildCount(); i++) {
      // Each page is a ViewGroup whose first child is the photo's ImageView.
      Drawable drawable = ((ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getDrawable();

      // not the loading image
      if (pager.getChildAt(i).getLeft() == pager.getScrollX() && shadowOf(drawable).getCreatedFromResId() < 0)
        return ((BitmapDrawable) drawable).getBitmap();
    }

    return null;
  }

  String text() {
    return ((TextView) mActivity.findViewById(R.id.no_images)).getText().toString();
  }

  String photo() {
    return mManager.photoFiles[mManager.photoIndex];
  }

  private static View tapCell(GridView grid, int position) {
    // Returns the cell so the test can read its alpha after the click; positions count from the
    // first child shown.
    grid.performItemClick(grid.getChildAt(position), position, 0);
    return grid.getChildAt(position);
  }

  @Test
  public void startShowsLoadingThenTheFirstVisiblePhoto() throws Exception {
    // Hidden before start, so /b.jpg becomes the first visible photo.
    mManager.hiddenFiles.add("/a.jpg");
    // the listing waits while the test holds the stand-in
    mManager.mDropBoxApi = new DropboxAPI() {
      @Override
      public synchronized Entry metadata(String path) throws FileNotFoundException {
        return super.metadata(path);
      }
    };

    // Holding the API's monitor blocks the synchronized listing until the block ends. The loading
    // text and an empty selection screen, which finishes at once, are therefore checked before any
    // files exist.
    synchronized (mManager.mDropBoxApi) {
      mController = Robolectric.buildActivity(PhotoActivity.class).setup();
      mActivity = mController.get();
      assertEquals(mApp.getString(R.string.loading), text());
      assertTrue(open(R.id.action_select_photo, SelectPhotoActivity.class).isFinishing());
      mController.resume();
    }

    waitFor(() -> shownBitmap() != null);
    // At sample size 1 the 320-pixel width is over 240; at 2 it fits, giving 320 / 2 = 160.
    assertEquals("/b.jpg", photo());
    // 320 x 240 fits into 3/4 of Robolectric's 320 x 470 screen
    assertEquals(160, shownBitmap().getWidth());

    // the photo comes again from the disk cache when Dropbox no longer has it
    mController.pause().stop().destroy();
    // With b.jpg gone from the folder, the page can only be filled from what the first run cached.
    new File(mFolder, "b.jpg").delete();
    start();
    waitFor(() -> shownBitmap() != null);
  }

  @Test
  public void emptyFolderShowsNoContent() throws Exception {
    // An empty folder replaces the one from setUp.
    folder();
    start();
    assertEquals("No photos to show", text());
  }

  @Test
  public void playMovesOnEveryIntervalUntilPaused() throws Exception {
    start();
    tap(R.id.action_play);
    MenuItem play = shadowOf(mActivity).getOptionsMenu().findItem(R.id.action_play);
    assertEquals(R.drawable.pause, shadowOf(play.getIcon()).getCreatedFromResId());
    // The default interval is 10 s, so two 10 s idles move from a to b to c.
    idleFor(10000);
    idleFor(10000);
    assertEquals("/c.jpg", photo());

    // leaving the screen with no cast session stops play, coming back restarts it
    mController.pause();
    idleFor(10000);
    assertEquals("/c.jpg", photo());
    mController.resume();
    idleFor(10000);
    assertEquals("/d.jpg", photo());

    // A second tap pauses: the icon returns to play and the index stays put.
    tap(R.id.action_play);
    assertEquals(R.drawable.play, shadowOf(play.getIcon()).getCreatedFromResId());
    idleFor(10000);
    assertFalse(mManager.play);
    assertEquals("/d.jpg", photo());
  }

  @Test
  public void prevNextAndSwipeSkipHiddenPhotosAndWrap() throws Exception {
    mManager.hiddenFiles.addAll(Arrays.asList("/b.jpg", "/d.jpg"));
    ViewPager pager = start().findViewById(R.id.pager);

    // Next lands on hidden /b.jpg and walks on to /c.jpg; next again wraps past hidden /d.jpg to
    // /a.jpg.
    tap(R.id.action_next);
    assertEquals("/c.jpg", photo());
    assertEquals(1, pager.getCurrentItem());
    tap(R.id.action_next);
    assertEquals("/a.jpg", photo());
    // Back from a: d is hidden, so the walk stops at c; back again: b is hidden, so it returns to
    // a.
    tap(R.id.action_prev);
    tap(R.id.action_prev);
    assertEquals("/a.jpg", photo());

    // Swiping the pager moves the manager's index too.
    pager.setCurrentItem(1);
    waitFor(() -> photo().equals("/c.jpg"));

    // With every photo hidden, switchPhoto finds none and the screen shows its empty text.
    mManager.hiddenFiles.addAll(Arrays.asList("/a.jpg", "/c.jpg"));
    tap(R.id.action_next);
    assertEquals("No photos to show", text());
  }

  @Test
  public void selectedPhotoIsShown() throws Exception {
    mManager.hiddenFiles.add("/b.jpg");
    start();
    SelectPhotoActivity select = open(R.id.action_select_photo, SelectPhotoActivity.class);
    GridView grid = select.findViewById(R.id.grid_view);

    // Hiding /b.jpg leaves /a.jpg, /c.jpg and /d.jpg, so cell 1 is /c.jpg.
    assertEquals(3, grid.getCount());
    tapCell(grid, 1);
    assertTrue(select.isFinishing());
    mController.resume();
    assertEquals("/c.jpg", photo());
    assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());
  }

  @Test
  public void hiddenPhotosAreDimmedLeftOutAndKept() throws Exception {
    mManager.hiddenFiles.add("/b.jpg");
    start();
    GridActivity showHide = open(R.id.action_show_hide, GridActivity.class);
    GridView grid = showHide.findViewById(R.id.grid_view);

    // This grid shows all four photos; cell 1 is hidden /b.jpg, so it is dimmed, and tapping it
    // shows it.
    assertEquals(4, grid.getCount());
    assertTrue(grid.getChildAt(1).getAlpha() < 1);
    assertEquals(1, tapCell(grid, 1).getAlpha(), 0);
    // Hide all, then show all; the idle runs the grid refresh, and tapping cell 1 hides /b.jpg
    // again.
    shadowOf(showHide).clickMenuItem(R.id.action_hide_all);
    assertEquals(4, mManager.hiddenFiles.size());
    shadowOf(showHide).clickMenuItem(R.id.action_show_all);
    idleFor(0);
    tapCell(grid, 1);

    mController.resume();
    tap(R.id.action_next);
    assertEquals("/c.jpg", photo());
    mApp.onCreate(); // the app starts again
    // A new manager reads the hiddenFiles preference, so this checks that the list was saved.
    assertEquals(Arrays.asList("/b.jpg"), CastApplication.getCastManager(mApp).hiddenFiles);
  }

  @Test
  public void settingsChangeThePace() throws Exception {
    start();
    tap(R.id.action_play);
    SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
    // Show loading defaults to checked; the interval is then set to 5 seconds.
    assertTrue(((CheckBoxPreference) settings.findPreference("show_loading")).isChecked());
    ((ListPreference) settings.findPreference("interval")).setValue("5");

    // Leaving for settings stopped play without a cast session; resuming restarts it with the new
    // interval, so 5 s moves from a to b.
    mController.resume();
    idleFor(5000);
    assertEquals("/b.jpg", photo());
  }

  @Test
  public void shareSendsTheCurrentPhoto() throws Exception {
    start();
    tap(R.id.action_next);
    tap(R.id.action_share);

    // The started activity is a chooser wrapping the share intent; its stream URI is a file path
    // the test decodes. The double assertEquals compares the packed ARGB int as one number within
    // 0x030303.
    Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // b.jpg is the green sample
    assertEquals(0xFF2E7D32, BitmapFactory.decodeFile(photo.getPath()).getPixel(9, 9), 0x030303);
  }

  @Test
  public void castSendsThePhotosAndShowsTheNotificationWhileAway() throws Exception {
    start();
    tap(R.id.action_play);
    // The route item connects, and connecting sends the current photo /a.jpg; next sends /b.jpg,
    // and the preference change sends showLoading:false.
    tap(R.id.media_route_menu_item);
    tap(R.id.action_next);
    PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("show_loading", false).commit();

    // The messages are read back, in order, from the CastReceiver log tag.
    assertEquals("[inst:>showLoading:true, img:>" + mFolder.toURI() + "a.jpg, img:>" + mFolder.toURI()
        + "b.jpg, inst:>showLoading:false]", ShadowLog.getLogsForTag("CastReceiver").stream()
        .map(item -> item.msg).collect(Collectors.toList()).toString());
    ShadowApplication app = shadowOf(mApp);
    // The intent from starting the notification service; consuming it here makes the next read the
    // one sent on pause.
    assertNotNull(app.getNextStartedService());

    // the system runs the service with what the screen asks of it
    mController.pause();
    // Runs the show request as the system would; play continues during the session while the
    // screen is away.
    Robolectric.buildService(NotificationService.class, app.getNextStartedService()).create().startCommand(0, 1);
    assertEquals("b.jpg", shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()
        .get(0).extras.getString(Notification.EXTRA_TEXT));
    assertTrue(mManager.play);
    mController.resume();
    // Coming back asks the service to hide the notification.
    assertFalse(app.getNextStartedService().getBooleanExtra("show", true));

    tap(R.id.media_route_menu_item);
    // Tapping the route item again disconnects and stops the service.
    assertFalse(mManager.isConnected());
    assertNotNull(app.getNextStoppedService());
  }

  @Test
  public void adBannerAndFullScreen() throws Exception {
    start();
    // The third child of the main layout is the ad banner.
    assertTrue(((ViewGroup) mActivity.findViewById(R.id.main_layout)).getChildAt(2) instanceof AdView);

    // After 4 s the bars and the action bar are hidden.
    idleFor(4000);
    assertFalse(mActivity.getActionBar().isShowing());
    // the system shows its bars after a touch
    mActivity.findViewById(R.id.pager).dispatchSystemUiVisibilityChanged(0);
    // When the system brings its bars back, the action bar returns, and 3 s later it is hidden
    // again.
    idleFor(1000);
    assertTrue(mActivity.getActionBar().isShowing());
    idleFor(3000);
    assertFalse(mActivity.getActionBar().isShowing());
  }
}
