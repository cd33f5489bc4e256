/*
 * Exercises AuthenticationManager against the in-JVM HubServer that MdoTestRunner starts and
 * resets before each test. Login is a preauth then auth exchange. Stored credentials sit in the
 * "settings" preferences, neither in the clear nor readable under another ANDROID_ID. A session
 * lapses eight hours after its timestamp. Logout must be accepted by the hub, after leaving any
 * checked-in site, before local state is dropped. Tests build a second manager from the same
 * Context to act as a restarted app, since only what saveCredentials wrote to preferences carries
 * over.
 */
package eu.valtavik.mdo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.data.Location;

import hub.HubServer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules login, the stored login and logout rest on (J2, J5). */
@RunWith(MdoTestRunner.class)
public class AuthenticationManagerTest {
    /**
     * Milliseconds, the same unit as System.currentTimeMillis and authTimestamp_m, so `now - 8 *
     * HOUR` is exactly eight hours back.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * The backend URL, trailing slash included, that a successful authenticate must leave in
     * getBackendUrl; saved() stores it directly instead of logging in.
     */
    private static final String HUB_URL = "https://service.vendor.example/hub/";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same server instance the runner reset, so the exact-list checks on hub.actions see only
     * this test's calls.
     */
    private final HubServer hub = HubServer.ensureStarted();

    @Before
    public void setUp() {
        // Granted before every test so no test runs with READ_PHONE_STATE denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void challengeHashMatchesKnownVectors() {
        AuthenticationManager auth = new AuthenticationManager(context);
        // RFC 1321's test suite
        assertEquals("900150983cd24fb0d6963f7d28e17f72", auth.md5("abc".getBytes(StandardCharsets.US_ASCII)));
        // md5hex(salt + password): what the hub keeps for matti (stubs/hub/seed.json)
        String passHash = auth.md5("saltA1kesa2024".getBytes(StandardCharsets.US_ASCII));
        // The password hash feeds the challenge hash below, so a change to either hashing step
        // breaks this chain of values.
        assertEquals("5c8202c50aa64e194d1e1040a02ee3b9", passHash);
        // md5hex(bytes 00..0f of the challenge, then the ASCII of passHash), worked out outside the app
        assertEquals("a457819cae523dfdc6edb6fc73e181b7", auth.hashChallenge("AAECAwQFBgcICQoLDA0ODw==", passHash));
    }

    @Test
    public void authenticateSendsTheChallengeHashNotThePassword() throws Exception {
        AuthenticationManager auth = new AuthenticationManager(context);
        // The company name is padded with spaces, so login must still succeed when the name is not
        // given exactly.
        assertTrue(auth.authenticate("matti", "kesa2024", " Demo Networks "));
        String pass = hub.lastRequests.get("auth").get("pass");
        // What the hub received as the password is a 32-character digest, the length of an MD5 hex
        // string, not the password itself.
        assertEquals(32, pass.length());
        assertFalse(pass.contains("kesa2024"));
        // Exactly two hub calls in this order, challenge first; an extra or reordered request
        // fails here.
        assertEquals(List.of("preauth", "auth"), hub.actions);
        // The key the manager now holds is a live hub session for worker 11, the seeded worker.
        assertEquals(Long.valueOf(11), hub.sessions.get(auth.getAuthKey()));
        assertEquals(HUB_URL, auth.getBackendUrl());

        // A wrong password gives false rather than an exception.
        assertFalse(new AuthenticationManager(context).authenticate("matti", "kesa2025", "Demo Networks"));
    }

    @Test
    public void storedCredentialsSurviveARestartObfuscated() {
        long now = System.currentTimeMillis();
        AuthenticationManager auth = new AuthenticationManager(context);
        auth.setBackendUrl(HUB_URL);
        // Argument order, by the checks below: session key, worker id, worker name, login
        // timestamp, company id.
        auth.saveCredentials("k3y0f7h3s3ss10n", 11, "matti", now, 7);

        // a new process reads them back from the preferences
        AuthenticationManager again = new AuthenticationManager(context);
        // The rebuilt manager reads everything back from preferences, and a timestamp of now is
        // inside the eight-hour window.
        assertTrue(again.isAuthValid());
        assertEquals(now, again.authTimestamp_m);
        assertEquals("k3y0f7h3s3ss10n", again.getAuthKey());
        assertEquals(11, again.getWorkerId());
        assertEquals("matti", again.getWorkerName());
        assertEquals(HUB_URL, again.getBackendUrl());
        assertEquals(7, again.getCompanyId());

        // and nothing of them is stored in the clear
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String stored = settings.getAll().toString();
        // The whole preference map is flattened to one string and searched for each plain value,
        // including a fragment of the backend host and the timestamp's digits, so any field stored
        // unencoded fails.
        for (String plain : new String[] {"k3y0f7h3s3ss10n", "matti", "vendor", Long.toString(now)})
            assertFalse(plain + " in " + stored, stored.contains(plain));
    }

    @Test
    public void storedCredentialsAreUnreadableUnderAnotherDeviceId() {
        // Robolectric's secure settings supply the ANDROID_ID that the stored credentials are tied
        // to.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-one");
        AuthenticationManager auth = new AuthenticationManager(context);
        auth.setBackendUrl(HUB_URL);
        auth.saveCredentials("k3y", 11, "matti", System.currentTimeMillis(), 7);
        assertTrue(new AuthenticationManager(context).isAuthValid());

        // the preferences copied to another device
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
        AuthenticationManager elsewhere = new AuthenticationManager(context);
        // Under a different device id the stored values cannot be read back; the manager falls
        // back to empty strings and worker id 0 instead of failing.
        assertFalse(elsewhere.isAuthValid());
        assertEquals("", elsewhere.getAuthKey());
        assertEquals(0, elsewhere.getWorkerId());
        assertEquals("", elsewhere.getWorkerName());
        assertEquals("", elsewhere.getBackendUrl());
    }

    @Test
    public void sessionIsValidForEightHoursAfterLogin() {
        long now = System.currentTimeMillis();
        // Boundary worked on both sides: one minute inside eight hours is valid, one second past
        // it is not; the margins absorb the time between taking now and the check.
        assertTrue(saved(now - 8 * HOUR + 60000).isAuthValid());
        assertFalse(saved(now - 8 * HOUR - 1000).isAuthValid());
        // Timestamp 0 is the epoch, far outside the window.
        assertFalse(saved(0).isAuthValid());

        // an expired session keeps the worker, whose unsynced data the next login is warned of
        AuthenticationManager auth = saved(now);
        // expireSession clears only the key; the rebuilt manager still has worker 11 and the name,
        // so the next login can warn about that worker's unsynced data.
        auth.expireSession();
        AuthenticationManager again = new AuthenticationManager(context);
        assertFalse(again.isAuthValid());
        assertEquals("", again.getAuthKey());
        assertEquals(11, again.getWorkerId());
        assertEquals("matti", again.getWorkerName());
    }

    @Test
    public void logoutEndsTheSessionOnTheHubAndHere() throws Exception {
        AuthenticationManager auth = new AuthenticationManager(context);
        assertTrue(auth.authenticate("matti", "kesa2024", "Demo Networks"));
        String key = auth.getAuthKey();

        auth.logout();

        assertEquals("logout", last(hub.actions));
        assertEquals(key, hub.lastRequests.get("logout").get("key"));
        assertNull(hub.sessions.get(key));
        AuthenticationManager again = new AuthenticationManager(context);
        assertFalse(again.isAuthValid());
        assertEquals("", again.getAuthKey());
        // After logout the worker id reads back as -1, unlike the 0 seen when stored values cannot
        // be decoded.
        assertEquals(-1, again.getWorkerId());
    }

    @Test
    public void logoutRefusedByTheHubKeepsTheLogin() {
        // a key the hub does not know: it answers status 0
        AuthenticationManager auth = saved(System.currentTimeMillis());
        try {
            // saved() stored a key the hub has no session for, so the hub answers status 0 and
            // logout must throw.
            auth.logout();
            fail("status 0 accepted");
        } catch (AuthenticationManager.AuthenticationException expected) {
        }
        // Only the logout call reached the hub, and the rebuilt manager below still has the key,
        // worker and a valid session.
        assertEquals(List.of("logout"), hub.actions);
        AuthenticationManager again = new AuthenticationManager(context);
        assertTrue(again.isAuthValid());
        assertEquals("unknown-key", again.getAuthKey());
        assertEquals(11, again.getWorkerId());
    }

    @Test
    public void logoutLeavesTheCheckedInSiteFirst() throws Exception {
        AuthenticationManager auth = new AuthenticationManager(context);
        assertTrue(auth.authenticate("matti", "kesa2024", "Demo Networks"));
        Location site = new Location();
        site.arenaId_m = 3;
        // Check-in runs asynchronously, so the test waits until the preference under "adfflkvn"
        // holds the site's arenaId 3 before asserting on the hub.
        auth.enterLocation(site, null);
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        AppDriver.idleUntil("check-in", () -> prefs.getLong("adfflkvn", -1) == 3);
        assertEquals(3, hub.users.get(11L).arenaId);

        auth.logout();

        List<String> actions = hub.actions;
        // The last two hub calls put leaveLocation before logout, so the check-out is sent while
        // the session still exists.
        assertEquals(List.of("leaveLocation", "logout"), actions.subList(actions.size() - 2, actions.size()));
        assertEquals(0, hub.users.get(11L).arenaId);
        assertFalse(last(hub.checkins).in);
        // Locally the check-in preference is back to -1, and on the hub the worker's arena is 0
        // with the last check-in record marked out.
        assertEquals(-1, prefs.getLong("adfflkvn", -1));
        assertFalse(new AuthenticationManager(context).isAuthValid());
    }

    /**
     * Writes credentials through one manager and returns a second built from preferences, so
     * callers test what a restarted app reads; the key "unknown-key" has no hub session.
     */
    private AuthenticationManager saved(long authTimestamp) {
        AuthenticationManager auth = new AuthenticationManager(context);
        auth.setBackendUrl(HUB_URL);
        auth.saveCredentials("unknown-key", 11, "matti", authTimestamp, 7);
        return new AuthenticationManager(context);
    }

    private static <T> T last(List<T> list) {
        // Fails with IndexOutOfBoundsException on an empty list, which the assertions rely on to
        // report a missing call.
        return list.get(list.size() - 1);
    }
}
