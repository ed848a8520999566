/*
 * Runs the full-screen slideshow: a ViewPager pages through the photos not marked hidden while the
 * shared cast manager drives playback, connection and notifications. A cast consumer created in
 * onCreate reacts to the manager's events. When files finish loading it rebuilds the visible-photo
 * list and the pager, and when the manager switches photos it moves the pager. Page swipes work
 * the other way, stepping the manager forward or back. The consumer is registered while the screen
 * is in front and is removed on pause and destroy, alongside the manager's UI counter. Menu
 * actions control playback, open the select, show/hide and settings screens, and share the current
 * photo, while the system UI hides after a delay and a banner ad may appear.
 */
package com.dornemex.livephotoframe;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.ApplicationMetadata;
import com.dornemex.livephotoframe.cache.ImageCache;
import com.dornemex.livephotoframe.cache.ImageFetcher;
import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageCastConsumerImpl;
import com.dornemex.livephotoframe.util.ImageCastManager;
import com.dornemex.livephotoframe.util.OnSwipeTouchListener;
import com.dornemex.livephotoframe.util.SystemUiHider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends ActionBarActivity {
	protected static final String TAG = "PhotoActivity";
	private static final boolean AUTO_HIDE = true;
	/**
	 * Delay before the system UI hides again after a touch, a menu action or the UI becoming
	 * visible.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 4000;
	private static final int HIDER_FLAGS = 6;
	private ImageFetcher mFetcher;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private SystemUiHider mSystemUiHider;

	private ImageCastManager mCastManager;
	private ImageCastManager.IImageCastConsumer mCastConsumer;
	private TextView noImagesView;
	/**
	 * Visible photo names in photoFiles order with hiddenFiles left out; pager positions map onto
	 * this list, not onto photoFiles.
	 */
	private List<String> mAvailablePhotos;
	private AdView adView;
	/**
	 * Play state saved in onPause only while not connected, so onResume can restart playback that
	 * onPause stopped.
	 */
	private boolean wasPlaying;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_photo);

		mCastManager = CastApplication.getCastManager(this);

		// Tries to restore an earlier cast session when this screen starts while disconnected.
		if (!mCastManager.isConnected()){
			mCastManager.reconnectSessionIfPossible(this, false);
		}

		mCastConsumer = new ImageCastConsumerImpl() {
			@Override
			public void onApplicationConnected(ApplicationMetadata appMetadata,
					String applicationStatus, String sessionId,
					boolean wasLaunched) {
				super.onApplicationConnected(appMetadata, applicationStatus, sessionId, wasLaunched);

				Log.d(TAG, "ApplicationConnected: " + applicationStatus);

				// send initial data
				mCastManager.sendMessage("inst:>showLoading:" + mCastManager.mShowLoading);
				// The notification service runs from connection until onApplicationDisconnected
				// stops it.
				mCastManager.startNotificationService();
			}

			@Override
			public void onApplicationDisconnected(int errorCode) {
				super.onApplicationDisconnected(errorCode);
				mCastManager.stopNotificationService();
			}

			@Override
			public void switchPhoto(String photo, boolean mustSwitch, boolean imagesAvailable) {
				super.switchPhoto(photo, mustSwitch, imagesAvailable);
				
				// With no images the pager is hidden and the text reads loading while the manager
				// is still loading files, or the no-content message otherwise.
				if (!imagesAvailable) {
					noImagesView.setText(mCastManager.mLoadingFiles ? R.string.loading : R.string.no_content);
					mPager.setVisibility(View.GONE);

				} else if (mustSwitch) {
					// Only a forced switch moves the pager: it is shown again, the message is
					// cleared, and the page is set to the photo's index in mAvailablePhotos, e.g.
					// the third visible photo gives page 2.
					showAds();

					if (mPager.getVisibility() != View.VISIBLE)
						mPager.setVisibility(View.VISIBLE);

					noImagesView.setText("");
					mPager.setCurrentItem(mAvailablePhotos.indexOf(photo));
				}
			}
			
			@Override
			public void filesLoaded() {
				super.filesLoaded();

        // The visible list must be rebuilt before the adapter is set, since getItem and getCount
        // read it.
        loadAvailablePhotos();
        loadAds();

        mPager.setAdapter(mPagerAdapter);

				// Playback restarts here only if the manager's play flag was already set.
				if (mCastManager.play)
					mCastManager.play();

				mCastManager.switchPhoto(1, true); // load first picture
			}
		};

		// loadUI must run before the consumer is registered and files are requested, because the
		// callbacks use mPager, noImagesView, mPagerAdapter and the fetcher that loadUI creates.
		loadUI();

		mCastManager.addImageCastConsumer(mCastConsumer);
		mCastManager.loadPhotoFiles(false);
	}

  /**
   * Rebuilt from scratch on every call, so hidden-file changes made on the grid screen appear on
   * the next resume or file load, e.g. files a, b, c with b hidden give [a, c].
   */
  private void loadAvailablePhotos() {
    mAvailablePhotos = new ArrayList<String>();
    
    for (int i=0; i<mCastManager.photoFiles.length; i++) {
      String photo = mCastManager.photoFiles[i];
      
      if (!mCastManager.hiddenFiles.contains(photo))
        mAvailablePhotos.add(photo);
    }
	}

  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.photo_activity_actions, menu);

		// initialize Cast button
		mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);

		MenuItem playMenuItem = menu.findItem(R.id.action_play);

		// The icon shows the action a tap will take: pause while playing, play while stopped.
		playMenuItem.setIcon( mCastManager.play ?
  				R.drawable.pause :
  				R.drawable.play
			);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Any menu action counts as interaction and restarts the hide timer.
	  delayedHide(AUTO_HIDE_DELAY_MILLIS);
	  
		switch (item.getItemId()) {
			case R.id.action_play:
				
				if (mCastManager.play) {
					mCastManager.pause();
					item.setIcon(R.drawable.play);
					
				} else {
					mCastManager.play();
					item.setIcon(R.drawable.pause);
				}
				
				break;
				
			case R.id.action_prev:
				mCastManager.previous(true);
				break;
				
			case R.id.action_next:
				mCastManager.next(true);
				break;
				
			case R.id.action_select_photo:
				Intent intent = new Intent(this, SelectPhotoActivity.class);
				startActivity(intent);
				break;

			case R.id.action_show_hide:
				Intent showHideIntent = new Intent(this, GridActivity.class);
				startActivity(showHideIntent);
				break;

			case R.id.action_settings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
				
			case R.id.action_share:
				Resources res = getResources();

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
				share.putExtra(Intent.EXTRA_TITLE, res.getString(R.string.app_name));

				// The full-size image for the manager's current photoIndex is loaded synchronously
				// before sharing.
				Bitmap bitmap = mFetcher.loadImageOnThread(mCastManager.photoFiles[mCastManager.photoIndex]);
        
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Re-encoded as JPEG at quality 100 in memory, then written to photo.jpg at the
				// root of external storage, replacing any file left by an earlier share.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

				File f = new File(Environment.getExternalStorageDirectory() + File.separator + "photo.jpg");

				try (FileOutputStream fo = new FileOutputStream(f)) {
					fo.write(bytes.toByteArray());
					// The chooser opens only after the file is written; on an I/O error a toast
					// shows the exception message instead.
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					startActivity(Intent.createChooser(share, res.getString(R.string.share)));

				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}

				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		
		mCastManager.removeImageCastConsumer(mCastConsumer);
		mFetcher.closeCache();
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();

		// When not connected, the current play state is saved and playback paused, to be restarted
		// in onResume; when connected, playback goes on and the manager's notification is shown
		// instead.
		if (!mCastManager.isConnected()) {
			wasPlaying = mCastManager.play;
		  mCastManager.pause();

		} else
		  mCastManager.showNotification(true);
		
		// Paired with incrementUiCounter in onResume.
		mCastManager.decrementUiCounter();

		mCastManager.removeImageCastConsumer(mCastConsumer);
		
    // Tells pending image loads to stop early and flushes the cache, matching what the grid
    // screens do on pause.
    if (mFetcher != null) {
      mFetcher.setPauseWork(false);
      mFetcher.setExitTasksEarly(true);
      mFetcher.flushCache();
    }

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Lets fetcher tasks run again after onPause told them to exit early.
		mFetcher.setExitTasksEarly(false);
		
		// The manager is looked up again and the consumer re-registered, undoing the removal in
		// onPause.
		mCastManager = CastApplication.getCastManager(this);
		mCastManager.addImageCastConsumer(mCastConsumer);
		mCastManager.incrementUiCounter();

		if (mCastManager.isConnected())
			mCastManager.showNotification(false);

		if (adView != null)
			adView.resume();
		
		// While files are loading the pager stays hidden until filesLoaded fills it; otherwise the
		// visible list is rebuilt to pick up changes made on other screens.
		if (mCastManager.mLoadingFiles) {
			noImagesView.setText(R.string.loading);
			mPager.setVisibility(View.GONE);

		} else {
			loadAvailablePhotos();
			
			mCastManager.switchPhoto(1, true); // load first picture

			// Restarts playback only if onPause saved it as playing while disconnected.
			if (wasPlaying)
    			mCastManager.play();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Trigger the initial hide() shortly after the activity has been
		// created.
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}

	// hides the system UI when posted
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	private void loadUI() {
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Each dimension is cut by a quarter using integer division, e.g. a 1080-pixel width gives
		// 1080 - 270 = 810; the manager and the full-size fetcher both use these sizes.
		mCastManager.mDisplayWidth = metrics.widthPixels - metrics.widthPixels / 4;
		mCastManager.mDisplayHeight = metrics.heightPixels - metrics.heightPixels / 4;

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		mFetcher = new ImageFetcher(this, mCastManager.mDisplayWidth, mCastManager.mDisplayHeight, false, mCastManager.mDropBoxApi);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");

		cacheParams.setMemCacheSizePercent(0.25f);
		mFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		// Placeholder shown while a page's image is loading.
		mFetcher.setLoadingImage(R.drawable.ic_loading);
		
		noImagesView = findViewById(R.id.no_images);

		mPager = findViewById(R.id.pager);

		mSystemUiHider = SystemUiHider.getInstance(this, mPager, HIDER_FLAGS);
		mSystemUiHider.setup();
		// Whenever the system UI becomes visible, another hide is scheduled.
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				if (visible)
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
				// The manager is stepped on a new thread, by direction only: the current photo's
				// index in the visible list is compared with the new page. For example, from index
				// 2 a selected page 3 calls next and page 1 calls previous, while an equal index
				// does nothing.
				Thread thread = new Thread() {
					@Override
					public void run() {
						int oldPosition = mAvailablePhotos.indexOf(mCastManager.photoFiles[mCastManager.photoIndex]);
						
						if (oldPosition < position)
							mCastManager.next(false);
						else if (oldPosition > position)
							mCastManager.previous(false);
					}
				};

				thread.start();
				// Each page change may show or hide the banner.
				showAds();
			}
		});

		mPagerAdapter = new ImageViewPagerAdapter(getSupportFragmentManager());

		mPager.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Before API 11 the system UI is shown by hand on touch; every touch then restarts
				// the hide timer and passes the event on for swipe detection.
				if (Build.VERSION.SDK_INT < 11)
					mSystemUiHider.show();

				delayedHide(AUTO_HIDE_DELAY_MILLIS);
				return super.onTouch(view, event);
			}
		});
	}

	private class ImageViewPagerAdapter extends FragmentStatePagerAdapter {
		public ImageViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			int count = mAvailablePhotos.size();
			
			// With no visible photos a blank fragment is returned, and it loads nothing because it
			// has no fetcher.
			if (count == 0) {
			  fragment = new ImageViewFragment();
			  
			} else {
  			// Positions wrap around the visible list: with 3 photos, position 7 gives 7 % 3 = 1,
  			// the second photo.
  			position = position % count;
  			String file = mAvailablePhotos.get(position);

  			fragment = new ImageViewFragment(file, mFetcher);
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
		  // a large page count with positions wrapped around the photo list gives the illusion
		  // of limitless swiping
			return Math.max(10000, mAvailablePhotos.size());
		}
	}

	private void loadAds() {
		// The banner is created only when the manager's mShowAds flag is set; otherwise adView
		// stays null and the ad calls elsewhere are skipped.
		if (mCastManager.mShowAds) {
			FrameLayout mainLayout = findViewById(R.id.main_layout);

			// Create the adView.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			Resources resources = getResources();
			// getIdentifier returns 0 when the platform has no navigation_bar_height dimension,
			// which leaves the bottom margin at 0.
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			int navBarHeight = 0;

			if (resourceId > 0)
				navBarHeight = resources.getDimensionPixelSize(resourceId);

			params.gravity = Gravity.BOTTOM;
			// Anchors the banner at the bottom, raised above the navigation bar by its height.
			params.bottomMargin = navBarHeight;
			
			adView = new AdView(this);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(AdSize.SMART_BANNER);
			mainLayout.addView(adView, params);

			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		}
	}
	
	private void showAds() {
		// does this for every page change. only show 1/5 of them
		
		if (adView != null) {
			// Each call draws a new random number, so the banner can appear or vanish on any page
			// change; with mShowAds off it is always hidden.
			if (mCastManager.mShowAds && mCastManager.random.nextDouble() > 0.8)
				adView.setVisibility(View.VISIBLE);
			else
				adView.setVisibility(View.GONE);
		}
	}
}
