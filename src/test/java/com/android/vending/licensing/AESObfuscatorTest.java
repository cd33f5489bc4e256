package com.android.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;

import eu.valtavik.mdo.MdoTestRunner;

@RunWith(MdoTestRunner.class)
public class AESObfuscatorTest {

	private static final byte[] SALT = {3, 14, 15, 92, 65, 35, 89, 79, 32, 38};

	private final AESObfuscator obfuscator = new AESObfuscator(SALT, "eu.valtavik.mdo", "device-a");

	@Test
	public void roundTrips() throws Exception {
		String sealed = obfuscator.obfuscate("worker ä 42");
		assertNotEquals("worker ä 42", sealed);
		assertEquals("worker ä 42", obfuscator.unobfuscate(sealed));
		assertEquals("", obfuscator.unobfuscate(obfuscator.obfuscate("")));
		// a second obfuscator from the same arguments reads it too
		assertEquals("worker ä 42", new AESObfuscator(SALT, "eu.valtavik.mdo", "device-a").unobfuscate(sealed));
	}

	@Test
	public void rejectsForeignAndTamperedValues() {
		String sealed = obfuscator.obfuscate("secret");
		assertRejected(new AESObfuscator(SALT, "eu.valtavik.mdo", "device-b"), sealed);

		byte[] raw = Base64.decode(sealed, Base64.DEFAULT);
		// Flipping the lowest bit of the last decoded byte changes the sealed value by exactly one
		// bit; re-encoding with NO_WRAP keeps it one line of Base64.
		raw[raw.length - 1] ^= 1;
		assertRejected(obfuscator, Base64.encodeToString(raw, Base64.NO_WRAP));

		assertRejected(obfuscator, "");
		assertRejected(obfuscator, "secret");
	}

	private static void assertRejected(Obfuscator o, String value) {
		try {
			o.unobfuscate(value);
			fail("accepted " + value);
		} catch (ValidationException expected) {
		}
	}
}
