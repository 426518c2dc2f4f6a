/*
 * Keeps one leaf index: a text file at _path plus a file name, where each line is the XML header
 * of one data collection, written by addDataCollection. The search methods read the file with
 * UTFFileReader and parse each line into a DataCollectionEntity. They log and skip lines that fail
 * to parse, then filter by ID, date window, severity and activation reason. The removal methods
 * copy the lines to keep into a temp file under the site temp path, delete the index and rename
 * the temp file in its place, and update the caller's NodeIndex.Entity quota, ID and date bounds
 * and record count. Several methods stop early on IDs or dates, so they rely on lines being in
 * ascending ID and execution-date order.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.INewXMLConstant;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.UTFFileWriter;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.collectionprofile.ExecutionType;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.SAXException;

public class LeafIndex implements INewXMLConstant, ISiteConstants {

	/**
	 * Full path of the index file, built once in the constructor by joining _path and the file
	 * name with no separator, so _path must end with its separator; set_path does not rebuild it.
	 */
	private String index = null;

	private String deviceID = null;

	/**
	 * Only stored and returned by its accessors; no method of this class reads it.
	 */
	private String keyFieldID;

	/**
	 * Directory prefix of the index; besides building index, it only appears in the inconsistency
	 * log of the ID search.
	 */
	public String _path = null;

	/**
	 * Leaves every field null and nothing here sets index later, so the file methods need the
	 * four-argument constructor.
	 */
	public LeafIndex() {
		super();
	}

	public LeafIndex(String new_fileName, String new_deviceID, String new_path,
			String new_keyFieldID) {
		try {
			this._path = new_path;
			this.deviceID = new_deviceID;
			this.index = this._path + new_fileName;
			this.keyFieldID = new_keyFieldID;
		} catch (Exception te) {
			Logger.ERROR("error in LeafIndex. Message: " + te.getMessage(), te); 
		}
	}

	/**
	 * Wraps the entity in the inner Entity class and hands its header XML to HandleFiles for the
	 * index file; every other method reads these records back line by line.
	 */
	public void addDataCollection(DataCollectionEntity e) {
		Entity entity = new Entity(e);
		HandleFiles.writeToFile(index, entity.toString(), false, true);
	}

	public String getDeviceID() {
		return deviceID;
	}

	/**
	 * Drops records from the head of the index until their sizes reach minSizeToDelete, collects
	 * the dropped lines in result, and returns what is left of the target. The result is zero or
	 * negative when enough was freed and positive when the file ran out first. Example: target
	 * 3000 with sizes 2 and 1 gives 3000 - 2048 = 952, then 952 - 1024 = -72, so both lines go and
	 * -72 comes back.
	 */
	public long removeOldestRecords(long minSizeToDelete,
			NodeIndex.Entity entity, Vector<String> result) {
		int newSize = 0;
		boolean failed = false;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File index = null;
		File tmp = null;

		try {
			index = new File(this.index);
			reader = new UTFFileReader(index);
			SiteManagerFactory.getSiteManager();
			// The temp file gets a name taken from the current time in the site temp directory;
			// the kept lines go there and later replace the index.
			tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()),
					null, new File(SiteManager.getSitePath()
							+ IManagementConsts.c_TEMP_PATH));
			writer = new UTFFileWriter(tmp, true);

			DataCollectionEntity currentEntity = null;
			String currentColID;
			long currentExecutionDate;
			double size;

			String line = null;
			while ((line = reader.readLine()) != null) {
				try {
					// Lines that fail to parse before the first kept record are logged and not
					// copied, so they vanish from the rewritten index.
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger.ERROR(
							"Error in XML. The Leaf index : " + this.index
									+ " .The corrupted line is: " + line, sae);
					continue;
				}
				currentColID = currentEntity.getDataCollectionID();
				currentExecutionDate = currentEntity.get_executionDateInMilli();

				// getSize is scaled by 1024 to compare with minSizeToDelete, while removeQuota
				// gets the unscaled size; the long cast truncates the fraction at each step.
				size = currentEntity.getSize() * 1024.0;
				// The target is checked before a record is removed, so the last removed record can
				// overshoot and leave it negative.
				if (minSizeToDelete > 0) {
					result.addElement(line);
					minSizeToDelete = (long) (minSizeToDelete - size);
					entity.removeQuota(currentEntity.getSize());

					continue;
				}

				// The first record kept becomes the node entity's new lower ID and date bound.
				entity.set_fromID(Long.parseLong(currentColID));
				entity.set_fromDate(currentExecutionDate);

				writer.write(line);			
				writer.newLine();					
				newSize++;
				// the first kept record is the oldest one; the rest is copied as is
				break;
			}
			// The tail is copied without parsing, so corrupt lines after the first kept one stay
			// in the file and still count in newSize.
			while ((line = reader.readLine()) != null) {
				newSize++;
				writer.write(line);	
				writer.newLine();				
			}
		} catch (IOException ioe) {
			Logger
					.ERROR(
							"error occurred when trying to delete oldest collections from index : "
									+ this.index, ioe);
			failed = true;
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
				Logger.LOG("Message: " + ioe.getMessage()); // not error
			}
		}
		// On failure the original index has not been touched, so only the temp file is discarded
		// and the remaining target returned.
		if (failed) {
			if (tmp != null)
				tmp.delete();
			return minSizeToDelete;
		}
		String fileName = index.getAbsolutePath();
		// The old index is deleted first because File.renameTo does not replace an existing file
		// on every platform.
		if (!index.delete()) {
			Logger.ERROR("Failed to remove index file");
		}

		// When nothing was kept the temp file is dropped and no index file remains; the count
		// becomes zero while the from bounds keep their old values.
		if (newSize != 0) {
			if (!tmp.renameTo(new File(fileName))) {
				Logger.ERROR("Failed to rename index file");
				tmp.delete();
			}
		} else {
			tmp.delete();
		}
		entity.set_count(newSize);
		return minSizeToDelete;
	}

	/**
	 * Same rewrite as removeOldestRecords, but the target is a record count: each parsed, removed
	 * line decrements numOfFilesToDelete by one. Example: target 3 on a five-line index removes
	 * three lines, keeps two and returns 0; on a two-line index it removes both, deletes the file
	 * and returns 1.
	 */
	public long removeOldestRecordsFiles(long numOfFilesToDelete,
			NodeIndex.Entity entity, Vector<String> result) {
		int newSize = 0;
		boolean failed = false;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File index = null;
		File tmp = null;

		try {
			index = new File(this.index);
			reader = new UTFFileReader(index);
			SiteManagerFactory.getSiteManager();
			tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()),
					null, new File(SiteManager.getSitePath()
							+ IManagementConsts.c_TEMP_PATH));
			writer = new UTFFileWriter(tmp, true);

			DataCollectionEntity currentEntity = null;
			String currentColID = null;
			long currentExecutionDate = -1;

			String line = null;
			while ((line = reader.readLine()) != null) {
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger.ERROR(
							"Error in XML. The Leaf index : " + this.index
									+ " .The corrupted line is: " + line, sae);
					continue;
				}
				currentColID = currentEntity.getDataCollectionID();
				currentExecutionDate = currentEntity.get_executionDateInMilli();

				if (numOfFilesToDelete > 0) {
					result.addElement(line);
					numOfFilesToDelete--;
					entity.removeQuota(currentEntity.getSize());

					continue;
				}
				entity.set_fromID(Long.parseLong(currentColID));
				entity.set_fromDate(currentExecutionDate);
				
				writer.write(line);	
				writer.newLine();						
				newSize++;
				// the first kept record is the oldest one; the rest is copied as is
				break;
			}
			while ((line = reader.readLine()) != null) {
				newSize++;
				writer.write(line);	
				writer.newLine();		
			} // while
		} catch (IOException ioe) {
			Logger
					.ERROR(
							"error occurred when trying to delete  oldest  collections from index : "
									+ this.index, ioe);
			failed = true;
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
				Logger.LOG("Message: " + ioe.getMessage()); // not error
			}
		}
		if (failed) {
			if (tmp != null)
				tmp.delete();
			return numOfFilesToDelete;
		}
		String fileName = index.getAbsolutePath();
		if (!index.delete()) {
			Logger.ERROR("fail  to remove index file");
		}

		if (newSize != 0) {
			if (!tmp.renameTo(new File(fileName))) {
				Logger.ERROR("fail  to rename index file");
				tmp.delete();
			}
		} else {
			tmp.delete();
		}
		entity.set_count(newSize);
		return numOfFilesToDelete;
	}

	public void setDeviceID(String new_deviceID) {
		deviceID = new_deviceID;
	}//	setDeviceID 

	public int searchCollections(Vector dataCollectionIDs, Vector result) {
		UTFFileReader reader = null;
		int count = 0;

		try {
			reader = new UTFFileReader(index);
			Enumeration enume = dataCollectionIDs.elements();


			String collectionID;
			String line;
			DataCollectionEntity currentEntity;
			String searchFor = "";			
			// Loops while IDs remain or one is still pending; an empty ID vector returns 0 without
			// reading a line.
			while (enume.hasMoreElements() || !enume.hasMoreElements() && !searchFor.equals("")) {
				if (searchFor.equals("")) {
					searchFor = (String)enume.nextElement();
				}
				
				line = reader.readLine();
				
				if (line == null) break;

				currentEntity = null;
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger
							.ERROR(
									"Error in XML. The leaf index : " + this.index
											+ " .The corrupted line is: " + line, sae);
					continue;
				}
				collectionID = currentEntity.getDataCollectionID();
				// An index line beyond the pending ID means that ID has no record, so later IDs
				// are tried. Running out logs and clears the search so the outer loop can end. A
				// non-numeric ID throws NumberFormatException, which is not caught here.
				while (Long.parseLong(collectionID) > Long.parseLong(searchFor)) {
					if (enume.hasMoreElements()) {
						searchFor = (String)enume.nextElement();
					} else {
						Logger.ERROR("inconsistency problem in data collection db :" + _path);
						searchFor = "";
						break;
					}
				}
				// A line below the pending ID matches nothing and the next line is read; a cleared
				// search never equals a real ID.
				if (collectionID.equals(searchFor)) {
					result.addElement(currentEntity);
					count++;						
					searchFor = "";
				}
			} //while
		} catch (IOException ioe) {
			Logger.ERROR("IO Error while searching leaf index: " + index, ioe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logger.ERROR("IO Error while searching leaf index: " + index, e);
			}
		} // finally
		return count;
	} // searchCollections

	public String getKeyFieldID() {
		return keyFieldID;
	}//	getKeyFieldID

	public String get_path() {
		return _path;
	}//	get_path

	/**
	 * Removes the given IDs, which must come in the same order as in the index, by copying every
	 * other line to a temp file and collecting removed lines in entityList. The entity's from
	 * bounds come from the first kept record and its to bounds from the last one. Returns true
	 * only when no record is left, in which case the index file is gone.
	 */
	public boolean removeCollections(Vector<String> collections, NodeIndex.Entity entity, Vector<String> entityList) {
		int newSize = 0;
		boolean failed = false;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;
		File index = null;
		File tmp = null;

		try {
			String idToRemove;
			DataCollectionEntity currentEntity = null;
			String currentColID = "";
			long currentExecutionDate = -1;
			String line = "";
			boolean first = true;

			Enumeration<String> collectionElements = collections.elements();
			index = new File(this.index);
			reader = new UTFFileReader(index);
			SiteManagerFactory.getSiteManager();
			tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()),
					null, new File(SiteManager.getSitePath()
							+ IManagementConsts.c_TEMP_PATH));
			writer = new UTFFileWriter(tmp, true);


			// For each ID, lines are kept until the matching one is read; an ID that is not found
			// reads to the end of the file and logs it.
			while (collectionElements.hasMoreElements()) {
				idToRemove = collectionElements.nextElement();
				while (true) {
					line = reader.readLine();
					if (line == null) {
						Logger.ERROR(
								"receiving null where not expected data concurrency problem at the index: "
										+ this.index);
						break;
					}
					currentEntity = null;
					// Corrupt lines are logged and dropped in both loops, unlike the unparsed tail
					// copy of the oldest-record removals.
					try {
						currentEntity = new DataCollectionEntity(line);
					} catch (SAXException sae) {
						Logger.ERROR("Error 1 in XML. The leaf index : " + this.index
								+ " .The corrupted line is: " + line, sae);
						continue;
					}
					currentColID = currentEntity.getDataCollectionID();
					currentExecutionDate = currentEntity
							.get_executionDateInMilli();
					// A matched line is never written, so it disappears once the temp file
					// replaces the index.
					if (idToRemove.equals(currentColID)) {
						entityList.addElement(line);
						entity.removeQuota(currentEntity.getSize());
						break;//the record will not be written to the temp file and it will be removed at the end
					}

					// Every kept record overwrites the to bounds, leaving the last one; the first
					// flag lets only the earliest kept record set the from bounds.
					entity.set_toID(Long.parseLong(currentColID));
					entity.set_toDate(currentExecutionDate);
					if (first) {
						entity.set_fromID(Long.parseLong(currentColID));
						entity.set_fromDate(currentExecutionDate);
						first = false;
					}

					newSize++;
					writer.writeln(line);
				}
			}

			// Lines after the last removed ID are parsed as well, so the to bounds end at the last
			// record of the file.
			while ((line = reader.readLine()) != null) {
				currentEntity = null;
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger.ERROR("Error 2 in XML. The leaf index : " + this.index
							+ " .The corrupted line is: " + line, sae);
					continue;
				}
				currentColID = currentEntity.getDataCollectionID();
				currentExecutionDate = currentEntity.get_executionDateInMilli();
				entity.set_toID(Long.parseLong(currentColID));
				entity.set_toDate(currentExecutionDate);
				if (first) {
					entity.set_fromID(Long.parseLong(currentColID));
					entity.set_fromDate(currentExecutionDate);
					first = false;
				}
				newSize++;
				writer.writeln(line);
			}
		} catch (IOException ioe) {
			Logger.ERROR("error occurred when trying to delete collections from index : "
							+ this.index, ioe);
			failed = true;
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (IOException ioe) {
				Logger.LOG("Message: " + ioe.getMessage()); // not error
			}
		}
		if (failed) {
			if (tmp != null)
				tmp.delete();
			return false;
		}
		String fileName = index.getAbsolutePath();
		if (!index.delete()) {
			Logger.ERROR("fail to remove index file");
		}

		if (newSize != 0) {
			if (!tmp.renameTo(new File(fileName))) {
				Logger.ERROR("fail  to rename index file");
				tmp.delete();
			}
		} else {
			tmp.delete();
		}
		entity.set_count(newSize);

		if (newSize == 0) {
			return true;
		} else {
			return false;
		}
	}	

	/**
	 * Appends matching raw lines to result with no separator and counts the matches. A match needs
	 * a date strictly inside fromDate and toDate, where -1 disables a bound. Its severity must
	 * pass greaterThen against severity, and activationReasons must contain its reason.
	 */
	public int searchCollections(long fromDate, long toDate,
			StringBuffer result, int maxItem, SeverityWrapper severity,
			Vector activationReasons) {
		UTFFileReader reader = null;
		int count = 0;

		try {
			reader = new UTFFileReader(index);

			DataCollectionEntity currentEntity = null;
			ActivationReason currentActivationReason;
			SeverityWrapper sew;
			long executionDate;
			String line = null;
			while ((line = reader.readLine()) != null) {
				currentEntity = null;
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger
							.ERROR(
									"Error in XML. The leaf index : " + this.index
											+ " .The corrupted line is: " + line, sae);
					continue;
				}
				currentActivationReason = currentEntity.get_activationReason(); 
				sew = currentEntity.get_severity();
				executionDate = currentEntity.get_executionDateInMilli();

				// Dates equal to a bound are excluded: with fromDate 100 and toDate 200 only 101
				// to 199 pass.
				if (!(((fromDate != -1) && (executionDate <= fromDate)) || ((toDate != -1) && (executionDate >= toDate)))) {
					if (sew.greaterThen(severity) && activationReasons.contains(currentActivationReason)) {
						count++;
						// count is raised before the check, so a cut-off search returns maxItem +
						// 1 with maxItem lines appended; maxItem 0 returns 1 with nothing
						// appended.
						if (count > maxItem) break;
						result.append(line);
					}
				}
			}//end of while
		} catch (IOException ioe) {
			Logger.ERROR("IO Error while searching leaf index: " + index, ioe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logger.ERROR("IO Error while searching leaf index: " + index, e);
			}
		} // finally
		return count;
	} // searchCollections

	/**
	 * Same date window as the StringBuffer variant but with no item limit, adding the parsed
	 * entities to result.
	 */
	public int searchCollections(long fromDate, long toDate,
			Vector result, SeverityWrapper severity,
			Vector activationReasons) {
		UTFFileReader reader = null;
		int count = 0;

		try {
			reader = new UTFFileReader(index);

			DataCollectionEntity currentEntity = null;
			ActivationReason currentActivationReason;
			SeverityWrapper sew;
			long executionDate;
			String line = null;
			// Built once before the loop to test whether the caller listed it among
			// activationReasons.
			ActivationReason autoReason = new ActivationReason('0');
			while ((line = reader.readLine()) != null) {
				currentEntity = null;
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger
							.ERROR(
									"Error in XML. The leaf index : " + this.index
											+ " .The corrupted line is: " + line, sae);
					continue;
				}
				currentActivationReason = currentEntity.get_activationReason(); 
				sew = currentEntity.get_severity();
				executionDate = currentEntity.get_executionDateInMilli();

				// Since && binds tighter than ||, an automatic record inside the window is added
				// without the severity test whenever activationReasons holds autoReason.
				if (!(((fromDate != -1) && (executionDate <= fromDate)) || ((toDate != -1) && (executionDate >= toDate)))) {
					// automatic collections are matched by the automatic activation reason
					if (sew.greaterThen(severity) && activationReasons.contains(currentActivationReason) || currentEntity.is_isAutomatic() && activationReasons.contains(autoReason) ) {
						count++;
						result.addElement(currentEntity);
					}
				}
			}//end of while
		} catch (IOException ioe) {
			Logger.ERROR("IO Error while searching leaf index: " + index, ioe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logger.ERROR("IO Error while searching leaf index: " + index, e);
			}
		} // finally
		return count;
	} // searchCollections


	public void setKeyFieldID(String new_keyFieldID) {
		keyFieldID = new_keyFieldID;
	}//	setKeyFieldID()

	public void set_path(String new_path) {
		_path = new_path;
	}//	set_path()


	/**
	 * Holds the header XML of one DataCollectionEntity so addDataCollection can write it through
	 * toString; the no-argument form yields an empty string.
	 */
	private class Entity implements ISiteConstants {

		private String _leafData = "";

		public Entity() {
		}//	Entity

		public Entity(DataCollectionEntity e) {
			_leafData = e.toSmartStringDataCollectionHeaderXML().toString();
		}//	Entity

		@Override
		public String toString() {
			return _leafData;
		}//	toString

	}//	Entity

	/**
	 * Gives the interval in minutes used to bucket executions: 1 for execution types 2 and 6 or an
	 * empty string, otherwise the parsed integer, which throws NumberFormatException when not
	 * numeric.
	 */
	public int calculateInterval(ExecutionType type,
			String strInterval) {
		if ((type.getExecType() == 2)
				|| (type.getExecType() == 6)
				|| strInterval.equals(""))
			return 1;
		else
			return Integer.parseInt(strInterval);
		
	}

	/**
	 * Groups matching records into CPTable: one CollectionProfileData per template ID, keyed by
	 * the ID as a string. Each entry holds time slices keyed by execution time divided by the
	 * interval in milliseconds. CPTable.counter is a running sequence that persists across calls
	 * and grows once per match. A record after toDate ends the scan, which relies on ascending
	 * dates.
	 */
	public int searchCollections(long fromDate, long toDate,
			CollectionProfilesData CPTable, int maxItem, SeverityWrapper severity,
			Vector activationReasons) {
		int count = 0;

		UTFFileReader reader = null;
		try {
			reader = new UTFFileReader(index);

			DataCollectionEntity currentEntity = null;
			long executionDate;
			int TemplateID;
			ActivationReason currentActivationReason;
			SeverityWrapper sew;
			String line = null;
			while ((line = reader.readLine()) != null) {
				currentEntity = null;
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger
							.ERROR(
									"Error in XML. The leaf index : " + this.index
											+ " .The corrupted line is: " + line, sae);
					continue;
				}
				executionDate = currentEntity.get_executionDateInMilli();
				currentActivationReason = currentEntity.get_activationReason(); 
				sew = currentEntity.get_severity();
				// A record at or before fromDate, or exactly at toDate, is skipped; only one
				// strictly after toDate stops the reading.
				if (((fromDate != -1) && (executionDate <= fromDate)) || ((toDate != -1) && (executionDate >= toDate))) {
					// a record past toDate ends the scan
					if (toDate != -1 && executionDate > toDate) break;
				} else if (sew.greaterThen(severity) && activationReasons.contains(currentActivationReason)) {
					TemplateID = currentEntity.getTemplateID();
					CollectionProfileData CPData = CPTable.CollectionProfilesTable.get(String.valueOf(TemplateID));
					
					//calculate the interval according to execution type
					ExecutionType execType = currentEntity
							.get_executionType();
					String strInterval = currentEntity.getInterval();
					int interval = calculateInterval(execType, strInterval);

					if (CPData == null) { //new Template
						CPData = new CollectionProfileData(currentEntity
								.getTemplateName(), strInterval, execType,
								currentEntity.get_vendorServerID(), currentEntity.get_lastUpdateDate());
						
						// Slice key example: interval 15 gives 900000 ms, so an execution at
						// 1800000 ms falls in slice 2 along with any up to 2699999 ms.
						CPData.createNewTimeSlice(CPTable.counter, 
								currentEntity.get_executionDateInMilli()
								/ (interval * 60 * 1000),
								currentEntity.getSize(), 
								currentEntity.getDataCollectionID(), getDeviceID(), sew);
						CPTable.CollectionProfilesTable.put(String.valueOf(TemplateID), CPData);
					} else {
						// For a known template, records landing in an existing slice are merged by
						// updateData and the others open a new slice.
						Long TimeSliceKey = new Long((currentEntity.get_executionDateInMilli()/ (interval * 60 * 1000)) );
						TimeSliceData TSData = (TimeSliceData) CPData.TimeSlicesTable.get(TimeSliceKey);
						if (TSData == null) { //not exist -> create new TimeSlice
							//there is 1 collection -> create new TimeSlice for this collection
							CPData.createNewTimeSlice(CPTable.counter, currentEntity
									.get_executionDateInMilli()
									/ (interval * 60 * 1000),
									currentEntity.getSize(), currentEntity
											.getDataCollectionID(), getDeviceID(), sew);
						} else {
							TSData.updateData(currentEntity
									.getSize(), CPTable.counter, currentEntity
									.getDataCollectionID(), getDeviceID(), false, sew);
						}
					}//else - Template exist
					CPTable.counter++;	
					count++;
					// count can only hit maxItem by equality after the increment, so maxItem 0 or
					// below sets no limit.
					if (count == maxItem) break;
				}
			}
		} catch (IOException ioe) {
			Logger.ERROR("IO Error while searching leaf index: " + index, ioe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logger.ERROR("Fail close reader for " + index, e);
			}
		} // finally
		return count;
	} //searchCollections


	/**
	 * Reads the whole file to keep only its last line and returns that record's execution date, or
	 * -1 when reading fails or that line does not parse.
	 */
	protected long getLastDate() {
		String currentEntity = null;
		String prvEntity = null;
		String line = null;
		long result = -1;

		UTFFileReader reader = null;
		try {
			reader = new UTFFileReader(index);
			while ((currentEntity = reader
					.readLine()) != null) {
				prvEntity = currentEntity;
			}
			// finish to read the file		
			if (prvEntity != null) {
				line = prvEntity;
			}
			reader.close();
			DataCollectionEntity entity = null;			
			try {
				entity = new DataCollectionEntity(line);
			} catch (SAXException sae) {	
				Logger
						.ERROR(
								"Error in XML. The leaf index : " + this.index
										+ " .The corrupted line is: " + line, sae);
			}
			if (entity != null) {
				result = entity.get_executionDateInMilli();
			}
		} catch (IOException ioe) {
			Logger.LOG("Message: " + ioe.getMessage()); // not an error
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ioe) {
				Logger.LOG("Message: " + ioe.getMessage()); // not error
			}
		}
		return result;
	}

	/**
	 * Sums getSize over every parseable line, unscaled like the sizes given to removeQuota;
	 * corrupt lines add nothing, and an IO error returns the sum so far.
	 */
	public double getLeafCapacity() {
		double capacity = 0.0;
		UTFFileReader reader = null;
		try {
			reader = new UTFFileReader(index);
			DataCollectionEntity currentEntity = null;
			String line = null;
			while ((line = reader.readLine()) != null) {
				currentEntity = null;
				try {
					currentEntity = new DataCollectionEntity(line);
				} catch (SAXException sae) {
					Logger
							.ERROR(
									"Error in XML. The leaf index : " + this.index
											+ " .The corrupted line is: " + line, sae);
					continue;
				}
				capacity += currentEntity.getSize();
			}//end of while
		} catch (IOException ioe) {
			Logger.ERROR("IO Error while reading leaf index: " + index, ioe);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logger.ERROR("IO Error while reading leaf index: " + index, e);
			}
		} // finally
		return capacity;
	} // getLeafCapacity

}//	class
