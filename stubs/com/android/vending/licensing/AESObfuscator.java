// Stand-in for the old Android licence library's AESObfuscator: AES-GCM under a key derived
// (PBKDF2) from the salt, the application id and the device id.
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1000, 256);
			key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	// Base64 of a random IV followed by the ciphertext and its tag.
	@Override
	public String obfuscate(String original) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	// Throws on anything not sealed under this key (tampered, foreign, empty or not Base64).
	@Override
	public String unobfuscate(String obfuscated) throws ValidationException {
		try {
			byte[] in = Base64.decode(obfuscated, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ValidationException(e.getMessage());
		}
	}
}
