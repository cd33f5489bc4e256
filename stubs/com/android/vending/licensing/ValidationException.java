// Stand-in for the old Android licence library's ValidationException:
// thrown when an obfuscated value cannot be read back.
package com.android.vending.licensing;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String msg) {
		super(msg);
	}
}
