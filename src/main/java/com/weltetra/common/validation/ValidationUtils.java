package com.weltetra.common.validation;

/**
 * Stateless checks. The regex checks go through RegularExpressionUtils, so a malformed pattern
 * counts as a failed match rather than an error.
 */
public class ValidationUtils {

    // Matches valid decimal IP addresses (0.0.0.0 - 255.255.255.255)
    private static String IP_REG_EXP = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|" +
                                       "2[0-4][0-9]|[01]?[0-9][0-9]?)$";

    private static String EMAIL_REG_EXP = "^[_A-Za-z0-9\\-]+(\\.[_A-Za-z0-9\\-]+)*@" +
            "[_A-Za-z0-9\\-]+(\\.[_A-Za-z0-9\\-]+)*(\\.[_A-Za-z0-9\\-]+)$";

    // Matches telephone numbers made of digits, letters, spaces, '-' and '+'
    private static String PHONE_REG_EXP = "^[\\-\\+0-9A-Za-z ]+$";

    private static String WEB_ADDRESS_REG_EXP = "^(?:(?:https?|ftp)://)?[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?" +
            "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}(?::[0-9]+)?(?:[/?#]\\S*)?$";

    // Matches chars that are reserved on NTFS and UNIX systems
    private static String FILE_NAME_ILLEGAL_REG_EXP = "[\\\\/:\"*?<>|]";

    // Test two dots in a row. ie: ..
    private static String TWO_DOT_IN_A_ROW_REG_EXP = "(\\.\\.)";

    // Test to see if two dots, followed by either a forward slash or back slash appear. ex: ../ or ..\
    private static String TWO_DOTS_AND_SLASH_REG_EXP = "(\\.\\.[/\\\\])";

    /**
     * <p>Checks if the string contains only Integer</p>
     *
     * @param stringToValidate the string to check
     * @return {@code true} if the string parses as an int, and is non-null
     */
    public static boolean isNumeric(String stringToValidate) {

        boolean result = false;

        try {
            // parseInt accepts an optional sign, so "-12" and "+7" pass. "2147483648" overflows
            // and fails, and so do " 5", "" and null.
            int numberToValidate = Integer.parseInt(stringToValidate);
            result = true;
        } catch (NumberFormatException nfe) {
        } finally {
            // The return in finally ends the method whatever happened in the try block.
            return result;
        }
    }

    /**
     * <p>Checks if the string contains only Long</p>
     *
     * @param stringToValidate the string to check
     * @return {@code true} if the string parses as a long, and is non-null
     */
    public static boolean isNumericLong(String stringToValidate) {

        boolean result = false;

        try {
            // Same rules over the long range: "9223372036854775807" passes, one more fails.
            long numberToValidate = Long.parseLong(stringToValidate);
            result = true;
        } catch (NumberFormatException nfe) {
        } finally {
            return result;
        }
    }

    /**
     * <p>Checks if the string contains only Double</p>
     *
     * @param stringToValidate the string to check
     * @return {@code true} if the string parses as a double
     */
    public static boolean isDouble(String stringToValidate) {

        boolean result = false;

        try {
            // Accepts forms such as "1e3", "NaN", "Infinity" and surrounding whitespace. Null
            // throws NullPointerException, which the catch does not take, but the return in
            // finally discards it, so null gives false.
            double numberToValidate = Double.parseDouble(stringToValidate);
            result = true;
        } catch (NumberFormatException nfe) {
        } finally {
            return result;
        }
    }

    /**
     * <p>Checks if a long is between the specified inclusive range.</p>
     *
     * @param numberToValidate the number to check
     * @param fromNumber       Inclusive beginning of the range
     * @param toNumber         Inclusive end of the range
     * @return {@code true} if the number is within the range (inclusive),
     * {@code false} if outside the range
     */
    public static boolean isBetween(long numberToValidate, long fromNumber, long toNumber) {
        boolean result = false;

        // Both bounds are inclusive. If fromNumber is greater than toNumber, no value passes.
        if ((numberToValidate >= fromNumber) && (numberToValidate <= toNumber)) {
            result = true;
        }

        return result;
    }

    /**
     * <p>Checks if a double is between the specified inclusive range.</p>
     *
     * @param numberToValidate the number to check
     * @param fromNumber       Inclusive beginning of the range
     * @param toNumber         Inclusive end of the range
     * @return {@code true} if the number is within the range (inclusive),
     * {@code false} if outside the range
     */
    public static boolean isBetween(double numberToValidate, double fromNumber, double toNumber) {
        boolean result = false;

        // NaN in any argument makes both comparisons false, so the result is false.
        if ((numberToValidate >= fromNumber) && (numberToValidate <= toNumber)) {
            result = true;
        }

        return result;
    }

    /**
     * <p>Checks if a int is between the specified inclusive range.</p>
     *
     * @param numberToValidate the number to check
     * @param fromNumber       Inclusive beginning of the range
     * @param toNumber         Inclusive end of the range
     * @return {@code true} if the number is within the range (inclusive),
     * {@code false} if outside the range
     */
    public static boolean isBetween(int numberToValidate, int fromNumber, int toNumber) {
        boolean result = false;

        if ((numberToValidate >= fromNumber) && (numberToValidate <= toNumber)) {
            result = true;
        }

        return result;
    }

    /**
     * <p>Checks if source string is empty or null.</p>
     *
     * @param stringToValidate the source string to check
     * @return <code>boolean</code> if the source string is empty or null
     */
    public static boolean isEmptyOrNull(String stringToValidate) {
        return stringToValidate == null || stringToValidate.length() == 0;
    }

     /**
     * <p>Checks if object is null.</p>
     *
     * @param objectToValidate the source object to check
     * @return <code>boolean</code> if the object is null
     */
    public static boolean isNull(Object objectToValidate) {
        return objectToValidate == null;
    }

    /**
     * <p>Checks if the port is a valid number.
     * The range defined by 1-65535.
     * </p>
     *
     * @param portNumber int
     * @return <code>boolean</code> if the port number is within range.
     */
    public static boolean isPort(int portNumber) {
        // 0 is rejected, while both 1 and 65535 pass.
        return isBetween(portNumber, 1, 65535);
    }

    /**
     * <p>Checks if port string is a value valid number.
     * The range defined by 1-65535.
     * </p>
     *
     * @param portNumber String
     * @return <code>boolean</code> if the port number is a valid number
     */
    public static boolean isPort(String portNumber) {

        int number;
        try {
            // "080" parses to 80 and passes. "-1", "65536", "" and null are rejected.
            number = parseToInt(portNumber);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return isBetween(number, 1, 65535);
    }

    /**
     * <p>Checks if the specified string is a IP address.</p>
     *
     * @param ip the string to check, may be null
     * @return {@code true} if the string is a IP address, {@code false} otherwise or if null
     */
    public static boolean isIp(String ip) {
        if (ip == null) {
            return false;
        }

        return RegularExpressionUtils.matchRegularExpression(ip, IP_REG_EXP);
    }

    /**
     * <p>Checks if the specified string is a email address.</p>
     *
     * @param email the string to check, may be null
     * @return {@code true} if the string is a email address, {@code false} otherwise or if null
     */
    public static boolean isEmail(String email) {
        if (email == null) {
            return false;
        }

        return RegularExpressionUtils.matchRegularExpression(email, EMAIL_REG_EXP);
    }

    /**
     * <p>Checks if the specified string is a valid file name.</p>
     *
     * @param fileName String to check
     * @return {@code boolean}
     */
    public static boolean isFileName(String fileName) {
        // The patterns below are unanchored, so one illegal character or one ".." anywhere rejects
        // the name: "a..b" fails, "a.b" passes. An empty name passes.
        if (fileName == null) {
            return false;
        }

        // Check for legal file name chars:
        if (RegularExpressionUtils.matchRegularExpression(fileName, FILE_NAME_ILLEGAL_REG_EXP)) {
            return false;
        }

        // Check for two dots in a row ie: ..
        if (RegularExpressionUtils.matchRegularExpression(fileName, TWO_DOT_IN_A_ROW_REG_EXP)) {
            return false;
        }

        return true;
    }

    /**
     * <p>Checks if a specified string represents a path attempting path traversal.</p>
     *
     * @param path String representing path to validate
     * @return {@code boolean}
     */
    public static boolean isPathTraversal(String path) {
        // Only ".." directly followed by '/' or '\' counts. "../x" and "a\..\b" are traversal, but
        // a bare ".." at the end is not.
        if (RegularExpressionUtils.matchRegularExpression(path, TWO_DOTS_AND_SLASH_REG_EXP)) {
            return true;
        }

        return false;
    }

    /**
     * <p>Checks if the specified string is a Phone.</p>
     *
     * @param value the string to check
     * @return {@code true} if the string is a Phone, {@code false} otherwise or if null
     */
    public static boolean isPhone(String value) {
        if (null == value) {
            return false;
        }

        // Anchored, so every character must be a digit, letter, space, '-' or '+'. "" fails
        // because at least one character is required.
        return RegularExpressionUtils.matchRegularExpression(value, PHONE_REG_EXP);
    }

    /**
     * <p>Checks if the specified string is a web address.</p>
     *
     * @param webAddress the string to check, may be null
     * @return {@code true} if the string is a valid web address, {@code false} otherwise
     */
    public static boolean isWebAddress(String webAddress) {
        if (webAddress == null) {
            return false;
        }

        return RegularExpressionUtils.matchRegularExpression(webAddress, WEB_ADDRESS_REG_EXP);
    }

    /**
     * <p>Checks if the length of the string is not greater than the specified maximum.</p>
     *
     * @param stringValue   the string to test
     * @param maximumLength the maximum length of the string
     * @return {@code true} if stringValue is null or its length is at most maximumLength
     */
    public static boolean IsStringLengthLessThanMaximum(String stringValue, long maximumLength) {
        // Null counts as within the limit. A negative maximum rejects every non-null string.
        return (stringValue == null || stringValue.length() <= maximumLength);
    }

    /**
     * <p>Wraps parseInt(string)</p>
     *
     * @return int
     */
    private static int parseToInt(String source) throws NumberFormatException {
        int number;

        // This operation allows source to be parsed as a signed decimal integer.
        number = Integer.parseInt(source);

        return number;
    }

    /**
     * <p>Checks if the length of the string is between min and max length.</p>
     *
     * @param value     the string to check
     * @param minLength the minimum length of value
     * @param maxLength the maximum length of value
     * @return {@code true} if value length is between minLength and maxLength (inclusive)
     */
    public static boolean isLengthBetween(String value, long minLength, long maxLength) {
        // value must not be null; null throws NullPointerException here. Both limits are
        // inclusive.
        return (value.length() >= minLength && value.length() <= maxLength);
    }

    /**
     * <p>Checks if the specified string is valid password.</p>
     *
     * @param value                     the string to check
     * @param matchingRegularExpression the regular expression which the password should meet.
     * @return {@code true} if the string is a valid password, {@code false} otherwise or if null
     */
    public static boolean isPassword(String value, String matchingRegularExpression) {
        if (value == null) {
            return false;
        }
        
        // The pattern is used as given. Without ^ and $, a match anywhere in the value is enough.
        return RegularExpressionUtils.matchRegularExpression(value, matchingRegularExpression);
    }

}
