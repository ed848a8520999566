/*
 * Shows a single photo in a full-page ImageView inflated from a layout, asking the given
 * ImageFetcher to load the named file into it.
 */
package com.dornemex.livephotoframe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dornemex.livephotoframe.cache.ImageFetcher;

@SuppressLint("ValidFragment")
public class ImageViewFragment extends Fragment {
  private String mFile;
  private ImageFetcher mFetcher;

  /**
   * Leaves file and fetcher null, so onCreateView returns a blank view and loads nothing.
   */
  public ImageViewFragment() {
    
  }
  
  public ImageViewFragment(String file, ImageFetcher fetcher) {
    mFile = file;
    mFetcher = fetcher;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_imageview, container,
        false);

    if (mFetcher != null)
      mFetcher.loadImage(mFile, imageView);

    return imageView;
  }
}
