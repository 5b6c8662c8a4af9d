/*
 * Wraps one SharedPreferences file. put and getString pass the name through toKey, then store or
 * read the value through encrypt or decrypt, all using the one AES key made in the constructor. A
 * stored value is the Base64 of the IV followed by the ciphertext, which is why decrypt splits it
 * at byte 16.
 */
package com.evvilio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preferences whose values are stored AES-encrypted (CBC, a fresh IV per value) with a key
 * derived from the caller's secret by SHA-256. With encryptKeys the keys are stored as their
 * HMAC-SHA256, so neither names nor values are readable in the file. Another secret reads
 * nothing back.
 */
public class SecurePreferences {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SharedPreferences mPreferences;
	private final SecretKeySpec mKey;
	private final boolean mEncryptKeys;

	public SecurePreferences(Context ctx, String preferenceName, String secureKey,
			boolean encryptKeys) {
		mPreferences = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		mEncryptKeys = encryptKeys;
		try {
			// SHA-256 gives 32 bytes, so the key is always AES-256 whatever the secret's length,
			// and the same secret always gives the same key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8));
			mKey = new SecretKeySpec(hash, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores the value encrypted; a null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			// commit() writes synchronously before it returns.
			mPreferences.edit().remove(toKey(key)).commit();
		} else {
			mPreferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/**
	 * The stored value, or null when there is none or it does not decrypt with this secret.
	 */
	public String getString(String key) {
		String stored = mPreferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	private String toKey(String key) {
		// Without encryptKeys, names are stored as given. With it, each name always maps to the
		// same 44-character Base64 of its 32-byte HMAC, which is what lets getString find the
		// entry again.
		if (!mEncryptKeys) {
			return key;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(mKey);
			return Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on every call makes the same value stored twice look different.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
			// The IV bytes come first, then the ciphertext. For example, "abc" pads to one 16-byte
			// block, giving 32 bytes in all and 44 Base64 characters.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] in = Base64.decode(stored, Base64.NO_WRAP);
			// Input of 16 bytes or fewer cannot hold an IV plus one block, so it reads as absent.
			if (in.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
