package com.weltetra.domain.filedistribution.filesharing;

import java.io.File;

/**
 * A private shared file, found by its passcode and name. Size and upload time are kept as values
 * because they are stored in FILE_SHARING_PRIVATE_FILE_T.
 */
public class FileEntityWithPasscode extends FileEntity
{
	private final String passcode;
	private final long size;
	private final long uploadTime;

	/**
	 * A row of the private files table, or a look-up probe.
	 */
	public FileEntityWithPasscode(String passcode, String fileName, long size, long uploadTime,
		String uploadedBy, String description)
	{
		super(fileName, uploadedBy, description, null);
		this.passcode = passcode;
		this.size = size;
		this.uploadTime = uploadTime;
	}

	/**
	 * A newly uploaded file: its size is read from the file, its upload time is now.
	 */
	public FileEntityWithPasscode(String passcode, String fileName, String uploadedBy,
		String description, File file)
	{
		super(fileName, uploadedBy, description, file);
		this.passcode = passcode;
		this.size = file.length();
		this.uploadTime = System.currentTimeMillis();
	}

	/**
	 * A copy of other that points at newFile.
	 */
	public FileEntityWithPasscode(FileEntityWithPasscode other, File newFile)
	{
		super(other.getFileName(), other.getUploadedBy(), other.getDescription(), newFile);
		this.passcode = other.passcode;
		this.size = other.size;
		this.uploadTime = other.uploadTime;
	}

	public String getPasscode()
	{
		return passcode;
	}

	@Override
	public long getSize()
	{
		return size;
	}

	@Override
	public long getUploadTime()
	{
		return uploadTime;
	}

	@Override
	public String toString()
	{
		return "passcode=" + passcode + ", " + super.toString() + ", size=" + size + ", uploadTime=" + uploadTime;
	}
}
