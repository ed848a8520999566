package com.dornemex.livephotoframe;

import static com.dornemex.livephotoframe.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageCastManager;
import com.dornemex.livephotoframe.util.NotificationService;
import com.dropbox.client2.DropboxAPI;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
  private ImageCastManager mManager;

  @Before
  public void setUp() throws Exception {
    folder("a.jpg", "b.jpg", "c.jpg", "d.jpg");
    mManager = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
  }

  private static String text(PhotoActivity activity) {
    return ((TextView) activity.findViewById(R.id.no_images)).getText().toString();
  }

  private String photo() {
    return mManager.photoFiles[mManager.photoIndex];
  }

  @Test
  public void startShowsLoadingThenTheFirstVisiblePhoto() throws Exception {
    final CountDownLatch listed = new CountDownLatch(1);
    mManager.mDropBoxApi = new DropboxAPI() {
      @Override
      public Entry metadata(String path) throws FileNotFoundException {
        try {
          listed.await();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        return super.metadata(path);
      }
    };
    mManager.hiddenFiles.add("/a.jpg");
    PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
    assertEquals(activity.getString(R.string.loading), text(activity));
    // the grids close at once while the list loads
    tap(activity, R.id.action_select_photo);
    assertTrue(opened(activity, SelectPhotoActivity.class).isFinishing());

    listed.countDown();
    waitFor(() -> shownBitmap(activity) != null);
    assertEquals("/b.jpg", photo());
    assertEquals("", text(activity));
  }

  @Test
  public void emptyFolderOrAllHiddenShowsNoContent() throws Exception {
    String noContent = RuntimeEnvironment.getApplication().getString(R.string.no_content);
    folder();
    assertEquals(noContent, text(start().get()));

    folder("a.jpg");
    // the app starts again
    ((CastApplication) RuntimeEnvironment.getApplication()).onCreate();
    CastApplication.getCastManager(RuntimeEnvironment.getApplication()).hiddenFiles.add("/a.jpg");
    PhotoActivity activity = start().get();
    assertEquals(noContent, text(activity));
    assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
  }

  @Test
  public void playMovesOnEveryIntervalUntilPaused() throws Exception {
    ActivityController<PhotoActivity> controller = start();
    PhotoActivity activity = controller.get();
    Menu menu = shadowOf(activity).getOptionsMenu();

    tap(activity, R.id.action_play);
    assertEquals(R.drawable.pause, shadowOf(menu.findItem(R.id.action_play).getIcon()).getCreatedFromResId());
    idleFor(20000);
    assertEquals("/c.jpg", photo());

    // leaving the screen with no cast session stops play, coming back restarts it
    controller.pause();
    idleFor(10000);
    assertEquals("/c.jpg", photo());
    controller.resume();
    idleFor(10000);
    assertEquals("/d.jpg", photo());

    tap(activity, R.id.action_play);
    assertEquals(R.drawable.play, shadowOf(menu.findItem(R.id.action_play).getIcon()).getCreatedFromResId());
    idleFor(10000);
    assertEquals("/d.jpg", photo());
  }

  @Test
  public void prevNextAndSwipeSkipHiddenPhotosAndWrap() throws Exception {
    mManager.hiddenFiles.addAll(Arrays.asList("/b.jpg", "/d.jpg"));
    PhotoActivity activity = start().get();
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

    tap(activity, R.id.action_next);
    assertEquals("/c.jpg", photo());
    assertEquals(1, pager.getCurrentItem());
    tap(activity, R.id.action_next);
    assertEquals("/a.jpg", photo());
    tap(activity, R.id.action_prev);
    assertEquals("/c.jpg", photo());
    tap(activity, R.id.action_prev);
    assertEquals("/a.jpg", photo());

    pager.setCurrentItem(1);
    waitFor(() -> photo().equals("/c.jpg"));
  }

  @Test
  public void settingsChangeThePace() throws Exception {
    PhotoActivity activity = start().get();
    tap(activity, R.id.action_play);
    tap(activity, R.id.action_settings);
    SettingsActivity settings = opened(activity, SettingsActivity.class);
    assertNotNull(settings.findPreference("show_loading"));
    ((ListPreference) settings.findPreference("interval")).setValue("5");

    // the new interval applies from the next step
    idleFor(10000);
    assertEquals("/b.jpg", photo());
    idleFor(5000);
    assertEquals("/c.jpg", photo());
  }

  @Test
  public void shareSendsTheCurrentPhoto() throws Exception {
    PhotoActivity activity = start().get();
    tap(activity, R.id.action_next);
    tap(activity, R.id.action_share);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    // b.jpg is the green sample
    assertEquals(0xFF2E7D32, BitmapFactory.decodeFile(photo.getPath()).getPixel(10, 10), 0x030303);
  }

  @Test
  public void castSendsThePhotosAndShowsTheNotificationWhileAway() throws Exception {
    ActivityController<PhotoActivity> controller = start();
    PhotoActivity activity = controller.get();
    ShadowApplication application = shadowOf(activity.getApplication());
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);

    tap(activity, R.id.action_play);
    tap(activity, R.id.media_route_menu_item);
    tap(activity, R.id.action_next);
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_loading", false).commit();
    List<String> received = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CastReceiver"))
      received.add(item.msg);
    assertEquals(Arrays.asList("inst:>showLoading:true", "img:>" + mManager.mDropBoxApi.media("/a.jpg"),
        "img:>" + mManager.mDropBoxApi.media("/b.jpg"), "inst:>showLoading:false"), received);
    assertEquals(NotificationService.class.getName(), application.getNextStartedService().getComponent().getClassName());

    // the system runs the service with what the screen asks of it
    controller.pause();
    assertTrue(mManager.play);
    Robolectric.buildService(NotificationService.class, application.getNextStartedService()).create().startCommand(0, 1);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("b.jpg", notification.extras.getString(Notification.EXTRA_TEXT));
    controller.resume();
    Robolectric.buildService(NotificationService.class, application.getNextStartedService()).create().startCommand(0, 2);
    assertEquals(0, shadowOf(notifications).size());

    tap(activity, R.id.media_route_menu_item);
    assertFalse(mManager.isConnected());
    assertEquals(NotificationService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void adBannerAndFullScreen() throws Exception {
    PhotoActivity activity = start().get();
    FrameLayout main = (FrameLayout) activity.findViewById(R.id.main_layout);
    assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);

    assertTrue(activity.getActionBar().isShowing());
    idleFor(4000);
    assertFalse(activity.getActionBar().isShowing());
    // the system shows its bars after a touch
    activity.findViewById(R.id.pager).dispatchSystemUiVisibilityChanged(0);
    idleFor(1000);
    assertTrue(activity.getActionBar().isShowing());
    idleFor(3000);
    assertFalse(activity.getActionBar().isShowing());
  }
}
