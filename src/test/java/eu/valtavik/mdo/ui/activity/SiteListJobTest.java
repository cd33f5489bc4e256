/*
 * Tests the worker's sites shown as a list, a tablet grid and a map, and how an unreadable
 * coordinate is stored. The list and grid tests check row and card content, taps that open a site,
 * and the long press that downloads a site's files. The map test grants location permission by
 * hand and reads the markers the map fragment added. PlaceNames replaces Geocoder, so a site that
 * has an address but no coordinates still gets a position.
 */
package eu.valtavik.mdo.ui.activity;

import static eu.valtavik.mdo.ui.activity.Sites.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6 site list, J7 site grid, J8 site map. */
@RunWith(MdoTestRunner.class)
public class SiteListJobTest {
    /** Answers the address of Tampere Hub as a geocoding service would; nothing else is known. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        /**
         * Runs in place of Geocoder.getFromLocationName while the shadow is active. Only names
         * starting with the Tampere street line resolve, to 61.5, 23.75; any other name gets an
         * empty list, as an unknown address would, and max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address a = new Address(Locale.ROOT);
            a.setLatitude(61.5);
            a.setLongitude(23.75);
            return name.startsWith("Hämeenkatu 20") ? List.of(a) : List.of();
        }
    }

    @Test
    public void siteListShowsSitesAndOffersMapPackagesAndDownload() {
        ActivityController<LocationListActivity> sites = Robolectric.buildActivity(LocationListActivity.class, openSites()).setup();
        LocationListActivity list = sites.get();
        ListView lv = list.findViewById(android.R.id.list);
        AppDriver.idleUntil("sites", () -> lv.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.list_item_site_name_label)).getText().toString());
        assertEquals(List.of("Espoo Tower", "Tampere Hub", "Kallio Base Station"), names);
        // Tampere Hub (no new packages) in the row that last showed Kallio's new-package count
        View tampere = lv.getAdapter().getView(1, lv.getAdapter().getView(2, null, lv), lv);
        assertEquals(View.GONE, tampere.findViewById(R.id.newPackageCounterLabel).getVisibility());
        assertFalse(text(list, R.id.last_sync_time_label).isEmpty());

        int kallio = names.indexOf("Kallio Base Station");
        lv.performItemClick(null, kallio, 0);
        assertEquals(KALLIO, next().getLongExtra("arena_id", -1));

        // The listener is called directly with a null view; it asks whether to download the site's
        // attachments.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, kallio, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.download_attachments), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three is Kallio's count of remote files, as its grid card also shows.
        AppDriver.idleUntil("site's 3 files downloaded", () -> localFiles(KALLIO) == 3);
        // read again on return, Kallio's deadline now first: a tap meanwhile opens the row shown
        AppDriver.db(db -> { db.execSQL("UPDATE locations SET next_deadline = 0 WHERE arena_id = " + KALLIO); return null; });
        // pause().resume() runs while tasks are held, so the new read has not finished when the
        // tap at the old position arrives.
        AppDriver.whileTasksWait(() -> sites.pause().resume());
        lv.performItemClick(null, kallio, 0);
        assertEquals(KALLIO, next().getLongExtra("arena_id", -1));

        shadowOf(list).clickMenuItem(R.id.menu_package_view);
        next(PackageListActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_show_map);
        next(LocationMap.class);
        // Opening the map finishes the list; opening the package view does not.
        assertTrue(list.isFinishing());
    }

    @Test
    public void aCoordinateThatIsNoNumberLeavesTheSiteUnplaced() {
        // A decimal comma is not read as a number, so the stored latitude is NaN and the site
        // stays unplaced.
        hubField(TAMPERE, "WGS-84 Lat", "61,5");
        login();
        assertTrue(Double.isNaN(AppDriver.db(db -> MdoDatabaseQueryHelper.readLocation(TAMPERE, WORKER, db)).latitude_m));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void siteGridOnTabletHasACardPerSiteInRowsAndColumnsOfTheScreen() {
        android.content.Intent gridIntent = openSites();
        LocationGridActivity grid = AppDriver.start(LocationGridActivity.class, gridIntent);
        assertEquals(LocationGridActivity.class.getName(), gridIntent.getComponent().getClassName());
        GridLayout cards = grid.findViewById(R.id.location_grid);
        assertEquals(3, cards.getChildCount());
        assertFalse(text(grid, R.id.last_sync_time_label).isEmpty());
        // Cards come in the list's order, so Kallio is the third child.
        View kallio = cards.getChildAt(2);
        assertEquals("Kallio Base Station", ((TextView) kallio.findViewById(R.id.location_card_site_name_label)).getText().toString());
        assertEquals("3", ((TextView) kallio.findViewById(R.id.location_card_remote_attachment_count)).getText().toString());
        assertEquals("Battery replacement", ((TextView) kallio.findViewById(R.id.location_card_package_1_label)).getText().toString());
        // each count and its label on one line inside the card, with room for its text
        ViewGroup card = (ViewGroup) ((ViewGroup) kallio).getChildAt(0);
        // For each count and the label before it: its right edge in card coordinates must lie
        // inside the card's padding, its text must fit on one line, and the measured text must fit
        // the view's content width.
        for (int id : new int[] {R.id.location_card_task_count_label, R.id.location_card_local_attachment_count,
                R.id.location_card_remote_attachment_count}) {
            TextView count = card.findViewById(id);
            ViewGroup row = (ViewGroup) count.getParent();
            // indexOfChild(count) - 1 takes the label placed just before the count in the same
            // row.
            for (TextView t : List.of((TextView) row.getChildAt(row.indexOfChild(count) - 1), count)) {
                Rect r = new Rect();
                t.getDrawingRect(r);
                card.offsetDescendantRectToMyCoords(t, r);
                String shown = t.getText().toString();
                assertTrue(shown, r.right <= card.getWidth() - card.getPaddingRight() && t.getLineCount() == 1
                        && t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight() >= t.getPaint().measureText(shown));
            }
        }
        // 960 x 720 dp: columns of 240 + 2 * 10 dp, rows of 120 + 2 * 10 dp
        assertEquals(3, cards.getColumnCount());
        // Worked: 960 / (240 + 20) = 3.7 gives 3 columns; 720 / (120 + 20) = 5.1 gives 5 rows.
        assertEquals(5, cards.getRowCount());

        kallio.performClick();
        assertEquals(KALLIO, next().getLongExtra("arena_id", -1));
        AppDriver.longPress(kallio);
        // The long press only shows the download dialog, accepted below.
        assertNull("the long press opens nothing", AppDriver.nextStartedFromApp());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil("site's 3 files downloaded", () -> localFiles(KALLIO) == 3);

        // +port turns the screen to 720 x 960 dp: 720 / 260 gives 2 columns and 960 / 140 gives 6
        // rows. A new activity is started to pick up the new layout.
        RuntimeEnvironment.setQualifiers("+port");
        cards = AppDriver.start(LocationGridActivity.class, gridIntent).findViewById(R.id.location_grid);
        assertEquals(2, cards.getColumnCount());
        assertEquals(6, cards.getRowCount());
    }

    @Test
    @Config(shadows = PlaceNames.class)
    public void mapPinsEverySiteAndOpensOneFromItsInfoWindow() {
        // Without coordinates, Tampere's pin comes from PlaceNames geocoding its address.
        hubField(TAMPERE, "WGS-84 Lat", "");
        hubField(TAMPERE, "WGS-84 Lon", "");
        LocationListActivity list = AppDriver.start(LocationListActivity.class, openSites());
        shadowOf(list).clickMenuItem(R.id.menu_show_map);
        LocationMap map = next(LocationMap.class);

        PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(asked.requestedPermissions));
        shadowOf(AppDriver.app()).grantPermissions(asked.requestedPermissions);
        // Grant results of 0 mean granted; the map is then fetched and delivered once the main
        // looper is idled.
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> pins = new ArrayList<>();
        for (Marker m : shown[0].getMarkers())
            pins.add(m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        // Pins follow the list's order, each as its title plus lat,lon.
        assertEquals(List.of("Espoo Tower 60.1756,24.8059", "Tampere Hub 61.5,23.75", "Kallio Base Station 60.1841,24.9502"), pins);
        assertNotNull(shown[0].getCamera());

        // The info window of the third marker, Kallio, opens that site by its arena id.
        shown[0].getOnInfoWindowClickListener().onInfoWindowClick(shown[0].getMarkers().get(2));
        assertEquals(KALLIO, next().getLongExtra("arena_id", -1));
    }
}
