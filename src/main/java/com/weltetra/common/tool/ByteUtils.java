package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for searching, joining and slicing byte arrays. The private constructor stops
 * instantiation.
 */
public class ByteUtils {
    private ByteUtils() {
    }

    /**
     * Returns the index of the first match of pattern that starts at or after beginIndex, or -1
     * when there is none.
     */
    public static int indexOf(byte[] arrSource, byte[] pattern, int beginIndex) {
        int byteCounter = 0; //index positon in pattern

        if ((arrSource == null) || (pattern == null)) {
            throw new NullPointerException("arrSource=" + arrSource +
                                           "; pattern=" + pattern);
        }
        // beginIndex equal to arrSource.length is accepted and returns -1 because the loop does
        // not run. A pattern longer than the source throws instead of returning -1.
        if ((beginIndex < 0) || (beginIndex > arrSource.length) ||
            (pattern.length > arrSource.length)) {
            throw new IndexOutOfBoundsException("beginIndex=" + beginIndex +
                    "; pattern.length=" + pattern.length +
                    "; arrSource.length=" + arrSource.length + ";");
        }

        for (int i = beginIndex; i < arrSource.length; i++) {
            if (pattern[byteCounter] == arrSource[i]) {
                byteCounter++;
            } else {
                // After exactly one matched byte, a mismatching byte that equals pattern[0] is
                // counted as a new first match. For source {1,1,2} and pattern {1,2}, index 1
                // fails pattern[1] but equals pattern[0], so the counter stays at 1 and the match
                // is found at 1.
                if (byteCounter == 1) {
                    if (pattern[0] != arrSource[i]) {
                        byteCounter = 0;
                    }

                } else { //begin search from the beginning of pattern
                    i -= byteCounter;
                    byteCounter = 0;
                }
            }

            // i is the last matched byte, so the match begins pattern.length - 1 earlier. For
            // example, i=5 with a pattern length of 3 gives 3.
            if (byteCounter == pattern.length) {
                return i - pattern.length + 1;
            }
        }

        return -1;
    }

    /**
     * Searches for the first occurrence of the byte array, pattern, within the
     * byte array, arrSource.
     *
     * @param arrSource  the byte array to search within.
     * @param pattern  the byte array to search with.
     * @throws NullPointerException if either <code>arrSource</code>
     *     or <code>pattern</code> is null.
     * @return the position of the first occurrence of the byte array,
     * <code>byte[] pattern</code>, within the byte array,
     * <code>arrSource</code>.  Returns -1, if no occurrence of
     * <code>byte[] pattern</code> is found.
     * @see #indexOf(byte[], byte[], int)
     */
    public static int indexOf(byte[] arrSource, byte[] pattern) {
        return indexOf(arrSource, pattern, 0);
    }

    /**
     * Searches for the last occurrence of the byte array, pattern, within the
     * byte array, source.
     *
     * @param source  the byte array to search within.
     * @param pattern  the byte array to search with.
     * @throws NullPointerException if either <code>source</code>
     *     or <code>pattern</code> is null.
     * @return the position of the last occurrence of the byte array,
     * <code>byte[] pattern</code>, within the byte array,
     * <code>source</code>.  Returns -1, if no occurrence of
     * <code>byte[] pattern</code> is found.
     * @throws IndexOutOfBoundsException if the <code>pattern</code>'s length
     * is greater than the the source's length
     */
    public static int lastIndexOf(byte[] source, byte[] pattern) {
        if ((source == null) || (pattern == null)) {
            throw new NullPointerException("source=" + source +
                                           "; pattern=" + pattern);
        }
        // This method also throws, rather than returning -1, when the pattern is longer than the
        // source.
        if (pattern.length > source.length) {
            throw new IndexOutOfBoundsException(
                "pattern.length=" +
                pattern.length +
                "; source.length=" + source.length + ";");
        }

        int lastIndex = 0;

        // Start positions are tried from right to left, beginning at the last one that can still
        // fit the pattern. For example, a source length of 10 and a pattern length of 3 starts at
        // 7. The first hit is therefore the last occurrence.
        for (int curIndex = source.length - pattern.length; curIndex >= 0;
                curIndex--) {
            lastIndex = indexOf(source, pattern, curIndex);
            if (lastIndex != -1) return lastIndex;
        }
        return -1;
    }

    /**
     * Appends the target byte array to the end of the original byte array.
     *
     * @param arrSource  the original byte array.
     * @param bytesToAppend  the target byte array.
     * @throws NullPointerException if either <code>arrSource</code>
     *     or <code>bytesToAppend</code> is null.
     * @return the appended byte array.
     */
    public static byte[] append(byte[] arrSource, byte[] bytesToAppend) {
        if ((arrSource == null) || (bytesToAppend == null)) {
            throw new NullPointerException("arrSource=" + arrSource +
                                           "; bytesToAppend=" + bytesToAppend);
        }

        // Neither input is changed. The result is a new array whose length is the sum of the two
        // lengths.
        byte[] newArray = new byte[arrSource.length + bytesToAppend.length];
        System.arraycopy(arrSource, 0, newArray, 0, arrSource.length);
        System.arraycopy(bytesToAppend, 0, newArray, arrSource.length,
                         bytesToAppend.length);
        return newArray;
    }

    /**
     * Copy the elements of the origin byte array in to the destination
     * byte array starting at the start index.
     *
     * @param src    The source array
     * @param srcPos starting position in the source array
     * @param dest   The destination array
     * @param destPos starting in the destination data
     * @param length number of array elements to be copied
     */
    public static void arrayCopy(byte[] src, int srcPos, byte[] dest,
                                 int destPos, int length) {
        // Same arguments and exceptions as System.arraycopy.
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Gets a sub byte array from a byte array
     * @param arrSource the source byte array
     * @param startIndex  reference range's beginning index
     * @param endIndex  reference range's end index
     * @return the sub byte array
     * @throws IndexOutOfBoundsException if the <code>startIndex</code> or
     *                                  <code>endIndex</code> is less than
     *                                  zero or <code>startIndex</code> is
     *                                  greater then <code>endIndex</code>
     * @throws NullPointerException if <code>arrSource</code> is null.
     */
    public static byte[] getSubByteArray(byte[] arrSource, int startIndex,
                                         int endIndex) {
        if (arrSource == null) {
            throw new NullPointerException();
        }
        // endIndex is exclusive. (arr, 2, 5) gives the 3 bytes at 2, 3 and 4, and startIndex ==
        // endIndex gives an empty array. An endIndex past the array end is not checked here, so
        // System.arraycopy throws IndexOutOfBoundsException.
        if ((startIndex < 0) || (endIndex < 0) || (startIndex > endIndex)) {
            throw new IndexOutOfBoundsException("startIndex=" + startIndex +
                    "; endIndex=" + endIndex + ";");
        }

        int len = endIndex - startIndex;
        byte[] dest = new byte[len];

        System.arraycopy(arrSource, startIndex, dest, 0, len);
        return dest;
    }

    /**
     * Copies range portion of a byte array to a file.
     * @param arrSource  reference byte array
     * @param startIndex  reference range's beginning index; included
     * @param endIndex  reference range's end index; exclusive
     * @return temporary file of the range portion.
     * @throws IndexOutOfBoundsException if the <code>startIndex</code> or
     *                                  <code>endIndex</code> is less than
     *                                  zero or <code>startIndex</code> is
     *                                  greater then <code>endIndex</code>
     * @throws NullPointerException if <code>arrSource</code> is null.
     * @throws IOException if fails on file operations
     */
    public static TempFile getSubArrayAsFile(byte[] arrSource, int startIndex,
                                             int endIndex) throws IOException {
        FileKey key = FileKeyFactory.getFileKey(new Object());
        TempFile tf = new TempFile(key.getFullPathKey());
        FileOutputStream fos = null;
        // The range is checked before the stream is opened, so a bad range throws before anything
        // is written.
        byte[] subArray = getSubByteArray(arrSource, startIndex, endIndex);
        try {
            fos = new FileOutputStream(tf);
            fos.write(subArray);
        } finally {
            // A failure to close is logged, not thrown, so the file is still returned. A failure
            // to write propagates.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Logger.ERROR("Failed to close the file: ", e);
            }

            fos = null;
        }

        return tf;
    }
}
