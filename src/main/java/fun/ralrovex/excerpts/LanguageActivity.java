/*
 * Language picker that BaseActivity.onSelectLanguage starts for a result. Each button maps to a
 * language code, which is returned under the language_selected extra with RESULT_OK.
 */
package fun.ralrovex.excerpts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.logging.LogFacade;

public
class LanguageActivity extends BaseActivity
{
  @Override
  protected
  void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.language_activity);
  }


  /**
   * Return the selected language to the calling activity.
   */
  public
  void onSelect (View view)
  {
    String language;

    int id = view.getId ();
    if (id == R.id.btn_en)
    {
      LogFacade.debug ("onSelect() id %s", this.getString (R.string.language_en));
      language = "en";
    }
    else if (id == R.id.btn_ru)
    {
      LogFacade.debug ("onSelect() id %s", this.getString (R.string.language_ru));
      language = "ru";
    }
    else
    {
      // An unknown button sets no result and opens FinishActivity with the error instead.
      Exception ex = new IllegalArgumentException ("Unrecognized view ID for language.");
      FinishActivity.launchWithError (this, "", ex);
      return;
    }

    Intent intentOut = new Intent ();
    intentOut.putExtra ("language_selected", language);
    setResult (RESULT_OK, intentOut);
    finish ();
  }
}
