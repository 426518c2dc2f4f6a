package com.weltetra.common.tool;

import java.nio.charset.Charset;
import java.util.Locale;

public class CharsetUtils {
    public CharsetUtils() {
    }

    /**
     * Returns the charset to be used for encoding message parts and headers.
     * A null or empty input is replaced by the system's default charset.
     * @param inputCharset value retrieved.
     * @return charset dependent on the inputCharset.
     */
    public static String getCharset(String inputCharset) {
        // Only null or "" are replaced. Any other name is returned as given, without checking that
        // it exists.
        if (isCharsetLocal(inputCharset)) {
            return getDefaultCharset();
        }
        else {
            return inputCharset;
        }
    }

    /**
     * Returns the Charset object for the name.
     * @param charsetName value retrieved.
     * @return Charset object for the name.
     */
    public static Charset getCharsetForName(String charsetName) {
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for
        // bad names, and IllegalArgumentException for null.
        return Charset.forName(charsetName);
    }

    /**
     * Returns the default charset name.
     * @return charset.
     */
    public static String getDefaultCharset() {
        return Charset.defaultCharset().name();
    }

    /**
     * Determines whether the caller wants the dependent LOCAL charset.
     * @param inputCharset value retrieved.
     * @return true local charset is requested.
     */
    public static boolean isCharsetLocal(String inputCharset) {
        //Null or empty are used for the new locale based character sets
        if ((inputCharset == null) || (inputCharset.equals(""))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Determines if the default locale is English.
     * @return true if English is the default locale.
     */
     public static boolean isDefaultLocaleEnglish() {
        // Only a default locale whose display name is exactly "English" returns true. A locale
        // with a country, such as en_US, displays as "English (United States)" and returns false.
        if (Locale.getDefault().getDisplayName().equals("English")) {
            return true;
        }
        else {
            return false;
        }
    }
}
