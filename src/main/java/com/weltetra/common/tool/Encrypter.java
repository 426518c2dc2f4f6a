/*
 * Transforms bytes with a repeating key, adjusting byte i by the key entry at i modulo the key
 * length, and wraps this for files, hex strings and plain strings, converting text through UTF
 * helpers. Each encrypt path has a matching decrypt path that applies the opposite shift in the
 * same positions.
 */
package com.weltetra.common.tool;

import java.io.FileOutputStream;

/**
 * Simple byte-shifting encoder for files and strings.
 */
public class Encrypter
{

    /** set a base for decoding and encoding m_iKey rotation */
    protected final static int[] m_iKey = { 0, 0, 0, 0, 0, 0 };

/**
 * Shifts every byte back by the rotating key.
 */
private static byte[] decrypt(byte[] arr)
{
    // Changes the array in place and returns it; byte arithmetic wraps modulo 256, so subtracting
    // exactly undoes encrypt.
    for (int i = 0; i < arr.length; i++)
        arr[i] -= m_iKey[i % m_iKey.length];
    return arr;
}
/**
 * Shifts every byte forward by the rotating key.
 */
private static byte[] encrypt(byte[] arr)
{
    for (int i = 0; i < arr.length; i++)
        arr[i] += m_iKey[i % m_iKey.length];
    return arr;
}

    public static String decryptFile(String infile) throws Exception
    {
        byte[] buffer = HandleFiles.readToByteArray(infile);
        return StringUtils.toUTFString(decrypt(buffer));
    }

    public static void encryptFile(String outfile, String data) throws Exception
    {

        FileOutputStream fos = new FileOutputStream(outfile);

        try
        {
            byte[] arr = StringUtils.fromUTFString(data);
            // The stream is closed in finally, so it is released even if conversion or writing
            // fails.
            fos.write(encrypt(arr));
        }
        finally
        {
            fos.close();
        }
    }

	public static String decryptString(String encryptedStr)
	{
		// Expects the hex text produced by encryptString.
		byte[] arr = HexUtils.toByteArray(encryptedStr);
        return StringUtils.toUTFString(decrypt(arr));
	}


	public static String encryptString(String data)
	{
		byte[] bArr = StringUtils.fromUTFString(data);
		return HexUtils.toHexString(encrypt(bArr));
	}

	public static String decryptStringForLicense(String str) throws Exception
	{
		// The license variants use the platform default charset for both getBytes and new String,
		// with no hex step.
		byte[] arr = str.getBytes();
		return new String(decrypt(arr));
	}

	
	public static String encryptStringForLicense(String str)
	{
		byte[] arr = str.getBytes();
		return new String(encrypt(arr));
	}
}
