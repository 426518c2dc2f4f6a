package com.weltetra.domain.task;

/**
 * A file sent to remote sites whose send result has not come back yet. Kept by XStream in
 * TransferFilesInProgress.xml, so the field names are the file format.
 */
public class TransferFileEntity
{
	private String fileAbsolutePath;
	private long createdMillis;

	public TransferFileEntity(String fileAbsolutePath, long createdMillis)
	{
		this.fileAbsolutePath = fileAbsolutePath;
		this.createdMillis = createdMillis;
	}

	public String getFileAbsolutePath()
	{
		return fileAbsolutePath;
	}
}
