// Stand-in for the old Android licence library's Policy interface.
package com.android.vending.licensing;

public interface Policy {

	public enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		RETRY
	}

	public boolean allowAccess();

	public void processServerResponse(LicenseResponse response, ResponseData rawData);
}
