/*
 * Encrypts and decrypts short strings with a password-based cipher and carries the ciphertext as
 * Base64 text. The key is derived once in each constructor from the password, while the salt, kept
 * as Base64, is decoded again on every call to build the parameters with an iteration count of 10.
 * One constructor reuses a stored password and salt; the other generates both randomly and exposes
 * them through the getters so they can be saved. Errors are logged rather than thrown: failed key
 * derivation leaves a null key, and encrypt or decrypt then return an empty string.
 */
package kz.gov.quaberex.api.layer.service;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import kz.gov.quaberex.kalkan.util.encoders.Base64;

public class Encryptor {
	private static final String SEC_ALG = "PBEWithSHA1AndRC2_40";
	private String password;
	private String salt;
	private SecretKey skey;

	public Encryptor(String password, String salt) {
		this.password = password;
		this.salt = salt;
		this.skey = getSecretEncryptionKey();
	}

	public Encryptor(int pwdLen, int saltSize) {
		this.password = genRandomString(pwdLen);
		this.salt = genRandomBytes(saltSize);
		this.skey = getSecretEncryptionKey();
	}
	
	public String getPassword() {
		return password;
	}

	public String getSalt() {
		return salt;
	}

	private String genRandomString(int len){
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$&@?<>~!%#";
		StringBuilder sb= new StringBuilder();
		Random rnd = new SecureRandom();
		// Each character is drawn from a 72-character set; nextFloat lies in [0,1), so the index
		// runs from 0 to 71, for example 0.5 gives 36, the letter 'k'.
		while (sb.length () < len){
			int index = (int) (rnd.nextFloat() * chars.length());
			sb.append(chars.charAt(index));
		}
		return sb.toString();
	}
	
	private String genRandomBytes(int size){
		Random rnd = new SecureRandom();
		byte[] b = new byte[size];
		rnd.nextBytes(b);
		// The salt is kept as Base64 so it can sit in a JSON string; 8 bytes encode to 12
		// characters.
		return Base64.encodeStr(b);
	}

	private SecretKey getSecretEncryptionKey() {
		SecretKey secKey = null;
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
			SecretKeyFactory skf = SecretKeyFactory.getInstance(SEC_ALG);
			secKey = skf.generateSecret(spec);
		} catch (Exception e) {
			BundleLog.LOG.error("Key derivation error!", e);
		}
		return secKey;
	}

	public String encrypt(String plainStr) {
		String ret = "";
		try {
			Cipher cipher = Cipher.getInstance(SEC_ALG);
			cipher.init(Cipher.ENCRYPT_MODE, this.skey, getAlgorithmParameterSpec());
			// Plaintext bytes use the platform default charset, as does the String built in
			// decrypt, so both sides need the same default to round-trip non-ASCII paths.
			byte[] encBytes = cipher.doFinal(plainStr.getBytes());
			ret = Base64.encodeStr(encBytes);
		} catch(Exception e) {
			BundleLog.LOG.error("Encryption error!", e);
		}
		return ret;
	}

	public String decrypt(String base64Str) {
		String ret = "";
		try {
			Cipher cipher = Cipher.getInstance(SEC_ALG);
			cipher.init(Cipher.DECRYPT_MODE, this.skey, getAlgorithmParameterSpec());			
			byte[] encBytes = Base64.decode(base64Str);
			ret = new String(cipher.doFinal(encBytes));
		} catch (Exception e) {
			BundleLog.LOG.error("Decryption error!", e);
		}
		return ret;
	}
	
	private PBEParameterSpec getAlgorithmParameterSpec() {
		// Salt and iteration count must match between encrypt and decrypt, so changing either
		// makes existing ciphertext unreadable.
		return new PBEParameterSpec(Base64.decode(salt), 10);
	}
}
