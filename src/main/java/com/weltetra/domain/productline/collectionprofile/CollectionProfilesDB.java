package com.weltetra.domain.productline.collectionprofile;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.LockTable;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
   The CollectionProfilesDB will list all the Collection Profile Headers within a given
   ProductLine.
   It also contains the functions for importing the collection profiles.
   This class also acts as a cache point for the CollectionProfileHeaders, so the headers of a
   product line are read from the disk once and held after that for the life span of the CollectionProfilesDB.
   For this cache to be in sync with the data on the disk, when the product line has changed (after import)
   the cache entry should be removed, using the method clearTableOfcollection.
 */
public class CollectionProfilesDB implements ISiteConstants{
    /**
       These variables keep track on the relative path of the CollectionProfileHeaders path
     */
    static final String c_CPHEADER_FILE_PREFIX = "i";
    static final String c_CPHEADERS_EXTENSION = ".xml";
    static final String c_CPHEADERS_FOLDER = ("Collection_Profiles" + File.separator);

    public final static String c_IMPORT_CP = "CollectionProfile";
    public final static String c_IMPORT_CPINDEX = "CollectionProfileIndex";
    /**
       The name of the unique ID collection profile header
     */
    public static String c_SERIAL_CPINDEX = "SerialCPIndex.xml";
    public static String c_PLAUTO_CPINDEX = "PLAutoCPIndex.xml";
    public static String c_RESTAUTO_CPINDEX = "RestCPIndex.xml";
    /**
       Import status of a collection profile; a lower value takes precedence.
     */
    private static final short NEW=1;
    private static final short UPDATED=2;
    private static final short SAME=3;
    //  Used to cancel and update the collection executions of the devices
    CollectionExecution _collectionExecution = null;
    /**
       Holds a vector containing the CP headers for each Product Line (known by its ID),
       so a request to get all collection profiles of a certain PL takes the vector from
       this cache and does not go to the hard disk, unless it has not been initiated yet.
     */
    private Hashtable tableForCollection = new Hashtable();
    /**
       The _lockTable should keep the Lock object per Product Line, preventing
       somebody from trying to access the Collection Profile files of a Product Line,
       and prevent him to get in the middle of the import or use of Collection Profiles
       inside the same Product Line.
     */
    private com.weltetra.common.tool.LockTable _lockTable = new LockTable();
    /**
       This variable holds the path where the active profiles are kept.
     */
    String _path = null;
    /**
       This variable holds the product lines DB to get the path.
     */
    ProductLinesDB _productLineDB = null;

    /**
       The constructor of Collection Profile DB.
     */
    public CollectionProfilesDB() throws SiteException {
	// Any failure is logged and rethrown as a bare SiteException.
	try {
	    _productLineDB = ProductLinesDBFactory.createProductLinesDB();
	    _collectionExecution = CollectionExecutionFactory.createCollectionExecution();
	} catch (Exception e) {
	    Logger.LOG("CollectionProfileDB error : failed to initialize ProductLineDB " + e);
	    throw new SiteException();
	}
    }

    /**
       For a given Model ID and Version ID, the function will
       return a map of the Collection Profiles headers which
       have a default activation. The key of every header
       is its ID in the DB.
       @param PLID The Product Line ID.
       @param ModelID the ID of the model.
       @param VersionID the ID of the version of the model.
     */
    public Map<Integer,CPHeader> getActiveByDefaultProfileList(String PLID, int ModelID, int VersionID) {
	// The header list is fetched before this lock is taken; when it is null, size() throws inside
	// the try and null is returned. The same holds in getCollectNowProfileList and getCPHeaders.
	Vector cpHeaders = getAllCPHeaders(PLID);
	Map<Integer,CPHeader> mapOfCPH = new HashMap<Integer,CPHeader>();
	CPHeader cph = null;
	Lock cpLock = lock(PLID);
	try {
	    for (int i = 0; i < cpHeaders.size();i++) {
		cph = (CPHeader)cpHeaders.get(i);
		if (cph.isDefaultActivation() && cph.isModelVersionExist(ModelID,VersionID) )
		    mapOfCPH.put(cph.get_cpID(), cph);
	    }
	} catch (Exception e) {
	    Logger.ERROR ("Failed to get active profile ", e);
	    return null;
	} finally {
	    unLock(PLID, cpLock);
	}
	return mapOfCPH;
    }
    /**
       This function returns a Vector with all the CPHeaders of the given PL.
       First it will try to take it from the cache, and then go to the disk.
       In both cases the Product Line is locked with the cpLock retrieved from the _lockTable.
       @param PLID The ID of the Product Line for which the profiles should be collected.
       @return Vector of all Collection Profiles of this product line.
     */
    public Vector getAllCPHeaders(String PLID) {
	Vector vecResult = new Vector(10);
	if(!_productLineDB.isExists(PLID))
	    return null;
	String path = _productLineDB.getPLPath(PLID);
	if(path == null)
	    return null;
	path += c_CPHEADERS_FOLDER;
	Lock cpLock = lock(PLID);
	try {
	    // A hit returns the cached vector itself, while a miss returns a vector separate from the
	    // cached copy; changes a caller makes to a hit result change the cache.
	    Vector res = (Vector)tableForCollection.get(PLID);
	    if (res != null)
		return res; // Taking the CPHeaders from the cache
	    File dir = new File(path);
	    File [] files = dir.listFiles();
	    String name = null;
	    CPHeader cph = null;
	    // A null listing returns without touching the cache, so the next call reads the disk
	    // again.
	    if(files == null)
		return null;// This should not happen, but it is better than to get exception...
	    for (int i = 0; i < files.length; i++) {
		name = files[i].getName();
		// Only names starting with "i" are headers; the body folders are named by the bare CPID
		// and are skipped.
		if(name.startsWith(c_CPHEADER_FILE_PREFIX)) {
		    try {
			// A header that fails to parse is logged and left out, and the cached list stays
			// without it until clearTableOfcollection is called.
			cph = new CPHeader(files[i].getAbsolutePath());
			vecResult.add(cph);
		    } catch (Exception e) {
			Logger.LOG("Error in init CP header:"+e);
		    }
		}
	    }
	    tableForCollection.put(PLID, new Vector(vecResult));// Save a copy in the cache for the next use
	    return vecResult; //Return the collection only after cache updating...
	} catch (Exception e) {
	    Logger.ERROR ("Failed to retrieve  collection profiles header", e);
	    return null;
	} finally {
	    unLock(PLID, cpLock);
	}
    }
    /**
       This function will go to the hard disk and will return the CP header
       of the given cpID in  PLID.
       @param PLID the ID of the product line.
       @param CPID the ID of the collection profile inside this product line.
     */
    public CPHeader getCollectionProfileHeader(String PLID,int CPID) {
	if(!_productLineDB.isExists(PLID))
	    return null;
	Lock cpLock = lock(PLID);
	try {
	    return new CPHeader(getCPHeaderPath(PLID,CPID));
	} catch(Exception e) {
	    Logger.LOG("Fail to create CPHeader for PLID " + PLID + " CPID " + CPID + e );
	    return null;
	} finally {
	    unLock(PLID,cpLock);
	}
    }
    /* Returns the body path of the given CP for a model and version, or null on failure.
     */
    public String getCPFilePath(String plId, int cpId, int modelId, int versionId){
	try{
	    // A missing header makes getCollectionProfileHeader return null; the call below then
	    // throws and null is returned.
	    CPHeader cpHeader = getCollectionProfileHeader(plId,cpId);
	    return cpHeader.getCPBodyPath(modelId,versionId);
	}catch(Exception e){
	    return null;
	}
    }

    // Checks whether the header file of the given CP exists in the given PL
    public boolean isExists(String PLID, int CPID) {
	try {
	    if(!_productLineDB.isExists(PLID))
		return false;
	    File file = new File(getCPHeaderPath(PLID,CPID));
	    return file.isFile();
	} catch (Exception e) {
	    Logger.ERROR("Failed to determent if collection profile exists", e);
	    return false;
	}
    }

    /**
       This function will return a string with a list of all headers of CP in the given PL,
       without the body of the cps.
       The query for the headers will use the getAllCPHeaders and after it, the function will
       create the XML.
     */
    public String getCollectionProfilesList(String PLID) throws SiteException {
	if(!_productLineDB.isExists(PLID)) {
	    throw new SiteException(false, "", IMessageConstants.c_MSG_TMPL_GET_TEMPLATE_FAILED_PL_NOT_EXIST , null);
	}
	PLSettings pls = _productLineDB.getPLSettings(PLID);
	PLEntity ple = pls.get_pl();
	Vector vecCPHeaders = getAllCPHeaders(PLID); // call the query for the collection profile headers
	// No headers gives null, not an exception, unlike a missing PL, which throws.
	if(vecCPHeaders == null || vecCPHeaders.size()== 0)	    return null;

	CPHeader cph = null;
	XMLBuilder builder = new XMLBuilder();
	builder.createDoc("CollectionProfilesForPL",null);
	builder.addNode(pls.toStringNoProtocols());// Adds a string with the XML of the PL to the builder
	try {
	    for (int i = 0; i < vecCPHeaders.size();i++) {
		cph = (CPHeader)vecCPHeaders.get(i);
		builder.addNode(cph.toXMLString(true,false,false));
	    }
	} catch(RuntimeException e) {
	    Logger.ERROR("error in get Collection Profiles list:",e);
	    // Something is wrong with this PL
	    Object[] obj;
	    if (ple != null) {
		obj = new Object[1];
		obj[0]= ple.toString();
	    } else {
		obj = new Object[1];
		obj[0]= PLID;
	    }
	    throw new SiteException(false, "", IMessageConstants.c_MSG_TMPL_GET_TEMPLATE_FAILED, obj);
	}

	builder.closeDoc();
	return builder.toString();
    }
    /**
       This function returns a vector of the CP headers which are used for collect now
       and exist for the given model and version.
       @param PLID the ID of the Product Line.
       @param ModelID the ID of the Model
       @Param VersionID the ID of the Model's Version.
     */
    public Vector getCollectNowProfileList(String PLID,int ModelID,int VersionID) {
	Vector cpHeaders = getAllCPHeaders(PLID);
	Vector vecResult = new Vector(10);
	CPHeader cph = null;
	Lock cpLock = lock(PLID);
	try {
	    for (int i = 0; i < cpHeaders.size();i++) {
		cph = (CPHeader)cpHeaders.get(i);
		if (cph.is_UseForCollectNow() && cph.isModelVersionExist(ModelID,VersionID))
		    vecResult.add(cph);
	    }
	} catch (Exception e) {
	    return null;
	} finally {
	    unLock(PLID, cpLock);
	}
	return vecResult;
    }
    /**
       This function will return the Vector of CPheaders of the PL which exist for the given model and version
       @param PLID the ID of the PL.
       @param ModelID the ID of the model.
       @param VersionID the ID of the version.
       @return The Vector of CPHeaders for the PL, or null on error
     */
    public Vector getCPHeaders(String PLID,int ModelID,int VersionID) {
	Vector cpHeaders = getAllCPHeaders(PLID);
	Vector vecResult = new Vector(10);
	CPHeader cph = null;
	Lock cpLock = lock(PLID);
	try {
	    for (int i = 0; i < cpHeaders.size();i++) {
		cph = (CPHeader)cpHeaders.get(i);
		if(cph.isModelVersionExist(ModelID,VersionID))
		    vecResult.add(cph);
	    }
	} catch (Exception e) {
	    Logger.ERROR ("Failed to retrieve  collection profiles header ", e);
	    return null;
	} finally {
	    unLock(PLID,cpLock);
	}
	return vecResult;
    }
    /*
      This function will concatenate the CP with the Product line id
      and the CP id of the given program.
     */
    private String getCPHeaderPath(String PLID, int CPID) {
	String path = _productLineDB.getPLPath(PLID);
	// Example: CPID 12 appends "Collection_Profiles", a separator and "i12.xml" to the PL path.
	path += c_CPHEADERS_FOLDER + c_CPHEADER_FILE_PREFIX + Long.toString(CPID) + c_CPHEADERS_EXTENSION;
	return path;
    }
    public CPHeader getSerialNumberCPHeader(String PLID) {
	if(!_productLineDB.isExists(PLID))
	    return null;
	Lock cpLock = lock(PLID);
	try {
	    PLSettings pls = _productLineDB.getPLSettings(PLID);
	    if(!pls.isSNProfile())
		return null;
	    // These special headers sit directly under the PL path, outside Collection_Profiles, so
	    // getAllCPHeaders never lists them. All three methods return null unless isSNProfile is
	    // set.
	    String path = _productLineDB.getPLPath(PLID) + c_SERIAL_CPINDEX;;
	    return (new CPHeader(path));
	} catch(Exception e) {
	    Logger.LOG("Fail to create Unique ID CPHeader for PLID " + PLID + e );
	    return null;
	} finally {
	    unLock(PLID, cpLock);
	}
    }
    public CPHeader getPLAutoCPHeader(String PLID) {
	if(!_productLineDB.isExists(PLID))
	    return null;
	Lock cpLock = lock(PLID);
	try {
	    PLSettings pls = _productLineDB.getPLSettings(PLID);
	    if(!pls.isSNProfile())
		return null;
	    String path = _productLineDB.getPLPath(PLID) + c_PLAUTO_CPINDEX;;
	    return (new CPHeader(path));
	} catch(Exception e) {
	    Logger.LOG("Fail to create Unique ID CPHeader for PLID " + PLID + e );
	    return null;
	} finally {
	    unLock(PLID, cpLock);
	}
    }
    public CPHeader getRestAutoCPHeader(String PLID) {
	if(!_productLineDB.isExists(PLID))
	    return null;
	Lock cpLock = lock(PLID);
	try {
	    PLSettings pls = _productLineDB.getPLSettings(PLID);
	    if(!pls.isSNProfile())
		return null;
	    String path = _productLineDB.getPLPath(PLID) + c_RESTAUTO_CPINDEX;;
	    return (new CPHeader(path));
	} catch(Exception e) {
	    Logger.LOG("Fail to create Unique ID CPHeader for PLID " + PLID + e );
	    return null;
	} finally {
	    unLock(PLID, cpLock);
	}
    }
    /**
     * Returns null when locking fails. unLock ignores a null lock, so the caller's finally block
     * still completes, but the work in between runs without this lock.
     */
    public Lock lock(String PLID) {
	Lock cpLock = (Lock)_lockTable.getElement (PLID, new Lock());

	try {
	    cpLock.lock();
	    return cpLock;
	} catch (Exception ex) {
	    /* somebody tried to lock a PL which didn't exist, so we shouldn't have got a lock which isn't locked for this PL */
	    _lockTable.deleteAndCancelLock(PLID);
	    Logger.ERROR("Tried to lock unknown PL=" + PLID );
	    return null;
	}
    }
    public void unLock(String PLID, Lock lck) {
	// Both arguments must be non-null; otherwise neither the lock nor its table entry is touched.
	if (PLID != null && lck != null) {
	    lck.unlock();
	    _lockTable.deleteAndCancelLock(PLID);
	}
    }
    // Save a CP body file under the folder of its CP
    private boolean saveCPBodyToDB(String PLID, int CPID, String name, TempFile file) {

	// Bodies live in a folder named by the bare CPID beside the header, e.g. CPID 12 gives
	// Collection_Profiles/12/<name>.xml next to Collection_Profiles/i12.xml.
	String path =_productLineDB.getPLPath(PLID) + c_CPHEADERS_FOLDER + Integer.toString(CPID);
	String target = path + File.separator + name + ".xml";
	// The check runs before createDir, so a rejected name leaves no new folder behind.
	if (!isInsideFolder(new File(path), new File(target))) {
	    Logger.ERROR("cp body name " + name + " does not resolve to a file under " + path);
	    return false;
	}
	HandleFiles.createDir(path);
	return HandleFiles.copy(file.getAbsolutePath(), target, true);
    }
    // Checks that the given file resolves to a location under the given folder
    private static boolean isInsideFolder(File folder, File file) {
	try {
	    // Canonical paths resolve ".", ".." and symbolic links, so a body name such as "../x" is
	    // judged by where it really lands.
	    String base = folder.getCanonicalPath();
	    // The trailing separator stops a sibling with a longer name from passing: without it,
	    // folder ".../Collection_Profiles/12" would accept ".../Collection_Profiles/123/a.xml".
	    if (!base.endsWith(File.separator))
		base += File.separator;
	    return file.getCanonicalPath().startsWith(base);
	} catch (IOException e) {
	    // A path that cannot be resolved counts as outside, so the save is refused.
	    return false;
	}
    }
    // Save a CP header file
    private boolean saveCPHeaderToDB(CPHeader cph, TempFile file) {
	String path =_productLineDB.getPLPath(cph.get_PLID()) + c_CPHEADERS_FOLDER;
	return HandleFiles.copy(file.getAbsolutePath(),  (path + c_CPHEADER_FILE_PREFIX + cph.get_cpID() + c_CPHEADERS_EXTENSION),true);
    }
    // Import Collection Profiles
    public boolean importCollectionProfiles(SSPMessage msg, String PLID, Vector mailCPMessages, int isPLChanged) {
	Lock cpLock = lock(PLID);
	boolean imported;
	try {
	    Logger.SYSTEM("Import Collection profiles of PL " + PLID);
	    // Indexes 0 and 1 are used from here on, so these two buffers are the ones read only if
	    // mailCPMessages is empty on entry.
	    mailCPMessages.add(new StringBuffer());// For the new profiles:
	    mailCPMessages.add(new StringBuffer());// For the old profiles:
	    Vector _activeDevices = null;

	    //    Get all the devices that connected to the PL on the previous settings.
	    if(isPLChanged == UPDATED) {
		_activeDevices =  _collectionExecution.getDevicesActivationByPLID(PLID);
	    } else
		_activeDevices = new Vector(1);

	    //    RetrievingOld Collection Profiles
	    Vector vec_OldCPHeaders = getAllCPHeaders(PLID);
	    // Clears the information in the cache regarding the CPs, to an update coming in the import of the CPs
	    clearTableOfcollection(PLID);
	    Logger.LOG("Import:Attempt to activate/deactivate new collection profiles...");
	    // importCPHeaders removes matched entries from vec_OldCPHeaders and from their entity
	    // vectors. The cache entry was dropped just above, so even when getAllCPHeaders returned
	    // the cached vector itself, these removals no longer reach anything held in
	    // tableForCollection.
	    imported = importCPHeaders(PLID, _activeDevices, vec_OldCPHeaders, msg, mailCPMessages);
	    Logger.LOG("Import:activate/deactivate of new collection profiles " + (imported ? "was successful." : "failed."));
	    if(isPLChanged == UPDATED ) {
		_collectionExecution.updateCollectionProfilesByDeviceSNList(_activeDevices);
	    }

	    ((StringBuffer)mailCPMessages.get(0)).append("._RM_NEW_LINE_");
	    ((StringBuffer)mailCPMessages.get(1)).append("._RM_NEW_LINE_");
	    Logger.SYSTEM("Import Collection profiles of PL " + PLID + " done.");
	} catch (Exception e) {
	    Logger.ERROR("Error in import collection profiles:"+e);
	    return false;
	} finally {
	    unLock(PLID,cpLock);
	}
	return imported;
    }
    private boolean deleteCollectionProfile(CPHeader cph) {
	if(cph == null)
	    return false;
	try {
	    String path =_productLineDB.getPLPath(cph.get_PLID()) + c_CPHEADERS_FOLDER;
	    // The body folder and the header file go together; false only if one of the calls throws.
	    HandleFiles.deleteDir(path + cph.get_cpID());
	    HandleFiles.deleteFile(path + c_CPHEADER_FILE_PREFIX + cph.get_cpID() + c_CPHEADERS_EXTENSION);
	} catch (Exception e) {
	    Logger.ERROR("Error in removing cp " + cph.get_name() + "(id "+ cph.get_cpID()+") from DB:"+e);
	    return false;
	}
	return true;
    }
    private boolean deleteCollectionProfileMV(CPHeader cph, int ModelID, int VersionID) {
	if(cph == null)
	    return false;
	try {
	    // Removes only the body of one model/version; the header file stays.
	    HandleFiles.deleteFile(cph.getCPBodyPath(ModelID,VersionID));
	} catch (Exception e) {
	    Logger.ERROR("Error in removing cp " + cph.get_name() + "(id "+ cph.get_cpID()+") from DB:"+e);
	    return false;
	}
	return true;
    }
    //    Clears the cache when ever we have update...
    public void clearTableOfcollection(String PLID) {
	tableForCollection.remove(PLID);
    }
    // METHODS TO IMPORT CPHEADERS AND ENTITIES
    public Vector getCPHeadersFromSSPMesage(SSPMessage msg){
	Vector vec_CPHeaderFiles = null;
	Hashtable ht = msg.getSSPMessageWrapper().get_sspObjectPointers();
	Enumeration keys = ht.keys();
	String fileType = null;
	while (keys.hasMoreElements() && (vec_CPHeaderFiles == null)) {
	    fileType = (String)keys.nextElement();
	    // Only the first key equal to c_IMPORT_CPINDEX is taken, and it is removed from the table
	    // that get_sspObjectPointers returned.
	    if (fileType.equals(c_IMPORT_CPINDEX)) // remove
		vec_CPHeaderFiles = (Vector)ht.remove(fileType);
	}
	return vec_CPHeaderFiles;
    }
   /**
      Compare which CPheaders should be removed and which saved.
      @param PLID the id of the product line.
      @param _activeDevices a vector of the active devices.
      @param vec_OldCPHeaders the old CP headers.
      @param mailCPMessages a vector where all the collection profiles information would be keept.
      @return true if all collection profiles were imported successfully
    */
    private boolean importCPHeaders(String PLID,Vector _activeDevices,Vector vec_OldCPHeaders, SSPMessage msg,Vector mailCPMessages) {
	boolean result = true;
	try {
	    CPHeader _newCPHeader = null, _oldCPHeader = null;
	    CPEntity _newCPEntity = null, _oldCPEntity = null;
	    Vector vecReasons;
	    Vector vec_CPHeaderFiles;
	    StringBuffer _messageNewCP = new StringBuffer();
	    vecReasons =prepareReasonsVector();
	    vec_CPHeaderFiles = getCPHeadersFromSSPMesage(msg);
	    // If imported CP is not empty
	    if ((vec_CPHeaderFiles != null) && (0 < vec_CPHeaderFiles.size())) {
		TempFile CPHFile = null;
		// for all headers in the import obeject
		for (int i = 0; i < vec_CPHeaderFiles.size();++i) {
		    try {
			// Create the CP with all its entities
			CPHFile = msg.getFile((String)vec_CPHeaderFiles.get(i));
			if (CPHFile == null )
			    throw new Exception("The cp index file " + (String)vec_CPHeaderFiles.get(i) +"is missing from import file");
			_newCPHeader = new CPHeader(CPHFile);
			boolean _found = false;
			if (vec_OldCPHeaders != null) {
			    for (int j = 0; (!_found) && j < vec_OldCPHeaders.size();j++) {
				_oldCPHeader = (CPHeader)vec_OldCPHeaders.get(j);
				if (_oldCPHeader.get_cpID() == _newCPHeader.get_cpID()) {
				    _found = true;
				    // Each matched old header leaves the list, so what remains after the loop is
				    // exactly the CPs missing from the import, which removeOldCPHeaders cancels
				    // and deletes. Removing at j is safe because _found ends this loop at once.
				    vec_OldCPHeaders.remove(j);
				    //    check for last update.
				    if (!(_newCPHeader.get_lastUpdate().equals(_oldCPHeader.get_lastUpdate()))) {
					saveCPHeaderToDB(_newCPHeader,CPHFile);
					// Reached only when the header's lastUpdate changed; each new model/version is
					// matched against the old header by both model ID and version ID.
					for (int k = 0;k < _newCPHeader._vecCPEntity.size();k++) {
					    boolean _mvFound = false;
					    _newCPEntity = (CPEntity)_newCPHeader._vecCPEntity.get(k);
					    int _newModelID = _newCPEntity.get_modelID();
					    int _newVersionID = _newCPEntity.get_versionID();
					    for (int m = 0; (!_mvFound) && m < _oldCPHeader._vecCPEntity.size();m++) {
						_oldCPEntity = (CPEntity)_oldCPHeader._vecCPEntity.get(m);
						if (_oldCPEntity.get_modelID() == _newModelID &&
						    _oldCPEntity.get_versionID() == _newVersionID) {
						    if (!(_newCPEntity.get_lastUpdate().equals(_oldCPEntity.get_lastUpdate()))){
							//	remove old cp
							Hashtable HTReasons = _collectionExecution.cancelExecution(PLID,_newCPHeader.get_cpID(),_newModelID,_newVersionID,vecReasons);
							if (deleteCollectionProfileMV(_oldCPHeader,_newModelID,_newVersionID) == false ||
							    // copy new cp
							    saveNewCPModelVersion(_newCPHeader,msg,_newModelID,_newVersionID) == false) {
							    result = false;
							}
							// rerun for new cp
							DeviceFacadeFactory.getDeviceFacade().executeCollectionProfileForImport(_newCPHeader,_newModelID,_newVersionID,_activeDevices,HTReasons,_oldCPHeader);
						    } else { // no change copy models only
							deleteCollectionProfileMV(_oldCPHeader,_newModelID,_newVersionID);
							saveNewCPModelVersion(_newCPHeader,msg,_newModelID,_newVersionID);
						    }
						    // Likewise each matched model/version leaves
						    // _oldCPHeader._vecCPEntity, so removeOldCPHeaderMV later sees only
						    // the model/versions that the new header dropped.
						    _oldCPHeader._vecCPEntity.remove(m);
						    _mvFound = true;
						}// end choose model to action
					    } // end for Old CP models loop
					    // A model/version with no old counterpart is only saved, and is executed
					    // for _activeDevices only when the CP is activated by default.
					    if (!_mvFound) {
						// new model copy only
						if (saveNewCPModelVersion(_newCPHeader,msg,_newModelID,_newVersionID) == false)
						    result = false;
						if(_newCPHeader.isDefaultActivation())
						    DeviceFacadeFactory.getDeviceFacade().executeCollectionProfileForImport(_newCPHeader,_newModelID,_newVersionID,_activeDevices,null,null);
					    }
					} // End for version loop
					// A false result is kept, and the remaining headers of the message and the
					// removal of CPs missing from the import are still processed.
					if (removeOldCPHeaderMV(_oldCPHeader,vecReasons) == false) {
					    result = false;
					}
				    } else if (saveNewCPHeader(_newCPHeader,CPHFile,msg) == false) // no change for last CP //
					result = false;
				} // end found CP
			    }
			}
			if (!_found) {// if new CP
			    // Header + all entities
			    if (saveNewCPHeader(_newCPHeader,CPHFile,msg) == false)
				result = false;
			    _messageNewCP.append("," + _newCPHeader.get_name());
			    if(_newCPHeader.isDefaultActivation()) {
				DeviceFacadeFactory.getDeviceFacade().executeCollectionProfileForImport(_newCPHeader,-1,-1,_activeDevices,null,null);
				_messageNewCP.append(" - will be activated automatically");
			    }
			}
		    } catch (Exception e) {
			Logger.ERROR("Error importing CP:"+e);
			result = false;
		    }
		}
	    }else{
		Logger.ERROR("Error importing CP:no cp header files in the imported file");
		result = false;
	    }
	    // Remove old CPs
	    removeOldCPHeaders(vec_OldCPHeaders,vecReasons,mailCPMessages);
	    // removeOldCPHeaders stored the removed names at index 0; prepareImportMessages moves them
	    // to index 1 and puts the new names at index 0.
	    StringBuffer _messageRemovedCP = (StringBuffer)mailCPMessages.get(0);
	    prepareImportMessages(mailCPMessages,_messageNewCP,_messageRemovedCP);
	} catch (Exception te) {
	    Logger.ERROR("General error occurd when importing collection profile headers: ",te);
	}
	return result;
    }

    private void prepareImportMessages(Vector mailCPMessages, StringBuffer sb_NewCP, StringBuffer sb_removedCP){
	// Every name is appended with a leading comma, so deleteCharAt(0) drops just that comma, e.g.
	// ",A,B" becomes "A,B". An empty buffer is replaced by the fixed text.
	if(sb_NewCP.length() > 1){
	    sb_NewCP.deleteCharAt(0);
	    mailCPMessages.setElementAt(sb_NewCP,0);
	}else{
	    mailCPMessages.setElementAt(new StringBuffer("no new collection profiles"),0);}
	if(sb_removedCP.length() > 1){
	    sb_removedCP.deleteCharAt(0);
	    mailCPMessages.setElementAt(sb_removedCP,1);
	}else{
	    mailCPMessages.setElementAt(new StringBuffer("no removed collection profiles"),1);}
    }


    private Vector prepareReasonsVector() {
	Vector vecReasons = new Vector(2);
	vecReasons.add(new ActivationReason('3'));
	vecReasons.add(new ActivationReason('2'));
	return vecReasons;
    }

    private boolean removeOldCPHeaderMV(CPHeader cph,Vector vecReasons){
	boolean result = true;
	CPEntity cpe = null;
	for (int m = 0; m < cph._vecCPEntity.size();m++) {
	    cpe= (CPEntity)cph._vecCPEntity.get(m);
	    _collectionExecution.cancelExecution(cph.get_PLID(), cph.get_cpID(),cpe.get_modelID(),cpe.get_versionID(),vecReasons);
	    if(deleteCollectionProfileMV(cph,cpe.get_modelID(),cpe.get_versionID()) == false) {
		result = false;
	    }
	}
	return result;
    }

    private boolean removeOldCPHeaders(Vector vec_OldCPHeaders,Vector vec_Reasons,Vector vec_Messages){
	CPHeader cph = null;
	StringBuffer _messageRemovedCP = new StringBuffer();
	boolean result = true;
	if (vec_OldCPHeaders != null) {
	    for (int j = 0;j < vec_OldCPHeaders.size();j++) {
		cph = (CPHeader)vec_OldCPHeaders.get(j);
		_messageRemovedCP.append("," + cph.get_name());
		_collectionExecution.cancelExecution(cph.get_PLID(), cph.get_cpID(),-1,-1,vec_Reasons);
		if (deleteCollectionProfile(cph) == false) {
		    result = false;
		}
	    }
	}
	vec_Messages.set(0,_messageRemovedCP);
	return result;
    }

    private boolean saveNewCPHeader(CPHeader cph,TempFile CPHfile,SSPMessage msg){
	// The header is written before its bodies. A missing or failed body is logged and the rest are
	// still tried, which leaves the header on disk with a false result.
	if (saveCPHeaderToDB(cph,CPHfile) == false) {
	    Logger.ERROR("can't save cp index " + cph.get_cpID() +", file name: " + CPHfile.getAbsolutePath() + ". Check if the file is locked by another program." );
	    return false;
	}
	 TempFile CPEFile = null;
	CPEntity cpe = null;
	boolean result = true;
	for (int j = 0; j < cph._vecCPEntity.size(); j++) {
	    cpe = (CPEntity)cph._vecCPEntity.get(j);
	    CPEFile = msg.getFile(cpe.get_name());
	    if (CPEFile == null) {
		Logger.ERROR("the cp body file " + cpe.get_name() + "is missing from import file");
		result = false;
		continue;
	    }
	    if (saveCPBodyToDB(cph.get_PLID(),cph.get_cpID(),cpe.get_name(),CPEFile) == false){
		Logger.ERROR("can't save cp body " + cpe.get_name() +", file name: " + CPEFile.getAbsolutePath() + ".Check if the file is locked by another program." );
		result = false;
	    }
	}
	return result;
    }

    private boolean saveNewCPModelVersion(CPHeader cph,SSPMessage msg,int ModelID,int VersionID){
	TempFile CPEFile = null;
	CPEntity cpe = null;
	// Only the first entity matching both IDs is saved; false when none matches.
	for (int j = 0; j < cph._vecCPEntity.size(); j++) {
	    cpe = (CPEntity)cph._vecCPEntity.get(j);
	    if (cpe.get_modelID() == ModelID && cpe.get_versionID() == VersionID) {
		CPEFile = msg.getFile(cpe.get_name());
		if (CPEFile == null) {
		    Logger.ERROR("the cp body file " + cpe.get_name() + "is missing from import file");
		    return false;
		}
		if (saveCPBodyToDB(cph.get_PLID(),cph.get_cpID(),cpe.get_name(),CPEFile) == false){
		    Logger.ERROR("can't save cp body " + cpe.get_name() +", file name: " + CPEFile.getAbsolutePath() + ".Check if the file is locked by another program.");
		    return false;
		}
		return true;
	    }
	}
	return false;
    }

    /**
     * Classifies each CP of the message as NEW, UPDATED or SAME against vec_OldCPHeaders and
     * returns them as XML. It marks headers and entities, but writes no files and leaves
     * vec_OldCPHeaders unchanged. It also takes the index list out of the message through
     * getCPHeadersFromSSPMesage.
     */
    public SmartString classifyCPHeaders(Vector vec_OldCPHeaders,SSPMessage msg) {
	HashMap map = new HashMap(3);
	map.put((new Short(NEW)),new Vector(1, 5));
	map.put((new Short(UPDATED)),new Vector(1, 5));
	map.put((new Short(SAME)),new Vector(1, 5));
	try {
	    CPHeader _newCPHeader = null, _oldCPHeader = null;
	    CPEntity _newCPEntity = null, _oldCPEntity = null;
	    Vector vec_CPHeaderFiles = null;
	    vec_CPHeaderFiles = getCPHeadersFromSSPMesage(msg);
	    /* Geting the CP headers from the SSPmessage */
	    TempFile  CPHFile = null;
	    // A message without an index list throws here, and the outer catch returns an empty
	    // SmartString.
	    for (int i = 0; i < vec_CPHeaderFiles.size();++i) {
		/*
		   The status starts as 10 and is lowered to the most significant
		   status found for the header and its versions.
		*/
		short action = 10;
		try {
		    CPHFile = msg.getFile((String)vec_CPHeaderFiles.get(i));
		    _newCPHeader = new CPHeader(CPHFile);
		    boolean _found = false;
		    if (vec_OldCPHeaders != null) {
			for (int j = 0; (!_found) && j < vec_OldCPHeaders.size();j++) {
			    _oldCPHeader = (CPHeader)vec_OldCPHeaders.get(j);
			    if (_oldCPHeader.get_cpID() == _newCPHeader.get_cpID()) {
				_found = true;
				//    check for last update.
				if (!(_newCPHeader.get_lastUpdate().equals(_oldCPHeader.get_lastUpdate()))) {
				    /*	loop on the versions...	Each version of the CP will need to be treated by it self. */
				    for (int k = 0;k < _newCPHeader._vecCPEntity.size();k++) {
					boolean _mvFound = false;
					_newCPEntity = (CPEntity)_newCPHeader._vecCPEntity.get(k);
					int _newModelID = _newCPEntity.get_modelID();
					int _newVersionID = _newCPEntity.get_versionID();
					for (int m = 0; (!_mvFound) && m < _oldCPHeader._vecCPEntity.size();m++) {
					    _oldCPEntity = (CPEntity)_oldCPHeader._vecCPEntity.get(m);
					    if (_oldCPEntity.get_modelID() == _newModelID && _oldCPEntity.get_versionID() == _newVersionID) {
						if (_newCPEntity.get_lastUpdate().equals(_oldCPEntity.get_lastUpdate())) {
						    _newCPEntity.markAsSame();
						    // Taking the minimum keeps the most significant status: a header with
						    // one SAME and one NEW model/version ends as NEW (1).
						    action = (action<SAME)?action:SAME;
						} else {
						    _newCPEntity.markAsUpdated();
						    action = (action<UPDATED)?action:UPDATED;
						}
						_mvFound = true;
					    } // end if
					} // end for Old CP models loop
					if (!_mvFound) {
					    _newCPEntity.markAsNew();
					    action = (action<NEW)?action:NEW;
					}
				    } // End for version loop
				    // A changed header without model/version entries counts as updated.
				    if (action == 10)
					action = UPDATED;
				} else { // no change for last CP //
				    // With an unchanged header lastUpdate, only the header is marked and its
				    // entities are not compared.
				    _newCPHeader.markAsSame();
				    action = (action<SAME)?action:SAME;
				}
			    } // end found CP
			}
			if (!_found) {// if new CP
			    _newCPHeader.markAsNew();
			    action = (action<NEW)?action:NEW;
			}
		    }else{// else for old CPs not null
			_newCPHeader.markAsNew();
			action = (action<NEW)?action:NEW;
		    }
		} catch (Exception e) {
		    Logger.ERROR("error while creating string. ",e);
		    // A header that fails to load is skipped and does not appear in the XML.
		    continue;
		}
		((Vector)map.get(new Short(action))).add(_newCPHeader);
	    }
	} catch (Exception te) {
	    Logger.ERROR("General error occurdwhile creating string: ",te);
	    return new SmartString();
	}
	return createXMLFromCPs(map);
    }
    private SmartString createXMLFromCPs(HashMap map){
	// The output order is fixed: all NEW headers first, then UPDATED, then SAME.
	Short[] array = new Short[]{(new Short(NEW)),(new Short(UPDATED)),(new Short(SAME))};
	Vector vec = null;
	SmartString CPs = new SmartString("<CPL>");
	for(int i = 0; i < array.length; i++){
	    vec = (Vector)map.get(array[i]);
	    for(int j = 0; j < vec.size();j++){
		CPs.append(((CPHeader)vec.get(j)).toXMLString(true,true,false));
	    }
	}
	CPs.append("</CPL>");
	return CPs;
    }
}
