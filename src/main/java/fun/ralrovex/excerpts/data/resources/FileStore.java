/*
 * Keeps named lists of file names in memory and reads, writes and deletes files under a directory
 * supplied by a subclass. Each path is getDirectory() with the file name appended directly, so the
 * subclass's directory string must already end with a separator. Subclasses fill the map through
 * putEntry during load and flag the store with setReady. isComplete walks the entry keys through
 * hasFile, which opens each one with openFile.
 */
package fun.ralrovex.excerpts.data.resources;

import android.content.Context;

import app.logging.LogFacade;
import fun.ralrovex.excerpts.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public abstract class FileStore {
  private HashMap<String, String[]> entries;

  private String name;

  private boolean ready;

  public FileStore(String n) {
    name = n;
    entries = new HashMap<String, String[]>();
    ready = false;
  }

  public int groupCount() {
    return entries.size();
  }

  abstract public void load(Context context,
                             final ViewUtils.Callback success,
                             final ViewUtils.Callback failure);

  /**
   * Any existing file of that name is removed first, then the whole source stream is copied into a
   * new file at the same path.
   */
  public void storeFile(InputStream source, String filename) throws IOException {
    String path = getDirectory() + filename;

    deleteFile(filename);
    LogFacade.debug("memorizeFile() from InputStream %s", path);
    File file = new File(path);
    OutputStream destination = new FileOutputStream(file);

    ViewUtils.copy(source, destination);
  }

  public void deleteFile(String filename) {
    String path = getDirectory() + filename;
    LogFacade.debug("forgetFile() %s", path);
    final File file = new File(path);
    // Nothing is done when the file is absent; the result of delete() is not checked.
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * A second call with the same name replaces the earlier list.
   */
  public void putEntry(String name, String[] list) {
    entries.put(name, list);
  }

  protected void setReady(boolean v) {
    ready = v;
  }

  /**
   * Sums the lengths of all lists, e.g. lists of 3 and 2 names give 5; an empty store gives 0.
   */
  public int fileCount() {
    int result = 0;
    Collection<String[]> values = entries.values();
    for (String[] value: values) {
      result += value.length;
    }

    return result;
  }

  public boolean hasFile(String path) {
    // A file counts as present only if it can be opened for reading. The stream is closed again.
    try (InputStream stream = openFile(path)) {
      return (stream != null);
    } catch (IOException ex) {
      return true; // Only closing failed, so the file was opened.
    }
  }

  /**
   * Returns an open stream that the caller has to close, or null when the file cannot be opened
   * for reading.
   */
  public InputStream openFile(String filename) {
    String path = getDirectory() + filename;
    LogFacade.debug("rememberFile() %s", path);
    File file = new File(path);

    InputStream result;
    try {
      result = new FileInputStream(file);
    } catch (FileNotFoundException ex) {
      result = null;
    }

    return result;
  }

  /**
   * Deletes one file per entry key, not the names held in each list; the map itself is left
   * unchanged.
   */
  public void clearFiles() {
    Set<String> filenames = entries.keySet();
    for(String filename: filenames) {
      deleteFile(filename);
    }
  }

  abstract public int getVersion();

  public HashMap<String, String[]> getEntries() {
    return entries;
  }

  public String getName() {
    return name;
  }

  abstract public String getDirectory();

  /**
   * An empty store counts as complete, since no key is checked; the loop stops at the first key
   * whose file cannot be opened.
   */
  public boolean isComplete() {
    Set<String> filenames = entries.keySet();
    for(String filename: filenames) {
      if (!hasFile(filename)) {
        return false;
      }
    }

    return true;
  }

  public boolean isReady() {
    return ready;
  }
}
