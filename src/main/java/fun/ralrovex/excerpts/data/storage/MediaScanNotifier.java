/*
 * Asks the system media scanner to index one file: the constructor connects, the connected
 * callback requests a scan of the file's absolute path, and the completion callback disconnects.
 * Creating an instance starts the whole sequence.
 */
package fun.ralrovex.excerpts.data.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.logging.LogFacade;

import java.io.File;

public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
  private File file;
  private MediaScannerConnection connection;

  public MediaScanNotifier(Context context, File f) {
    file = f;

    connection = new MediaScannerConnection(context, this);
    connection.connect();
  }

  @Override
  public void onMediaScannerConnected() {
    LogFacade.debug("onMediaScannerConnected() file %s", file.getAbsolutePath());
    // A null MIME type lets the scanner infer the type from the file extension.
    connection.scanFile(file.getAbsolutePath(), null);
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    LogFacade.debug("onScanCompleted() path %s", path);
    connection.disconnect();
  }
}
