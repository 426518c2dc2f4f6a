/*
 * Wraps the Jakarta Regexp RE class to test a string against a pattern or extract one group of a
 * match. Any exception from compiling or matching becomes a null or false result.
 */
package com.weltetra.common.validation;

import org.apache.regexp.RE;

/**
 * <p>Checks that a string or number matches the specified pattern.</p>
 *
 */
public abstract class RegularExpressionUtils {

    public static String runRegularExpression(String stringToValidate, String regularExpression, int parenthesis) {
        String result = null;

        try {
            RE reCmd = new RE(regularExpression);
            if (reCmd.match(stringToValidate)) {
                // Index 0 is the whole matched text; higher indexes are the captured groups.
                result = reCmd.getParen(parenthesis);
            }
        } catch (Exception re) {
        }

        return result;
    }

    public static boolean matchRegularExpression(String stringToValidate, String regularExpression) {
        boolean success = false;
        try {
            RE reCmd = new RE(regularExpression);
            if (reCmd.match(stringToValidate)) success = true;
        } catch (Exception re) {
        }
        return success;
    }

}
