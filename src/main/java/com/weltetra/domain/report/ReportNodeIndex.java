/*
 * Keeps a node index file, rootIndex.xml, in which each line is one NodeIndex XML element holding
 * an ID range, a date range, a report count and the file name of a leaf index. addReport appends
 * reports to the last entity, or starts a new entity once the configured limit is reached, so
 * lines run in append order and the searches stop early on that order. Methods that change the
 * index write a new copy into a TempFile keyed on this object, then delete the original and rename
 * the copy into its place; on an IO failure the copy is deleted and the original is left as it
 * was. Per-report removal is handed to ReportLeafIndex, built from an entity's path and
 * folderPath.
 */
package com.weltetra.domain.report;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.UTFFileWriter;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.SAXException;

public class ReportNodeIndex
{
	/**
	 * Set once by the constructor; stays null if HandleFiles.getFile throws, since that exception
	 * is only logged.
	 */
	private File indexFile = null;
	/**
	 * Also passed to every ReportLeafIndex this class builds, so leaf files are looked up under
	 * this folder.
	 */
	private String folderPath = null;
	private static final String INDEX_FILE = "rootIndex.xml";

	/** Private constructor, the ReportNodeIndex should be instantiated
	  * with the folder path of the index file on the disk
	  */
	private ReportNodeIndex()
	{
	}

	/**
	 * creates new node index under path
	 * @param path
	 */
	public ReportNodeIndex(String path)
	{
		try
		{
			this.folderPath = path;
			// Plain concatenation, so path must already end with a separator: "/data/" gives
			// "/data/rootIndex.xml" while "/data" gives "/datarootIndex.xml".
			String filePath = path + ReportNodeIndex.INDEX_FILE;
			indexFile = HandleFiles.getFile(filePath);
		} catch(Exception e)
		{
			Logger.ERROR("",e);
		}
	}

	/**
	 * Maps a date window onto the leaf indexes whose date range overlaps it. A bound of -1 is
	 * passed where the entity's own bound already lies inside the window. The entity's count is
	 * passed only when the whole entity fits inside the window; partial overlaps get 0. On an IO
	 * error the matches gathered so far are returned.
	 */
	public Vector<SearchResult> getSearchResult(long fromDate, long toDate)
	{
		UTFFileReader reader = null;
		String entity = null;
		Vector<SearchResult> result = new Vector<SearchResult>();

		try
		{
			reader = new UTFFileReader(indexFile);

			while((entity = reader.readLine()) != null)
			{
				Entity currentEntity = null;
				try
				{
					currentEntity = new Entity(entity);
				}catch (SAXException sae)
				{
					Logger.ERROR("XML error while searching node index : " + indexFile + " the line is " + entity,sae);
					// An unparsable line is logged and skipped, and the search goes on.
					continue;
				}

				long currentFrom = currentEntity.get_fromDate();
				long currentTo = currentEntity.get_toDate();

				// FromDate < fromDate && ToDate < fromDate
				if(currentFrom < fromDate && currentTo < fromDate) // do nothing
				{
				}
				// FromDate < fromDate && ToDate >= fromDate && ToDate < toDate
				else if(currentFrom < fromDate && currentTo >= fromDate && currentTo < toDate)
				{
					result.addElement(new SearchResult(currentEntity.get_path(), fromDate, -1, 0));
				}
				// FromDate < fromDate && ToDate >= fromDate
				else if(currentFrom < fromDate && currentTo >= fromDate)
				{
					// The entity covers the whole window, so both window bounds are passed and the
					// scan continues with the next line.
					result.addElement(new SearchResult(currentEntity.get_path(), fromDate, toDate, 0));
				}
				 // FromDate >= fromDate && ToDate <= toDate
				else if(currentFrom >= fromDate && currentTo <= toDate)
				{
					result.addElement(new SearchResult(currentEntity.get_path(), -1, -1, currentEntity.get_count()));
				}
				// FromDate >= fromDate && FromDate <= toDate && ToDate > toDate
				else if(currentFrom >= fromDate && currentFrom <= toDate && currentTo > toDate)
				{
					// Example: window 100..200 and entity 150..250 give (path, -1, 200, 0); the
					// scan stops because the lines after this one were appended later.
					result.addElement(new SearchResult(currentEntity.get_path(), -1, toDate, 0));
					break;
				}

				// FromDate > toDate
				else if(currentFrom > toDate)
				{
					// No later line can overlap, since lines are in append order.
					break;
				}
			}
			return result;
		}catch (IOException ioe)
		{
			Logger.ERROR("IO error while searching node index :  " + indexFile, ioe);
		} finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
			}catch(IOException ioe)
			{
				Logger.ERROR("IO error while searching node index :  " + indexFile, ioe);
			}
		}
		return result;
	}

	/**
	 * Groups the given report IDs by the entity whose ID range contains them. Matched IDs are
	 * removed from the caller's dataCollectionList, so on return it holds only the IDs that no
	 * entity covers. For example ["5","12"] against one entity 10..20 yields one result with
	 * ["12"] and leaves ["5"] in the list.
	 */
	public Vector<SearchResult> getSearchResult(Vector<String> dataCollectionList)
	{
		UTFFileReader reader = null;
		String entity = null;
		Vector<SearchResult> result = new Vector<SearchResult>();

		try
		{
			reader = new UTFFileReader(indexFile);
			while((entity = reader.readLine()) != null)
			{
				Entity currentEntity = null;
				try
				{
					currentEntity = new Entity(entity);
				}catch (SAXException sae)
				{
					Logger.ERROR("XML error while searching node index :  " + indexFile + " the line is: " + entity, sae);
					continue;
				}

				long currentFrom = currentEntity.get_fromID();
				long currentTo = currentEntity.get_toID();

				Vector<String> ids = new Vector<String>();

				// Enumerates a copy because matches are removed from dataCollectionList inside the
				// loop.
				Vector<String> temp = new Vector<String>(dataCollectionList);

				for(Enumeration<String> enume = temp.elements(); enume.hasMoreElements(); )
				{
					Object obj = enume.nextElement();

					// A non-numeric ID throws NumberFormatException, which no handler in this
					// method catches.
					long collectionID = Long.parseLong((String) obj);

					if(collectionID >= currentFrom && collectionID <= currentTo)
					{
						ids.add((String) obj);
						dataCollectionList.remove((String) obj);
					}
				}
				if(ids.size() > 0)
				{
					result.add(new SearchResult(currentEntity.get_path(), ids));
				}
			}
			return result;
		}catch (IOException ioe)
		{
			Logger.ERROR("IO error while searching node index :  " + indexFile, ioe);
		} finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
			}catch(IOException ioe)
			{
				Logger.ERROR("IO error while close reader for file:  " + indexFile, ioe);
			}
		}
		return result;
	}

	public String getPath()
	{
		return folderPath;
	}

	/**
	 * Removes the reports whose IDs are in sortedSet from their leaf indexes, then rewrites the
	 * node index. Returns the number of entity lines kept; on 0 no index file remains. A null or
	 * empty set returns 1 without touching the file, and an IO failure returns at least 1 and
	 * leaves the index file as it was.
	 */
	public long removeFromIndex(TreeSet<String> sortedSet, Vector<String> entityList)
	{
		//create a temp file
		long count = 0;
		boolean ioFailed = false;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File tmp = null;

		try
		{
			if(sortedSet == null || sortedSet.size() == 0)
			{
				Logger.WARNING("attempting to delete from device with empty sorted set");
				return 1;
			}
			reader = new UTFFileReader(indexFile);
			tmp = new TempFile(FileKeyFactory.getFileKey(this).getFullPathKey());
			writer = new UTFFileWriter(tmp, true);

			String node;
			entityLoop: while(true)
			{
				// Once every ID has been handled, the remaining lines are copied unchanged; the
				// readLine that follows then returns null and ends the loop.
				if(sortedSet.size() == 0)
				{
					while((node = reader.readLine()) != null)
					{
						writer.write(node);
						writer.newLine();
						count++;
					}
				}
				node = reader.readLine();
				if(node == null)
				{
					break entityLoop;
				}
				Entity currentEntity = null;
				try
				{
					currentEntity = new Entity(node);
				} catch (SAXException sae)
				{
					Logger.ERROR("XML parser problem while removing collection at the node index : "
							+ indexFile + " the line is " + node, sae);
					// This line is not written to the new copy, so the rewrite drops it from the
					// index.
					continue;
				}
				long currentFromId = currentEntity.get_fromID();
				long currentToId = currentEntity.get_toID();

				// IDs below this entity's range lie in no leaf (a gap, or before the first leaf),
				// so they leave the set and no longer hide the IDs after them.
				while(sortedSet.size() > 0 && Long.parseLong(sortedSet.first()) < currentFromId)
				{
					sortedSet.remove(sortedSet.first());
				}
				// Collecting stops at the first ID outside this entity's range, relying on the
				// set's order.
				if(sortedSet.size() > 0 && Long.parseLong(sortedSet.first()) <= currentToId)
				{
					Iterator<String> itr = sortedSet.iterator();
					Vector<String> sortedResult = new Vector<String>();
					String objID;

					while(itr.hasNext())
					{
						objID = itr.next();
						long id = Long.parseLong(objID);

						// Example: entity 10..20 with set {"12","15","30"} collects "12" and "15";
						// "30" stays in the set for later lines.
						if(id >= currentFromId && id <= currentToId)
						{
							sortedResult.addElement(objID);
						} else
						{
							break;
						}
					}
					sortedSet.removeAll(sortedResult);
					ReportLeafIndex leaf = new ReportLeafIndex(currentEntity.get_path(), this.folderPath);
					// The leaf receives the entity and entityList; when it returns true the entity
					// line is left out of the rewrite.
					boolean deleted = leaf.removeReports(sortedResult, currentEntity, entityList);

					if(!deleted)
					{
						writer.write(currentEntity.toString());
						writer.newLine();
						count++;
					}
					continue entityLoop;
				} else
				{
					writer.write(currentEntity.toString());
					writer.newLine();
					count++;
				}
			}
		} catch (IOException ioe)
		{
			ioFailed = true;
			Logger.ERROR("IO problem while removing report at the node index " + indexFile, ioe);
		}
		finally
		{
			try
			{
				if(writer != null)
				{
					writer.flush();
					writer.close();
				}
				if(reader != null)
				{
					reader.close();
				}
			}catch (IOException ioe)
			{
				Logger.ERROR("IO problem while closing stream", ioe);
			}
		}
		if(ioFailed)
		{
			if(tmp != null)
			{
				tmp.delete();
			}
			// Never 0 on failure, so this result cannot be read as an empty index.
			return count > 0 ? count : 1;
		}

		//rename file
		String fileName = indexFile.getAbsolutePath();
		if( !indexFile.delete() )
		{
			Logger.ERROR("Failed to delete index file: " + fileName);
		}
		// With no lines left, the original is deleted and the empty copy discarded.
		if(count > 0)
		{
			if( !tmp.renameTo(new File(fileName)) )
			{
				Logger.ERROR("Failed to rename index file: " + fileName);
				tmp.delete();
			}
		}
		else
		{
			tmp.delete();
		}

		return count;
	}

	/**
	 * Changes only folderPath; indexFile keeps pointing at the file chosen in the constructor.
	 */
	public void setPath(String newPath)
	{
		folderPath = newPath;
	}

	/**
	 * Records a report in the last entity and returns the IndexPath of the leaf that should hold
	 * it, or null on an IO failure. Each line but the last is copied unchanged by holding it back
	 * one iteration in previusEntity. The last entity is grown in place unless its count has
	 * reached the configured maximum, in which case a new entity is written after it.
	 */
	public String addReport(ReportEntity entity, java.util.Date date)
	{
		boolean fatalErrorOccured = false;
		boolean ioFailed = false;
		String indexPath = null;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File temp = null;
		String currentEntity = null;
		String previusEntity = null;

		try
		{
			long key = System.currentTimeMillis();
			String keyString = String.valueOf(key);

			Date keyDate = date;

			reader = new UTFFileReader(indexFile);
			temp = new TempFile(FileKeyFactory.getFileKey(this).getFullPathKey());
			writer = new UTFFileWriter(temp, true);

			while((currentEntity = reader.readLine()) != null)
			{
				if(previusEntity == null)
				{
					previusEntity = currentEntity;
				}
				else
				{
					writer.write(previusEntity);
					writer.newLine();
					previusEntity = currentEntity;
				}
			}
			// Empty index: the first entity has both ID bounds on this report's ID, both date
			// bounds on date and a count of 1.
			if(previusEntity == null)
			{
				// createing new entity
				Entity newEntity = new Entity(entity);
				newEntity.set_fromID(Long.parseLong(entity.getReportID()));
				newEntity.set_toID(Long.parseLong(entity.getReportID()));
				newEntity.set_fromDate(keyDate.getTime());
				newEntity.set_toDate(keyDate.getTime());
				newEntity.addEntity();

				writer.write(newEntity.toString());
				writer.newLine();
				indexPath = newEntity.get_path();
			}else
			{
				// old entities
				Entity e = null;
				try
				{
					e = new Entity(previusEntity);
				}catch (SAXException se)
				{
					Logger.ERROR("Failed to add report to nodeIndex, reset the IndexNode. The index is: " + indexFile + " Last Line in the index: " + previusEntity, se);
					fatalErrorOccured = true;
				}
				// If the last line could not be parsed, nothing is written here; the index is
				// reset further down and the report added again.
				if(fatalErrorOccured == false)
				{
					// Example with a limit of 5: a last line with count 4 grows to count 5; the
					// next report finds 5 >= 5 and starts a new entity.
					if(e.isReachedLimit())
					{
						writer.write(previusEntity);
						writer.newLine();

						// createing new entity
						Entity newEntity = new Entity(entity);
						newEntity.set_fromID(Long.parseLong(entity.getReportID()));
						newEntity.set_toID(Long.parseLong(entity.getReportID()));
						newEntity.set_fromDate(keyDate.getTime());
						newEntity.set_toDate(keyDate.getTime());
						newEntity.addEntity();

						writer.write(newEntity.toString());
						writer.newLine();
						indexPath = newEntity.get_path();
					}
					else
					{
						// add to e entity
						e.set_toID(Long.parseLong(entity.getReportID()));
						e.set_toDate(keyDate.getTime());
						e.addEntity();

						writer.write(e.toString());
						writer.newLine();
						indexPath = e.get_path();
					}

				}
			}
		}catch (IOException ioe)
		{
			ioFailed = true;
			Logger.ERROR("IO problem while closing stream", ioe);
		}
		finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
				if(writer != null)
				{
					writer.flush();
					writer.close();
				}
			}catch (IOException ioe)
			{
				Logger.ERROR("IO problem while closing stream", ioe);
			}
		}
		if(ioFailed)
		{
			if(temp != null)
			{
				temp.delete();
			}
			return null;
		}

		if(fatalErrorOccured == true)
		{
			// The index is written with an empty string and the report added again; on an empty
			// index addReport takes the first-entity branch, which parses no line.
			HandleFiles.writeToFile(indexFile, "", false);
			indexPath = addReport(entity, date);
		}else
		{
			String fileName = indexFile.getAbsolutePath();
			if(!indexFile.delete())
			{
				Logger.ERROR("Failed to delete index file :" + fileName);
			}

			if(!temp.renameTo(new File(fileName)))
			{
				Logger.ERROR("Failed to rename index file :" + fileName);
				temp.delete();
			}
		}
		return indexPath;
	}

	/**
	 * Trims the oldest entity, the first parsable line, by handing it and minSizeToDelete to its
	 * leaf's removeOldestRecords, which fills the returned vector. The entity line is dropped if
	 * its count is 0 or below after that call, and each later line is copied unchanged, so one
	 * call changes one entity.
	 */
	public Vector<String> removeOldestReports(long minSizeToDelete)
	{
		// create a temp file
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		Vector<String> result = new Vector<String>();
		File tmp = null;
		boolean ioFailed = false;

		try
		{
			reader = new UTFFileReader(indexFile);
			tmp = new TempFile(FileKeyFactory.getFileKey(this).getFullPathKey());
			writer = new UTFFileWriter(tmp, true);

			String line = null;
			while((line = reader.readLine()) != null)
			{
				boolean isEmpty = false;
				Entity currentEntity = null;
				try
				{
					currentEntity = new Entity(line);
				} catch (SAXException sae)
				{
					Logger.ERROR("XML paresr problem while removing oldest collectionds from node index the line is "
									+ line, sae);
					// Unparsable lines before the first good one are skipped and so left out of
					// the rewrite.
					continue;
				}

				ReportLeafIndex index = new ReportLeafIndex(currentEntity.get_path(), folderPath);

				// The count is checked only after this call, which is handed the entity.
				minSizeToDelete = index.removeOldestRecords(minSizeToDelete, currentEntity, result);
				if(currentEntity.get_count() <= 0)
				{
					isEmpty = true;
				}
				if( !isEmpty )
				{
					writer.write(currentEntity.toString());
					writer.newLine();
				}
				// Copies the rest of the file and leaves the reader at its end, so the outer loop
				// ends after this one entity.
				while((line = reader.readLine()) != null)
				{
					writer.write(line);
					writer.newLine();
				}
			}
		}catch (IOException ioe)
		{
			ioFailed = true;
			Logger.ERROR("IO problem while removing oldest reports from node index", ioe);
		}finally
		{
			try
			{
				if(writer != null)
				{
					writer.flush();
					writer.close();
				}

				if(reader != null)
				{
					reader.close();
				}
			}catch (IOException e)
			{
				Logger.ERROR("IO problem while close stream. index= " + indexFile, e);
			}
		}
		if(ioFailed)
		{
			if(tmp != null)
			{
				tmp.delete();
			}
			// On failure the original index stays, but the IDs already collected are still
			// returned.
			return result;
		}

		// rename file
		String fileName = indexFile.getAbsolutePath();
		if(!indexFile.delete())
		{
			Logger.ERROR("Failed to delete index file: " + fileName);
		}
		if(!tmp.renameTo(new File(fileName)))
		{
			Logger.ERROR("Failed to rename index file: " + fileName);
			tmp.delete();
		}

		return result;
	}

	/**
	 * Sums EntityCounter over all parsable lines; bad lines add nothing and an IO error returns
	 * the partial sum.
	 */
	protected long getCurrentNumOfReports()
	{

		UTFFileReader reader = null;
		long numOfRep = 0;
		try
		{
			reader = new UTFFileReader(indexFile);
			String line = null;
			while((line = reader.readLine()) != null)
			{
				Entity currentEntity = null;
				try
				{
					currentEntity = new Entity(line);
					numOfRep = numOfRep + currentEntity.get_count();
				}catch (SAXException sae)
				{
					Logger.ERROR("XML paresr problem while checking number of reports from node index the line is "
									+ line, sae);
				}
			}
		}catch (IOException ioe)
		{
			Logger.ERROR("IO problem while checking number of reports from node index", ioe);
		}finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
			}catch (IOException e)
			{
				Logger.ERROR("IO problem while close stream. index= " + indexFile, e);
			}
		}
		return numOfRep;
	}

	/**
	 * One line of the node index: ID range, date range, report count and leaf file name. As an
	 * inner class it needs an enclosing ReportNodeIndex instance.
	 */
	public class Entity
	{
		/**
		 * The leaf file name is the current time in milliseconds followed by "_INDEX.xml"; the
		 * ranges and count start at 0.
		 */
		public Entity(ReportEntity e)
		{
			long key = System.currentTimeMillis();
			String stamp = String.valueOf(key + "_INDEX.xml");
			_path = stamp;
		}

		// ////////////////////
		// CONTRUCTORES
		// ////////////////////
		public Entity() { }

		/**
		 * Parses one index line. A missing attribute makes the Hashtable return null, so parseLong
		 * or parseInt throws NumberFormatException rather than SAXException.
		 */
		public Entity(String XMLFormat) throws SAXException
		{
			JDocument doc = new JDocument(XMLFormat);
			Hashtable<String, String> attr = null;
			attr = doc.getRoot().getAttributes();
			_toDate = Long.parseLong(attr.get(TO_DATE));
			_fromDate = Long.parseLong(attr.get(FROM_DATE));
			_toID = Long.parseLong(attr.get(TO_ID));
			_fromId = Long.parseLong(attr.get(FROM_ID));
			_count = Integer.parseInt(attr.get(ENTITY_COUNTER));
			_path = attr.get(INDEX_PATH);
		}

		// ////////////////////
		// GETTERS
		// ////////////////////
		public int get_count()
		{
			return _count;
		}

		public long get_fromDate()
		{
			return _fromDate;
		}

		public long get_fromID()
		{
			return _fromId;
		}

		public String get_path()
		{
			return _path;
		}

		private long get_toDate()
		{
			return _toDate;
		}

		public long get_toID()
		{
			return _toID;
		}


		// ////////////////////
		// SETTERS
		// ////////////////////
		public void set_count(int count)
		{
			_count = count;
		}

		public void set_fromDate(long new_fromDate)
		{
			_fromDate = new_fromDate;
		}

		public void set_fromID(long new_fromId)
		{
			_fromId = new_fromId;
		}

		public void set_path(String path)
		{
			_path = path;
		}

		public void set_toDate(long new_toDate)
		{
			_toDate = new_toDate;
		}

		public void set_toID(long new_toID)
		{
			_toID = new_toID;
		}

		// ////////////////////
		// UTILITIES METHODS
		// ////////////////////
		@Override
		public String toString()
		{
			// Writes the six attributes as one NodeIndex element, the form the String constructor
			// reads back, so both must use the same attribute names.
			XMLBuilder builder = new XMLBuilder();
			Hashtable<String, String> attr = new Hashtable<String, String>();

			attr.put(FROM_DATE, String.valueOf(_fromDate));
			attr.put(TO_DATE, String.valueOf(_toDate));
			attr.put(FROM_ID, String.valueOf(_fromId));
			attr.put(TO_ID, String.valueOf(_toID));
			attr.put(ENTITY_COUNTER, String.valueOf(_count));
			attr.put(INDEX_PATH, _path);

			builder.createDoc(NODE_INDEX, attr);
			builder.closeDoc();
			return builder.toString();

		}

		/**
		 * True once the count reaches the configured maximum; addReport then starts a new entity
		 * instead of growing this one.
		 */
		public boolean isReachedLimit()
		{
			boolean result = false;

			if(_count >= ConfigurationParameters.getInstance().get_maxIndexEntityCount())
			{
				result = true;
			}

			return result;
		}

		/**
		 * Adds one report to the count; the callers set the ranges separately.
		 */
		public void addEntity()
		{
			_count++;
		}

		// ////////////////////
		// MEMBERS
		// ////////////////////
		private long _fromId;

		private long _toID;

		private String _path;

		private long _fromDate;

		public long _toDate;

		public int _count;

		private static final String ENTITY_COUNTER = "EntityCounter";

		private static final String TO_ID = "ToID";

		private static final String FROM_ID = "FromID";

		private static final String TO_DATE = "ToDate";

		private static final String FROM_DATE = "FromDate";

		private static final String NODE_INDEX = "NodeIndex";

		private static final String INDEX_PATH = "IndexPath";
	}

	/**
	 * Result of one of the two searches: the date search fills fromDate, toDate and count and
	 * leaves resultVector null, while the ID search fills resultVector and leaves the numbers at
	 * 0.
	 */
	public class SearchResult
	{
		// ////////////////////
		// CONTRUCTOR
		// ////////////////////
		public SearchResult(String indexName, long fromDate, long toDate, int count)
		{
			this.indexName = indexName;
			this.fromDate = fromDate;
			this.toDate = toDate;
			this.count = count;
		}

		public SearchResult(String name, Vector<String> result)
		{
			indexName = name;
			resultVector = result;
		}

		// ////////////////////
		// GETTERS
		// ////////////////////
		public String getIndexName()
		{
			return this.indexName;
		}

		public long getFromDate()
		{
			return this.fromDate;
		}

		public long getToDate()
		{
			return this.toDate;
		}

		public int getCount()
		{
			return this.count;
		}

		public Vector<String> getResultVector()
		{
			return resultVector;
		}

		// ////////////////////
		// PRIVATE MEMBERS
		// ////////////////////
		private String indexName;

		private long fromDate;

		private long toDate;

		private int count;

		private Vector<String> resultVector;
	}

}
