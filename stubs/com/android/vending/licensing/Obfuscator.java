// Stand-in for the old Android licence library's Obfuscator interface.
package com.android.vending.licensing;

public interface Obfuscator {

	public String obfuscate(String original);

	public String unobfuscate(String obfuscated) throws ValidationException;
}
