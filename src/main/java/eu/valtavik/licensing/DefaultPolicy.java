package eu.valtavik.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.PreferenceObfuscator;
import com.android.vending.licensing.ResponseData;

public class DefaultPolicy implements Policy {

	private static final String PREFS_FILE = "settings";
    private static final String PREF_LICENCE_SATUS = "licenseStatus";
    private static final String PREF_MAX_RETRIES = "maxRetries";
    private static final String PREF_RETRY_COUNT = "retryCount";
    private static final String DEFAULT_RETRY_COUNT = "0";
    private static final String DEFAULT_MAX_RETRIES = "2";
	
	
	private boolean pendingWarning = false;
	
	private static final String LICENSE_VALID = "bueno";
	private static final String LICENSE_INVALID = ":(";
	private static final String LICENSE_SUSPENDED = "1Fx!";
	private static final String LICENSE_UNKNOWN = "foobar";
	
	private String licenseStatus;   // one of the license status constants
	 private long maxRetries;
	 private long retryCount;
	  
	  private PreferenceObfuscator preferences;

	public DefaultPolicy(Context ctx, Obfuscator obfuscator) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        preferences = new PreferenceObfuscator(sp, obfuscator);
        licenseStatus = preferences.getString(PREF_LICENCE_SATUS, LICENSE_UNKNOWN);
        // Both counts are stored as decimal strings; when nothing is stored, the limit is 2 and
        // the count is 0.
        maxRetries = Long.parseLong(preferences.getString(PREF_MAX_RETRIES, DEFAULT_MAX_RETRIES), 10);
        retryCount = Long.parseLong(preferences.getString(PREF_RETRY_COUNT, DEFAULT_RETRY_COUNT), 10);
	}

	public boolean hasCachedLicense() {
		return licenseStatus.equals(LICENSE_VALID);
	}
	
	public boolean isIllegal() {
		return licenseStatus.equals(LICENSE_INVALID);
	}
	
	public boolean hasPendingWarning() {
		return pendingWarning;
	}
	
	public boolean isSuspended() {
		return licenseStatus.equals(LICENSE_SUSPENDED);
	}
	
	@Override
	public boolean allowAccess() {
		// Only a not-licensed verdict denies access; the unknown and suspended states still allow
		// it.
		return !licenseStatus.equals(LICENSE_INVALID);
	}

	@Override
	public void processServerResponse(LicenseResponse response,
			ResponseData rawData) {
		
        if (response == LicenseResponse.LICENSED) {
            // Update license status related to a "valid" response.
            licenseStatus = LICENSE_VALID;
        } else if (response == LicenseResponse.NOT_LICENSED) {
            // Update license status related to an "invalid" response.
            licenseStatus = LICENSE_INVALID;
        } else {
            // This was some type of error. Increase the number of retries.
            if (retryCount < maxRetries) {
                // With the default limit of 2, the first two error responses give unknown status
                // with counts 1 and 2 and raise the warning flag. The third finds 2 < 2 false and
                // suspends.
                licenseStatus = LICENSE_UNKNOWN;
                preferences.putString(PREF_RETRY_COUNT, (++retryCount) + "");
                pendingWarning = true;
            } else {
            	licenseStatus = LICENSE_SUSPENDED; 
            }
        }
        // The status is written on every response, and this single commit also saves any retry
        // count put above.
        preferences.putString(PREF_LICENCE_SATUS, licenseStatus);
        preferences.commit();
		
	}

}
