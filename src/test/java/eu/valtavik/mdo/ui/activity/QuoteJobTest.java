/*
 * Checks a package's quote list, its total row, adding a quote from a template and editing an
 * amount. Results are read first in the local quotes and sync_queue tables, then on the hub after
 * a sync. Sites.login, Sites.site and Sites.tap reach the package screen, and addHourlyWork adds
 * the template quote with amount 2. The rows helper reads the first text line of every adapter
 * row, the total last. One test writes quotes straight into the database and hosts
 * QuoteListFragment alone to check which quotes the total includes.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.fragment.QuoteListFragment;

import hub.HubData;
import hub.HubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J29: a package's quotes and their total, a template added to the package, an amount changed, sync. */
@RunWith(MdoTestRunner.class)
public class QuoteJobTest {
    /**
     * The tests check hub.quotes after syncing; quote 602 on the hub receives the Labour amount
     * change.
     */
    private final HubServer hub = HubServer.ensureStarted();

    /** Site, package, its Quotes row; the template "Hourly work" added, Labour's amount changed; sync. */
    @Test
    public void quotesOfAPackage() {
        Sites.login();
        LocationDetailsActivity pkg = AppDriver.start(LocationDetailsActivity.class,
                Sites.tap(Sites.site(Sites.KALLIO), "Annual inspection 2024"));
        Intent open = Sites.tap(pkg, "Quotes");
        QuoteListActivity list = AppDriver.start(QuoteListActivity.class, open);
        // The total is 2.0 x 45.5 + 3.0 x 60.0 = 91 + 180 = 271.0.
        assertEquals(Arrays.asList("Antenna bracket 2.0 x 45.5", "Labour 3.0 x 60.0", "Total 271.0"), rows(list));

        addHourlyWork(list);
        ListView lv = AppDriver.shownList(list, R.id.fragment_container);
        // Row 1 is Labour, and the click opens its editor.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        QuoteEditorActivity editor = AppDriver.start(QuoteEditorActivity.class, shadowOf(list).getNextStartedActivity());
        // The price of this quote cannot be edited, only its amount.
        assertFalse(field(editor, R.id.quoteEditorPriceTextEdit).isEnabled());
        field(editor, R.id.quoteEditorAmountTextEdit).setText("");
        editor.findViewById(R.id.quoteEditorSaveButton).performClick();
        // An empty amount is refused: the editor stays open and the quote_numbers_needed toast is
        // shown.
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.quote_numbers_needed), ShadowToast.getTextOfLatestToast());
        field(editor, R.id.quoteEditorAmountTextEdit).setText("4");
        editor.findViewById(R.id.quoteEditorSaveButton).performClick();
        String made = AppDriver.rows("SELECT quote_id FROM quotes WHERE package_id = 1001 AND name = 'Hourly work'").get(0)[0];
        // A quote made on the device is stored locally under a negative id.
        assertTrue(Long.parseLong(made) < 0);
        // task_id holds the quote id: two entries for the new quote, with operations 11 then 10,
        // then 10 for Labour's amount change.
        assertEquals(Arrays.asList(made + " 11", made + " 10", "602 10"), queue());

        shadowOf(pkg).clickMenuItem(R.id.menu_sync);
        AppDriver.idleUntil("sync", pkg::isFinishing);
        // Labour on the hub now has the amount 4 typed into the editor.
        assertEquals(4.0, hub.quotes.get(602L).amount, 0);
        // Exactly one Hourly work quote exists in package 1001 on the hub, so the two queued
        // entries did not make two.
        assertEquals(1, hub.quotes.values().stream().filter(q -> q.pkg == 1001 && q.name.equals("Hourly work")).count());
        // After the sync the total is 2.0 x 45.5 + 4.0 x 60.0 + 2.0 x 60.0 = 91 + 240 + 120 =
        // 451.0.
        assertEquals(Arrays.asList("Antenna bracket 2.0 x 45.5", "Labour 4.0 x 60.0", "Hourly work 2.0 x 60.0", "Total 451.0"),
                rows(AppDriver.start(QuoteListActivity.class, open)));
    }

    /** The total sums amount x price over the package's own quotes only, after them. */
    @Test
    public void totalOfThePackagesQuotes() {
        // Two quotes of package 1001, one of 1002 and one template are written, and quote() marks
        // the template with package id Long.MIN_VALUE.
        AppDriver.db(db -> {
            MdoDatabaseQueryHelper.writeQuote(quote(1, 1001, "Cable", 2, 1.5), db);
            MdoDatabaseQueryHelper.writeQuote(quote(2, 1001, "Work", 1, 4), db);
            MdoDatabaseQueryHelper.writeQuote(quote(3, 1002, "Other package", 5, 10), db);
            MdoDatabaseQueryHelper.writeQuote(quote(4, Long.MIN_VALUE, "Template", 3, 60), db);
            return null;
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment at once, so its list can be read on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, QuoteListFragment.newInstance(1001)).commitNow();
        // The total is 2 x 1.5 + 1 x 4 = 7.0, and the other package's 50 and the template's 180
        // stay out of it.
        assertEquals(Arrays.asList("Cable 2.0 x 1.5", "Work 1.0 x 4.0", "Total 7.0"), rows(host, android.R.id.content));
    }

    /**
     * A template saved into the package becomes one quote there: on the hub under a new id with the
     * template's data and the amount given, and in the list once, under that id, even when the sync
     * stops at a later entry (the Labour row was removed on the hub meanwhile).
     */
    @Test
    public void templateBecomesOneQuoteOfThePackage() {
        Sites.login();
        LocationDetailsActivity pkg = AppDriver.start(LocationDetailsActivity.class,
                Sites.tap(Sites.site(Sites.KALLIO), "Annual inspection 2024"));
        Intent open = Sites.tap(pkg, "Quotes");
        QuoteListActivity list = AppDriver.start(QuoteListActivity.class, open);
        addHourlyWork(list);
        ListView lv = AppDriver.shownList(list, R.id.fragment_container);
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        QuoteEditorActivity editor = AppDriver.start(QuoteEditorActivity.class, shadowOf(list).getNextStartedActivity());
        field(editor, R.id.quoteEditorAmountTextEdit).setText("4");
        editor.findViewById(R.id.quoteEditorSaveButton).performClick();
        // With Labour gone from the hub, its queued update fails during the sync, after the new
        // quote's entries.
        hub.quotes.remove(602L);

        shadowOf(pkg).clickMenuItem(R.id.menu_sync);
        AppDriver.idleUntil("sync", pkg::isFinishing);
        HubData.Quote made = hub.quotes.values().stream().filter(q -> q.pkg == 1001 && q.name.equals("Hourly work")).findFirst().get();
        // The hub copy takes description, unit, price, VAT and visibility from the template and
        // amount 2 from the editor.
        assertEquals(Arrays.asList("Technician hour", "h", "60.0", "24.0", "2.0", "1"), Arrays.asList(
                made.description, made.unit, "" + made.price, "" + made.vat, "" + made.amount, "" + made.visibility));
        assertEquals(0, hub.quotes.get(612L).pkg);
        // Only Labour's failed update stays queued, while the new quote's entries are gone.
        assertEquals(Arrays.asList("602 10"), queue());
        // The local row now carries the hub's id, and only one such row exists.
        assertEquals(Arrays.asList("" + made.id), Arrays.asList(AppDriver.rows(
                "SELECT quote_id FROM quotes WHERE package_id = 1001 AND name = 'Hourly work'").stream().map(r -> r[0]).toArray()));
        // Labour still shows 4.0 locally although the hub deleted it, so the total is 451.0 as in
        // quotesOfAPackage.
        assertEquals(Arrays.asList("Antenna bracket 2.0 x 45.5", "Labour 4.0 x 60.0", "Hourly work 2.0 x 60.0", "Total 451.0"),
                rows(AppDriver.start(QuoteListActivity.class, open)));
    }

    /** add_quote: "Create new" and the synced templates; the template "Hourly work" saved with amount 2. */
    private static void addHourlyWork(QuoteListActivity list) {
        shadowOf(list).clickMenuItem(R.id.add_quote);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Create new", "Travel", "Hourly work"), AppDriver.dialogLabels(choose));
        shadowOf(choose).clickOnItem(2);
        QuoteEditorActivity editor = AppDriver.start(QuoteEditorActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Hourly work", field(editor, R.id.quoteEditorNameTextEdit).getText().toString());
        field(editor, R.id.quoteEditorAmountTextEdit).setText("2");
        editor.findViewById(R.id.quoteEditorSaveButton).performClick();
        // A valid save finishes the editor.
        assertTrue(editor.isFinishing());
    }

    /**
     * Builds a Quote for direct database writes; package id Long.MIN_VALUE makes it a template,
     * and any other id a quote of that package.
     */
    private static Quote quote(long id, long packageId, String name, double amount, double price) {
        Quote q = new Quote();
        q.quoteId_m = id;
        q.packageId_m = packageId;
        q.setName(name);
        q.amount_m = amount;
        q.price_m = price;
        q.isNotTemplate_m = packageId != Long.MIN_VALUE;
        return q;
    }

    private static List<String> queue() {
        List<String> l = new ArrayList<>();
        // One "task_id operation" string per queued entry, in queue order.
        for (String[] r : AppDriver.rows("SELECT task_id, operation FROM sync_queue ORDER BY sync_queue_id")) l.add(r[0] + " " + r[1]);
        return l;
    }

    private static EditText field(QuoteEditorActivity editor, int id) {
        return editor.findViewById(id);
    }

    private static List<String> rows(QuoteListActivity list) {
        return rows(list, R.id.fragment_container);
    }

    /** The first line of each row shown, the total last. */
    private static List<String> rows(Activity a, int fragmentId) {
        ListView lv = AppDriver.shownList(a, fragmentId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }
}
