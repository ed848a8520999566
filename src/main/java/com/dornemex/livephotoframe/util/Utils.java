package com.dornemex.livephotoframe.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils {
  /** Dims the cell of a hidden photo and shows a visible one in full. */
  public static void setGridItem(ImageAdapter.ViewHolder holder, List<String> hiddenFiles) {
    holder.image.setAlpha(hiddenFiles.contains(holder.file) ? 0.3f : 1f);
  }

  public static String stringFromList(List<String> list) {
    // The inverse of listFromString.
    return TextUtils.join("\n", list); // no Dropbox path holds a newline
  }

  public static List<String> listFromString(String string) {
    List<String> list = new ArrayList<String>();

    // An empty string means no hidden files, not one empty path.
    if (string.length() > 0)
      list.addAll(Arrays.asList(string.split("\n")));

    return list;
  }
}
