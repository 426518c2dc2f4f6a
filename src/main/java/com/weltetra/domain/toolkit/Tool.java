package com.weltetra.domain.toolkit;

import java.io.File;
import java.util.Date;

/**
 * A toolkit: a named file the central server hands out. The index stores name, creation date and
 * size; the content file is found again by name, so it is not stored. Two tools are equal when
 * name, creation date and size are equal, whatever the local file.
 */
public class Tool {

	private String name;
	private Date creationDate;
	private long size;
	private transient File content;

	public Tool(String name, File content, Date creationDate) {
		this.name = name;
		this.content = content;
		this.creationDate = creationDate;
		this.size = content == null ? 0 : content.length();
	}

	public String getName() {
		return name;
	}

	public File getContent() {
		return content;
	}

	public void setContent(File content) {
		this.content = content;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Deletes the content file.
	 */
	public void delete() {
		if (content != null) {
			content.delete();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tool)) {
			return false;
		}
		Tool other = (Tool) o;
		return size == other.size && java.util.Objects.equals(name, other.name)
				&& java.util.Objects.equals(creationDate, other.creationDate);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, creationDate, size);
	}
}
