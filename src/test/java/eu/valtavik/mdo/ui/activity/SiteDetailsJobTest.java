/*
 * Drives LocationDetailsActivity against the hub server. It covers opening levels from the site
 * list, moving a site with the location picker, starting navigation and fetching the site details
 * item. Where a test needs other data, it changes the hub's data first, then logs in so the sync
 * copies that data into the database. It then starts activities from the intents that taps and
 * menu clicks produce. Helpers from Sites read a level's rows as text and tap a row by its text,
 * returning the started intent.
 */
package eu.valtavik.mdo.ui.activity;

import static eu.valtavik.mdo.ui.activity.Sites.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import hub.HubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 site details, J11 move a site, J12 navigate, J13 the site details item. */
@RunWith(MdoTestRunner.class)
public class SiteDetailsJobTest {
    /**
     * Tests edit the hub's items, tasks and sites in place before logging in, and read hub.actions
     * to count the requests it answered.
     */
    final HubServer hub = HubServer.ensureStarted();

    /** Espoo Tower loses its address and coordinates, Tampere Hub its coordinates. */
    static void unplaceSites() {
        // Empty strings clear each field on the hub; this must run before login so the sync stores
        // the sites unplaced. Espoo then has neither address nor position, Tampere keeps only its
        // address, and Kallio keeps both, which gives the navigate test its three cases.
        for (String f : new String[] {"Address", "Zipcode", "City", "Country", "WGS-84 Lat", "WGS-84 Lon"})
            hubField(ESPOO, f, "");
        hubField(TAMPERE, "WGS-84 Lat", "");
        hubField(TAMPERE, "WGS-84 Lon", "");
    }

    @Test
    public void detailsGoDownALevelPerTapAndUpAgain() {
        LocationListActivity list = AppDriver.start(LocationListActivity.class, openSites());
        ListView sites = list.findViewById(android.R.id.list);
        AppDriver.idleUntil("sites", () -> sites.getAdapter() != null);
        // Position 2 is Kallio Base Station in the list's order (Espoo, Tampere, Kallio); the row
        // view may be null here.
        sites.performItemClick(null, 2, 0);
        LocationDetailsActivity top = next(LocationDetailsActivity.class);
        assertEquals("Kallio Base Station", text(top, R.id.location_details_site_name_label));
        assertEquals("Fleminginkatu 12\n00530 Helsinki\nFinland", text(top, R.id.location_details_site_address_label));
        assertEquals("Rooftop mast, key at the janitor", text(top, R.id.location_details_site_desc_label));
        assertEquals(List.of("Tickets", "Annual inspection 2024", "Battery replacement"), rows(top));
        // The Tickets row opens a list flagged with isTickets, not another level.
        assertTrue(tap(top, "Tickets").getBooleanExtra("isTickets", false));

        LocationDetailsActivity pkg = AppDriver.start(LocationDetailsActivity.class, tap(top, "Annual inspection 2024"));
        AppDriver.idleUntil("the package's details", () -> "Annual inspection 2024".equals(text(pkg, R.id.packageDetailsTitleLabel)));
        // The attachment container's text-file button shows a count label, which must read 1 for
        // the package's one text file.
        View textFiles = pkg.findViewById(R.id.attachment_container).findViewById(R.id.mimeButtonText);
        assertTrue("the package's text file", shown(textFiles));
        assertEquals("1", ((TextView) textFiles.findViewById(R.id.attachmentIconNumberLabel)).getText().toString());
        // At package level the first row is the package itself in brackets, then Quotes, then the
        // package's items.
        assertEquals(List.of("[ Annual inspection 2024 ]", "Quotes", "Mast", "Safety tally"), rows(pkg));
        assertEquals("EditItemActivity", cls(tap(pkg, "[ Annual inspection 2024 ]")));
        assertEquals("TrActivity", cls(tap(pkg, "Safety tally")));
        Intent quotes = tap(pkg, "Quotes");
        assertEquals("QuoteListActivity", cls(quotes));
        assertEquals(1001, quotes.getLongExtra("package_id", 0));
        // the package level restored after the app's process was ended keeps its package
        Bundle saved = new Bundle();
        // State is saved from one fresh activity and handed to another through setup(saved), as
        // after the process ends; the restored level must still pass the package id on.
        Robolectric.buildActivity(LocationDetailsActivity.class, pkg.getIntent()).setup().saveInstanceState(saved);
        LocationDetailsActivity restored = Robolectric.buildActivity(LocationDetailsActivity.class, pkg.getIntent()).setup(saved).get();
        assertEquals(1001, tap(restored, "Quotes").getLongExtra("package_id", 0));

        ActivityController<LocationDetailsActivity> mast =
                Robolectric.buildActivity(LocationDetailsActivity.class, tap(pkg, "Mast")).setup();
        assertEquals(List.of("[ Mast ]", "Antenna A"), rows(mast.get()));
        // recreate() rebuilds the activity as on a configuration change, so the parent ids must
        // survive it before Home is pressed.
        mast.recreate();
        shadowOf(mast.get()).clickMenuItem(android.R.id.home);
        Intent up = next();
        // Up from an item level goes to its package: parent and package id are both PACKAGE.
        assertEquals(PACKAGE, up.getLongExtra("parent_item_id", -1));
        assertEquals(PACKAGE, up.getLongExtra("package_id", -1));

        shadowOf(pkg).clickMenuItem(android.R.id.home);
        // Up from the package level sets the parent to 0, the site's top level; Up from the top
        // goes back to the site list.
        assertEquals(0, next().getLongExtra("parent_item_id", -1));
        shadowOf(top).clickMenuItem(android.R.id.home);
        assertEquals("LocationListActivity", cls(next()));
        // Back on a package level finishes it instead of starting its parent.
        pkg.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(pkg.isFinishing());
    }

    /** Item lists read at the same time show their own rows; a site left before its read ends closes. */
    @Test
    public void itemListsReadTogetherShowTheirOwnRows() {
        login();
        Intent kallio = new Intent(AppDriver.app(), LocationDetailsActivity.class).putExtra("arena_id", KALLIO);
        LocationDetailsActivity[] top = new LocationDetailsActivity[1];
        // With background tasks held, three reads overlap: one whose activity is destroyed before
        // its read ends, a top level and a package level. The top level must show only its own
        // rows afterwards.
        AppDriver.whileTasksWait(() -> {
            Robolectric.buildActivity(LocationDetailsActivity.class, kallio).setup().pause().stop().destroy();
            top[0] = AppDriver.start(LocationDetailsActivity.class, kallio);
            AppDriver.start(LocationDetailsActivity.class, new Intent(kallio).putExtra("parent_item_id", PACKAGE).putExtra("package_id", PACKAGE));
        });
        assertEquals(List.of("Tickets", "Annual inspection 2024", "Battery replacement"), rows(top[0]));
    }

    /** A row that last showed a package, shown again for the Tickets row; a level with a Quotes row. */
    @Test
    public void reusedRowsShowOnlyTheirOwnRow() {
        login();
        LocationDetailsActivity kallio = site(KALLIO);
        ListView lv = AppDriver.shownList(kallio, R.id.list_container);
        // Passing the package's row as convertView reuses it for position 0, Tickets; its deadline
        // and site labels must be hidden again, and a long press must open no status dialog.
        View tickets = lv.getAdapter().getView(0, AppDriver.rowWith(lv, "Annual inspection 2024"), lv);
        assertFalse("the package's deadline", shown(tickets.findViewById(R.id.itemDeadlineLabel)));
        assertFalse("the package's site name", shown(tickets.findViewById(R.id.itemSiteNameLabel)));
        // The latest dialog is kept for comparison, since getLatestAlertDialog still returns
        // earlier dialogs.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tickets.performLongClick();
        assertSame("no package status dialog", before, ShadowAlertDialog.getLatestAlertDialog());

        ListView pkg = items(AppDriver.start(LocationDetailsActivity.class, tap(kallio, "Annual inspection 2024")));
        // Different view types keep the adapter from handing a Quotes row to Mast as its
        // convertView.
        assertNotEquals("Quotes and Mast rows take different layouts",
                pkg.getAdapter().getItemViewType(1), pkg.getAdapter().getItemViewType(2));
    }

    @Test
    public void aOneCharacterConditionShowsItsItem() {
        // Sets the item's first condition value and the task's response to the same one-character
        // value on the hub before login, so the condition holds and its item must be listed.
        hub.items.get(20004L).forValues.set(0, "3");
        hub.tasks.get(30005L).response = "3";
        login();
        LocationDetailsActivity pkg = AppDriver.start(LocationDetailsActivity.class, tap(site(KALLIO), "Annual inspection 2024"));
        assertTrue(rows(pkg).contains("Broken antenna report"));
    }

    @Test
    public void moveSiteSendsThePickedPointAndStoresIt() {
        // Kallio keeps its coordinates and Espoo has none, so the picker opens once with a marker
        // and once empty.
        unplaceSites();
        login();
        LocationDetailsActivity kallio = site(KALLIO);
        shadowOf(kallio).clickMenuItem(R.id.action_update_location);
        IntentForResult pick = shadowOf(kallio).getNextStartedActivityForResult();
        List<LatLng> given = pick.intent.getParcelableArrayListExtra("locations");
        // The picker receives the site's current position in the "locations" list.
        assertEquals(60.1841, given.get(0).latitude, 0);
        LocationPickerV2 picker = AppDriver.start(LocationPickerV2.class, pick.intent);
        // Before permission is granted there is no map, so confirming only shows the not-set
        // toast.
        shadowOf(picker).clickMenuItem(R.id.menu_confirm_location);    // no map yet: location not granted
        assertEquals(picker.getString(R.string.location_not_set), ShadowToast.getTextOfLatestToast());
        GoogleMap map = grantAndShow(picker);
        assertEquals(1, map.getMarkers().size());
        shadowOf(picker).clickMenuItem(R.id.menu_edit_location);
        // Edit mode is switched on first so a map click moves the marker, here to 60.19, 24.96.
        map.getOnMapClickListener().onMapClick(new LatLng(60.19, 24.96));
        shadowOf(picker).clickMenuItem(R.id.menu_confirm_location);
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the details screen as the framework would; the screen
        // then stores it and sends it to the hub.
        shadowOf(kallio).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Polls until the database row holds the new latitude; the hub's fields must then hold the
        // same values as text.
        AppDriver.idleUntil("stored", () -> AppDriver.db(db -> MdoDatabaseQueryHelper.readLocation(KALLIO, WORKER, db)).latitude_m == 60.19);
        assertEquals("60.19", hub.field(hub.sites.get(KALLIO), "WGS-84 Lat"));
        assertEquals("24.96", hub.field(hub.sites.get(KALLIO), "WGS-84 Lon"));

        LocationDetailsActivity espoo = site(ESPOO);
        shadowOf(espoo).clickMenuItem(R.id.action_update_location);
        LocationPickerV2 empty = AppDriver.start(LocationPickerV2.class, shadowOf(espoo).getNextStartedActivityForResult().intent);
        // Espoo has no position, so there is no marker and confirming again shows the not-set
        // toast.
        assertEquals(0, grantAndShow(empty).getMarkers().size());
        shadowOf(empty).clickMenuItem(R.id.menu_confirm_location);
        assertEquals(empty.getString(R.string.location_not_set), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grants both location permissions and reports them to the picker with its request code; a
     * result of 0 is PERMISSION_GRANTED. The getMapAsync callback runs when the main looper is
     * idled, so the array holds the map after idle(); it stays null if no map is delivered.
     */
    static GoogleMap grantAndShow(LocationPickerV2 picker) {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        picker.onRequestPermissionsResult(LocationPickerV2.CODE_PERMISSION_LOCATION, new String[0], new int[] {0, 0});
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void navigateByCoordinatesElseAddressElseAsks() {
        unplaceSites();
        login();
        LocationDetailsActivity kallio = site(KALLIO);
        shadowOf(kallio).clickMenuItem(R.id.menu_navigate);
        // Kallio has coordinates, so the navigation Uri uses lat,lon.
        assertEquals("google.navigation:q=60.1841,24.9502", next().getData().toString());
        LocationDetailsActivity tampere = site(TAMPERE);
        shadowOf(tampere).clickMenuItem(R.id.menu_navigate);
        // Tampere has only an address, so the Uri carries its lines joined by newlines.
        assertEquals("google.navigation:q=Hämeenkatu 20\n33200 Tampere\nFinland", next().getData().toString());

        LocationDetailsActivity espoo = site(ESPOO);
        shadowOf(espoo).clickMenuItem(R.id.menu_navigate);
        // Espoo has neither, so the screen asks for an address in a dialog and navigates to what
        // is typed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(espoo.getString(R.string.prompt_address_title), shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("Tapiolantie 4, Espoo");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("google.navigation:q=Tapiolantie 4, Espoo", next().getData().toString());
    }

    @Test
    public void siteDetailsItemIsDownloadedOnceThenReadFromTheDatabase() {
        login();
        LocationDetailsActivity kallio = site(KALLIO);
        shadowOf(kallio).clickMenuItem(R.id.menu_site_details);
        Intent[] opened = new Intent[1];
        // The details item is fetched in the background; poll until the app starts the screen that
        // shows it, keeping that intent.
        AppDriver.idleUntil("site details", () -> (opened[0] = AppDriver.nextStartedFromApp()) != null);
        // One getSiteNew request so far.
        assertEquals(1, hub.actions.stream().filter("getSiteNew"::equals).count());
        LocationDetailsActivity details = AppDriver.start(LocationDetailsActivity.class, opened[0]);
        assertEquals(List.of("Basic information"), rows(details));
        Intent fields = tap(details, "Basic information");
        assertEquals("EditItemActivity", cls(fields));
        assertEquals(hub.sites.get(KALLIO).detailsItem, fields.getLongExtra("item_id", 0));

        shadowOf(kallio).clickMenuItem(R.id.menu_site_details);
        // A second click opens the same parent item without another request: the count stays 1, so
        // it comes from the database.
        assertEquals(opened[0].getLongExtra("parent_item_id", 0), next().getLongExtra("parent_item_id", 1));
        assertEquals(1, hub.actions.stream().filter("getSiteNew"::equals).count());
    }
}
