// Stand-in for the Dropbox SDK and server, which can't be had here: the account is the local
// folder named by the system property dropbox.root, read at each call.
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI {
  public static class Entry {
    public String path;
    public boolean isDir;
    public String mimeType;
    public List<Entry> contents = new ArrayList<Entry>();
  }

  /**
   * Here the folder's own Entry keeps a null path and isDir false, while the Dropbox SDK fills
   * these in.
   */
  public Entry metadata(String path) throws FileNotFoundException {
    Entry folder = new Entry();
    String[] names = file(path).list();

    if (names == null)
      throw new FileNotFoundException(path);

    for (String name : names) {
      Entry entry = new Entry();
      entry.path = new File(path, name).getPath();
      entry.isDir = file(entry.path).isDirectory();
      entry.mimeType = URLConnection.guessContentTypeFromName(name);
      folder.contents.add(entry);
    }

    return folder;
  }

  public InputStream getFileStream(String path) throws IOException {
    return new FileInputStream(file(path));
  }

  /** A JPEG of the photo scaled to fit in size x size. */
  public InputStream getThumbnailStream(String path, int size) throws IOException {
    Bitmap bitmap = BitmapFactory.decodeFile(file(path).getPath());
    float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
        Math.max(1, (int) (bitmap.getHeight() * scale)), true).compress(Bitmap.CompressFormat.JPEG, 90, out);
    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * Gives a local file URI, not a Dropbox server link as the SDK does.
   */
  public String media(String path) {
    return file(path).toURI().toString();
  }

  private static File file(String path) {
    return new File(System.getProperty("dropbox.root", "."), path);
  }
}
