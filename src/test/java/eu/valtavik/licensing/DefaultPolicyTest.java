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
		// A new instance with the same device id reads the kept status, so a NOT_LICENSED outcome
		// outlives the instance that received it.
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
	public void retriesSuspendOnceMaxRetriesAreReached() {
		DefaultPolicy p = policy("dev");
		p.processServerResponse(LicenseResponse.LICENSED, null);
		// One RETRY after LICENSED already drops the cached license and raises a warning while
		// access stays allowed; this is retry 1 of the count.
		p.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(p.hasPendingWarning() && p.allowAccess());
		assertFalse(p.hasCachedLicense() || p.isSuspended());
		// retry 2 of 2: still a warning; the next one suspends, which still allows access
		p.processServerResponse(LicenseResponse.RETRY, null);
		assertFalse(p.isSuspended());
		p.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(p.isSuspended() && p.allowAccess());
		assertFalse(p.isIllegal());
		assertTrue(policy("dev").isSuspended());

		// a new instance reads the kept count: LICENSED lifts the suspension but does not reset it
		DefaultPolicy second = policy("dev");
		second.processServerResponse(LicenseResponse.LICENSED, null);
		assertTrue(second.hasCachedLicense());
		assertFalse(second.isSuspended());
		// The count kept from the first instance is already past the limit, so a single RETRY
		// suspends again at once, with no warning before it.
		second.processServerResponse(LicenseResponse.RETRY, null);
		assertTrue(second.isSuspended());
		assertFalse(second.hasPendingWarning());
	}
}
