/*
 * Stores each product line's settings on disk, one folder per product line under the site data
 * directory, with a folder name derived from the product line ID through HexUtils.convert. A
 * folder holds the vendor settings file, an optional site-specific settings file, optional
 * serial-number profile files and an optional property configuration file; MIB files go in a
 * separate MIBs folder. Readers build a PLSettings from the vendor file and, in getPLSettings,
 * merge the site file over it. The import and save methods write these files. Nearly all public
 * methods are synchronized on the one instance, which serializes file access through it.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDB;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ProductLinesDB holds only the information for product line settings
 */
public class ProductLinesDB {
	/**
	 * Subfolder of the site data directory that holds one folder per product line.
	 */
	private static final String 
		c_PTH_PLS_DB = "Product_Lines"+File.separator;
	/**
	 * Vendor settings file name inside each product line folder; a folder without it is skipped or
	 * logged by the listing methods.
	 */
	private static final String 
		c_VENDOR_PLS_FILE = "ProductLineSettings.xml";
    /**
     * Site-specific settings file name, read as AdvancedDeviceSettings and merged over the vendor
     * settings.
     */
    private static final String c_SITE_PLS_FILE = "SitePLS.xml";
    
    
	/**
	 * Return code of importProductLineSettings when an existing product line was replaced and its
	 * protocol settings are unchanged.
	 */
	public static final int c_UPDATE = 1;
	/**
	 * Return code of importProductLineSettings when an existing product line was replaced and its
	 * protocol settings differ, or could not be compared.
	 */
	public static final int c_SAVE = 2;
	
	/**
	 * Root folder of the database, set once in the constructor; every per-PL path starts with it.
	 */
	private String _path = "";
	
	/**
	 * Builds the root path from the site data path and creates the folder so later listings and
	 * writes have a parent directory.
	 */
	public ProductLinesDB() {
		_path = SiteManager.getPathForSiteData() + c_PTH_PLS_DB;
		HandleFiles.createDir(_path);
	}
	
	/**
	 * returns XML string representing all PL's in SiteData folder  
	 */
	public final synchronized String getPLList(String localeId) {
		// A missing or empty root folder yields the localized PL-list message instead of a PLList
		// document.
		File[] fileList = HandleFiles.getFileList(_path);
		File f = null;
		if (fileList == null || fileList.length == 0) {
			Message msg = new Message(true, IMessageConstants.c_MSG_PL_LIST, new Object[1]);
			return msg.toXml(localeId);
		}// if
		XMLBuilder builder = new XMLBuilder();
		builder.createDoc("PLList", null);
		int count = 0;
		// Non-folder entries are skipped, and a folder whose vendor file fails to load is logged
		// and left out rather than failing the whole list.
		for (int index=0; index < fileList.length; index++) {
			f = fileList[index];
			if ((f == null) || (!f.isDirectory())) {
				continue;
			}// if
			try {
			    String fullPath = f.getAbsolutePath() + File.separatorChar + c_VENDOR_PLS_FILE;
				PLSettings pls = new PLSettings(new File(fullPath));
				// Only the settings without protocol sections go into the list document.
				builder.addNode(pls.toStringNoProtocols());
				count ++;
			}
			catch (Exception e) {
				String err = "Failed to retrieve product line settings: " + e.getMessage();
				Logger.WARNING(err, e);
			}
		}//for
		// If every folder was skipped or failed, count stays 0 and the UI form of the same message
		// is returned.
		if (count > 0) {
			builder.closeDoc();
			return builder.toString();
		}// if
		else {
			Message msg = new Message(true, IMessageConstants.c_MSG_PL_LIST, new Object[1]);
			return msg.toXmlForUI(localeId);
		}// else
	}
	
	/**
	 * return product line settings for given product line
     * @param s_PLID - Product Line ID
	 * @return PLSettings
	 */
	public final synchronized PLSettings getPLSettings(String s_PLID) {
		Logger.LOG("Try to get PL settings, PL ID: " + s_PLID );
		PLSettings plSets = null;
		try {
			// A null ID throws inside getPLPath and ends in the generic catch, returning null.
			String plPath = getPLPath(s_PLID);
			String vendorPLPath = plPath + c_VENDOR_PLS_FILE;
			String sitePLPath = plPath + c_SITE_PLS_FILE;
			// The vendor file is loaded first; if it is valid but the site file then fails to
			// load, the vendor settings are returned without the site merge.
			plSets = new PLSettings(new File(vendorPLPath));
			AdvancedDeviceSettings siteSets = new AdvancedDeviceSettings(new File(sitePLPath));
			plSets.merge(siteSets);
			Logger.LOG("PL settings retreived successfully, PL ID: " + s_PLID );
		}
		catch (InvalidPLSettingsException ex) {
			String err = "Invalid product line settings: " + ex.getMessage() + "for PL ID: " + s_PLID;
			Logger.ERROR(err, ex);	
		} 
		catch (Exception e) {		
			String err = "Failed to retrieve product line settings: " + e.getMessage();
			Logger.ERROR(err, e);
		}
		// Null when the vendor file could not be loaded.
		return plSets;
	}

    /**
     * return product line settings for given product line
     * @param i_PLEntity - PL Entity
     * @return PLSettings
     */
    public final synchronized PLSettings getPLSettings(PLEntity i_PLEntity) {
    	if(i_PLEntity == null){
            return null;
        }
        // The ID lookup is preferred; only an entity without an ID falls back to a scan matching
        // name and vendor.
        String plid = i_PLEntity.get_ID();
        PLSettings pls = null;
    	if(plid != null){
            pls = getPLSettings(plid);
        }
    	else{
            pls = getPLSettingsWithVendorName(i_PLEntity);
        }
    	return pls;
    }
	
	/**
	 * @param ple - PL Entity
	 * @return true if PL's profile type is SN (automatic creation)
	 */
	public final synchronized boolean isAutomaticSN(PLEntity ple) {
		// Delegates to the ID overload, so an entity without an ID is looked up by a null ID,
		// whose load fails and gives false.
		return isAutomaticSN(ple.get_ID());		
	}
	
	/**
	 * add product line settings to Site
	 * @param pls
	 * @param file
	 * @throws Exception
	 */
	private void addProductLineSettings(PLSettings pls, TempFile file) throws Exception {
		// Copies the uploaded file over the stored vendor file, then brings the two serial-number
		// files in line with the profile type.
		boolean OVERWRITE = true;
		String path = getPLPath(pls.getPLID());
		HandleFiles.copy(file.getAbsolutePath(), path + c_VENDOR_PLS_FILE, OVERWRITE);
		// A serial-number profile writes the index and body files; any other profile deletes
		// copies left over from an earlier serial-number import.
		if (pls.isSNProfile()) {
			HandleFiles.createFile(path + CollectionProfilesDB.c_SERIAL_CPINDEX, pls.getSerialCPIndex(), OVERWRITE);
		}
		else if (HandleFiles.isExists(path + CollectionProfilesDB.c_SERIAL_CPINDEX)) {
			HandleFiles.deleteFile(path +CollectionProfilesDB.c_SERIAL_CPINDEX);
		}
		if (pls.isSNProfile()) {
			HandleFiles.createFile(path + CPHeader.c_SERIAL_NUMBER_CP, pls.getSerialCPBody(), OVERWRITE);	
		}
		else if (HandleFiles.isExists(path + CPHeader.c_SERIAL_NUMBER_CP)) {
			HandleFiles.deleteFile(path +CPHeader.c_SERIAL_NUMBER_CP);
		}
	}
		
	/**
	 * @param PLID
	 * @return path to PL folder
	 */
	public final String getPLPath(String PLID) {
        // The folder name comes from the ID's bytes in the platform default charset, so the same
        // ID always maps to the same folder; getPLListToEntity depends on
        // HexUtils.convert2CharArray turning this name back into the ID.
        String dir = HexUtils.convert(PLID.getBytes()) + ISiteConstants.c_FILE_SEPERATOR;
		return _path + dir;
	}

	/**
	 * Linear scan of every product line folder; returns the first whose stored PL has the same
	 * name and vendor as the entity, or null. Unreadable folders are logged and skipped.
	 */
	private final synchronized PLSettings getPLSettingsWithVendorName(PLEntity i_PLEntity) {
		File[] fileList = HandleFiles.getFileList(_path);
        File f;
		PLSettings pls;
		for (int index=0; index < fileList.length; index++) {
            f = fileList[index];
			if ((f == null) || (!f.isDirectory())) {
				continue;
			}// if
			try {
			    String fullPath = f.getAbsolutePath() + File.separatorChar + c_VENDOR_PLS_FILE;
				pls = new PLSettings(new File(fullPath));
				if(i_PLEntity.get_name().equals(pls.get_pl().get_name())&&
							i_PLEntity.get_vendor().equals(pls.get_pl().get_vendor())){
					return pls;
				}
			}
			catch (Exception e) {
				String err = "Failed to retrieve product line settings: " + e.getMessage();
				Logger.ERROR(err, e);
			}
		}//for

		return null;
	}
	
	/**
	 * return product line settings stored in the given file
	 * @param PLFile - product line settings file
	 * @return PLSettings
	 */
	public final synchronized PLSettings getPLSettings(File PLFile) throws Exception {
		// Reads any settings file directly, without the site merge or the database path.
		return new PLSettings(PLFile);
	}
	
	/**
	 * @return path 
	 */
	public final String getProductLinesDBPath(){
		return _path;
	}
	
	/**
	 * @param PLID
	 * @return true if PL Settings xml exist in DB
	 */
	public final synchronized boolean isExists(String PLID) {
		// A null or unconvertible ID throws in getPLPath and counts as not existing.
		try {
		    File file = new File(getPLPath(PLID) + c_VENDOR_PLS_FILE);		
    		if (!file.exists()){
    			return false;
    		}
    		return true;
        }
        catch (Exception ex) {
            return false;
        }
	}
	
	/**
	 * @param i_PLID - Product Line ID
	 * @return true if PL's profile type is SN (automatic creation)
	 */
	public final synchronized boolean isAutomaticSN(String i_PLID) {
		// A product line whose settings cannot be loaded counts as not automatic.
		PLSettings pls = getPLSettings(i_PLID);
        if (pls == null){
     		return false;   
        }
        return pls.isSNProfile();
	}

	/**
	 * delete product line title and all product line's device from site
	 */
	public final synchronized boolean remove(String PLID) {
		try {
	        Logger.SYSTEM("Trying to delete PL folder, PL ID: " + PLID );
            boolean success = true;
	        // If the settings cannot be loaded, the call on the null result throws and the catch
	        // returns false before anything is deleted.
	        PLSettings plSettings = getPLSettings(PLID);
	        String mibName = plSettings.getPLMibName();
	        // The MIB is deleted only when its name resolves inside the MIBs folder; an escaping
	        // name is logged and the folder removal still goes ahead.
	        if (mibName != null)
	        {
              SiteManager manager = SiteManagerFactory.getSiteManager();      
	          String mibsDir = manager.getPathForMibs();
	          String mibPath = getMibPath(mibsDir, mibName);
	          if (mibPath != null) {
	        	  HandleFiles.deleteFile(mibPath);
	          }
	          else {
	        	  Logger.ERROR("Invalid MIB file name '" + mibName + "' for PL " + PLID);
	          }
	        }
	        String path = getPLPath(PLID);
	        if (path == null) {
	        	Logger.ERROR("Error in remove product line - product line path is null for PL " + PLID);	 
	        	success = false;
	        } // if
	        else {
	        	// Deletes the whole product line folder, including the vendor, site, serial-number
	        	// and property files.
	        	success =  HandleFiles.deleteDir(path);
	        	if(!success) {
	        		Logger.ERROR("Failed to delete files from disk. Path= " + path);
	        	}
	        }
			if(success) {Logger.SYSTEM("PL folder deleted successfully, PL ID: " + PLID );}
			return success;
		}
		catch (Exception e) {
			Logger.ERROR("error in remove product line " + PLID + ":" + e, e);
			return false;
		}
	}
	
	/**
	 * Loads the vendor settings of every product line folder, without the site merge; returns null
	 * only when the root listing is null, and leaves out folders that fail to load.
	 */
	private Vector getAllPLSettings(){
        File[] fileList = HandleFiles.getFileList(_path);
        if(fileList == null){return null;}
        Vector vecPLs = new Vector(fileList.length);
        String fullPath = null;
        PLSettings pls = null;
        for (int index=0; index < fileList.length; index++) {
            if ((fileList[index] == null) || (!fileList[index].isDirectory())) {
                continue;
            }
            try {
                fullPath = fileList[index].getAbsolutePath() + File.separatorChar + c_VENDOR_PLS_FILE;
                pls = new PLSettings(new File(fullPath));
                vecPLs.add(pls);
            }
            catch (Exception e) {
                String err = "Failed to retrieve product line settings: " + e.getMessage();
                Logger.ERROR(err, e);
            }
        }
        return vecPLs;
    }
	
	/**
	 * Collects the IDs of product lines whose gateway mask is nonzero; null when the root folder
	 * cannot be listed.
	 */
	public final synchronized Vector getActiveGatewayPLs(){
		Vector vecPLs = getAllPLSettings();
		if(vecPLs == null){return null;}
		int num = vecPLs.size();
		PLSettings pls = null;
		Vector vecPLID = new Vector(num);
		for(int i=0; i<num; i++){
			pls = (PLSettings)vecPLs.get(i);
			if(pls.getGatewayMask() != 0){
				vecPLID.add(pls.getPLID());	
			}
		}
		return vecPLID;
	}
	
	/**
	 * Returns 0 both for a product line with no gateway bits and for one whose settings cannot be
	 * loaded.
	 */
	public final synchronized short getGatewayMask(String i_PLID){
		PLSettings pls = getPLSettings(i_PLID);
		if(pls == null){return 0;}
		return pls.getGatewayMask();
	}	
	
	/**
	 * return Site specific product line settings for given product line
	 * @param i_PLID - Product Line ID 
	 * @return AdvancedDeviceSettings
	 */
	public final synchronized AdvancedDeviceSettings getSitePLSettings(String i_PLID) {
		// Returns only the site file, without the vendor settings; null when it cannot be read.
		AdvancedDeviceSettings siteSets = null;
		try {
			String dir = getPLPath(i_PLID) + c_SITE_PLS_FILE;
            siteSets = new AdvancedDeviceSettings(new File(dir));
		}
		catch (Exception e) {
			String err = "Failed to retrieve Site product line settings: " + e.getMessage();
			Logger.ERROR(err, e);
		}
        return siteSets;
	}
	
	/**
	 * add product line settings to Site
	 * @param file
	 * @param i_pls
	 * @param isOverRide
	 * @return
	 * @throws Exception
	 */	
	public final synchronized int 
    importProductLineSettings(TempFile file, PLSettings i_pls, boolean isOverRide) throws Exception {
		// Return value: 0 for a first import or for a skipped older import, c_UPDATE or c_SAVE
		// when an existing product line was replaced.
		String PLID = i_pls.getPLID();
		Logger.SYSTEM("Starting to import PL Settings, PL ID" + PLID );
		
		int retCode = 0;
		if(isExists(PLID)){
			// The stored settings must load here; a null result makes the next line throw out of
			// the method.
			PLSettings oldPLSettings = getPLSettings(PLID);
			Calendar oldLastUpdate = oldPLSettings.get_lastUpdate();
			Calendar newLastUpdate = i_pls.get_lastUpdate();

			// Replaces the stored file when forced or when the new timestamp is strictly later; an
			// equal timestamp without override is skipped.
			if (isOverRide || newLastUpdate.after(oldLastUpdate)) {
                addProductLineSettings(i_pls, file);
                //adjust Site PL Settings (String login parameters) to new PL Settings and save them        	
                 try{
                     // Site settings are adjusted to the new PL and saved only when
                     // adjustToPLChange reports a change.
                     AdvancedDeviceSettings siteSets = getSitePLSettings(PLID);
                     if( (siteSets != null) && (!siteSets.isEmpty()) ){
                         boolean bRez = siteSets.adjustToPLChange(i_pls);
                         if(bRez){
                             Logger.LOG("Login parameters were updated for product line '"
                                 + i_pls.get_pl().toStringNonXML()  + "'.");
                             saveSitePLSettings(siteSets, PLID);
                         }
                     }
                     
                     // Compared against the settings loaded before the copy, so the result tells
                     // whether the import changed the protocols.
                     if( i_pls.isProtocolSettingsEqual(oldPLSettings) ) 
                     {
                    	 retCode = c_UPDATE;
                     }
                     else {
                    	 retCode = c_SAVE;
                     }
                             
                 } 
                 catch(Exception e){
                     Logger.ERROR("Fail to compare pl settings in import process", e);
                     // A failed comparison is reported as c_SAVE, the same as a protocol change.
                     retCode = c_SAVE;
                 }     
			}
            else {
            	retCode = 0;
            }
		}
		else {
            // A first import writes the files without any comparison and leaves retCode at 0.
            addProductLineSettings(i_pls, file);
		}
		Logger.SYSTEM("Import PL Settings done, PL ID" + PLID );
        return retCode;
	}
	
    /**
     * save Site specific product line settings to folder
     * @param params
     * @param newSets
     * @return
     */
    public final synchronized int 
    saveSitePLSettings(Hashtable params, AdvancedDeviceSettings newSets) {
        // Result adds 1 when a change is chosen for saving and 2 when the write succeeds: 3 means
        // saved, 1 means the write failed, 0 means nothing to save or an exception, such as a
        // missing ID or RestoreDefault key.
        int retCode = 0;
        try {    
        	boolean bSave = false;
            String plid = (String)params.get("ID");
            String isDefaults = (String)params.get("RestoreDefault");
            // The request parameters are applied to the new settings before deciding what to
            // write.
            newSets.set(params);
            
            // Restoring defaults writes the new settings as they stand, even when empty, which
            // empties the site file.
            if(isDefaults.equals("true")){
                bSave = saveSitePLSettings(newSets, plid);
                retCode ++;
            }
            else if(!newSets.isEmpty()){ 
	            // Without stored site settings the new ones are written as is; otherwise they are
	            // merged into the stored ones, which are written only if update reports a change.
	            AdvancedDeviceSettings curSets = getSitePLSettings(plid);
	            if(curSets == null){
	                bSave = saveSitePLSettings(newSets, plid);
	                retCode ++;
	            }
	            else {
	            	if(curSets.update(newSets)){
	                    retCode ++;                		
	            		bSave = saveSitePLSettings(curSets, plid);
	            	}
	            }
            }
            if(bSave) {retCode = retCode + 2;}
            return retCode;
        }
        catch (Exception ex) {
            Logger.ERROR("Failed to create new Site PL Settings", ex);
            return 0;
        }       
    }
    
    /**
     * save Site specific product line settings to folder
     * @param i_siteSets
     * @param i_plid
     * @return
     */
    private final synchronized boolean 
    saveSitePLSettings(AdvancedDeviceSettings i_siteSets, String i_plid) {
    	String strSiteSets = null;
        boolean bRez = false;
        try {
            String path = getPLPath(i_plid) + c_SITE_PLS_FILE;
            // Null or empty settings are written as an empty string, so the site file is emptied
            // rather than deleted.
            if( (i_siteSets != null) && (!i_siteSets.isEmpty()) ) {
                strSiteSets = i_siteSets.toString();
            }
            else{
                strSiteSets = "";
            }
            bRez = HandleFiles.writeToFile(path, strSiteSets, false, false);
        }
        catch (Exception e) {
            String err = "Failed to save Site product line settings: " + e.getMessage();
            Logger.ERROR(err, e);
        }
        return bRez;
    }	
	
	/** 
	 * Save a specific MIB of a certain product line 
	 * @param i_pls - PL Settings
     * @param mib - MIB File
	 * @return true if everything ok
	 */
	public final synchronized boolean savePLMib(PLSettings i_pls, TempFile mib) {
		boolean bRez = false;
        try {
            String mibName = i_pls.getPLMibName();
            // A product line without a MIB name returns false without copying.
            if (mibName == null) {
                return bRez;
            }
            SiteManager manager = SiteManagerFactory.getSiteManager();      
            String mibsDir = manager.getPathForMibs();
            // A MIB name that resolves outside the MIBs folder is rejected with false.
            String mibPath = getMibPath(mibsDir, mibName);
            if (mibPath == null) {
                Logger.ERROR("Invalid MIB file name '" + mibName + "' for product line " + i_pls.get_pl().get_vendor() + " " + i_pls.get_pl().get_name());
                return bRez;
            }
            // Overwrites any existing MIB of the same name.
            bRez = HandleFiles.copy(mib.getPath(), mibPath, true);
            Logger.LOG("Save MIB "+ mibName + " for product line " + i_pls.get_pl().get_vendor() + " " + i_pls.get_pl().get_name());
        }
        catch (Exception e) {
            String err = "Failed to save MIB file " + mib.toString() + " " + e.getMessage();
            Logger.ERROR(err, e);
        }
		return bRez;
	}


	/** 
	 * Save the property configuration file of the PL
	 * @param i_pls - PL Settings
     * @param opcPropertyConfigurationFile - property configuration file
	 * @return true if everything ok
	 */
	public final synchronized boolean savePLOpcProperties(PLSettings i_pls, TempFile opcPropertyConfigurationFile) {
		boolean bRez = false;
        try {
            // Same file name that getPLOpcPropertyConfigurationFile reads back; the copy
            // overwrites it.
            String targetFile = getPLPath(i_pls.getPLID())+ "PropertyConfigurationFile.xml";
            bRez = HandleFiles.copy(opcPropertyConfigurationFile.getPath(), targetFile, true); 
            Logger.LOG("Saved OPC Property configuration file for product line " + i_pls.get_pl().get_vendor() + " " + i_pls.get_pl().get_name());            
        }
        catch (Exception e) {
            String err = "Failed to save OPC Property Configuration File: " + e.getMessage();
            Logger.ERROR(err, e);
        }
		return bRez;
	}
	
	
	/**
	 * @return path of the MIB file inside the MIBs folder, or null if the name leads outside it
	 */
	private static String getMibPath(String mibsDir, String mibName) throws IOException {
		// Both paths are canonicalized so "..", "." and symbolic links are resolved before the
		// prefix test.
		String basePath = new File(mibsDir).getCanonicalPath();
		// The trailing separator keeps a sibling such as "mibs2" from passing the prefix test of
		// "mibs".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Example: with mibsDir "/data/mibs/" and mibName "../x.mib" the target resolves to
		// "/data/x.mib", which does not start with "/data/mibs/", so null is returned.
		String targetPath = new File(mibsDir + mibName).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			return null;
		}
		// The returned path is the joined form, not the canonical one.
		return mibsDir + mibName;
	}

	public final synchronized File getPLOpcPropertyConfigurationFile(String PLId) {
		// Returns the File whether or not it exists; callers check existence themselves.
		String targetFile = getPLPath(PLId) + "PropertyConfigurationFile.xml";
		return new File(targetFile);
		
	}
	
	
	/**
     * return product line vendor settings for given product line
     * @param s_PLID - Product Line ID
     * @return PLSettings
     * @throws SiteException
     */
	public final synchronized PLSettings getPLVendorSettings(String s_PLID) throws SiteException {
		// Reads only the vendor file, with no site merge, and turns failures into SiteException
		// messages instead of a null return.
		PLSettings plSets = null;
		try {
			String plPath = getPLPath(s_PLID);
			String vendorPLPath = plPath + c_VENDOR_PLS_FILE;
			plSets = new PLSettings(new File(vendorPLPath));
		}
		catch (InvalidPLSettingsException ex) {
			String err = "Invalid product line settings: " + ex.getMessage() + "for PL ID: " + s_PLID;
			Logger.ERROR(err, ex);
            Object[] params = {s_PLID};
            throw new SiteException(false, "", IMessageConstants.c_MSG_PL_INVALID_SETTINGS, params);	
		} 
		catch (Exception e) {		
			String err = "Failed to retrieve product line settings: " + e.getMessage();
			Logger.ERROR(err, e);
            throw new SiteException(false, "", IMessageConstants.c_MSG_PL_FAILED_RETRIEVE_SETTINGS, null);
		}
		return plSets;
	}


	/**
	 * @return list of product lines in data base in PL entities
	 */
	public Vector<PLEntity> getPLListToEntity() {
		// Not synchronized, unlike the other readers. Builds entities from folder names alone
		// without opening any settings file.
		File[] fileList = HandleFiles.getFileList(_path);
		Vector<PLEntity> vecOfPl = new Vector<PLEntity>();
		for (int index=0; index < fileList.length; index++) {
			if ((fileList[index] == null) || (!fileList[index].isDirectory())) {
		    	continue;
			}// if
			try {
				String fullPath = fileList[index].getAbsolutePath(); 
				// Relies on the listing returning paths that begin with _path so the remainder is
				// exactly the folder name.
				String relPath = fullPath.substring(_path.length());
				String id = new String(HexUtils.convert2CharArray(relPath));
				PLEntity ple = new PLEntity(id,false);
				vecOfPl.add(ple);
			}
			catch (Exception e) {
				String err = "Failed to retrieve product line settings: " + e.getMessage();
				Logger.ERROR(err, e);
			}
		}//for
		return vecOfPl;
	}
	
}
