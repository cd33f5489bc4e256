package eu.valtavik.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Policy.LicenseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import eu.valtavik.mdo.MdoTestRunner;

@RunWith(MdoTestRunner.class)
public class DefaultPolicyTest {

	private static final byte[] SALT = {27, 18, 28, 18, 28, 45, 90, 45};

	private final Context context = RuntimeEnvironment.getApplication();

	private DefaultPolicy policy(String deviceId) {
		return new DefaultPolicy(context, new AESObfuscator(SALT, "eu.valtavik.mdo", deviceId));
	}

	@Test
	public void licensedAndNotLicensedAreKept() {
		DefaultPolicy p = policy("dev");
		assertTrue(p.allowAccess());
		assertFalse(p.hasCachedLicense() || p.isIllegal() || p.isSuspended() || p.hasPendingWarning());

		p.processServerResponse(LicenseResponse.LICENSED, null);
		assertTrue(p.hasCachedLicense() && p.allowAccess());
		assertTrue(policy("dev").hasCachedLicense());

		p.processServerResponse(LicenseResponse.NOT_LICENSED, null);
		assertTrue(p.isIllegal());
		assertFalse(p.allowAccess() || p.hasCachedLicense());
		DefaultPolicy reloaded = policy("dev");
		assertTrue(reloaded.isIllegal());
		assertFalse(reloaded.allowAccess());

		// the kept status is unreadable under another device id, so it counts as unknown
		DefaultPolicy foreign = policy("other");
		assertFalse(foreign.isIllegal() || foreign.hasCachedLicense());
		assertTrue(foreign.allowAccess());

		reloaded.processServerResponse(LicenseResponse.LICENSED, null);
		assertTrue(reloaded.allowAccess() && policy("dev").allowAccess());
	}

	@Test
	public void retriesSuspendOnceMaxRetriesAreKept() {
		DefaultPolicy p = policy("dev");
		p.processServerResponse(LicenseResponse.LICENSED, null);
		p.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(p.hasPendingWarning() && p.allowAccess());
		assertFalse(p.hasCachedLicense() || p.isSuspended());
		// the retry count is read at construction, so one instance never suspends
		p.processServerResponse(LicenseResponse.RETRY, null);
		p.processServerResponse(LicenseResponse.RETRY, null);
		assertFalse(p.isSuspended());

		// kept count 1 of 2: still a warning
		DefaultPolicy second = policy("dev");
		second.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(second.hasPendingWarning());
		assertFalse(second.isSuspended());

		// kept count 2: suspended, which still allows access
		DefaultPolicy third = policy("dev");
		third.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(third.isSuspended() && third.allowAccess());
		assertFalse(third.hasPendingWarning() || third.isIllegal());
		assertTrue(policy("dev").isSuspended());

		// LICENSED lifts the suspension but does not reset the count
		DefaultPolicy fourth = policy("dev");
		fourth.processServerResponse(LicenseResponse.LICENSED, null);
		assertTrue(fourth.hasCachedLicense());
		assertFalse(fourth.isSuspended());
		fourth.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(fourth.isSuspended());
	}
}
