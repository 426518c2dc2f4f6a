package com.weltetra.domain.filedistribution.filesharing;

import java.io.File;

/**
 * A shared file: its name as shown to users and the file that holds it. Size and upload time come
 * from the file itself.
 */
public class FileEntity
{
	private final String fileName;
	private final String uploadedBy;
	private final String description;
	private final File file;

	public FileEntity(String fileName, String uploadedBy, String description, File file)
	{
		this.fileName = fileName;
		this.uploadedBy = uploadedBy;
		this.description = description;
		this.file = file;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getUploadedBy()
	{
		return uploadedBy;
	}

	public String getDescription()
	{
		return description;
	}

	public File getFile()
	{
		return file;
	}

	public long getSize()
	{
		return file == null ? 0L : file.length();
	}

	/**
	 * @return upload time in epoch milliseconds
	 */
	public long getUploadTime()
	{
		return file == null ? 0L : file.lastModified();
	}

	@Override
	public String toString()
	{
		return "fileName=" + fileName + ", uploadedBy=" + uploadedBy + ", file=" + file;
	}
}
