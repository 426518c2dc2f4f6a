/*
 * Pairs a file's byte region with a GetMessageResponse header, so the write filter can send the
 * header first and then the bytes from a chosen offset. The started flag records that the header
 * has gone out, and close releases the file channel the region holds.
 */
package com.weltetra.common.tcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.mina.core.file.DefaultFileRegion;

public class FileWithHeader {
	private GetMessageResponse header;
	private DefaultFileRegion defaultFileRegion;
	private boolean state = false;

	public FileWithHeader(File file) throws IOException {
		this(file, 0);
	}
	
	public FileWithHeader(File file, long offset) throws IOException {
		init(file, offset);
	}
	
	/**
	 * The header keeps the whole file length while the region covers only offset to end: a
	 * 1000-byte file at offset 400 gives a 600-byte region starting at 400.
	 */
	private void init(File file, long offset) throws IOException {
		header = GetMessageResponse.createMessageResponse(file.getName(), file.length(), offset);
		FileChannel openedFileChannel = new FileInputStream(file).getChannel();
		boolean created = false;
		try {
			defaultFileRegion = new DefaultFileRegion(openedFileChannel, offset, openedFileChannel.size() - offset);
			created = true;
		} finally {
			if (!created) {
				openedFileChannel.close();
			}
		}
	}

	public DefaultFileRegion getFileRegion() {
		return defaultFileRegion;
	}

	public void markAsStarted() {
		state = true;
	}
	
	public boolean isStarted() {
		return state;
	}
	
	public GetMessageResponse getHeader() {
		return header;
	}
	
	public void close() throws IOException {
		if(defaultFileRegion.getFileChannel().isOpen()) {
			defaultFileRegion.getFileChannel().close();
		}
	}
	
	public String toString() {
		return header.toString();
	}

}
