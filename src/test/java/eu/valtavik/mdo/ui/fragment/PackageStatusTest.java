/*
 * Checks how package statuses are shown and set, through LocationDetailsActivity's status button
 * and the package rows' icons, against company 7 on the hub. The first test edits the company's
 * custom statuses before login, so the app loads data that already carries the edits, and then
 * checks the icons and the status dialog under the Finnish locale. The second test clears the
 * custom statuses and picks each default label in turn. After each pick it checks the button and
 * the locally stored state, then syncs to check the status code the hub received.
 */
package eu.valtavik.mdo.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Stateful.State;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;
import eu.valtavik.mdo.ui.activity.PackageListActivity;

import hub.HubData;
import hub.HubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The package status rules of PackageDetailsFragment and the package rows (ItemListAdapter). */
@RunWith(MdoTestRunner.class)
public class PackageStatusTest {
    private final HubServer hub = HubServer.ensureStarted();

    /**
     * Opens site 3's details with the package id as both parent item and package. It idles until
     * the button reads the expected label, so later clicks act on a loaded screen, and then
     * returns the button.
     */
    private static TextView statusButton(long packageId, String shown) {
        Activity details = AppDriver.start(LocationDetailsActivity.class, new Intent(AppDriver.app(), LocationDetailsActivity.class)
                .putExtra("arena_id", 3L).putExtra("parent_item_id", packageId).putExtra("package_id", packageId));
        TextView button = details.findViewById(R.id.packageDetailsStatusButton);
        AppDriver.idleUntil(shown, () -> shown.contentEquals(button.getText()));
        return button;
    }

    /**
     * Reads, through the shadow, the drawable resource id set on the named row's status icon, so
     * it can be compared with R.drawable constants.
     */
    private static int icon(ListView rows, String name) {
        ImageView icon = AppDriver.rowWith(rows, name).findViewById(R.id.itemStatusIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Custom statuses (ids over 100) show in the display language, listed by their order; flags pick the icon. */
    @Test
    @Config(qualifiers = "fi")
    public void customStatusesOver100ShowInTheDisplayLanguageByOrder() {
        hub.companies.get(7L).statuses.get(0).flags = 2;     // 101 "Odottaa osia": the finished icon
        hub.companies.get(7L).statuses.get(2).order = 0;     // 103 "Keskeytetty" first
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        ListView rows = AppDriver.shownList(AppDriver.start(PackageListActivity.class,
                new Intent(AppDriver.app(), PackageListActivity.class)), R.id.package_list_fragment);
        assertEquals(R.drawable.ic_status_finished, icon(rows, "Battery replacement"));    // custom 101, state ongoing
        assertEquals(R.drawable.ic_status_waiting, icon(rows, "Annual inspection 2024"));  // no custom status

        // Package 1001001 has no custom status, so its button shows the default label.
        statusButton(1001001L, "Not started");
        // Package 1001002 has custom status 101, so its button shows that status's Finnish name.
        // The dialog lists the custom statuses by their order field, so 103, given order 0 above,
        // comes first.
        statusButton(1001002L, "Odottaa osia").performClick();
        assertEquals(Arrays.asList("Keskeytetty", "Odottaa osia", "Valmis tarkastettavaksi"),
                AppDriver.dialogLabels(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Without custom statuses the button lists package_statuses, whose index is the state code the hub takes. */
    @Test
    public void packageStatusIndexIsTheStateCode() {
        // With no company statuses, no item is sent with a status-ext entry, so the button falls
        // back to the package_statuses labels.
        hub.companies.get(7L).statuses.clear();
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        TextView button = statusButton(1001001L, "Not started");
        List<String> labels = Arrays.asList("Not started", "Ongoing", "Cancelled", "Waiting for approval", "Completed");
        List<State> states = Arrays.asList(State.NOT_STARTED, State.ONGOING, State.ABORTED,
                State.WAITING_FOR_APPROVAL, State.COMPLETED);
        // Each pass opens the dialog, picks label i, and checks both the button text and the state
        // saved locally, so index i must map to states[i]. For example, i = 2 picks Cancelled and
        // must store ABORTED.
        for (int i = 0; i < labels.size(); i++) {
            button.performClick();
            assertEquals(labels, AppDriver.dialogLabels(ShadowAlertDialog.getLatestAlertDialog()));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(labels.get(i), button.getText().toString());
            assertEquals(states.get(i), AppDriver.db(db -> MdoDatabaseQueryHelper.readItem(1001001L, 11, db)).getState());
        }
        Activity details = (Activity) button.getContext();
        // The last pick was Completed (index 4), so the sync must send status 4. The activity
        // finishing is the sign that the sync is done.
        shadowOf(details).clickMenuItem(R.id.menu_sync);
        AppDriver.idleUntil("sync", details::isFinishing);
        HubData.Item annual = hub.items.get(1001001L);
        assertEquals(4, annual.status);
        assertTrue(annual.realStart > 0 && annual.realEnd > 0);     // the hub took 1 as ongoing, 4 as completed
    }
}
