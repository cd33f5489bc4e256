/*
 * Exercises the package list and the package details screen through Robolectric, reading results
 * from list rows, dialogs, the local sync_queue table and the hub's items. Two tests control when
 * background reads finish. One uses AppDriver.whileTasksWait; the other replaces the AsyncTask
 * executor so the details fragment's read is held and run only after its screen is destroyed. The
 * status test changes two packages' statuses, checks the queued rows in order, then syncs and
 * checks what the hub stored.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.fragment.PackageDetailsFragment;

import hub.HubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J16 package list, J17 package details and status. */
@RunWith(MdoTestRunner.class)
public class PackageJobTest {
    /**
     * The tests read the hub's items, both for expected row values and after syncing.
     */
    private final HubServer hub = HubServer.ensureStarted();

    @Test
    public void packageListShowsPackagesOfAllSitesAndATapOpensOne() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Dashboard button 1 opens the site list; null stands for the clicked view here.
        dash.onButton1Clicked(null);
        LocationListActivity sites = AppDriver.start(LocationListActivity.class, shadowOf(dash).getNextStartedActivity());
        shadowOf(sites).clickMenuItem(R.id.menu_package_view);
        PackageListActivity list = AppDriver.start(PackageListActivity.class, shadowOf(sites).getNextStartedActivity());
        ListView rows = AppDriver.shownList(list, R.id.package_list_fragment);

        // The list spans all sites, so it holds three packages from more than one site.
        assertEquals(3, rows.getChildCount());
        AppDriver.rowWith(rows, "Espoo Tower");
        View battery = AppDriver.rowWith(rows, "Battery replacement");
        assertEquals("Kallio Base Station", ((TextView) battery.findViewById(R.id.itemSiteNameLabel)).getText());
        // The expected deadline is formatted from hub item 1001002's Unix time with the same Utils
        // call the screen uses.
        assertEquals(Utils.unixTimeToLocalizedString(AppDriver.app(), hub.items.get(1001002L).deadline),
                ((TextView) battery.findViewById(R.id.itemDeadlineLabel)).getText());
        ProgressBar mandatory = battery.findViewById(R.id.requiredTasksBar);
        // The bar's progress and max are read as "done/all", so one of two mandatory tasks is
        // done.
        assertEquals("1/2", mandatory.getProgress() + "/" + mandatory.getMax());
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.ic_status_waiting, shadowOf(((ImageView) battery.findViewById(R.id.itemStatusIcon))
                .getDrawable()).getCreatedFromResId());

        shadowOf(list).clickMenuItem(R.id.menu_show_map);
        // Each menu item starts its own screen, which is checked by the started intent's class
        // name.
        assertEquals(LocationMap.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_site_view);
        assertEquals(LocationListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        battery.performClick();
        LocationDetailsActivity details = AppDriver.start(LocationDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        TextView title = details.findViewById(R.id.packageDetailsTitleLabel);
        // The details load in the background, so the title is polled until it shows the package
        // name.
        AppDriver.idleUntil("package details", () -> "Battery replacement".contentEquals(title.getText()));
    }

    /** The list read again keeps its shown rows until the new ones are in; a list left before its read ends closes. */
    @Test
    public void packageListReadAgainKeepsItsRowsTillTheNewOnesAreIn() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        Intent open = new Intent(AppDriver.app(), PackageListActivity.class);
        // A list screen is created and destroyed while its read waits; idling afterwards lets that
        // read end on a screen already gone, which must not fail.
        AppDriver.whileTasksWait(() -> Robolectric.buildActivity(PackageListActivity.class, open).setup().pause().stop().destroy());
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<PackageListActivity> list = Robolectric.buildActivity(PackageListActivity.class, open).setup();
        ListView rows = AppDriver.shownList(list.get(), R.id.package_list_fragment);
        AppDriver.rowWith(rows, "Annual inspection 2024").performLongClick();
        // The package leaves the list once the list is read again, so three rows become two.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);        // Completed: off the list
        // Pausing and resuming starts a new read while tasks wait, and the old three rows stay
        // shown meanwhile.
        AppDriver.whileTasksWait(() -> list.pause().resume());
        // Row 2 exists only because the old rows were kept, and tapping it still opens the
        // details.
        rows.getChildAt(2).performClick();
        assertEquals(LocationDetailsActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // When the read ends, the adapter holds the two packages left.
        assertEquals(2, rows.getAdapter().getCount());
    }

    /** J17 while the details' read still runs: the status button waits for it, and leaving the screen is safe. */
    @Test
    public void packageDetailsBeforeTheirReadEnds() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        List<Runnable> held = new ArrayList<>();
        AtomicInteger running = new AtomicInteger();
        // The details' own read waits in held; the screen's other reads run as usual.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // A task is held when any frame of the submitting call's stack belongs to
            // PackageDetailsFragment or a class nested in it, since those names start with its
            // name.
            if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getClassName().startsWith(PackageDetailsFragment.class.getName()))) {
                held.add(r);
                return;
            }
            // running counts the other tasks until they finish on the serial executor, so the test
            // can wait for them.
            running.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { r.run(); running.decrementAndGet(); });
        });
        PackageListActivity list = AppDriver.start(PackageListActivity.class, new Intent(AppDriver.app(), PackageListActivity.class));
        AppDriver.rowWith(AppDriver.shownList(list, R.id.package_list_fragment), "Battery replacement").performClick();
        ActivityController<LocationDetailsActivity> details = Robolectric.buildActivity(LocationDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // The dialog shown before the tap, so a new dialog opened by the tap can be told apart
        // from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        details.get().findViewById(R.id.packageDetailsStatusButton).performClick();
        // If the status list opened, the first status is picked; if it did not, the button is
        // waiting for the held read.
        if (ShadowAlertDialog.getLatestAlertDialog() != before) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.idleUntil("the screen's other reads", () -> running.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed before its own read has run.
        details.pause().stop().destroy();
        held.forEach(Runnable::run);
        // Operation 3 is the code both status changes are queued with in
        // packageStatusChangesGoToTheHubOnSync, so no status change may be queued here.
        assertEquals(0, AppDriver.rows("SELECT * FROM sync_queue WHERE operation = 3").size());
    }

    @Test
    public void packageStatusChangesGoToTheHubOnSync() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        PackageListActivity list = AppDriver.start(PackageListActivity.class, new Intent(AppDriver.app(), PackageListActivity.class));
        ListView rows = AppDriver.shownList(list, R.id.package_list_fragment);
        AppDriver.longPress(AppDriver.rowWith(rows, "Annual inspection 2024"));
        // Nothing was started, so the long press did not also count as a tap.
        assertNull("the long press does not also open the package", shadowOf(list).getNextStartedActivity());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);        // Cancelled
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Asiakas perui", "Ei pääsyä kohteeseen"), AppDriver.dialogLabels(reasons));
        // Reason index 1 reaches the hub as cancellationReason 2, as checked after the sync.
        shadowOf(reasons).clickOnItem(1);

        AppDriver.rowWith(rows, "Antenna alignment").performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        LocationDetailsActivity details = AppDriver.start(LocationDetailsActivity.class, open);
        details.findViewById(R.id.packageDetailsHeaderContainer).performClick();
        // Tapping the header collapses the section.
        assertEquals(View.GONE, details.findViewById(R.id.packageDetailsCollapsableContainer).getVisibility());
        // A freshly started screen is still collapsed, so the state outlives the activity.
        details = AppDriver.start(LocationDetailsActivity.class, open);
        assertEquals(View.GONE, details.findViewById(R.id.packageDetailsCollapsableContainer).getVisibility());
        details.findViewById(R.id.packageDetailsHeaderContainer).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.packageDetailsCollapsableContainer).getVisibility());

        TextView status = details.findViewById(R.id.packageDetailsStatusButton);
        // The status comes from a background read, so the button text is polled until it shows.
        AppDriver.idleUntil("package status", () -> "Not started".contentEquals(status.getText()));
        status.performClick();
        AlertDialog statuses = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Waiting for parts", "Ready for review", "Interrupted"), AppDriver.dialogLabels(statuses));
        shadowOf(statuses).clickOnItem(2);
        assertEquals("Interrupted", status.getText().toString());
        // The queued rows, in sync_queue_id order and flattened as item, operation, response, are
        // the cancel of 1001001 with 2, then 1001003 with 103, both under operation 3.
        assertArrayEquals(new String[] {"1001001", "3", "2", "1001003", "3", "103"},
                AppDriver.rows("SELECT item_id, operation, response FROM sync_queue ORDER BY sync_queue_id")
                        .stream().flatMap(Arrays::stream).toArray());

        shadowOf(details).clickMenuItem(R.id.menu_sync);
        // The sync ends by finishing the screen, so isFinishing marks it done.
        AppDriver.idleUntil("sync", details::isFinishing);
        assertEquals(2, hub.items.get(1001001L).status);
        assertEquals(2, hub.items.get(1001001L).cancellationReason);
        // "Interrupted" arrives on the hub as customStatus 103, the response queued for 1001003.
        assertEquals(103, hub.items.get(1001003L).customStatus);
    }
}
