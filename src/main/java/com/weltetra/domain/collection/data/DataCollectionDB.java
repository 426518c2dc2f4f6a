/*
 * Stores each device's data collections as zip archives, one folder per device under the site data
 * path, and keeps them in step with an ExecutionDateIndex for that device. New collections go from
 * addDataCollection or createDataCollection into addFTPFilesToZip, which packs the collection XML
 * first and the FTP files after it. Searches, reads and removals then open the same folders
 * through the index. Each index access on a device runs under a read or write lock that lockMap
 * keys by the device folder path, and each add or removal reports its byte count to
 * updateCapacity. The quota counter schedules a QuotaBasedCollectionDBCleaner only while
 * cleanerIsRunning is clear, and the constructor schedules a FileBasedCollectionDBCleaner at a
 * fixed rate.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.INewXMLConstant;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.ViolationDataCollection;
import com.weltetra.common.scheduler.ThreadPoolScheduler;
import com.weltetra.common.tool.CalendarUtils;
import com.weltetra.common.tool.CharsetUtils;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.DecomposeUIParameters;
import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.util.ReentrantReadWriteLockMap;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.productline.collectionprofile.ExecutionType;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xml.sax.SAXException;

public class DataCollectionDB 
					implements INewXMLConstant, ISiteConstants
{
	/**
	 * Device ID that getDeviceListFromHashtableOfUI treats as a request for every device known to
	 * the device facade.
	 */
	private static final String c_ANY_DEVICE = "Any Device";
	/**
	 * Parameter key prefixes passed to DecomposeUIParameters so that device IDs are paired with
	 * the collection IDs to remove for each device.
	 */
	private static final String c_COLLECTION_ID_KEY = "Col";
	private static final String c_DEVICE_ID_KEY = "Dev";
	private static final String c_SSP_COLLECTION_LIST = "SSPCollectionList";
	private static final String c_SSP_COLLECTIONS = "SSPCollections";
	private static final String c_SSP_DEVICES = "SSPDevices";
	private static final String c_SSP_TIME_SLICE = "SSPTimeSlice";
	private static final String c_SSP_TIME_SLICE_LIST = "SSPTimeSliceList";
	private static final String c_ANY_PL = "Any Product Line";
	private static final String c_SSP_DEVICE_TAG = "SSPDevice";
	/**
	 * Value of the SelectCollection parameter that means search all dates; getDateParams then
	 * leaves the calendars untouched and callers widen the range to 1 ms through Long.MAX_VALUE.
	 */
	private static final String c_SEARCH_ALL = "2";
	public static final String c_SELECT_COLLECTION_TYPE = "SelectCollection";
	private static final String c_FROM_TIME_HOURS = "FromTimeHours";
	private static final String c_FROM_TIME_MINUTES = "FromTimeMinutes";
	private static final String c_TO_TIME_HOURS = "ToTimeHours";
	private static final String c_TO_TIME_MINUTES = "ToTimeMinutes";
	/**
	 * Root folder for all device folders, resolved once at class load from SiteManager; every
	 * per-device path is built on it.
	 */
	private static  String dataCollectionPath = getDataCollectionPath();
	/**
	 * Upper bound on search results; the constructor reads it from configuration, but each
	 * searchDataCollections call overwrites it with its ResultSize parameter, and that method's
	 * too-many-results message quotes it.
	 */
	private int MAX_ITEMS_TO_FIND = 1000;
	/**
	 * Set while a quota-based cleaner is scheduled or running; read and written only under this
	 * object's monitor, through the synchronized accessors below.
	 */
	private boolean cleanerIsRunning = false;
	/**
	 * Source of unique paths for the temporary files created by addFTPFilesToZip and
	 * getDataCollection.
	 */
	private FileKey fileKey;
	private ZipUtil zipUtil = null;
	private QuotaHandler quotaHandler = null;
	/**
	 * One read/write lock per device folder path, so index reads on a device can overlap while
	 * adds and removals on it are exclusive.
	 */
	private ReentrantReadWriteLockMap<String> lockMap;


	public DataCollectionDB() throws SiteException
	{
		try
		{
			// The ID counter is initialized first, before createDataCollectionID can be called by
			// any add.
			ExecutionDateIndex.initializeDataCollectionIDCounter();
			fileKey = FileKeyFactory.getFileKey(this);

			MAX_ITEMS_TO_FIND = ConfigurationParameters.getInstance().getMaxItemsToFind();
			File file = new File(dataCollectionPath);

			// The second isDirectory check catches both a failed mkdirs and a plain file occupying
			// the path; either case aborts construction.
			if(file.isDirectory() == false)
				file.mkdirs();
			if(file.isDirectory() == false)
			{
				Logger.ERROR("can't make directory name " + dataCollectionPath);
				throw new Exception("can't make directory name " + dataCollectionPath);
			}
			quotaHandler = QuotaHandler.getInstance();
			lockMap = new ReentrantReadWriteLockMap<String>();
			// Runs once at construction and deletes the folders of devices no longer known to the
			// device facade, before any cleaner is scheduled.
			deleteCollectionsOfNonExistentDevices();
			Date dateToExecute = CalendarUtils.createDateByHourTime(
					ConfigurationParameters.getInstance().getDataCollectionCleanerStartTime());
			// The configured interval is in hours: 24 gives 24*60*60*1000 = 86,400,000 ms, and a
			// negative value falls back to that same 24-hour period.
			int interval = ConfigurationParameters.getInstance().getIntervalToClearDataCollectionFiles();
			int intervalInMilli;
			if ( interval < 0) {
				Logger.ERROR("Wrong interval value '" + interval + "' for clearing data collections Files. Interval was set to default 24 hours. ");
				intervalInMilli = 24*60*60*1000;
			}
			else {
				intervalInMilli = interval * 60*60*1000; 
			}
			// The file-based cleaner is given the start time built from the configured cleaner
			// start hour, and is repeated every intervalInMilli.
			ThreadPoolScheduler.scheduleEventFixedRate(new FileBasedCollectionDBCleaner(dateToExecute), intervalInMilli );

		}
		catch (Exception e)
		{
			// Any failure, including the directory check, is rethrown as SiteException carrying
			// the original message.
			Logger.ERROR("Problem to create DataCollectionDB", e);
			throw new SiteException("Problem on create DataCollectionDB: " + e.getMessage());
		}
	}


	/**
	 * Builds an entity for a finished sub-request and stores it in the device's folder; returns
	 * null if the device is unknown, the entity cannot be built, storing fails or anything throws.
	 */
	public DataCollectionEntity addDataCollection(SubRequestStatus subRequestStatus, String charset)
	{
		DataCollectionEntity dataCollectionEntity = null;
		boolean success = false;
		String deviceID = null;
		try
		{
			StringBuffer errMsg = new StringBuffer();
			deviceID = subRequestStatus.getSubRequest().getDeviceSN();
			// The device must exist in the device facade; the private add also uses it to build
			// the device name for its failure messages.
			Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN(deviceID));
			
			if (device == null) {
				Logger.ERROR("Device not found: " + deviceID);
				return null;
			}
			
			// The new ID comes from the shared counter and also becomes the archive file name and
			// the name of the zip entry holding the XML.
			String dataCollectionID = ExecutionDateIndex.createDataCollectionID();
			dataCollectionEntity = new DataCollectionEntity(subRequestStatus, dataCollectionID);
			success = dataCollectionEntity.createDataCollectionEntity(errMsg);
			if (success == true)
			{
				Vector<TempFile> ftpFileVector = subRequestStatus.getFTPfiles();
				success = addDataCollection(dataCollectionEntity, device, ftpFileVector, charset) != null;
				// addFTPFilesToZip inserted the collection XML temp file at index 0 of this
				// vector, so clearing it drops that entry together with the FTP files once the
				// archive is written.
				ftpFileVector.clear();
				ftpFileVector = null;
			} // if (success == true)
		}
		catch (Exception e)
		{
			Logger.ERROR("error in addDataCollection ", e);
		}
		if (success == true)
			return dataCollectionEntity;
		else
			return null;
	} // End of addDataCollection

	/**
	 * Like addDataCollection, but writes the archive to a file chosen by the caller and skips the
	 * device folder, the index, the lock and the capacity counter; returns the entity with its
	 * size set, or null.
	 */
	public DataCollectionEntity createDataCollection(SubRequestStatus subRequestStatus, File outFile, String charset)
	{
		DataCollectionEntity entity = null;
		boolean success = false;
		try
		{
			StringBuffer errMsg = new StringBuffer();
			String dataCollectionID = ExecutionDateIndex.createDataCollectionID();
			entity = new DataCollectionEntity(subRequestStatus, dataCollectionID);
			success = entity.createDataCollectionEntity(errMsg);
			if (success) {
                SmartString smstr = entity.toSmartStringXMLWithDevice();
                // The sub-request's FTP vector is not cleared here, so it keeps the XML temp file
                // that addFTPFilesToZip inserts at position 0.
                success = addFTPFilesToZip(subRequestStatus.getFTPfiles(), outFile, smstr, entity.getDataCollectionID(), charset);
                if (success) {
                	Logger.LOG("Data collection: " + outFile.getAbsolutePath() + " has been saved successfully for device " + 
                			"Unique ID" +": " + entity.getDeviceID());
                	entity.setSize(outFile.length());
                }
                else {                    
                    Logger.ERROR("Failed to create data collection.");
                }			
			}					
		}
		catch (Exception e)
		{
			Logger.ERROR("error in creating DataCollection ",e);
		}
		if (success)
		{
			return entity;
		}
		else
		{
			return null;
		}
	}
			
	/**
	 * Writes the archive into the device folder under the device's write lock and records it in
	 * the index; returns the entity, or null when zipping or indexing fails.
	 */
	private DataCollectionEntity addDataCollection(DataCollectionEntity entity, Device device, Vector<TempFile>  ftpFiles, String charset)
	{
		boolean success = false;
		String deviceID = null;
		File outFile = null;
		String fileName = null;
		deviceID = entity.getDeviceID();
		String path = getdataCollectionDBPath(deviceID);
		try
		{
			// Exclusive lock on this device's folder, so no search or removal on the device runs
			// between writing the archive and adding its index entry.
			lockMap.lockWrite(path);
			StringBuffer errMsg = new StringBuffer();
			ExecutionDateIndex executionDateIndex = new ExecutionDateIndex(deviceID);
			fileName = entity.getDataCollectionID();
			HandleFiles.createDir(path);
			// The archive is named by the collection ID alone, with no extension;
			// removeAllDataCollectionOfDevice relies on that to tell archives from other files in
			// the folder.
			outFile = new File(path + fileName);
            SmartString smstr = entity.toSmartStringXMLWithDevice();
            success = addFTPFilesToZip(ftpFiles, outFile, smstr, entity.getDataCollectionID(), charset);
			if (success == true)
			{
				errMsg.append("The file: " + fileName + " has saved successfully. ");
				// The size is set before indexing, so the entity passed to the index carries it.
				entity.setSize(outFile.length());
				success = executionDateIndex.addDataCollection(entity);
				if (success == false)
				{
					Object[] params = {getDeviceNameForMessage(device)};
					Message msg = new Message(false, IMessageConstants.c_MSG_ID_ADD_DATA_COLLECTION_ERROR_UPDATING_INDEX, params);
					errMsg.append(msg.getText());
					// When the index update fails, the archive is removed so that no file is left
					// without an index entry; deleteOnExit is the fallback if the immediate delete
					// fails.
					if (!outFile.delete())
						outFile.deleteOnExit();
				} 
			} 
			else
			{
				Object[] params = {getDeviceNameForMessage(device)};
				Message msg = new Message(false, IMessageConstants.c_MSG_ID_ADD_DATA_COLLECTION_FAILD_TO_SAVE, params);
				errMsg.append(msg.getText());
				if (!outFile.delete())
					outFile.deleteOnExit();
			}
			if (success == false)
			{
				entity = null;
				Logger.ERROR(errMsg.toString());
			} else {
				Logger.LOG("The data collection ID: " + entity.getDataCollectionID() + " has Added to " + "Unique ID" +": " + entity.getDeviceID());
			}
		} 
		catch (Exception e)
		{
			if (deviceID == null)
				Logger.ERROR("error in addDataCollection ", e);
			else
				Logger.ERROR("error in addDataCollection on device " + "Unique ID" +" " + deviceID + " ", e);

		} 
		finally
		{
			// The capacity is updated after unlocking, whether or not the add succeeded;
			// File.length returns 0 for a file that no longer exists, so an archive that was
			// deleted adds nothing.
			lockMap.unlockWrite(path);

			if (outFile != null)
			{
				long capacity = outFile.length();
				updateCapacity(capacity, true);
			}
		} // finally
		return entity;
	} // addDataCollection


	/**
	 * Writes a zip whose first entry, named dataCollectionID, holds the collection XML and whose
	 * later entries each hold one FTP file under its own file name; returns false on any exception
	 * and true otherwise.
	 */
	public boolean addFTPFilesToZip(Vector<TempFile>  ftpFileVec, File fileName, 
									 SmartString dataCollection, String dataCollectionID,
									 String ftpCharset)
	{

		int MAX_BUFFER_SIZE = 1024;
		FileInputStream fis = null;
		ZipOutputStream zos = null;
		try
		{
			// The XML is staged in a temp file so the same copy loop can move it into the zip
			// along with the FTP files.
			TempFile t = new TempFile(fileKey.getFullPathKey());
			dataCollection.writeToFile(t);
			// A null vector is replaced with an empty one, so the XML still goes in as the only
			// entry.
			if (ftpFileVec == null)
			{
				ftpFileVec = new Vector<TempFile>(1);
			}
			String charset;
			if (ftpCharset != null && !ftpFileVec.isEmpty())
				charset = ftpCharset;
			else
				charset = CharsetUtils.getDefaultCharset();

			// The caller's vector is changed in place: the XML temp file is inserted at index 0,
			// and the first flag in the loop names that entry by the collection ID.
			ftpFileVec.add(0, t);
			zos = new ZipOutputStream(new FileOutputStream(fileName.getAbsolutePath()));
			Enumeration<TempFile> tempFiles = ftpFileVec.elements();
			boolean first = true;
			while (tempFiles.hasMoreElements())
			{
				File f = tempFiles.nextElement();
				if (first)
				{
					zos.putNextEntry(new ZipEntry(dataCollectionID));
					first = false;
				} else
				{
					zos.putNextEntry(new ZipEntry(f.getName()));
				}
				boolean moreData = true;
				fis = new FileInputStream(f);
				// The buffer holds at most 1024 bytes and shrinks to what is still available, so
				// writing the whole buffer writes only real data. For a 2500-byte file, 1024 bytes
				// are read and written with 1476 left; the next 1024 leave 452, so the buffer is
				// resized to 452; those bytes are written and the buffer becomes empty; a read
				// into an empty buffer returns 0 and ends the entry. An empty file starts with a
				// zero-length buffer and ends at once.
				int bufferSize = (fis.available() > MAX_BUFFER_SIZE) ? MAX_BUFFER_SIZE
						: fis.available();
				byte[] buffer = new byte[bufferSize];
				while (moreData)
				{
					int bytesRead = fis.read(buffer);
					if (bytesRead <= 0)
					{
						moreData = false;
						continue;
					}

					if (fis.available() < MAX_BUFFER_SIZE)
					{
						zos.write(buffer);
						buffer = new byte[fis.available()];
					} else
					{
						zos.write(buffer);
					}
				}
				zos.closeEntry();
				zos.flush();
				fis.close();
				fis = null;
			} // end while

		} catch (Exception e)
		{
			Logger.ERROR("Error while adding ftp file to index zip file", e);
			return false;
		} finally
		{
			// Errors while closing are only logged, and true is still returned after them.
			try
			{
				if (zos != null)
				{
					zos.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			} catch (Exception e)
			{
				Logger.ERROR("Error while closing ftp file streams ", e);
			}// end catch
		} // end finally
		return true;
	} // end addFTPFileToZip


	/**
	 * Turns the per-profile table filled by searchDataCollections into nested XML: a collection
	 * list, one CP element per profile with its last-update text, and under each CP a time-slice
	 * list with one element per slice carrying size, count, severity, execution date, collection
	 * IDs and device IDs.
	 */
	private void buildCollectionProfilesXML
	(XMLBuilder builder, CollectionProfilesData CPSData)
	{
		builder.addElement(c_SSP_COLLECTION_LIST, false);
		Enumeration enumCollectionProfiles = CPSData.CollectionProfilesTable.keys();
		while (enumCollectionProfiles.hasMoreElements())
		{
			String TemplateID = (String) enumCollectionProfiles.nextElement();
			CollectionProfileData CPData = CPSData.CollectionProfilesTable.get(TemplateID);
			Hashtable CollectionProfileAttributes = new Hashtable();
			CollectionProfileAttributes.put("ID", TemplateID);
			CollectionProfileAttributes.put("N", CPData.getProfileName());
			CollectionProfileAttributes.put("VSID", CPData.getVendorID());
			ExecutionType type = CPData.get_execType();
			CollectionProfileAttributes.put("T", type.toString());
			String strInterval = CPData.getInterval();
			CollectionProfileAttributes.put("IT", strInterval);
			builder.addElement("CP", CollectionProfileAttributes, false);
			builder.addNode(CPData.getLastUpdate());
			// For execution types 2 and 6, or an empty interval string, the interval stays at 1;
			// otherwise the profile's interval is parsed, and the date below treats it as minutes.
			int interval = 1;
			if (type.getExecType() != 2
					&& type.getExecType() != 6
					&& strInterval.equals("") == false)
			{
				interval = Integer.parseInt(strInterval);
			}
			builder.addElement(c_SSP_TIME_SLICE_LIST, false);
			Enumeration enumTimeSlices = CPData.TimeSlicesTable.keys();
			while (enumTimeSlices.hasMoreElements())
			{
				Long TimeSliceID = (Long) enumTimeSlices.nextElement();
				TimeSliceData TSData = (TimeSliceData) CPData.TimeSlicesTable.get(TimeSliceID);
				Hashtable TimeSliceAttributes = new Hashtable();
				// The size is cut to two decimals without rounding: "12.3456" has its point at
				// index 2, and since its length 7 exceeds 5 it becomes "12.34"; "12.3" stays as it
				// is.
				String sizeString = Double.toString(TSData.TotalSize);
				int start = sizeString.indexOf('.');
				if (sizeString.length() > start + 3)
				{
					sizeString = sizeString.substring(0, start + 3);
				}
				TimeSliceAttributes.put("Size", sizeString);
				TimeSliceAttributes.put("TotalNumber", Integer.toString(TSData.getTotalNumber()));
				TimeSliceAttributes.put("SE", TSData.get_severity().toString());
				builder.addElement(c_SSP_TIME_SLICE, TimeSliceAttributes, false);
				DateParser date = DateParser.getInstance();
				// The slice ID is multiplied by the interval in milliseconds: ID 100 with a
				// 15-minute interval gives 100 * 900,000 = 90,000,000 ms, which DateParser formats
				// as the execution date.
				String ExecutionDate = date.toXml(TimeSliceID.longValue() * (interval * 60 * 1000));
				builder.addNode(ExecutionDate);
				builder.addElement(c_SSP_COLLECTIONS, TSData.CollectionsString.toString());
				builder.addElement(c_SSP_DEVICES, TSData.DevicesString.toString());
				// Closes the time slice element opened above, after its date and its two child
				// elements.
				builder.close();
			}
			// These two closes end the time-slice list and the CP element; the outer collection
			// list stays open for the caller, which calls closeDoc next.
			builder.close();
			builder.close();
		}
	} // buildCollectionProfilesXML

	
	/**
	 * Maps each checked UI box (value "on", in any case) to ActivationReason codes; AcRm adds two
	 * codes, and the vector is empty when no box is checked.
	 */
	private Vector getActivationReasonsFromUI(Hashtable params)
	{
		Vector list = new Vector();
		Object o = params.get("AcRa");
		if (o != null && ((String) o).equalsIgnoreCase("on"))
			list.add(new ActivationReason('2'));
		o = params.get("AcRc");
		if (o != null && ((String) o).equalsIgnoreCase("on"))
			list.add(new ActivationReason('X'));
		o = params.get("AcRm");
		if (o != null && ((String) o).equalsIgnoreCase("on"))
		{
			list.add(new ActivationReason('3'));
			list.add(new ActivationReason('7'));
		}
		o = params.get("AcRv");
		if (o != null && ((String) o).equalsIgnoreCase("on"))
			list.add(new ActivationReason('1'));
		o = params.get("AcRt");
		if (o != null && ((String) o).equalsIgnoreCase("on"))
			list.add(new ActivationReason('9'));
		
		return list;
	} // getActivationReasonsFromUI

	protected static String getdataCollectionDBPath(String deviceID)
	{
		// The device folder is the root path plus the device ID's bytes, in the platform default
		// charset, converted by HexUtils.convert, with a trailing separator so that a collection
		// ID can be appended directly.
		return dataCollectionPath	+ HexUtils.convert(deviceID.getBytes()) + File.separator;
	}

	/**
	 * Resolves dates, severity, activation reasons and devices from UI parameters and returns a
	 * table of device ID to matching entities; returns null when severity, dates or the device
	 * list cannot be resolved, or on any exception.
	 */
	public Hashtable getDataCollectionDevicesByDate(Hashtable params, String deviceIDKey)
	{
		Hashtable dataCollectionsPerDevice = null;
		try
		{
			Calendar fromCalendar = DateParser.getCalendar();
			Calendar toCalendar = DateParser.getCalendar();
			// Parsed inside the try, so a missing or non-numeric SE parameter makes the whole
			// search return null.
			short severity = Short.parseShort((String) params.get("SE"));
			Vector activationReasons = getActivationReasonsFromUI(params);
			boolean success = getDateParams(params, fromCalendar, toCalendar);
			if (success)
			{
				List<DeviceSN> deviceList = getDeviceListFromHashtableOfUI(params, deviceIDKey);
				if (deviceList != null)
				{
					Date fromDate = fromCalendar.getTime();
					Date toDateIn = toCalendar.getTime();
					// For search-all, the range becomes 1 ms through Long.MAX_VALUE, covering
					// every stored date.
					if (c_SEARCH_ALL.equals(params.get(c_SELECT_COLLECTION_TYPE)))
					{
						fromDate = new Date(1);
						toDateIn = new Date(Long.MAX_VALUE);
					}
					dataCollectionsPerDevice = 
						getDataCollections(fromDate, toDateIn, 
												activationReasons, deviceList, 
												severity);
				}
			}
		} 
		catch (Exception e)
		{
			Logger.ERROR("problem while searching dataCollection", e);
		}
		return dataCollectionsPerDevice;
	} // getDataCollectionDevicesByDate
	
	/**
	 * Searches each device under its read lock and maps the device ID to its vector of matching
	 * entities; devices with no match or with an error are left out, so the table may be empty but
	 * is never null.
	 */
	public Hashtable getDataCollections(Date fromDate, Date toDate, Vector activationReasons,
			List<DeviceSN> deviceIDs, short severity) {
		Hashtable dataCollectionsPerDevice = new Hashtable();
		for (DeviceSN deviceSN : deviceIDs) {
			String deviceID = deviceSN.toString();
			String path = getdataCollectionDBPath(deviceID);
			try {
				lockMap.lockRead(path);
				ExecutionDateIndex edIndex = new ExecutionDateIndex(deviceID);
				Vector dataCollectionList = edIndex.getVectorOfDataCollectionEntitySearch(
						fromDate.getTime(), toDate.getTime(), activationReasons, severity);
				if (dataCollectionList.size() > 0) {
					dataCollectionsPerDevice.put(deviceID, dataCollectionList);
				}
			} catch (Exception ex) {
				Logger.ERROR("Failed to get data collections for device "
						+ "Unique ID" + " " + deviceID, ex);
			} finally {
				lockMap.unlockRead(path);
			}
		}
		return dataCollectionsPerDevice;
	}
	
	/**
	 * Like getDataCollections, but maps devices to collection IDs only, with a total cap across
	 * all devices taken from the periodic-report maximum. With a cap of 100, device A with 80
	 * matches adds 80 and device B with 50 adds 20 and logs the overflow; any later device with
	 * matches gets an empty vector and another log line. A null device list gives an empty table.
	 */
	public Hashtable getDataCollectionsIDs(Date fromDate, Date toDate, Vector activationReasons,
									List<DeviceSN> deviceIDs, short severity) {

		int maxNumOfExecutionResultToBeSend = ConfigurationParameters.getInstance().getMaxExecutionResultToBeSendInPeriodicReport();
		int numOfExecutionResultToBeSend = 0;
		Hashtable dataCollectionsPerDevice = new Hashtable(5);

		if (deviceIDs != null) {	        
			for (DeviceSN deviceSN : deviceIDs) {
				String deviceID = deviceSN.toString();     
				String path = getdataCollectionDBPath(deviceID);
				try {
					lockMap.lockRead(path);
					ExecutionDateIndex edIndex = new ExecutionDateIndex(deviceID);
					Vector dataCollectionList = edIndex.getVectorOfDataCollectionEntitySearch(
							fromDate.getTime(), toDate.getTime(), activationReasons, severity);
					if (dataCollectionList.size() > 0) {
						Vector vec = new Vector(dataCollectionList.size());
						for (int i=0 ; i< dataCollectionList.size() ; i++) {
							if (numOfExecutionResultToBeSend >= maxNumOfExecutionResultToBeSend) {
								Logger.ERROR("The number of execution resuls to be sent (" + numOfExecutionResultToBeSend + 
										") is bigger than the allowed maximum of (" + maxNumOfExecutionResultToBeSend + ")");
								break;
							}
				            vec.add(((DataCollectionEntity)dataCollectionList.get(i)).get_dataCollectionID());
				            numOfExecutionResultToBeSend++;
				        }
						dataCollectionsPerDevice.put(deviceID, vec);
					}
				} catch (Exception ex) {
					Logger.ERROR("Failed to get data collections for device "
							+ "Unique ID" + " " + deviceID, ex);
				} finally {
					lockMap.unlockRead(path);
				}
			} // end of for
		} // end of if (deviceIDs != null)

		return dataCollectionsPerDevice;
	}

	/**
	 * Fills the two calendars from UI parameters and returns whether they are usable: type "2"
	 * leaves them untouched, "0" moves the start back by the Last hours, "1" sets an explicit
	 * range, and a missing or other type, a bad number or a reversed range gives false.
	 */
	private boolean getDateParams(Hashtable params, Calendar fromCalendar, Calendar toCalendar)
	{
		try
		{
			String selectCollectionType = (String) params
					.get(c_SELECT_COLLECTION_TYPE);
			if (selectCollectionType != null
					&& selectCollectionType.equals(c_SEARCH_ALL))
			{
				return true;
			}
			String lastHour = (String) params.get("Last");
			if ("0".equals(selectCollectionType))
			{
				int hours = Integer.parseInt(lastHour);
				int currentHour = fromCalendar.get(Calendar.HOUR_OF_DAY);
				// Only fromCalendar changes. At 05:00 with Last=8 the hour field is set to -3, and
				// normalizing that value is left to the Calendar; a lenient Calendar turns it into
				// 21:00 of the previous day.
				fromCalendar.set(Calendar.HOUR_OF_DAY, currentHour - hours);
				return true;	
			}
			else if ("1".equals(selectCollectionType))
			{
				int year = Integer.parseInt((String) params
						.get("FromDateYear"));
				int month = Integer.parseInt((String) params
						.get("FromDateMonth"));
				int day = Integer.parseInt((String) params
						.get("FromDateDay"));
				int hours = Integer.parseInt((String) params
						.get(c_FROM_TIME_HOURS));
				int minutes = Integer.parseInt((String) params
						.get(c_FROM_TIME_MINUTES));
				// UI months are 1-based while Calendar months are 0-based, hence month - 1; the
				// start is at second 0 of its minute.
				fromCalendar.set(year, month - 1, day, hours, minutes, 0);
				year = Integer.parseInt((String) params
						.get("ToDateYear"));
				month = Integer.parseInt((String) params
						.get("ToDateMonth"));
				day = Integer.parseInt((String) params
						.get("ToDateDay"));
				hours = Integer.parseInt((String) params
						.get(c_TO_TIME_HOURS));
				minutes = Integer.parseInt((String) params
						.get(c_TO_TIME_MINUTES));
				// The end is at second 59, so the whole closing minute falls inside the range.
				toCalendar.set(year, month -1, day, hours, minutes, 59);
				if (fromCalendar.after(toCalendar))
				{
					// This is caught below, so a reversed range is only logged and returns false.
					throw new RuntimeException("The end date of the search is earlier then the start date");
				}
				return true;
				
			}
			else
			{
				Logger.ERROR("Illegal select collection type:" + selectCollectionType);
				return false;
			}


		} catch (Exception e)
		{
			Logger.ERROR("The parameters for the query is invalid ", e);
			return false;
		}

	} // getDateParams


	/**
	 * Resolves the device list: the IDs under deviceIDKey, or every device if they include "Any
	 * Device"; with no ID list, the PL parameter selects all devices or those of one product line;
	 * without PL, or on SiteException, the result is null.
	 */
	private List<DeviceSN> getDeviceListFromHashtableOfUI(Hashtable params, String deviceIDKey)
	{
		DeviceFacade deviceFacade = null;
		List<DeviceSN> deviceList = null;
		try {
			deviceFacade = DeviceFacadeFactory.getDeviceFacade();
			deviceList = DecomposeUIParameters.getIDsVector(params, deviceIDKey);
			if(deviceList != null && deviceList.contains(new DeviceSN(c_ANY_DEVICE))){
				deviceFacade = DeviceFacadeFactory.getDeviceFacade();
				deviceList = deviceFacade.getAllSNs();
			}
			else if (deviceList == null) {
				String PLID = (String) params.get("PL");
				if (PLID != null) {
					if (PLID.equals(c_ANY_PL)) {
						deviceList = deviceFacade.getAllSNs();
					} else {
						deviceList = deviceFacade.getAllSNsByPL(PLID);
					}
				}
			}
		} catch (SiteException se) {
			Logger.ERROR("Problem in getDeviceListFromHashtableOfUI ",se);
			deviceList = null;
		}
		
		return deviceList;
	} // getDeviceListFromHashtableOfUI

	private String getDeviceNameForMessage(Device device)
	{
		String devName = null;
		// The message shows the IP when the device's name equals its IP (ignoring case), otherwise
		// it shows the name.
		if (device.getIP().equalsIgnoreCase(device.getName()))
			devName = "ip " + device.getIP();
		else
			devName = "name " + device.getName();
		
		return devName;
	} // getDeviceNameForMessage

	// This method return the total number of dataCollection in the device
	int getTotalNumOfCollectionFiles(String deviceID) {
		// Takes no lock itself; removeOldestCollectionFilesPerDevice calls it while holding the
		// device's write lock. An error counts as 0 collections, which that caller treats as below
		// the limit.
		try {
			ExecutionDateIndex dcIndex = new ExecutionDateIndex(deviceID);
			return dcIndex.getTotalNumOfCollections(deviceID);
		} catch (Exception e) {
			Logger.ERROR("Error in searchDataCollections ", e);
			return 0;
		}
	} // getTotalNumOfCollectionFiles


	/**
	 * Replaces, in place, each device's vector of collection IDs with the vector of matching
	 * entities read from that device's index, and returns the same table; a device whose lookup
	 * throws keeps its original vector.
	 */
	public Hashtable getHtOfdataCollectionEntitys(Hashtable params)
	{

		Enumeration devices = params.keys();
		while (devices.hasMoreElements())
		{
			String deviceID = (String) devices.nextElement();

			String path = getdataCollectionDBPath(deviceID);
			try
			{
				lockMap.lockRead(path);
				ExecutionDateIndex dcIndex = new ExecutionDateIndex(deviceID);
				Vector dataCollectionList = dcIndex.getVectorOfDataCollectionEntitySearch((Vector) params.get(deviceID));
				params.put(deviceID, dataCollectionList);
			} catch (Exception e)
			{
				Logger.ERROR("Error in searchDataCollections ", e);
			} 
			finally
			{
				lockMap.unlockRead(path);
			}

		} // while (devices.hasMoreElements())
		return params;
	} // getHtOfdataCollectionEntitys


	/**
	 * Returns the last date held in the device's index, or -1 when the index cannot be read.
	 */
	public long getLastDate(DeviceSN deviceSN)
	{
		String deviceID = deviceSN.toString();
		String path = getdataCollectionDBPath(deviceID);
		try
		{
			lockMap.lockRead(path);
			ExecutionDateIndex executionDateIndex = new ExecutionDateIndex(deviceID);
			return executionDateIndex.getLastDate();
		}
		catch (Exception e)
		{
			Logger.ERROR("error in getLastDate on device "+"Unique ID" +" " + deviceID + " ", e);
			return -1;

		}
		finally
		{
			lockMap.unlockRead(path);
		}
	} // getLastDate

	public boolean isDataCollectionExist(String deviceID, String dataCollectionId) {
		// The path check comes first, so an ID such as "../x" cannot test for files outside the
		// device folder.
		if (!isInsideDeviceFolder(deviceID, dataCollectionId)) {
			return false;
		}
		File dce = new File(getdataCollectionDBPath(deviceID) + dataCollectionId);
		return dce.exists();
	} // isDataCollectionExist
	
	/**
	 * Deletes every archive in the device folder, then the folder itself with its index and any
	 * other files; returns true whenever the folder existed, even if the folder itself could not
	 * be deleted.
	 */
	public boolean removeAllDataCollectionOfDevice(DeviceSN deviceSN) {
		boolean success = false;
		long totalSizeRemoved = 0;
		String path = getdataCollectionDBPath(deviceSN.toString());
		try {
			lockMap.lockWrite(path);
			File file = new File(getdataCollectionDBPath(deviceSN.toString()));
			if (file.isDirectory()) {
				Message message = new Message();
				File[] fileList = file.listFiles();
				for (int i = 0; i < fileList.length; i++) {
					if (!fileList[i].isDirectory()) {
						String fileName = fileList[i].getName();
						int pointLocation = fileName.indexOf(".");
						// Only files without an extension are data collections
						if (pointLocation < 0) {
							// Each removal adds the file's size to the total and records its
							// outcome in the shared message, which is logged once after the loop.
							totalSizeRemoved += removeDataCollection(deviceSN.toString(), fileName, message, false);
						}
					}
				}
				Logger.LOG(message.getText());
				System.gc();
				if (HandleFiles.deleteDir(file)) {
					Logger.LOG("All the data collections for deviceID: "
							+ deviceSN.toString() + " were deleted.");
				}
				else {
					Logger.LOG("All the data collections for deviceID: "
							+ deviceSN.toString() +  " were deleted. Cannot delete the directory");
				}
				success = true;
			} else
			{
				Logger.LOG("the directory " + deviceSN.toString() + " was not found.");
			}
		} catch (Exception e)
		{
			Logger.ERROR("Error in removeAllDataCollectionOfDevice on device " + "Unique ID" + " "
					+ deviceSN.toString(), e);
		} 
		finally
		{
			lockMap.unlockWrite(path);
			// The capacity drops by the summed sizes even when an exception stopped the loop
			// partway.
			updateCapacity(totalSizeRemoved, false);
		}
		return success;
	} // removeAllDataCollectionOfDevice

	
	/**
	 * Removes the collections chosen in the UI, grouped per device by the Dev and Col parameter
	 * keys, first from each device's index and then from disk, and returns a message summarizing
	 * the outcome.
	 */
	public Message removeCollectionByCollectionIDAndDeviceIDList(Hashtable params)
	{
		Message message = new Message();
		String deviceID = null;
		String path = null;
		long totalSizeRemoved = 0;
		try
		{
			Hashtable listOfDevices = DecomposeUIParameters.getIDsListPerSuitableIDs(	
																			params, 
																			c_DEVICE_ID_KEY, 
																			c_COLLECTION_ID_KEY);

			if (listOfDevices == null || listOfDevices.isEmpty() == true) {
				// No devices and collections to remove from
				message.setMessage(false, IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_TRANSMITING_FORM, null);
			}
			else {
				// There are devices and collections to remove from
				Vector dataCollectionIDList = new Vector();
				Set keySet = listOfDevices.keySet();
				Iterator keyIterator = keySet.iterator();
				while (keyIterator.hasNext()) {
					deviceID = (String) keyIterator.next();
					path = getdataCollectionDBPath(deviceID);
					// The lock is taken before the try, so the finally only unlocks a lock that
					// was actually acquired.
					lockMap.lockWrite(path);
					try {
						dataCollectionIDList = (Vector) listOfDevices.get(deviceID);
						// The TreeSet drops duplicate IDs before they reach the index.
						TreeSet set = new TreeSet(dataCollectionIDList);
						ExecutionDateIndex index = new ExecutionDateIndex(deviceID);
						// Its possible that the set is Empty 
						Vector deletedCollections = index.removeDataCollectionFromIndex(set);
						// Only entries the index actually removed are deleted from disk, with
						// their IDs read back from the returned entity strings; when the index
						// removed none, the result is still reported as success.
						if (!deletedCollections.isEmpty()) {
							Iterator it = deletedCollections.iterator();
							while(it.hasNext()) {
								String dcEntityStr = (String) it.next();
								String dcId = new DataCollectionEntity(dcEntityStr).get_dataCollectionID();
								totalSizeRemoved += removeDataCollection(deviceID, dcId, message, true);
							}
						}
						else {
							message.setMessage(true, IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_SUCCEDED, null);
						}
					} 
					finally
					{
						lockMap.unlockWrite(path);
					}
					
				}
				
				// Generate correlation
				if(totalSizeRemoved > 0) {
					
					// The system alarm is raised only when bytes were actually freed, and carries
					// the login name and originator type from the request parameters.
					HashMap alarmParams = new HashMap(3);
					alarmParams.put("$originator_user", params.get("LoginName"));
					alarmParams.put("$originator_type", params.get("OrigType"));
					CorrelationHandler.getInstance().handleSystemAlarm(2359326, true, alarmParams);
				}
			}
			Logger.LOG(message.getText());

		}
		catch (Exception e)
		{
			if (deviceID == null)
				Logger.ERROR("Error in remove collection execution ", e);
			else
				Logger.ERROR("Error in remove collection execution on device " + "Unique ID" + " " + deviceID, e);

			// An exception on one device ends the loop; devices already handled keep their
			// removals, and the finally still subtracts the bytes freed so far.
			message.setMessage(false, IMessageConstants.c_MSG_ID_COLLECTION_EXECUTION_ERROR, null);
		} 
		finally {
			updateCapacity(totalSizeRemoved, false);
		}
		return message;
	} // removeCollectionByCollectionIDAndDeviceIDList
	
	
	/**
	 * Deletes one archive file after checking that its ID stays inside the device folder, and
	 * records the outcome in message. Returns the file size measured before deletion, or 0 for a
	 * rejected ID or an exception before measuring. The index is not touched here; callers remove
	 * index entries themselves or delete the whole folder.
	 */
	private long removeDataCollection(String deviceID, String dataCollectionID, Message message, 
												boolean removeFromIndex)
	{
		long fileCapacity = 0;
		
		try
		{
			boolean success = true;
			String path = getdataCollectionDBPath(deviceID);
			if (!isInsideDeviceFolder(deviceID, dataCollectionID)) {
				Logger.ERROR("Invalid data collection ID: " + dataCollectionID);
				setMessageToRemoveDCAction(false, message, dataCollectionID, deviceID);
				return 0;
			}
			fileCapacity = HandleFiles.getFileSize(path + dataCollectionID);
			File fileToDelete = new File(path + dataCollectionID);
			if (fileToDelete.exists())
			{
				success = HandleFiles.deleteFile(path + dataCollectionID);
			}
			else {
				// A file that is already gone is only a warning and is still reported as success.
				Logger.WARNING("You are trying to delete Data Collection that was already " +
									"deleted: " +  path + dataCollectionID);
			}
			
			setMessageToRemoveDCAction(success, message, dataCollectionID, deviceID);
		} catch (Exception e)
		{
			Logger.ERROR("Error in removeDataCollection ", e);
		}
		return fileCapacity;
	} // removeDataCollection

	/**
	 * Removes the oldest data collection from a specific device and returns the space of the files removed.
	 * The data collection will be removed from the index as well.
	 * This method will remove minSizeToDelete bytes or until there are no more data collection files to remove from index.
	 * @param deviceID 
	 * @param minSizeToDelete a minimum addition of space to free after the operation is completed. 
	 * @return the space of the data collection files removed
	 */
	protected long removeOldestDataCollectionPerDevice(String deviceID, 
							long minSizeToDelete, StringBuffer numOfColl)
	{
		long exceed = 0;
		long numOfCollection = 0;
		String path = getdataCollectionDBPath(deviceID);
		try {
			lockMap.lockWrite(path);
			ExecutionDateIndex dci = new ExecutionDateIndex(deviceID);
			// The index selects and drops the oldest entries for the requested minimum size; each
			// returned entity string is then parsed to find its archive file.
			Vector dcList = dci.removeOldestDataCollectionFromIndex(minSizeToDelete);
			if (dcList != null && dcList.size() >= 1) {
				Enumeration e = dcList.elements();
				while (e.hasMoreElements()) {
					String oldestDataCollectionEntity = (String)e.nextElement();
					DataCollectionEntity entity = new DataCollectionEntity(oldestDataCollectionEntity);
					exceed += removeDataCollection(deviceID, entity.getDataCollectionID(), null, false);
					numOfCollection++;
				}
			} 
			else {
				Logger.ERROR("problem in search data collection or there are no " +
											"data collection to delete on device " + "Unique ID" + ": " + deviceID);
			}
		} catch (Exception e) {
			Logger.ERROR("Error occurred while removing data collections on device " + 
												"Unique ID" + ": " + deviceID, e);
		}
		finally {
			lockMap.unlockWrite(path);
			updateCapacity(exceed, false);
		}
		// The count goes back to the caller as text appended to its buffer, because the return
		// value carries the freed bytes.
		numOfColl.append(numOfCollection);
		return exceed;
	}
	
	
	/**
	 * Removes the oldest data collection files index entries (and files) from a specific device's
	 * DB, once the device has reached the maximum number of collections.
	 * This method keeps a certain amount of latest collections, in order to stay with their index 
	 * and their archive files.
	 * @param deviceID The device ID whose collections should be removed
	 * @return the number of data collections removed
	 */
	protected long removeOldestCollectionFilesPerDevice(String deviceID)
	{
		long totalBytesDeleted = 0;
		long numOfDeletedCollections = 0;
		String path = getdataCollectionDBPath(deviceID);
		
		// Retrieve the limits variables; if we exceed the max number of collections
		// we keep the notify percentage of the maximum, but never more than 80 percent
		double maxNumberOfFilesPerDevice = ConfigurationParameters.getInstance().getMaxNumberOfDBCollectionFilesPerDevice();
		double notify = ConfigurationParameters.getInstance().getNotify();
		// With a maximum of 1000 files and notify 90, the 80 percent cap applies and 800
		// collections are kept, so a device holding 1000 loses its 200 oldest; with notify 50 it
		// keeps 500.
		long numOfCollectionsToKeep = (long)((Math.min(notify, 80.0) / 100.0) * maxNumberOfFilesPerDevice);
			
		try {
			lockMap.lockWrite(path);
			int totalNumOfCollections = getTotalNumOfCollectionFiles(deviceID);

			// If the collections haven't yet reached the limit, then there is no need to do anything
			if (totalNumOfCollections < maxNumberOfFilesPerDevice) {
				// Returning here still runs the finally, which unlocks and calls updateCapacity
				// with 0.
				return numOfDeletedCollections;
			}
			
			long numberOfFilesToDelete = totalNumOfCollections - numOfCollectionsToKeep; 
			ExecutionDateIndex dci = new ExecutionDateIndex(deviceID);
			Vector dcList = dci.removeOldestFileEntriesFromIndex(numberOfFilesToDelete);
			if (dcList != null && dcList.size() >= 1) {
				Enumeration e = dcList.elements();
				while (e.hasMoreElements()) {
					String oldestDataCollectionEntity = (String)e.nextElement();
					DataCollectionEntity entity = new DataCollectionEntity(
                                            oldestDataCollectionEntity);
					totalBytesDeleted += removeDataCollection(deviceID, entity.getDataCollectionID(), 
																null, false);
					numOfDeletedCollections++;
				}
			} 
			else {
				Logger.ERROR("Problem in search data collection or there are no data " + 
								"collection to delete on device " + "Unique ID" + ": " + deviceID);
			}
		} catch (Exception e) {
			Logger.ERROR("Error occurred while removing data collections on device " + 
							"Unique ID" + ": " + deviceID, e);
			// On error, the count removed so far is returned, and the finally still subtracts the
			// bytes that were freed.
			return numOfDeletedCollections;
		}
		finally {
			lockMap.unlockWrite(path);
			// Update the collections capacity that has been freed
			updateCapacity(totalBytesDeleted, false);
		}	
		return numOfDeletedCollections;
	}

	/**
	 * Runs a UI search over the selected devices and returns XML: either a DeviceList whose Body
	 * holds one SSPDevice element per device with results, or a collection-profile tree built from
	 * CPTable. It returns a not-found message when nothing matched, and an invalid-parameter
	 * message when dates or devices cannot be resolved or when anything throws.
	 */
	public String searchDataCollections(Hashtable params, boolean bIsSortByCollectionProfile, String localeId)
	{

		StringBuffer retMsg = null;
		boolean bClosedBody = false;
		// ResultSize is parsed outside the try, so a missing or non-numeric value throws from this
		// method instead of producing the invalid-parameter message.
		int maxItemsToFind = Integer.parseInt((String)params.get("ResultSize"));
		MAX_ITEMS_TO_FIND = maxItemsToFind;
		CollectionProfilesData CPTable = new CollectionProfilesData();
		Message msg = new Message();
		String path = null;
		try
		{
			Calendar fromCalendar = DateParser.getCalendar();
			Calendar toCalendar = DateParser.getCalendar();
			boolean success = getDateParams(params, fromCalendar, toCalendar);
			if (success)
			{
				List<DeviceSN> deviceList = getDeviceListFromHashtableOfUI(params, c_DEVICE_ID_KEY);
				Vector activationReasons = getActivationReasonsFromUI(params);
				short severity = Short.parseShort((String) params.get("SE"));
				if (deviceList != null)
				{
					long fromDateInMill = 1;
					long toDateInMill = Long.MAX_VALUE;
					String searchStatus = (String) params.get(
							c_SELECT_COLLECTION_TYPE);
					if (searchStatus == null
							|| searchStatus.equals(c_SEARCH_ALL) == false)
					{
						fromDateInMill = fromCalendar.getTime().getTime();
						toDateInMill = toCalendar.getTime().getTime();
					}
					success = false;
					String deviceID = new String();
					XMLBuilder builder = new XMLBuilder();
					if (bIsSortByCollectionProfile == false)
					{
						builder.addElement("DeviceList", false);
						builder.addElement("Body", false);
					}
					for (DeviceSN deviceSN : deviceList)
					{
						deviceID = deviceSN.toString();
						// The device is looked up before the lock is taken; its XML goes into the
						// device's SSPDevice element.
						Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(deviceSN);
						path = getdataCollectionDBPath(deviceID);
						lockMap.lockRead(path);
						try
						{
							ExecutionDateIndex dcIndex = new ExecutionDateIndex(deviceID);
							if (bIsSortByCollectionProfile == false)
							{							
								StringBuffer result = new StringBuffer();
								// Each device's search is limited to what remains, and the number
								// found is subtracted: with ResultSize 100, finding 60 on the
								// first device leaves 40 for the next.
								maxItemsToFind -= dcIndex.getListOfDataCollectionSearch(
										fromDateInMill,
										toDateInMill,
										maxItemsToFind,
										result,
										deviceID,
										severity,
										activationReasons);
								if (result != null
										&& result.length() > 0)
								{
									success = true;
									builder.addElement(c_SSP_DEVICE_TAG, false);
									setDeviceXML(builder, device);
									builder.addNode(result);
									builder.close();
								}
							} // if (bIsSortByCollectionProfile == false)
							else
							{
								// In profile mode, results accumulate in CPTable across all
								// devices and are only turned into XML after the loop.
								int count = dcIndex.
									getListOfDataCollectionSearch(
											fromDateInMill, 
											toDateInMill, 
											maxItemsToFind, 
											deviceID, 
											CPTable,
											severity,
											activationReasons);
								if (count > 0) {
									success = true;
								}
								maxItemsToFind -= count;
							} // if bIsSortByCollectionProfile == true
						} 
						finally
						{
							lockMap.unlockRead(path);
						}
						// A negative remainder means the searches reported more items than
						// remained; the loop stops and a Header with the too-many-results message,
						// quoting the stored ResultSize, is added. In list mode, Body is closed
						// first so the Header lands directly inside DeviceList.
						if (maxItemsToFind < 0)
						{
							Object obj[] = {String.valueOf(MAX_ITEMS_TO_FIND), 
									"data collection"};
							msg.setMessage(false, IMessageConstants.c_MSG_BIG_RESULT_LIST, obj);
							if (bIsSortByCollectionProfile == false)
							{
								builder.close();
								bClosedBody = true;						
								builder.addElement("Header", msg.getText(localeId));
							}
							break;
						}
					} // for
					if (success)
					{
						if (bIsSortByCollectionProfile == true) {
							buildCollectionProfilesXML(builder, CPTable);
							if (maxItemsToFind < 0)
							{
								builder.addElement("Header", msg.getText(localeId));						
							}
						}
						else {
							// Body is closed here only if the overflow branch has not already
							// closed it.
							if (bClosedBody == false)
								builder.close();
						}
						builder.closeDoc();
						retMsg = builder.toStringBuffer();
					}
					else
					{
						msg.setMessage(false, IMessageConstants.c_MSG_ID_SEARCH_DATA_COLLECTION_NOT_FOUND, null);
						retMsg = new StringBuffer(msg.toXml(localeId));
					}
				}
			}
			// retMsg is still null only when getDateParams failed or no device list was resolved.
			if (retMsg == null) {
				msg.setMessage(false, IMessageConstants.c_MSG_ID_SEARCH_DATA_COLLECTION_INVALID_PARAMETER, null);


				retMsg = new StringBuffer(msg.toXmlForUI(localeId));
			}
		} 
		catch (Exception e)
		{
			Logger.ERROR("Error in searchDataCollections ", e);
			msg.setMessage(false, IMessageConstants.c_MSG_ID_SEARCH_DATA_COLLECTION_INVALID_PARAMETER, null);
			retMsg = new StringBuffer(msg.toXmlForUI(localeId));
		}
		return retMsg.toString();
	} // end searchDataCollections

// -------------------------------------------------------------------------------
	private void setDeviceXML(XMLBuilder builder, Device device)
	{
		builder.addNode(device.toXml());

	} // setDeviceXML

	/**
	 * Merges one removal's outcome into a message shared by several removals. A success keeps the
	 * success message unless an earlier error code other than "0" is present, and a failure keeps
	 * the failed message unless an earlier different error code is present; either mixed case
	 * becomes the not-all-succeeded message. A null message is replaced by a local one, so only
	 * the log line remains.
	 */
	private void setMessageToRemoveDCAction(boolean success, Message message, String dataCollectionID, String deviceID)
	{

		if (message == null)
			message = new Message();
		
		if (success)
		{
			Logger.LOG("remove data collection ID " + dataCollectionID +
															" on device " + "Unique ID" +" "+ deviceID + " has succeeded");

			if (message.get_errorCode() != null && 
							!message.get_errorCode().equalsIgnoreCase("0"))
				message.setMessage(false, IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_NOT_ALL_SUCCEDED, null);
			else
				message.setMessage(true, IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_SUCCEDED, null);
		} 
		else
		{
			Logger.ERROR("can't remove data collection ID " + dataCollectionID +
															" on device " + "Unique ID" +" "+ deviceID + " from the index file");

			if (message.get_errorCode() != null && 
				!message.get_errorCode().equalsIgnoreCase(IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_FAILD))
				message.setMessage(false, IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_NOT_ALL_SUCCEDED, null);
			else
				message.setMessage(false, IMessageConstants.c_MSG_ID_REMOVE_COLLECTION_ID_ON_DEVICE_ID_FAILD, null);
		}
	} // setMessageToRemoveDCAction
	
	/**
	 * Resolves both paths canonically and accepts the ID only if the result lies strictly below
	 * the device folder: for base /root/AB, "123" gives /root/AB/123 and passes, while "../CD/123"
	 * gives /root/CD/123 and fails. A null ID or a canonicalization error rejects the ID.
	 */
	private static boolean isInsideDeviceFolder(String deviceID, String dataCollectionId) {
		if (dataCollectionId == null) {
			return false;
		}
		try {
			File base = new File(getdataCollectionDBPath(deviceID)).getCanonicalFile();
			File target = new File(base, dataCollectionId).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the stored archive into a new temp file, leaving the stored file untouched; returns
	 * null for an ID outside the folder or when the copy fails.
	 */
	public TempFile getDataCollection(String deviceID, String dataCollectionId) {
		if (!isInsideDeviceFolder(deviceID, dataCollectionId)) {
			Logger.ERROR("Invalid data collection ID: " + dataCollectionId);
			return null;
		}
		TempFile target = new TempFile(fileKey.getFullPathKey());
		boolean success = HandleFiles.copyBinaryFile(
				getdataCollectionDBPath(deviceID) + dataCollectionId, target.getAbsolutePath());
		
		if (success) {
			return target;
		} else {
			return null;
		}
	} // getDataCollection

	/**
	 * Reads DevID and ColID from the parameters and returns the text of the archive entry named by
	 * the collection ID, which addFTPFilesToZip wrote from the collection XML; a missing parameter
	 * or any failed step yields the fixed placeholder string.
	 */
	public String getDataCollectionBody(Hashtable params) {
		
		Object obj = null;
		String dataCollectionId = null;
		String deviceID = null;
		String empty = "<Data Collection body could not be retreived/>";
		
		obj = params.get("DevID");
		if (obj == null) {
			return empty;
		}
		deviceID = (String)obj;
		obj = params.get("ColID");
		if (obj == null) {
			return empty;
		} 
		dataCollectionId = (String)obj;
		
		zipUtil = new ZipUtil();
		TempFile tf = getDataCollection(deviceID, dataCollectionId);
		if (tf != null) {
			TempFile target = zipUtil.getUnzippedEntryByName(tf, dataCollectionId, null);
			if (target != null) {
				return HandleFiles.readToString(target);
			}
		}
		return empty;
	}
	
	public String getDataCollectionInformationString(String deviceID, String dataCollectionId) throws SiteException {
		TempFile unzippedXmlFile = null;
		// Retrieve the header information from the Data Collection XMl 
		TempFile zippedFile = getDataCollection(deviceID, dataCollectionId);
		try {
			if (zippedFile != null) {
				zipUtil = new ZipUtil();
				// The entry named by the collection ID holds the XML; its CDH node is returned as
				// text, or null when the archive, the parse or the lookup fails.
				unzippedXmlFile = zipUtil.getUnzippedEntryByName(zippedFile, dataCollectionId, null);
				JDocument doc = new JDocument(unzippedXmlFile);
                return doc.getNodeByName("CDH").toString();
			} else {
				Logger.WARNING("Failure retrieving the current data collection from the data collection db. "
						+ "Device " + "Unique ID" +": " + deviceID + " Data Collection ID: " + dataCollectionId); 
			}
		} catch (SAXException se) {
			Logger.ERROR("error whilre parsing the Data Collection Raw Data header ", se);
		} catch (Exception e) {
			Logger.ERROR("Unknown Exception. Message: " + e.getMessage(), e);
		}
		return null;
	} // getDataCollectionInformationString
	
	public SmartString getDataAndViolationFromDC(String deviceID, String dataCollectionId) throws SiteException {
		TempFile unzippedXmlFile = null;
		// Retrieve the header information from the Data Collection XMl 
		TempFile zippedFile = getDataCollection(deviceID, dataCollectionId);
		try {
			if (zippedFile != null) {
				zipUtil = new ZipUtil();
				unzippedXmlFile = zipUtil.getUnzippedEntryByName(zippedFile, dataCollectionId, null);
				// build header information from XML file
				JDocument doc = new JDocument(unzippedXmlFile);
				SmartString res = new SmartString(doc.getNodeByName("CDH").toString());
				// Violation data is generated from the same unzipped XML and appended after the
				// CDH header, using the product line ID of a cloned copy of the device.
				ViolationDataCollection vDC = new ViolationDataCollection(unzippedXmlFile);
				
				DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();
				Device device = deviceFacade.getClonedDevice(deviceID);
				res.append(vDC.generate(device.getPLEntity().get_ID()));
				
                return res;
			} else {
				Logger.WARNING("Failure retrieving the current data collection from the data collection db. "
						+ "Device " + "Unique ID" +": " + deviceID + " Data Collection ID: " + dataCollectionId); 
			}
		} catch (SAXException se) {
			Logger.ERROR("Error while read Data Collection "+ dataCollectionId 
					+ " from device "+deviceID, se);
		} catch (Exception e) {
			Logger.ERROR("Unknown Exception. Message: " + e.getMessage(), e);
		}
		return null;
	} // getDataAndViolationFromDC
	

	/**
	 * Returns the named FTP entry extracted from a device's stored archive, or null when the
	 * archive or the entry cannot be read.
	 */
	public TempFile getFtpFileFromDC(String deviceID, String dataCollectionId, String ftpFileName) {
		TempFile unzippedFtpFile = null;
		// Retrieve the zipped data collection that holds the ftp file
		TempFile zippedFile = getDataCollection(deviceID, dataCollectionId);
		try {
			if (zippedFile != null) {
				zipUtil = new ZipUtil();
				unzippedFtpFile = zipUtil.getUnzippedEntryByName(zippedFile, ftpFileName, null);
			} else {
				Logger.WARNING("Failure retrieving ftp file " + ftpFileName + " from data collection " +
						dataCollectionId + ". Device " + "Unique ID" +": " + deviceID); 
			}
		} catch (Exception e) {
			Logger.ERROR("Unknown Exception. Message: " + e.getMessage(), e);
		}
		return unzippedFtpFile;
	} // getFtpFileFromDC
	
	/**
	 * Same extraction as above, but from an archive file the caller already holds.
	 */
	public TempFile getFtpFileFromDC(TempFile dataCollFile, String ftpFileName) {
		TempFile unzippedFtpFile = null;
		try {
			if (dataCollFile != null) {
				zipUtil = new ZipUtil();
				unzippedFtpFile = zipUtil.getUnzippedEntryByName(dataCollFile, ftpFileName, null);
			} else {
				Logger.WARNING("Failure retrieving ftp file " + ftpFileName);
			}
				
		} catch (Exception e) {
			Logger.ERROR("Unknown Exception. Message: " + e.getMessage(), e);
		}
		return unzippedFtpFile;		
	} // getFtpFileFromDC
	
	/**
	 * Updates the DB's capacity counter
	 * 
	 * @param quotaInByte
	 * @param addToCapacity
	 */
	private void updateCapacity(long quotaInByte, boolean addToCapacity) {

		long exceedCapacity = 0;
		if (addToCapacity) {
			// Bytes are passed as kilobytes in float, so 2048 bytes become 2.0; a positive return
			// from addCapacity is handed to a new quota-based cleaner.
			exceedCapacity = quotaHandler.addCapacity(quotaInByte / 1024f);
		} else {
			quotaHandler.removeCapacity(quotaInByte / 1024f);
		}

		if (exceedCapacity > 0) {
			// markCleanerRunning lets only one caller schedule a cleaner until the flag is cleared
			// through setCleanerIsRunning; removals never schedule a cleaner.
			if (markCleanerRunning()) {
				ThreadPoolScheduler.scheduleEvent(new QuotaBasedCollectionDBCleaner(
						exceedCapacity));
			}

		}
	} // updateCapacity

	private synchronized boolean isCleanerIsRunning() {
		return cleanerIsRunning;
	}

	/**
	 * Test and set under one monitor, so of two concurrent callers exactly one gets true.
	 */
	private synchronized boolean markCleanerRunning() {
		if (cleanerIsRunning)
			return false;
		cleanerIsRunning = true;
		return true;
	}

	protected synchronized void setCleanerIsRunning(boolean new_cleanerIsRunning) {
		cleanerIsRunning = new_cleanerIsRunning;
	}
	
	private static String getDataCollectionPath() {
		return SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_DATA_COLLECTION;
	}
	
	/**
	 * Returns the quota handler's current capacity string.
	 */
	public String getDataCollectionCapacity(){
		return quotaHandler.getCapacityInByte();
	}
	
	/**
	 * Deletes every top-level folder under the root whose name does not match the folder of a
	 * device known to the device facade; if the facade reports no devices, every folder is
	 * deleted. File.getName ignores the trailing separator of the device path, so the name can be
	 * compared with the names returned by list.
	 */
	private void deleteCollectionsOfNonExistentDevices() {
		try {
			File dbRoot = new File(dataCollectionPath);
			
			//list all the paths as appear in the collections' DB
			List<String> allNamesToDeviceDB = new ArrayList<String>(Arrays.asList(dbRoot.list()));
			// An empty root means there is nothing to clean; a root that cannot be listed throws
			// inside the try and is only logged.
			if (allNamesToDeviceDB.size() == 0) {
				return;
			}
			
			//list all devices as appear on device list. 
			//For each of them, remove it from the list of all paths(folder names) in DB
			List<DeviceSN> allDeviceSN = DeviceFacadeFactory.getDeviceFacade().getAllSNs();
			
			if (allDeviceSN != null && allDeviceSN.size() > 0) {
				for(DeviceSN deviceSN : allDeviceSN) {
					String pathAccordingToExistentDevice = getdataCollectionDBPath(deviceSN.toString());
					String name = new File(pathAccordingToExistentDevice).getName();
					if (allNamesToDeviceDB.contains(name)) {
						boolean deleteDeviceFromListSuccess = allNamesToDeviceDB.remove(name);
						if (! deleteDeviceFromListSuccess) {
							throw new SiteException("Failed to delete Data Collection path from list of candidates to be deleted on disk, the procedure will stop.");
						}
					}
				}
			}
			
			//the folders remaining in the list are the ones we should delete.
			for (String obsoletePath : allNamesToDeviceDB) {
				// A failed deletion is logged, and the loop goes on with the next folder.
				if (HandleFiles.deleteDir(dataCollectionPath + obsoletePath)) {
					Logger.LOG("Stale Data Collection folder was found and was successfully deleted: " + obsoletePath);
				}
				else {
					Logger.ERROR("Stale Data Collection folder is found, but cannot be deleted: " + obsoletePath);
				}
			}
			
			
		} catch (Exception e) {
			Logger.ERROR("Failure occurred on cleaning stale Data Collections.", e);
		}
	} 

} //end DataCollectionDB
