// Stand-in for the old Android licence library's LicenseCheckerCallback; nothing calls
// a licence check, so it declares no methods.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
}
