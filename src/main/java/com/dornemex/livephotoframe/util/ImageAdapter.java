/*
 * Backs a GridView of thumbnails. The file list is filtered once, when the adapter is built. The
 * hidden list is kept by reference, so each cell's dimming follows later changes. getView reuses
 * cells through a ViewHolder stored as the view's tag and hands each cell to the fetcher.
 */
package com.dornemex.livephotoframe.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dornemex.livephotoframe.cache.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/** A grid's thumbnails: all photos when showHidden is set, else the visible ones. */
public class ImageAdapter extends BaseAdapter {
  public static class ViewHolder {
    public String file;
    public ImageView image;
  }

  private final List<String> mFiles = new ArrayList<String>();
  private final List<String> mHiddenFiles;
  private final ImageFetcher mFetcher;

  public ImageAdapter(Context context, String[] photoFiles, List<String> hiddenFiles,
      boolean showHidden, ImageFetcher fetcher) {
    mHiddenFiles = hiddenFiles;
    mFetcher = fetcher;

    for (String file : photoFiles) {
      // With showHidden false, hidden photos are left out: four photos with /b.jpg hidden give
      // three cells.
      if (showHidden || !hiddenFiles.contains(file))
        mFiles.add(file);
    }
  }

  @Override
  public int getCount() {
    return mFiles.size();
  }

  @Override
  public Object getItem(int position) {
    return mFiles.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      holder = new ViewHolder();
      // square cells: as high as the column is wide
      holder.image = new ImageView(parent.getContext()) {
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
      };
      holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // The returned view is this ImageView, so a recycled convertView carries its holder in the
      // tag.
      holder.image.setTag(holder);

    } else
      holder = (ViewHolder) convertView.getTag();

    holder.file = mFiles.get(position);
    // The fetcher records the new file for this view, so an older load into a recycled cell is
    // dropped.
    mFetcher.loadImage(holder.file, holder.image);
    Utils.setGridItem(holder, mHiddenFiles);

    return holder.image;
  }
}
