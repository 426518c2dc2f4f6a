package com.weltetra.common.util;

/**
 * Provides a generic interface to provide encryption and decryption capabilities.
 */
public interface Encryptor {
	/**
	 * Encrypts the specified text using
	 * the currently configured Encryptor's
	 * encrypting algorithm.
	 * @param text
	 * @return The final encrypted string.
	 */
	public String encryptString(String text);
	/**
	 * Decrypts the specified encrypted text
	 * using the currently configured
	 * Encryptor's decrypting algorithm.
	 * @param encryptedText
	 * @return The final decrypted string.
	 */
	public String decryptString(String encryptedText);
}
