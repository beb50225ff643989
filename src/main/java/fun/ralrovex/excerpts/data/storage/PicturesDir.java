/*
 * Resolves a writable subdirectory of the pictures directory, creating it if needed, on the base
 * that StorageDir picks.
 */
package fun.ralrovex.excerpts.data.storage;

import android.content.Context;
import android.os.Environment;

public class PicturesDir extends StorageDir {
  public PicturesDir(String sub, Context context) throws IllegalAccessException {
    super(
      sub,
      Environment.DIRECTORY_PICTURES,
      context
    );
  }
}
