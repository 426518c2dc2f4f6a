package com.weltetra.remoteaccessbackup;

import com.weltetra.common.tool.HexUtils;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class EncrypterV4_1 {

	protected static final int[] m_iKey = {0,0,0,0,0,0};
	
	public static String decryptFile(String infile) throws Exception {
		FileInputStream fis = new FileInputStream(infile);
	    byte buffer[] = new byte[fis.available()];
	    fis.read(buffer);
	    fis.close();
	    String tempString = new String(buffer);
	    
	    char[] arr = tempString.toCharArray();
	    for (int i = 0; i < arr.length; i++)  {
	        arr[i] -= m_iKey[i % m_iKey.length]; 
	    }
	    tempString = new String(arr);
	    return tempString;
	}

	public static String decryptString(String encryptedStr) {
		 
	    char[] arr = HexUtils.convert2CharArray(encryptedStr);
	    
	    for (int i = 0; i < arr.length; i++)  {
	        arr[i] -= m_iKey[i % m_iKey.length]; 
	    }
	    return new String(arr);
	}

	public static void encryptFile(String outfile, String data) throws Exception {
		FileOutputStream fos = new FileOutputStream(outfile);
		char[] arr = data.toCharArray();
	    for (int i = 0; i < arr.length; i++)  {
	        arr[i] += m_iKey[i % m_iKey.length]; 
	    }
	    String tempString = new String(arr);
	    
	    byte buffer[] = tempString.getBytes();   
	 
	    fos.write(buffer);    
	    fos.close();
	}

	public static String encryptString(String data) {
		
		int len = data.length();
		byte[] bArr = new byte[len];
		for(int i=0; i<len; i++)  {
	        bArr[i] = (byte) (data.charAt(i) + m_iKey[i % m_iKey.length]); 
		}

		return HexUtils.convert(bArr);
	}
	
	
    public static String decryptStringForLicense(String str) throws Exception {
		String tempString = str;
	    
	    char[] arr = tempString.toCharArray();
	    for (int i = 0; i < arr.length; i++)  {
	        arr[i] -= m_iKey[i % m_iKey.length]; 
	    }
	    tempString = new String(arr);
	    return tempString;
	}
	
	public static String encryptStringForLicense(String str) {
	    char[] arr = str.toCharArray();
	    
	    for (int i = 0; i < arr.length; i++)  {
	        arr[i] += m_iKey[i % m_iKey.length]; 
	    }
	    return new String(arr);
	}	
    
}
