/*
 * Maps store names to FileStore instances and passes load, completeness and readiness requests to
 * the named store. An unknown name throws nothing: it calls FinishActivity.launchWithError with a
 * Resources.NotFoundException, after which the query methods return false and loadGroup returns
 * without loading. The first store registered is kept as the current one.
 */
package fun.ralrovex.excerpts.data.resources;

import android.content.Context;
import android.content.res.Resources;

import fun.ralrovex.excerpts.FinishActivity;
import fun.ralrovex.excerpts.ViewUtils;

import java.util.HashMap;

public class ResourceRegistry {
  private HashMap<String, FileStore> groups;

  private Context context;

  private FileStore current;

  public ResourceRegistry(Context context) {
    this.context = context;

    this.groups = new HashMap<String, FileStore>();
  }

  public int groupCount() {
    return groups.size();
  }

  public FileStore getGroup(String name) {
    return groups.get(name);
  }

  /**
   * The store's own load gets the registry's context together with both callbacks.
   */
  public void loadGroup(String name, final ViewUtils.Callback success, final ViewUtils.Callback failure) {
    final FileStore store = groups.get(name);
    if (store == null) {
      FinishActivity.launchWithError(context, name, new Resources.NotFoundException(name));
      return;
    }

    store.load(context, success, failure);
  }

  public FileStore getCurrent() {
    return current;
  }

  public boolean isGroupComplete(String name) {
    FileStore store = groups.get(name);
    if (store == null) {
      FinishActivity.launchWithError(context, name, new Resources.NotFoundException(name));
      return false;
    }

    return store.isComplete();
  }

  public boolean isGroupReady(String name) {
    FileStore store = groups.get(name);
    if (store == null) {
      FinishActivity.launchWithError(context, name, new Resources.NotFoundException(name));
      return false;
    }

    return store.isReady();
  }

  /**
   * Stores are keyed by getName(), so registering "a" and then another "a" replaces the first and
   * leaves the size at 1, which moves current to the new store.
   */
  public void register(FileStore store) {
    groups.put(store.getName(), store);
    // The first registered store becomes the current one.
    if (groups.size() == 1) {
      current = store;
    }
  }
}
