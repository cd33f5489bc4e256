/*
 * Extends the license checker callback with warn, educate and suspend hooks.
 */
package eu.valtavik.licensing;

import com.android.vending.licensing.LicenseCheckerCallback;

public interface DefaultCallback extends LicenseCheckerCallback {

	public void warn();
	
	public void educate();
	
	public void suspend();
	
}
