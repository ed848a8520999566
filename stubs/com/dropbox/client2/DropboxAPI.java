// Stand-in for the Dropbox SDK and its server, neither of which can be had here: the account is
// the local folder named by the system property dropbox.root.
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

  // A folder's entry with its contents.
  public Entry metadata(String path) throws FileNotFoundException {
    String[] names = file(path).list();

    if (names == null)
      throw new FileNotFoundException(path);

    Entry folder = new Entry();
    folder.path = path;
    folder.isDir = true;

    for (String name : names) {
      Entry entry = new Entry();
      entry.path = (path.endsWith("/") ? path : path + "/") + name;
      entry.isDir = file(entry.path).isDirectory();
      entry.mimeType = URLConnection.guessContentTypeFromName(name);
      folder.contents.add(entry);
    }

    return folder;
  }

  public InputStream getFileStream(String path) throws IOException {
    return new FileInputStream(file(path));
  }

  // A JPEG of the photo scaled to fit in size x size.
  public InputStream getThumbnailStream(String path, int size) throws IOException {
    Bitmap bitmap = BitmapFactory.decodeFile(file(path).getPath());

    if (bitmap == null)
      throw new IOException("Not an image: " + path);

    float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
    Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
    return new ByteArrayInputStream(out.toByteArray());
  }

  // A link the receiver can open.
  public String media(String path) {
    return file(path).toURI().toString();
  }

  // read at each call, so that a run or a test can point the account at another folder
  private static File file(String path) {
    return new File(System.getProperty("dropbox.root", "."), path);
  }
}
