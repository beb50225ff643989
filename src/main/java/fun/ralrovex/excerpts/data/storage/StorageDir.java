package fun.ralrovex.excerpts.data.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDir extends File {
  private StorageLocator locator;
  private String subdir;
  private String type;

  protected StorageDir(StorageLocator l, String s, String t) throws IllegalAccessException {
    // The base directory is resolved before any field is set, because the superclass constructor
    // must run first. The path stays fixed from then on.
    super(l.resolveDir(t), s);

    locator = l;
    subdir = s;
    type = t;

    // A constructed instance names a directory that existed or was created and was writable at
    // that moment. Otherwise IllegalAccessException is thrown.
    if (!exists()) {
      if (!mkdirs()) {
        throw new IllegalAccessException("Can't create a path `" + this + "`.");
      }
    }

    if (!isWritable()) {
      throw new IllegalAccessException("Path `" + this + "`` is not writable.");
    }
  }

  public StorageDir(String sub, String type, Context context) throws IllegalAccessException {
    this(new StorageLocator(context), sub, type);
  }

  public boolean isWritable() {
    return canWrite();
  }

  /**
   * Locator of base directories. Uses the public directory of the given type if it is
   * writable, else the root of external storage if it is writable, else the
   * application-specific directory of external storage if it is writable, else the
   * application-specific directory at internal storage.
   */
  protected static class StorageLocator {
    protected Context context;

    public StorageLocator(Context c) {
      context = c;
    }

    /**
     * Returns null when the public and root external directories are not writable and the context
     * is null.
     */
    public File resolveDir(String type) {
      File result;

      if (isPublicDirWritable(type)) {
        result = Environment.getExternalStoragePublicDirectory(type);
      } else {
        if (isExternalStorageWritable()) {
          result = Environment.getExternalStorageDirectory();
        } else if (context != null) {
          // If this returns null or the directory is not writable, the internal files directory is
          // used.
          File f = context.getExternalFilesDir(type);
          if (f != null && f.canWrite()) {
            result = f;
          } else {
            result = context.getFilesDir();
          }
        } else {
          result = null;
        }
      }

      return result;
    }

    public boolean isExternalStorageWritable() {
      File f = Environment.getExternalStorageDirectory();
      return f != null && f.canWrite();
    }

    public boolean isPublicDirWritable(String type) {
      File f = Environment.getExternalStoragePublicDirectory(type);
      return f != null && f.canWrite();
    }
  }
}
