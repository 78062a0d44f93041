// Host helper: finds what the user sees on a screen, as a finger would, by its text.
package host;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class Screen {

    /** The first shown TextView (in layout order) whose text is text; fails when none is. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The same, within the shown views under root. */
    public static TextView find(View root, String text) {
        TextView found = lookUp(root, text);
        if (found == null) {
            throw new AssertionError("\"" + text + "\" not shown");
        }
        return found;
    }

    /** Whether a shown TextView under root has that text. */
    public static boolean shows(View root, String text) {
        return lookUp(root, text) != null;
    }

    /** Chooses the entry showing text in the popup menu (or list popup) the activity shows. */
    public static void choose(Activity activity, String text) {
        Wait.until(2000, () -> popupItem(activity, text) != null);
        View item = popupItem(activity, text);
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static View popupItem(Activity activity, String text) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            TextView found = lookUp(windows.get(i), text);
            if (found != null && found.getParent() != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView lookUp(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = lookUp(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (the child of the nearest RecyclerView or ListView) that holds the view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the list row that shows text. */
    public static void tapRow(Activity activity, String text) {
        row(find(activity, text)).performClick();
    }

    /** Long-presses the list row that shows text. */
    public static void pressRow(Activity activity, String text) {
        row(find(activity, text)).performLongClick();
    }
}
