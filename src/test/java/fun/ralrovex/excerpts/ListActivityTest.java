package fun.ralrovex.excerpts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActivityTest {
    @Before
    public void setUp() {
        TestSupport.resetApp(RuntimeEnvironment.getApplication(), "en");
    }

    @Test
    public void launcherShowsOneRowPerModuleWithItsTitleAndDescription() throws Exception {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        TestSupport.idle();

        ListView list = activity.findViewById(R.id.list);
        String[] uids = activity.getResources().getStringArray(R.array.uids);
        assertEquals(uids.length, list.getChildCount());
        for (int i = 0; i < uids.length; i++) {
            View row = list.getChildAt(i);
            ExcerptResources module = new ExcerptResources(activity, uids[i]);
            assertEquals(uids[i], ((TextView) row.findViewById(R.id.list_row_uid)).getText());
            assertEquals(module.getTitle(), ((TextView) row.findViewById(R.id.list_row_title)).getText());
            assertEquals(module.getDescription(), ((TextView) row.findViewById(R.id.list_row_description)).getText());
            assertEquals(View.VISIBLE, row.findViewById(R.id.list_row_title).getVisibility());
        }
    }
}
