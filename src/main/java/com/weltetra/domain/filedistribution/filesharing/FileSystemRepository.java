/*
 * Keeps public shared files as plain files in one configured directory, with the file name as the
 * only key. add moves a file into that directory, remove deletes it, and get and the listing
 * methods wrap what is on disk in new FileEntity objects whose other fields are null or empty.
 * Sorted listings choose one of six prebuilt comparators by field and order. The directory path is
 * read from configuration once, when the class is initialised, so later configuration changes do
 * not affect it.
 */
package com.weltetra.domain.filedistribution.filesharing;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * File system implementation of {@link FileRepository}
 * 
 */
public class FileSystemRepository implements FileRepository<FileEntity>
{
	/**
	 * The trailing separator lets callers append a bare file name; for example, "public" plus
	 * "a.txt" becomes a path inside the directory rather than "publica.txt".
	 */
	static final String c_PUBLIC_FILES_PATH = 
			HandleFiles.setLastCharFileSeparator(ConfigurationParameters.getInstance().getPublicFilesDir());

	/**
	 * The comparators hold no state except their direction, so one instance of each is shared by
	 * all sorts.
	 */
	private final Comparator<File> LAST_MODIFIED_COMPARATOR_ASC = new LastModifiedComparator(SortOrder.ASC);
	private final Comparator<File> LAST_MODIFIED_COMPARATOR_DESC = new LastModifiedComparator(SortOrder.DESC);
	private final Comparator<File> NAME_COMPARATOR_ASC = new NameComparator(SortOrder.ASC);
	private final Comparator<File> NAME_COMPARATOR_DESC = new NameComparator(SortOrder.DESC);
	private final Comparator<File> SIZE_COMPARATOR_ASC = new SizeComparator(SortOrder.ASC);
	private final Comparator<File> SIZE_COMPARATOR_DESC = new SizeComparator(SortOrder.DESC);

	private FileSystemRepository()
	{
	}
	
	/**
	 * Holder class so that the single instance is created on the first getInstance call.
	 */
	private static class Singleton
	{
		static final FileSystemRepository instance = new FileSystemRepository();
	}

	public static FileSystemRepository getInstance()
	{
		return Singleton.instance;
	}
	
	public FileEntity add(FileEntity fileEntity)
	{
		String fullFilePath = FileSystemRepository.c_PUBLIC_FILES_PATH + fileEntity.getFileName();

		// The public directory is created on demand by the first add.
		if (!HandleFiles.isExists(FileSystemRepository.c_PUBLIC_FILES_PATH))
		{
			HandleFiles.createDir(FileSystemRepository.c_PUBLIC_FILES_PATH);
		}
	
		// The source is moved, not copied. A failed move throws a RuntimeException, which the
		// facade turns into a null result.
		if (!HandleFiles.moveFile(fileEntity.getFile().getAbsolutePath(),fullFilePath))
		{
			throw new RuntimeException("Move file failed");
		}
			
      // The returned entity points at the new location inside the public directory, not at the
      // original file.
      return new FileEntity(fileEntity.getFileName(), null, "", new File(fullFilePath));
		
	}

	public FileEntity remove(FileEntity fileEntity)
	{
		String fileName = fileEntity.getFileName();
		
		// Throws when the delete fails, including when the file does not exist; deletePublicFiles
		// checks for existence first for this reason.
		if (!HandleFiles.deleteFile(FileSystemRepository.c_PUBLIC_FILES_PATH + fileName))
		{
			throw new RuntimeException("Delete file failed");
		} 
		
		return fileEntity;
	}

	public FileEntity get(FileEntity fileEntity)
	{
		String fullFilePath = FileSystemRepository.c_PUBLIC_FILES_PATH + fileEntity.getFileName();

		if (HandleFiles.isExists(fullFilePath))
		{	
			return new FileEntity(fileEntity.getFileName(), null, "", new File(fullFilePath));
		}

		return null;
	}

	/**
	 * Public files carry no passcode, so this lookup is refused.
	 */
	public List<FileEntity> getByPasscode(String passcode)
	{
		throw new UnsupportedOperationException();
	}
	
	public List<FileEntity> getAll()
	{
		File[] fileList = HandleFiles.getFileList(FileSystemRepository.c_PUBLIC_FILES_PATH, false);
		
		// A missing or empty directory yields an immutable empty list.
		if (fileList == null || fileList.length == 0)
			return Collections.<FileEntity>emptyList();
		
		List<FileEntity> artifact = new ArrayList<FileEntity>(fileList.length);
		
		for (File file : fileList)
		{
			artifact.add(new FileEntity(file.getName(), null, "", file));
		}
			
		return artifact;
	}

	public List<FileEntity> getAllSorted(SortField field, SortOrder order)
	{
		File[] fileList = HandleFiles.getFileList(FileSystemRepository.c_PUBLIC_FILES_PATH, false);
		
		if (fileList == null || fileList.length == 0)
			return Collections.<FileEntity>emptyList();
		
		// The array is sorted in place before wrapping, so the list order follows the comparator.
		Arrays.sort(fileList, this.resolveComparator(field, order));
	
		List<FileEntity> artifact = new ArrayList<FileEntity>(fileList.length);
		
		for (File file : fileList)
		{
			artifact.add(new FileEntity(file.getName(), null, "", file));
		}
			
		return artifact;
	}

	/**
	 * Package-private existence check used by the facade before it deletes a file.
	 */
	boolean isExistOnFileSystem(String fileName)
	{
		return HandleFiles.isExists(FileSystemRepository.c_PUBLIC_FILES_PATH + fileName);
	}
	
	/**
	 * Each field and order pair maps to one prebuilt comparator; any enum value without a case
	 * throws IllegalArgumentException, and a null argument makes the switch throw
	 * NullPointerException.
	 */
	private Comparator<File> resolveComparator(SortField field, SortOrder order)
	{
		Comparator<File> comparator;
		switch (field)
		{
		case UPLOAD_DATE:
			switch (order)
			{
			case ASC:
				comparator = this.LAST_MODIFIED_COMPARATOR_ASC;
				break;
			case DESC:
				comparator = this.LAST_MODIFIED_COMPARATOR_DESC;
				break;
			default:
				throw new IllegalArgumentException("" + order);
			}
			break;
		case NAME:
			switch (order)
			{
			case ASC:
				comparator = this.NAME_COMPARATOR_ASC;
				break;
			case DESC:
				comparator = this.NAME_COMPARATOR_DESC;
				break;
			default:
				throw new IllegalArgumentException("" + order);
			}
			break;
		case SIZE:
			switch (order)
			{
			case ASC:
				comparator = this.SIZE_COMPARATOR_ASC;
				break;
			case DESC:
				comparator = this.SIZE_COMPARATOR_DESC;
				break;
			default:
				throw new IllegalArgumentException("" + order);
			}
			break;
		default:
			throw new IllegalArgumentException("" + field);
		}
	
		return comparator;
	}

	/**
	 * Should not be used.
	 */
	@Override
	public int cleanup(Date uploadTime)
	{
		// Reports zero and touches no file.
		return 0;
	}
	
	// Sort object that compares by last modified date.
	private class LastModifiedComparator extends BaseComparator
	{
		private LastModifiedComparator(SortOrder order)
		{
			super(order);
		}

		@Override
		public int compare(File f1, File f2)
		{
			// Uses comparisons instead of subtraction, so no long difference has to be squeezed
			// into an int. With DESC (value -1), an older f1 returns 1 and sorts after the newer
			// file.
			return (f1.lastModified() < f2.lastModified() ? -this.value : f1.lastModified() == f2.lastModified() ? 0 : this.value);
		}

	}
	
	private class NameComparator extends BaseComparator
	{
		private NameComparator(SortOrder order)
		{
			super(order);
		}

		@Override
		public int compare(File f1, File f2)
		{
			// Ignores case and flips the sign for DESC; ascending, "B.txt" against "a.txt" is
			// positive, so "a.txt" comes first.
			return f1.getName().compareToIgnoreCase(f2.getName()) * this.value;
		}
	}

	private class SizeComparator extends BaseComparator
	{
		private SizeComparator(SortOrder order)
		{
			super(order);
		}

		@Override
		public int compare(File f1, File f2)
		{
			// Same pattern as the date comparator, applied to byte length; an equal length returns
			// 0 in either order.
			return (f1.length() < f2.length() ? -this.value : f1.length() == f2.length() ? 0 : this.value);
		}
	}
	
	/**
	 * Non-static inner base class; its only job is turning the sort order into a sign.
	 */
	private abstract class BaseComparator implements Comparator<File>
	{

		/**
		 * 1 for ASC and -1 for DESC; subclasses multiply or negate by it to reverse their natural
		 * ordering.
		 */
		protected int value;
		
		protected BaseComparator(SortOrder order)
		{
			switch (order)
			{
			case ASC:
				this.value = 1;
				break;
			case DESC:
				this.value = -1;
				break;
			default:
				throw new IllegalArgumentException("" + order);
			}
		}
	}
	
}
