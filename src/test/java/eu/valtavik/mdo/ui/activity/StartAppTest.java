/*
 * Starts the launcher activity with no stored login and checks that the dialog fragment tagged
 * "login" is showing with username, password and company fields. It then prints the screen title
 * and every visible text view or hint of the dialog, found by walking the view tree depth first.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** J1: the launcher activity starts and, with no login, shows the login dialog. Prints the screen. */
@RunWith(MdoTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherShowsLoginDialog() {
        // setup() takes the activity through create, start and resume, so the dialog it opens on
        // launch is already attached when the fragment is looked up.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("login");
        assertNotNull(login);
        assertTrue(login.getDialog().isShowing());
        View dialog = login.getDialog().getWindow().getDecorView();
        assertNotNull(dialog.findViewById(R.id.usernameTextBox));
        assertNotNull(dialog.findViewById(R.id.passwordTextBox));
        assertNotNull(dialog.findViewById(R.id.companyTextBox));
        System.out.println("Screen: " + activity.getTitle());
        print(dialog, "  ");
    }

    /**
     * Every printed line gets the same indent, so the output is a flat list; a view prints only
     * when it is visible and has text or a hint, but its children are visited either way.
     */
    private static void print(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String hint = v instanceof TextView && ((TextView) v).getHint() != null ? " hint=" + ((TextView) v).getHint() : "";
        if (v.getVisibility() == View.VISIBLE && (text.length() > 0 || hint.length() > 0))
            System.out.println(indent + v.getClass().getSimpleName() + text + hint);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
    }
}
