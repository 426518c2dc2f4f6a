/*
 * BufferedReader that decodes UTF-8 from a file, a path or a byte stream.
 */
package com.weltetra.common.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class UTFFileReader extends BufferedReader {

	/**
	 * This constructor adds no decoding of its own, so the text is read in whatever charset the
	 * given reader already uses.
	 */
	public UTFFileReader(Reader reader) {
		super(reader);
	}

	public UTFFileReader(File file) throws IOException {
		super(new InputStreamReader(
				new FileInputStream(file), "UTF-8"));

	}

	public UTFFileReader(String pathName) throws IOException {
		this(new File(pathName));

	}
	
	public UTFFileReader(FileInputStream inputStream) throws IOException {
		super(new InputStreamReader(
				inputStream, "UTF-8"));

	}

	public UTFFileReader(InputStream inputStream) throws IOException {
		super(new InputStreamReader(
				inputStream, "UTF-8"));

	}
}
