/*
 * Tests push handling: after login the app starts GcmRegistrationIntentService, which is run by
 * hand and must hand its token to the hub and send a local broadcast. push builds
 * MdoGcmListenerService with a JSON message and runs it, and the assertions after each call show
 * the message was handled by then. Package and ticket pushes fetch the object from the hub, store
 * it and bump counters in default shared preferences. The latest notification's text sums those
 * counters.
 */
package eu.valtavik.mdo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import hub.HubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** J31: push registration after login, and push messages as the GCM service delivers them. */
@RunWith(MdoTestRunner.class)
public class PushJobTest {
    private final HubServer hub = HubServer.ensureStarted();
    /**
     * Default shared preferences hold the pushed-package and pushed-ticket counters read below.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDriver.app());

    private static void push(String message) {
        Intent intent = new Intent(AppDriver.app(), MdoGcmListenerService.class)
                .putExtra("from", "gcm").putExtra("message", message);
        // create then startCommand runs the service's command handling for this one intent.
        Robolectric.buildService(MdoGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static String notificationText() {
        NotificationManager nm = AppDriver.app().getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The text of the most recently posted notification.
        return shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void registersTokenAndStoresPushedPackage() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        boolean[] done = new boolean[1];
        LocalBroadcastManager.getInstance(AppDriver.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("dkblmtv554"));
        // Login started the registration service; the test takes that intent and runs the service
        // itself.
        Intent registration = shadowOf(AppDriver.app()).getNextStartedService();
        Robolectric.buildService(GcmRegistrationIntentService.class, registration).create().startCommand(0, 1);
        AppDriver.idleUntil("registration broadcast", () -> done[0]);
        String token = AppDriver.app().getSharedPreferences("instance_id", Context.MODE_PRIVATE).getString("token", null);
        // The hub's user 11 must hold exactly the token the app stored.
        assertEquals(List.of(token), hub.users.get(11L).tokens);

        push("{\"type\":\"package\",\"id\":1004}");

        // Pushed package 1004 is stored as local item 1001004.
        assertEquals("Fence repair", AppDriver.db(db -> MdoDatabaseQueryHelper.readItem(1001004, 11, db)).getName());
        assertEquals(1, prefs.getInt("qeirnkbgkl", 0));
        assertEquals("Received a new package.", notificationText());
    }

    @Test
    public void messageTypes() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        // a ticket at a site the app does not hold: the ticket and its site are stored
        hub.tickets.get(504L).site = 15;
        push("{\"type\":\"ticket\",\"id\":504}");
        assertNotNull(AppDriver.db(db -> MdoDatabaseQueryHelper.readTicket(504, db)));
        assertNotNull(AppDriver.db(db -> MdoDatabaseQueryHelper.readLocation(15, 11, db)));
        assertEquals("Received a new ticket.", notificationText());
        // a ticket the app already holds is not counted again
        push("{\"type\":\"ticket\",\"id\":501}");
        // Ticket 501 is already held, so the ticket counter stays at 1.
        assertEquals(1, prefs.getInt("dfhdllnlkhjv", 0));
        // packages and tickets add up
        push("{\"type\":\"package\",\"id\":1004}");
        push("{\"type\":\"package\",\"id\":1003}");
        // The text combines both counters: one ticket and two packages.
        assertEquals("Received a new ticket and 2 new packages.", notificationText());
        // another type stores nothing
        push("{\"type\":\"quote\",\"id\":601}");
        // A quote push changes neither counter; the package count stays 2.
        assertEquals(2, prefs.getInt("qeirnkbgkl", 0));
    }

    /** The hub fails (HTTP 500) on the site of a pushed ticket: the service goes on and stores nothing of it. */
    @Test
    public void failedSiteDownloadStoresNothing() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        hub.tickets.get(504L).site = 15;
        // Emptying the site's info makes the hub fail on that site, so the ticket must not be
        // stored either.
        hub.sites.get(15L).info.clear();
        push("{\"type\":\"ticket\",\"id\":504}");
        assertNull(AppDriver.db(db -> MdoDatabaseQueryHelper.readTicket(504, db)));
    }

    /** A package or ticket that the hub does not give is neither stored nor counted as new. */
    @Test
    public void failedDownloadsAreNotCounted() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Id 9999 is not on the hub, so nothing is stored and both counters stay 0.
        push("{\"type\":\"package\",\"id\":9999}");
        assertEquals(0, prefs.getInt("qeirnkbgkl", 0));
        push("{\"type\":\"ticket\",\"id\":9999}");
        assertEquals(0, prefs.getInt("dfhdllnlkhjv", 0));
    }
}
