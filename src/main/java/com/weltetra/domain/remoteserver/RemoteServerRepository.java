/*
 * Keeps remote server entities in a map keyed by server id, filled by decrypting an XML file and
 * parsing it through the IClassHandler callbacks startDoc, start, set, end and endDoc that this
 * class implements. While one RemoteVendorServer element is open, its entity, communication
 * parameters, destination table and executor query list are collected in instance fields; when it
 * closes, a corruption flag decides whether the entity is cached or counted as failed. Add, update
 * and delete first rewrite the encrypted file and a backup copy, then change the map. The query
 * methods read the map, some filtering by server type, and most methods that touch it are
 * synchronized on the instance.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * This class holds all needed state and retrieval logic for remote server
 * entities.
 *
 */
public class RemoteServerRepository implements IClassHandler, IRemoteServerConstant {

    /*
     * Whether the entity currently being loaded from the XML is corrupted
     */
    private boolean bIsCurrentEntityCorrupted = false;

    /*
     * Number of remote servers that failed to load
     */
    private int failedReadCount = 0;

    /*
     * map<serverId,RemoteServerEntity>
     */
    private Map<String, RemoteServerEntity> cache = new HashMap<String, RemoteServerEntity>();

    /*
     * Used in xml load
     */
    private RemoteServerEntity remoteServerEntity = null;
    /**
     * Settings for the entity being parsed, under keys such as Method, HttpInterval,
     * SSLConnection, HttpUrl, DirectUrl, GetterQueryStrings, EnableRemoteAccess and
     * RemoteAccessServer; end() passes it to the chosen communication manager.
     */
    private Map<String, Object> communicationParams = null;
    private ArrayList<String> queryStringList = null;
    /**
     * Id of the last entity seen with the master flag set, during load or add/update;
     * getMasterServiceCenter looks it up in the cache, so after a delete that lookup returns null.
     */
    private String masterVendorId = null;
    /**
     * Destination values keyed by field name plus the destination's index, later handed whole to
     * the entity.
     */
    private Hashtable<String, String> currentRemoteDestinations = null;
    /**
     * Index suffix for destination keys: start of RemoteVSEDestinations sets 0 and each closing
     * RemoteVSEDestination adds 1, so the first destination's LocalId is stored as localId0 and
     * the second's as localId1.
     */
    int currentRemoteDestinationsCounter;
    /**
     * File holding the service centers
     */
    private File file = null;
    /**
     * File holding back up data for the service centers
     */
    private File backUpFile = null;

    /**
     * The cache is loaded here; decrypt and parse errors are logged inside loadAllRemoteServers,
     * so construction can finish with an empty cache.
     */
    RemoteServerRepository(File newfile) throws Exception {
        file = newfile;
        bIsCurrentEntityCorrupted = false;
        failedReadCount = 0;
        loadAllRemoteServers();
    }

    /**
     * Sets this repository file and its backup file to new ones
     *
     */
    protected void updateFile(String path) {
        // Only the paths change; nothing is reloaded. A path of servers.xml gives a backup of
        // servers.xml.bck.
        this.file = new File(path);
        this.backUpFile = new File(path + ".bck");
    }

    /**
     * Loads all the remote servers into the cache
     */
    private synchronized void loadAllRemoteServers() {
        JDocument doc = null;
        try {
            // The file is decrypted whole into a string, and doc.read then drives this object's
            // handler callbacks, filling the cache.
            String remoteServersXml = Encrypter.decryptFile(file.getAbsolutePath());
            doc = new JDocument(remoteServersXml);
            doc.read(this);
        } catch (SAXException e) {
            Logger.ERROR("failure parsing the remote server document", e);
        } catch (Exception e) {
            Logger.ERROR("failure decrypting the remote server document", e);
        }
    }

    /**
     * A server counts here only when its type is Vendor and it reports itself communicable;
     * getAllServiceCenters is the same filter without the second test.
     */
    synchronized List<RemoteServerEntity> getActiveServiceCenters() {
        List<RemoteServerEntity> result = new ArrayList<RemoteServerEntity>();
        for (RemoteServerEntity entity : cache.values()) {
            if (("Vendor".equals(entity.getServerType())) && entity.isCommunicable()) {
                result.add(entity);
            }
        }
        return result;
    }

    // IClassHandler interface methods
    public void startDoc() throws SAXException {
        // A new map is created at the start of each parse, so entries from an earlier map are not
        // carried into the result.
        cache = new HashMap<String, RemoteServerEntity>();
    }

    /**
     * Nothing is logged when no entity failed; if some failed, it is an error when none loaded and
     * a warning when at least one did.
     */
    public void endDoc() throws SAXException {
        Object[] msgParams = {file.toString()};
        if (failedReadCount > 0) {
            if (cache.isEmpty()) {
                Logger.ERROR(IMessageConstants.c_MSG_RMT_FAILURE_READ_FROM_REMOTE_FILE, msgParams);
            } else {
                Logger.WARNING(IMessageConstants.c_MSG_RMT_PARTIAL_READ_FROM_REMOTE_FILE, msgParams);
            }
        }
    }

    /**
     * Fresh holders are made at the opening of each element so values from the previous server or
     * destination list do not leak into the next.
     */
    public void start(String name) throws SAXException {
        if (name.equals("RemoteVendorServer")) {
            remoteServerEntity = new RemoteServerEntity();
            communicationParams = new HashMap<String, Object>(6);
        } else if (name.equals("RemoteVSEDestinations")) {
            currentRemoteDestinations = new Hashtable<String, String>();
            currentRemoteDestinationsCounter = 0;
        } else if (name.equals("GetExecutors")) {
            queryStringList = new ArrayList<String>();
        }
    }

    /**
     * Closing a RemoteVendorServer turns the collected Method into a communication manager; any
     * exception here, including the one from a missing Method value, marks the entity corrupted.
     */
    public void end(String name, boolean bFinished) throws SAXException {
        if (name.equals("RemoteVendorServer")) {
            CommunicationManager communicationManager = null;
            try {
                String method = (String) communicationParams.get("Method");
                if (method.equals("AutoHttp")) {
                    communicationManager = new CommunicationManagerCommServerPolling(remoteServerEntity, communicationParams);
                } else if (method.equals("AutoTcp")) {
                    communicationManager = new CommunicationManagerCommServerContinuous(remoteServerEntity, communicationParams);
                } else if (method.equals("Direct")) {
                    communicationManager = new CommunicationManagerDirect(remoteServerEntity, communicationParams);
                } else if (method.equals("Manual")) {
                    communicationManager = new CommunicationManagerManual(remoteServerEntity);
                }
                remoteServerEntity.setCommunicationManager(communicationManager);
                // create the dynamic calculator of the entity
                remoteServerEntity.createDynamicCalculator();
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
                Logger.ERROR("name=" + name, e);
            }
            // Corrupted entities are counted and left out of the cache; the flag is cleared so the
            // next entity starts clean.
            if (bIsCurrentEntityCorrupted == true) {
                failedReadCount++;
                // reset the flag for the next node.
                bIsCurrentEntityCorrupted = false;
            } else {
                // update the cache
                cache.put(remoteServerEntity.getServerId(), remoteServerEntity);
            }
        } else if (name.equals("RemoteVSEDestination")) {
            // Incremented only after a destination's fields are set, so all fields of one
            // destination share the same suffix.
            currentRemoteDestinationsCounter++;
        } else if (name.equals("RemoteVSEDestinations")) {
            try {
                // A failure here is only logged and does not mark the entity corrupted, so it can
                // still be cached.
                remoteServerEntity.initRemoteVSEDestinations(currentRemoteDestinations);
            } catch (Exception e) {
                Logger.ERROR("Message: " + e.getMessage(), e);
            }
        } else if (name.equals("GetExecutors")) {
            // Stored after all Executor children have added their query strings to the list.
            communicationParams.put("GetterQueryStrings", queryStringList);
        }

    }

    /**
     * Handles element text values; failures on FriendlyName or Description mark the entity
     * corrupted, while destination fields go into the table under the current index.
     */
    public void set(String name, String value) {
        if (name.equals("FriendlyName")) {
            try {
                remoteServerEntity.setFriendlyName(value);
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }
        } else if (name.equals("Description")) {
            try {
                remoteServerEntity.setDescription(value);
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }
        } else if (name.equals("LocalId")) {
            currentRemoteDestinations.put("localId" + currentRemoteDestinationsCounter, value);
        } else if (name.equals("DestinationIds")) {
            currentRemoteDestinations.put("destinationIds" + currentRemoteDestinationsCounter, value);
        } else if (name.equals("RemoteVSEDescription")) {
            currentRemoteDestinations.put("description" + currentRemoteDestinationsCounter, value);
        }
    }

    /**
     * Returns the cache's live values view, not a copy.
     */
    public Object getSearchResult() {
        return cache.values();
    }

    public String getTagName() {
        return null;
    }

    /**
     * Handles element attributes; each attribute sits in its own try, so one bad value still lets
     * the rest be read, but it flags the whole entity as corrupted.
     */
    public void set(String name, Hashtable attrs) throws SAXException {
        String method = null;
        if (name.equals("RemoteVendorServer")) {
            try {
                // A missing ID throws on trim and marks the entity corrupted.
                String id = ((String) attrs.get("ID")).trim();
                remoteServerEntity.setServerId(id);
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }
            try {
                String masterStr = (String) attrs.get("Master");
                if ((masterStr != null) && (masterStr.length() > 0)) {
                    // Boolean.valueOf gives true only for the text true in any case, so a value
                    // like yes makes the server non-master.
                    boolean isMaster = Boolean.valueOf(masterStr).booleanValue();
                    remoteServerEntity.setMaster(isMaster);
                    if (isMaster == true) {
                        masterVendorId = remoteServerEntity.getServerId();
                    }
                }
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }
            try {
                // With Master set to true and no isSubscriber attribute, the else branch makes the
                // server proactive; a non-master without the attribute becomes non-proactive.
                String proActive = (String) attrs.get("isSubscriber");
                if ((proActive != null) && (proActive.length() > 0)) {
                    remoteServerEntity.setProActiveState(Boolean.valueOf(proActive).booleanValue());
                } else { // if the subscriber attribute is missing, default according to the master flag
                    if (remoteServerEntity.isMaster()) {
                        remoteServerEntity.setProActiveState(true);
                    } else {
                        remoteServerEntity.setProActiveState(false);
                    }
                }
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }
            try {
                String serverType = (String) attrs.get("T");
                // The comparison ignores case, so site or SITE also select the VSE type; any other
                // value, including none, selects vendor.
                if ("Site".equalsIgnoreCase(serverType)) {
                    remoteServerEntity.setServerTypeVSE();
                } else { // default VENDOR
                    remoteServerEntity.setServerTypeVendor();
                }
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }

        } else if (name.equals("CommunicationMethod")) {
            method = (String) attrs.get("Method");
            communicationParams.put("Method", method);
            // Interval, SSL and URL settings are read only for the two automatic methods; a
            // missing or empty HttpInterval defaults to 1.
            if ("AutoHttp".equals(method) || "AutoTcp".equals(method)) {
                try {
                    String interval = (String) attrs.get("HttpInterval");
                    if (interval == null || "".equals(interval)) {
                        interval = "1";
                    }
                    communicationParams.put("HttpInterval", interval);
                } catch (Exception e) {
                    bIsCurrentEntityCorrupted = true;
                }

                try {
                    // The raw attribute is stored, possibly null when the attribute is absent.
                    communicationParams.put("SSLConnection", (String) attrs.get("SSLConnection"));
                } catch (Exception e) {
                    bIsCurrentEntityCorrupted = true;
                }

                try {
                    communicationParams.put("HttpUrl", (String) attrs.get("HttpUrl"));
                } catch (Exception e) {
                    Logger.ERROR("bad url format recived from the DB" + (String) attrs.get("HttpUrl"));
                    bIsCurrentEntityCorrupted = true;
                }
            } else if ("Direct".equals(method)) {
                try {
                    // Only the Direct method reads DirectUrl; Manual reads no further settings
                    // here.
                    communicationParams.put("DirectUrl", (String) attrs.get("DirectUrl"));
                } catch (Exception e) {
                    Logger.ERROR("wrong url : " + (String) attrs.get("DirectUrl") + " found in the Remote Srever Xml", e);
                    bIsCurrentEntityCorrupted = true;
                }
            }
        } else if (name.equals("Executor")) {
            // Adds to the list created when GetExecutors opened; end() later stores that list in
            // the parameters.
            queryStringList.add((String) attrs.get("queryString"));
        } else if (name.equals("RemoteAccess")) {
            try {
                // Both remote access values are stored as raw strings, whatever communication
                // method was set.
                communicationParams.put("EnableRemoteAccess", (String) attrs.get("EnableRemoteAccess"));
            } catch (Exception e) {
                bIsCurrentEntityCorrupted = true;
            }

            try {
                communicationParams.put("RemoteAccessServer", (String) attrs.get("RemoteAccessServer"));
            } catch (Exception e) {
                Logger.ERROR("bad url format recived from the DB" + (String) attrs.get("RemoteAccessServer"));
                bIsCurrentEntityCorrupted = true;
            }
        }
    }

    /**
     * Deletes a remote server entity
     *
     * @exception Exception If the file is read only
     * @param serverId - The entity Identifier
     */
    synchronized void deleteRemoteServerEntity(String serverId) throws Exception {
        // The file is changed first; if that throws, the cache is left as it was.
        _delRemoteServerEntity(serverId);
        cache.remove(serverId);
        Logger.LOG("Remote Server id " + serverId + " was deleted from the DB");
    }

    /**
     * Updates a remote server entity
     *
     * @exception Exception If the file is read only
     * @param re - The entity to update
     */
    synchronized void updateRemoteServerEntity(RemoteServerEntity re) throws Exception {

        // Create an empty XML if the file does not exist.
        if (!isRemoteFileExists()) {
            // A missing file is first written with an empty root element, so the later decrypt and
            // root lookup have a document to work on.
            com.weltetra.common.tool.xml.XMLBuilder builder = new com.weltetra.common.tool.xml.XMLBuilder();
            builder.addElement("RemoteVendorServerList", true);
            Encrypter.encryptFile(file.getAbsolutePath(), builder.toString());
        }
        // The old entry must leave the cache before the add, because _addremoteServerEntity
        // rejects any id still in the cache.
        _delRemoteServerEntity(re.getServerId());
        cache.remove(re.getServerId()); // delete from cache
        _addremoteServerEntity(re);
        cache.put(re.getServerId(), re);// add entity to cache (it will replace the old one with the same id)
        Logger.LOG("Remote Server id " + re.getServerId() + " was updated in the database");
        // Keeps the master id in step with the updated entity: it becomes master, or stops being
        // master if it held that role.
        if (re.isMaster()) {
            masterVendorId = re.getServerId();
        } else if (re.getServerId() != null && re.getServerId().equals(masterVendorId)) {
            masterVendorId = null;
        }
    }

    /**
     * Adds a new remote server entity
     *
     * @exception Exception If the file is read only or we have an existing remote server entity with the same serverId.
     * @param re - The entity to add
     */
    synchronized void addRemoteServerEntity(RemoteServerEntity re) throws Exception {
        // Create an empty XML if the file does not exist.
        if (!isRemoteFileExists()) {
            com.weltetra.common.tool.xml.XMLBuilder builder = new com.weltetra.common.tool.xml.XMLBuilder();
            builder.addElement("RemoteVendorServerList", true);
            Encrypter.encryptFile(file.getAbsolutePath(), builder.toString());
        }
        // Throws if the id is already cached, in which case neither the file nor the cache
        // changes.
        _addremoteServerEntity(re);
        cache.put(re.getServerId(), re);// add entity to cache (it will replace the old one with the same id)
        Logger.LOG("Remote server id " + re.getServerId() + " was added to the DB");
        if (re.isMaster()) {
            masterVendorId = re.getServerId();
        }
    }

    /**
     * Returns all the remote server entities in a list
     *
     * @return A list of all the remote servers
     */
    synchronized List<RemoteServerEntity> getAllRemoteEntities() {
        // A copy, so callers can change the list without touching the cache.
        return new ArrayList<RemoteServerEntity>(cache.values());
    }

    /**
     * Collects Site servers into a new Vector, so the returned enumeration does not follow later
     * cache changes.
     */
    synchronized Enumeration<RemoteServerEntity> getAllVSEs() {
        Vector<RemoteServerEntity> result = new Vector<RemoteServerEntity>(1);
        Iterator iterator = cache.values().iterator();
        while (iterator.hasNext()) {
            RemoteServerEntity entity = (RemoteServerEntity) iterator.next();
            if ("Site".equals(entity.getServerType())) {
                result.add(entity);
            }
        }
        return result.elements();
    }

    /**
     * Returns all the service centers
     *
     * @return All the service centers
     */
    synchronized List<RemoteServerEntity> getAllServiceCenters() {

        List<RemoteServerEntity> result = new ArrayList<RemoteServerEntity>();
        for (RemoteServerEntity entity : cache.values()) {
            if ("Vendor".equals(entity.getServerType())) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Returns the master service center
     *
     * @return The master service center or null if none exists
     */
    synchronized RemoteServerEntity getMasterServiceCenter() {
        // Without a recorded master id there is nothing to look up.
        if (masterVendorId == null) {
            return null;
        }
        return cache.get(masterVendorId);
    }

    /**
     * Returns the remote server which has the given Id
     *
     * @param serverId - The remote server's Id
     */
    synchronized RemoteServerEntity getRemoteServerById(String serverId) {
        return cache.get(serverId);
    }

    /**
     * Checks whether the servers file exists
     *
     * @return True if the remote servers file exists
     */
    protected synchronized boolean isRemoteFileExists() {
        return file.exists();
    }

    private void _addremoteServerEntity(RemoteServerEntity re) throws Exception {
        // The writable check comes before any change to the file, so a read-only file stops the
        // add with nothing written.
        if (!isServersFileWritable()) {
            throw new com.weltetra.common.SiteException("file is marked as read only", IMessageConstants.c_MSG_SAVING_FAILURE, new Object[]{re.getServerId()});
        }
        // Duplicates are judged against the cache, not against the file contents.
        if (isRemoteServerExists(re.getServerId()) == true) {
            throw new Exception("remote server with id:" + re.getServerId() + " already exists");
        }
        _add(re);
    }

    private void _add(RemoteServerEntity re) throws Exception {
        JElement elem = null;
        JElement newElem = null;
        JDocument doc = null;
        try {
            // The whole file is decrypted, changed and written back on every add. Failures are
            // logged and rethrown, so the caller leaves the cache as it was.
            String remoteServersXml = Encrypter.decryptFile(file.getAbsolutePath());
            doc = new JDocument(remoteServersXml);
            elem = doc.getNodeByName("RemoteVendorServerList");
            // The entity's own XML is parsed into an element and added under the root list.
            newElem = doc.createElement(re.toXML(false));
            elem.addChild(newElem);
            // save to main site file
            Encrypter.encryptFile(file.getAbsolutePath(), doc.toString());
            // save to backup file without throwing exception.
            try {
                // A backup failure is only logged, so the add still succeeds once the main file is
                // written.
                Encrypter.encryptFile(backUpFile.getAbsolutePath(), doc.toString());
            } catch (Exception e) {
                Logger.ERROR("Unable to save to backup file.", e);
            }
        } catch (Exception e) {
            Logger.ERROR("Unable to save to remoteServer.xml file. The Site will not update the backup/debug mode files", e);
            throw e;
        }
    }

    private void _delRemoteServerEntity(String serverId) throws Exception {
        if (!isServersFileWritable()) {
            throw new com.weltetra.common.SiteException("file is marked as read only", IMessageConstants.c_MSG_SAVING_FAILURE, new Object[]{serverId});
        }
        _del(serverId);
    }

    private void _del(String serverId) throws Exception {
        JElement elem = null;
        JDocument doc = null;
        try {
            String remoteServersXml = Encrypter.decryptFile(file.getAbsolutePath());
            doc = new JDocument(remoteServersXml);
            // If no RemoteVendorServer carries this ID, the file is written back unchanged.
            elem = doc.getNodeByAttribute("RemoteVendorServer", "ID", serverId);
            if (elem != null) {
                elem.removeMe(); // remove from document
            }
            // save to main site file
            Encrypter.encryptFile(file.getAbsolutePath(), doc.toString());
            // save to backup file without throwing exception.
            try {
                Encrypter.encryptFile(backUpFile.getAbsolutePath(), doc.toString());
            } catch (Exception e) {
                Logger.ERROR("Unable to save to backup file.", e);
            }
        } catch (Exception e) {
            Logger.ERROR("Unable to save to remoteServer.xml file. The Site will not update the backup/debug mode files", e);
            throw e;
        }
    }

    /**
     * True exactly when the cache holds an entity under this id.
     */
    protected synchronized boolean isRemoteServerExists(String serverId) throws Exception {
        RemoteServerEntity entity = getRemoteServerById(serverId);
        if (entity == null) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the servers file is writable
     */
    private boolean isServersFileWritable() {
        // Writability is decided by HandleFiles for the main file's absolute path.
        return HandleFiles.isWritable(file.getAbsolutePath());
    }
}
