/*
 * Resolves one module's title, notes and season images by building resource names from the module
 * uid and looking them up through ViewUtils.getIdentifier.
 */
package fun.ralrovex.excerpts;

import android.content.Context;

class ExcerptResources {

  private Context context;
  private String uid;

  ExcerptResources(Context context, String uid) {
    this.context = context;
    this.uid = uid;
  }

  /**
   * The uid is appended: title with uid x7 looks up the string named title_x7.
   */
  private String getLocalizedString(String idName) {
    String name = idName + "_" + uid;
    int id = ViewUtils.getIdentifier(context, "string", name);
    return context.getResources().getString(id);
  }

  /**
   * Here the uid comes first: uid x7 and season winter give the drawable x7_winter.
   */
  int getImageResourceId(String season) {
    String name = uid + "_" + season;
    return ViewUtils.getIdentifier(context, "drawable", name);
  }

  String getDescription() {
    return getLocalizedString("description");
  }

  /**
   * Looks up the string array named notes_ plus the uid.
   */
  String[] getNotes() {
    String name = "notes_" + uid;
    int id = ViewUtils.getIdentifier(context, "array", name);
    return context.getResources().getStringArray(id);
  }

  String getTitle() {
    return getLocalizedString("title");
  }

  String getUid() {
    return uid;
  }

}
