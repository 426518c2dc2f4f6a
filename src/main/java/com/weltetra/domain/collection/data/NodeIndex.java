package com.weltetra.domain.collection.data;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.UTFFileWriter;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IManagementConsts;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * This class holds the node level index entry
 */

public class NodeIndex {

    private static final String INDEX_FILE = "rootIndex.xml";

    /**
     *  node index file
     */
    File _index = null;

    /**
     * Represent the device ID of the entity
     */
    String _deviceID = null;

    /**
     * represent the key field ID of the entity
     */
    public String _keyFieldID = null;

    /**
     *  data collection root path
     */
    private String _path = null;


    private NodeIndex() {
    }

    /**
     * Creates a new data collection node index instance.
     *
     * @param deviceID the device ID of the entity
     * @param path  the root path of the data collection
     * @param keyFieldID the key field ID of the entity
     */
    protected NodeIndex(String deviceID, String path, String keyFieldID) {
        try {
            _deviceID = deviceID;
            _keyFieldID = keyFieldID;
            _path = path;
            // No separator is added, so path must end with one; for example "/data/dev1/" gives
            // "/data/dev1/rootIndex.xml".
            String filePath = path + INDEX_FILE;
            _index = HandleFiles.getFile(filePath);
        } catch (Exception te) {
            // On failure _index stays null, and every later method then runs with a null file.
            Logger.ERROR("Failed to get file for NodeIndex ", te);
        }

    }

    /**
     *
     * Returns index entry device ID
     *
     * @return index entry device ID
     */
    public String get_deviceID() {
        return _deviceID;
    }

    /**
     * Returns a collection of NodeIndex.SearchResult object which holds the entry node index file name
     * and part of the search result in it
     *
     * @param fromDate the date to search from
     * @param toDate the date to search to
     * @return the search result
     */
    public Vector<SearchResult> getSearchResult(long fromDate, long toDate) {

        UTFFileReader reader = null;
        Vector<SearchResult> result = new Vector<SearchResult>();
        try {
            reader = new UTFFileReader(_index);
            String entity = null;
            while ((entity = reader.readLine()) != null) {
                Entity currentEntity = null;
                try {
                    currentEntity = new Entity(entity);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + entity, nfe);
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + entity, sae);
                    continue;
                }
                long currentFrom = currentEntity.get_fromDate();
                long currentTo = currentEntity.get_toDate();
                // These branches rely on lines being in ascending date order, because the two
                // breaks stop at the first entity that starts after the range or runs past its
                // end. A -1 in a SearchResult means no bound on that side. The count is non-zero
                // only for an entity lying wholly inside the range, while partly overlapping
                // entities carry bounds instead.
                if (currentFrom < fromDate && currentTo <
                        fromDate) {
                    // entity ends before the requested range, go to the next one
                } else if (currentFrom < fromDate && currentTo >= fromDate && currentTo < toDate) {
                    // The entity starts before the range and ends inside it, so the search runs
                    // from fromDate with no upper bound.
                    result.addElement(new SearchResult(currentEntity.get_path(), fromDate, -1, 0));
                } else if (currentFrom < fromDate && currentTo >= fromDate) {
                    // This branch is reached only with currentTo >= toDate, so the whole range
                    // lies inside this entity and both bounds apply.
                    result.addElement(new SearchResult(currentEntity.get_path(), fromDate, toDate, 0));
                } else if (currentFrom >= fromDate && currentTo <= toDate) {
                    // The entity lies wholly inside the range, so its stored count is used and no
                    // bounds are passed.
                    result.addElement(new SearchResult(currentEntity.get_path(), -1, -1, currentEntity.get_count()));
                } else if (currentFrom >= fromDate && currentFrom <= toDate && (currentTo >
                        toDate)) {
                    // The entity starts inside the range and runs past toDate. Later lines start
                    // later still, so the scan ends here.
                    result.addElement(new SearchResult(currentEntity.get_path(), -1, toDate, 0));
                    break;
                } else if (currentFrom > toDate) {
                    break;
                }
            }

        } catch (IOException ioe) {
            Logger.ERROR("IO error while searching node index :  " + _index, ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO error while searching node index :  " + _index, e);
            }
        }
        return result;

    }

    /**
     * Remove collection files who's collection ID is the oldest in the collection group
     *
     * @param minSizeToDelete the minimum size on bites to delete from leaf index
     * @return a collection containing the removed collection IDs
     */
    public Vector<String> removeOldestCollectionsBySize(long minSizeToDelete) {
        UTFFileReader reader = null;
        UTFFileWriter writer = null;
        Vector<String> result = new Vector<String>();
        File tmp = null;
        boolean ioFailed = false;
        try {
            reader = new UTFFileReader(_index);
            // The returned manager is discarded; the call is kept ahead of the static
            // SiteManager.getSitePath() below.
            SiteManagerFactory.getSiteManager();

            // The temp copy lives under the site temp directory. A millisecond timestamp easily
            // meets createTempFile's three-character minimum prefix, and the null suffix yields
            // ".tmp".
            tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()), null,
                    new File(SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH));
            writer = new UTFFileWriter(tmp, true);
            String line;

            while ((line = reader.readLine()) != null) {
                Entity currentEntity = null;
                try {
                    currentEntity = new Entity(line);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + line, nfe);
                    // The corrupted line is not copied to the temp file, so the rewrite drops it
                    // from the index.
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + line, sae);
                    continue;
                }
                LeafIndex index = new LeafIndex(currentEntity.get_path(), _deviceID, _path, _keyFieldID);
                // The leaf call receives this entity and the remaining size to free, and the count
                // is read only after it returns. Entities whose count is zero are not copied,
                // which drops them from the index. Every line after the stopping entity is copied
                // verbatim.
                minSizeToDelete = index.removeOldestRecords(minSizeToDelete, currentEntity, result);
                // a leaf that still holds collections ends the removal
                if (currentEntity.get_count() > 0) {
                    writer.write(currentEntity.toString());
                    writer.newLine();
                    break;
                }
            }
            // Once removal stops, the rest of the index is copied without parsing.
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException ioe) {
            ioFailed = true;
            Logger.ERROR("IO problem while removing oldest collections from node index", ioe);
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO problem while removing oldest collections from node index", e);
            }
        }

        if (ioFailed) {
            if (tmp != null) {
                tmp.delete();
            }
            return result;
        }
        // File.renameTo does not replace an existing target on every platform, so the old index is
        // deleted before the temp copy is renamed into its place.
        String fileName = _index.getAbsolutePath();
        if (!_index.delete()) {
            Logger.ERROR("Failed to delete index file: " + fileName);
        }
        if (!tmp.renameTo(new File(fileName))) {
            Logger.ERROR("Failed to rename index file: " + fileName);
            tmp.delete();
        }
        return result;
    }

    /**
     * Removes n collections from the leaf index,
     * the oldest collection files in the leaf index.
     *
     * @param numberOfFilesToDelete the number of collection to delete
     * @return a vector containing the full path of the deleted collection files
     */
    public Vector<String> removeOldestCollectionFiles(long numberOfFilesToDelete) {
        UTFFileReader reader = null;
        UTFFileWriter writer = null;
        Vector<String> result = new Vector<String>();
        File tmp = null;
        boolean ioFailed = false;
        try {
            reader = new UTFFileReader(_index);
            SiteManagerFactory.getSiteManager();

            tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()), null,
                    new File(SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH));
            writer = new UTFFileWriter(tmp, true);
            String line;

            while ((line = reader.readLine()) != null) {
                Entity currentEntity = null;
                try {
                    currentEntity = new Entity(line);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + line, nfe);
                    // The corrupted line is not copied, so the rewrite drops it from the index.
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + line, sae);
                    continue;
                }
                LeafIndex index = new LeafIndex(currentEntity.get_path(), _deviceID, _path, _keyFieldID);
                // This is the same walk as removeOldestCollectionsBySize, counting files instead
                // of bytes. The leaf's return value replaces the number still to delete.
                numberOfFilesToDelete = index.removeOldestRecordsFiles(numberOfFilesToDelete, currentEntity, result);
                // a leaf that still holds collections ends the removal
                if (currentEntity.get_count() > 0) {
                    writer.write(currentEntity.toString());
                    writer.newLine();
                    break;
                }
            }
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException ioe) {
            ioFailed = true;
            Logger.ERROR("IO problem while removing oldest collections from node index", ioe);
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO problem while removing oldest collections from node index", e);
            }
        }

        if (ioFailed) {
            if (tmp != null) {
                tmp.delete();
            }
            return result;
        }
        String fileName = _index.getAbsolutePath();
        if (!_index.delete()) {
            Logger.ERROR("Failed to delete index file: " + fileName);
        }
        if (!tmp.renameTo(new File(fileName))) {
            Logger.ERROR("Failed to rename index file: " + fileName);
            tmp.delete();
        }
        return result;
    }

    /**
     * Set the value of _deviceID
     */
    public void set_deviceID(String new_deviceID) {
        _deviceID = new_deviceID;
    }

    /**
     * @return total collection count
     */
    public int getTotalCountOfCollections() {
        UTFFileReader reader = null;
        int count = 0;
        try {
            reader = new UTFFileReader(_index);
            String line = null;
            while ((line = reader.readLine()) != null) {
                Entity currentEntity = null;
                try {
                    currentEntity = new Entity(line);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + ". The corrupted line is: " + line, nfe);
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + line, sae);
                    continue;
                }
                // Each entity count fits in a short, so the int sum can overflow only past about
                // 65,000 entities at full count.
                count += currentEntity.get_count();
            }
        } catch (IOException ioe) {
            Logger.ERROR("IO problem while removing oldest collections from node index", ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Logger.ERROR("Failed to close the file:" + (_index == null ? "null" : _index.toString()), e);
            }
        }
        return count;
    }

    /**
     * Returns a vector of NodeIndex.SearchResult object which holds the entities
     * collection ID and the entity location
     *
     * @param dataCollectionList a vector containing string objects of collectionID
     * @return a vector of NodeIndex.SearchResult object
     */
    public Vector<SearchResult> getSearchResult(Vector dataCollectionList) {
        // tod - make no reference to vetor of string but to vetor of int
        UTFFileReader reader = null;
        Vector<SearchResult> result = new Vector<SearchResult>();
        try {
            reader = new UTFFileReader(_index);
            String entity = null;
            while ((entity = reader.readLine()) != null) {
                Entity currentEntity = null;
                try {
                    currentEntity = new Entity(entity);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + entity, nfe);
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + entity, sae);
                    continue;
                }
                long currentFrom = currentEntity.get_fromID();
                long currentTo = currentEntity.get_toID();
                Vector<String> ids = new Vector<String>();
                // The loop iterates over a copy because matched IDs are removed from
                // dataCollectionList inside it, and removing from the list being iterated would
                // throw ConcurrentModificationException.
                List<String> temp = new ArrayList<String>(dataCollectionList);
                Iterator<String> iter = temp.iterator();
                while (iter.hasNext()) {
                    String strCollectionID = iter.next();
                    // A non-numeric ID throws NumberFormatException out of this method, and only
                    // the reader is closed on the way.
                    long collectionID = Long.parseLong(strCollectionID);
                    if (collectionID >= currentFrom &&
                            collectionID <= currentTo) {
                        ids.add(strCollectionID);
                        // This changes the caller's vector. Each matched ID is taken out, so it
                        // matches only the first entity whose inclusive range holds it, and the
                        // IDs left afterwards are those this node does not index.
                        dataCollectionList.remove(strCollectionID);
                    }
                }
                if (ids.size() > 0) {
                    result.add(new SearchResult(currentEntity.get_path(), ids));
                }
            }

        } catch (IOException ioe) {
            Logger.ERROR("IO error while searching node index :  " + _index, ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO error while searching node index :  " + _index, e);
            }
        }
        return result;
    }

    /**
     * Add new collection to the index node
     *
     * @param entity the collection that should be added
     * @param date   date of the collectionId
     * @return the path of the index it was added to.
     */
    public String addDataCollection(DataCollectionEntity entity, Date date) {
        boolean FATAL_ERROR_HAS_OCCUR = false;
        String indexFile = null;
        UTFFileReader reader = null;
        UTFFileWriter writer = null;
        String timestamp = String.valueOf(System.currentTimeMillis());
        Date keyDate = date;

        File temp = null;
        boolean ioFailed = false;
        try {
            reader = new UTFFileReader(_index);
            SiteManagerFactory.getSiteManager();
            temp = File.createTempFile(timestamp, null,
                    new File(SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH));
            writer = new UTFFileWriter(temp, true);
            String currentEntity = null;
            String previousEntity = null;
            // All lines except the last are copied unchanged. The last one is held back because it
            // describes the leaf currently being filled and may be rewritten below.
            while ((currentEntity = reader.readLine()) != null) {

                if (previousEntity == null) {
                    previousEntity = currentEntity;
                } else {
                    writer.write(previousEntity);
                    writer.newLine();
                    previousEntity = currentEntity;

                    //current entity should become priviousEntity for the afteres (the next line is the index file)
                    //previousEntity should be written to the file
                }
            }
            // For an empty index, the first entity covers just this collection. For example, ID
            // "42" of size 2048 gives FromID = ToID = 42, count 1, quota 2048.0 and a new leaf
            // file name.
            if (previousEntity == null) {
                Entity newEntity = new Entity(entity);
                // The collection ID must parse as a long, otherwise NumberFormatException leaves
                // this method uncaught.
                newEntity.set_fromID(Long.parseLong(entity.getDataCollectionID()));
                newEntity.set_toID(Long.parseLong(entity.getDataCollectionID()));
                newEntity.set_fromDate(keyDate.getTime());
                newEntity.set_toDate(keyDate.getTime());
                newEntity.addEntity();
                newEntity.addQuota(entity.getSize());
                writer.write(newEntity.toString());
                writer.newLine();
                indexFile = newEntity.get_path();
            } else {
                Entity e = null;
                try {
                    e = new Entity(previousEntity);
                } catch (SAXException se) {
                    Logger.ERROR("Fail add data collection to nodeIndex Reset the IndexNode. The index is: " +
                            _index + " Last Line in the index: " + previousEntity, se);
                    FATAL_ERROR_HAS_OCCUR = true;
                    // TODO: reset the index more smartly, !!!NOTE: if this code was executed it means that a real bad problem occured!!!
                }
                if (FATAL_ERROR_HAS_OCCUR == false) { // Fatal error bug reseting the index.
                    // A full last entity is written unchanged and a new one is opened. With a
                    // limit of 1000, the entity holding 1000 collections stays as it is and
                    // collection 1001 starts a new leaf file.
                    if (e.isReachedLimit()) {
                        writer.write(previousEntity);
                        writer.newLine();
                        Entity newEntity = new Entity(entity);
                        newEntity.set_fromID(Long.parseLong(entity.getDataCollectionID()));
                        newEntity.set_toID(Long.parseLong(entity.getDataCollectionID()));
                        newEntity.set_fromDate(keyDate.getTime());
                        newEntity.set_toDate(keyDate.getTime());
                        newEntity.addEntity();
                        newEntity.addQuota(entity.getSize());
                        writer.write(newEntity.toString());
                        writer.newLine();
                        indexFile = newEntity.get_path();
                    } else {
                        // Otherwise the last entity is stretched: only its upper ID and date move,
                        // its count grows by one and its quota grows by the collection size.
                        e.set_toID(Long.parseLong(entity.getDataCollectionID()));
                        e.set_toDate(keyDate.getTime());
                        e.addEntity();
                        e.addQuota(entity.getSize());
                        writer.write(e.toString());
                        writer.newLine();
                        indexFile = e.get_path();
                    }
                }
            }
        } catch (IOException ioe) {
            ioFailed = true;
            Logger.ERROR("Failed to handle streams reader: " + _index.getName() + " writer: " + (temp == null ? "null" : temp.getName()), ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException ioe) {
                Logger.ERROR("Failed to close streams, reader: " + _index.getName() + " writer: " + temp.getName(), ioe);
            }
        }
        if (ioFailed) {
            if (temp != null) {
                temp.delete();
            }
            return null;
        }
        // After an unreadable last line the temp copy is not swapped in. The index is instead
        // handed to HandleFiles.writeToFile with empty content, and null is returned.
        if (FATAL_ERROR_HAS_OCCUR == true) {
            HandleFiles.writeToFile(_index, "", false);
        } else {
            String fileName = _index.getAbsolutePath();
            if (!_index.delete()) {
                Logger.ERROR("fail to delete index file :" + fileName);
            }
            if (!temp.renameTo(new File(fileName))) {
                Logger.ERROR("fail to rename index file :" + fileName);
                temp.delete();
            }
        }
        return indexFile;
    }

    /**
     * Returns top index key field ID
     *
     * @return top index key field ID
     */
    public String get_keyFieldID() {
        return _keyFieldID;
    }

    /**
     * Returns top index relative path
     *
     * @return top index relative path
     */
    public String get_path() {
        return _path;
    }

    /**
     * Removing given ids' (collections) from the index
     *
     * @param sortedSet the tree set that contains the the id's to be removed
     * @param entityList - a vector of empty objects, this vector will be filled with entities ID's
     * @return the number of deleted objects
     */
    public long removeFromIndex(TreeSet<String> sortedSet, Vector<String> entityList) {
        long count = 0;
        boolean ioFailed = false;
        UTFFileReader reader = null;
        UTFFileWriter writer = null;
        File tmp = null;
        if (sortedSet == null || sortedSet.size() == 0) {
            Logger.WARNING("Attempting to delete from device with empty sorted set");
            // The empty-set case returns 1, never 0, and leaves the file untouched, since 0 means
            // the index was emptied and deleted.
            return 1;
        }
        try {
            reader = new UTFFileReader(_index);
            SiteManagerFactory.getSiteManager();
            tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()), null,
                    new File(SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH));
            writer = new UTFFileWriter(tmp, true);
            String node;
            while (true) {
                // Once every ID is handled, the rest of the index is copied unparsed, and those
                // lines also count as kept.
                if (sortedSet.size() == 0) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                        count++;
                    }
                    break;
                }
                if ((node = reader.readLine()) == null) {
                    break;
                }
                Entity currentEntity = null;
                try {
                    currentEntity = new Entity(node);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + node, nfe);
                    // The corrupted line is neither copied nor counted, so the rewrite drops it.
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + node, sae);
                    continue;
                }
                long currentFromId = currentEntity.get_fromID();
                long currentToId = currentEntity.get_toID();
                // TreeSet<String> orders IDs as text, so "100" sorts before "99". Every ID in the
                // set is therefore checked against the entity's inclusive range.
                Iterator<String> itr = sortedSet.iterator();
                Vector<String> sortedResult = new Vector<String>();
                while (itr.hasNext()) {
                    String objID = itr.next();
                    long id = Long.parseLong(objID);
                    if (id >= currentFromId && id <= currentToId) {
                        sortedResult.addElement(objID);
                    }
                }
                if (sortedResult.size() > 0) {
                    // Processed IDs leave the set, so later entities check only the IDs still left.
                    // entityList is passed to the leaf to fill.
                    sortedSet.removeAll(sortedResult);
                    LeafIndex leaf = new LeafIndex(currentEntity.get_path(), get_deviceID(), _path, _keyFieldID);
                    boolean deleted = leaf.removeCollections(sortedResult, currentEntity, entityList);
                    // The entity is written back only when the leaf call returns false; on true it
                    // drops out of the index.
                    if (!deleted) {
                        writer.write(currentEntity.toString());
                        writer.newLine();
                        count++;
                    }
                } else {
                    writer.write(currentEntity.toString());
                    writer.newLine();
                    count++;
                }
            }
        } catch (IOException ioe) {
            ioFailed = true;
            Logger.ERROR("IO problem while removing collection at the node index : " + _index, ioe);
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO problem while removing collection at the node index : " + _index, e);
            }
        }
        if (ioFailed) {
            if (tmp != null) {
                tmp.delete();
            }
            return count > 0 ? count : 1;
        }
        String fileName = _index.getAbsolutePath();
        if (!_index.delete()) {
            Logger.ERROR("Failed to delete index file: " + fileName);
        }
        // count is the number of entity lines written to the new index, not the number of removed
        // collections. At zero the old index stays deleted and the temp copy is discarded, so the
        // node is left with no index file.
        if (count > 0) {
            if (!tmp.renameTo(new File(fileName))) {
                Logger.ERROR("Failed to rename index file: " + fileName);
                tmp.delete();
            }
        } else {
            tmp.delete();
        }
        return count;
    }

    /**
     * Set the value of _keyFieldID
     */
    public void set_keyFieldID(String new_keyFieldID) {
        _keyFieldID = new_keyFieldID;
    }

    /**
     * Set the value of _path
     */
    public void set_path(String new_path) {
        _path = new_path;
    }

    /**
     * Returns the leaf index file name.
     *
     * @return the lef index file name.
     */
    public String getLeafIndexFileName() {
        String result = null;
        UTFFileReader reader = null;
        try {
            reader = new UTFFileReader(_index);
            String currentEntity = null;
            String previousEntity = null;
            // The last line describes the leaf currently being filled. Null comes back for an
            // empty index or after a read or XML error.
            while ((currentEntity = reader.readLine()) != null) {
                previousEntity = currentEntity;
            }
            if (previousEntity == null) {
                return null;
            } else {
                // Only SAXException is caught here, so a NumberFormatException from this line
                // propagates.
                Entity e = new Entity(previousEntity);
                result = e.get_path();
            }
        } catch (IOException ioe) {
            Logger.ERROR("IO error while searching node index :  " + _index, ioe);
        } catch (SAXException se) {
            Logger.ERROR("Failed to get attribute of NodeIndex.Entity ", se);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                Logger.ERROR("Failed to close file: " + _index, ioe);
            }
        }
        return result;

    }

    /**
     * Sums the quota of all the entities in the node index.
     */
    public double getNodeCapacity() {
        UTFFileReader reader = null;
        double capacity = 0;
        try {
            reader = new UTFFileReader(_index);
            String entity;
            while ((entity = reader.readLine()) != null) {
                try {
                    Entity currentEntity = new Entity(entity);
                    // Corrupted lines add nothing to the total.
                    capacity = capacity + currentEntity.getQuota();
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + entity, nfe);
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + entity, sae);
                    continue;
                }
            }

        } catch (IOException ioe) {
            Logger.ERROR("IO error while searching node index :  " + _index, ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO error while searching node index :  " + _index, e);
            }
        }
        return capacity;
    }

    /**
     * This method is for upgrade DB TO GAJA. it receive the current index and transform him to index with quota number.
     *
     * @return capacity collection size of this node.
     */
    public double upgradeDB_TO_GAJA() {
        double capacity = 0;
        UTFFileReader reader = null;
        UTFFileWriter writer = null;
        File tmp = null;
        try {
            reader = new UTFFileReader(_index);
            SiteManagerFactory.getSiteManager();

            tmp = File.createTempFile(String.valueOf(System.currentTimeMillis()), null,
                    new File(SiteManager.getSitePath() + IManagementConsts.c_TEMP_PATH));
            writer = new UTFFileWriter(tmp, true);
            String line;

            while ((line = reader.readLine()) != null) {
                Entity currentEntity = null;
                try {
                    // Older lines have no EntityQuota, so the attribute is first added as "0" to
                    // let the parse below succeed, and is then set from the leaf's measured
                    // capacity. For example, a leaf capacity of 5120 gives EntityQuota 5120.0 and
                    // adds 5120 to the returned total.
                    String upgradedEntity = new Entity().upgradeEntity_TO_GAJA(line);
                    currentEntity = new Entity(upgradedEntity);
                } catch (NumberFormatException nfe) {
                    Logger.ERROR("Error to parse attribute or attribute not exist. The node index : " +
                            _index + " .The corrupted line is: " + line, nfe);
                    continue;
                } catch (SAXException sae) {
                    Logger.ERROR("Error in XML. The node index : " +
                            _index + " .The corrupted line is: " + line, sae);
                    continue;
                }
                LeafIndex index = new LeafIndex(currentEntity.get_path(), _deviceID, _path, _keyFieldID);
                double currentCapacity = index.getLeafCapacity();
                capacity = capacity + currentCapacity;
                currentEntity.addQuota(currentCapacity);
                writer.write(currentEntity.toString());
                writer.newLine();
            }
        } catch (IOException ioe) {
            Logger.ERROR("IO problem while removing oldest collections from node index", ioe);

        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.ERROR("IO problem while removing oldest collections from node index", e);
            }
        }

        String fileName = _index.getAbsolutePath();
        if (!_index.delete()) {
            Logger.ERROR("Failed to delete index file: " + fileName);
        }
        if (!tmp.renameTo(new File(fileName))) {
            Logger.ERROR("Failed to rename index file: " + fileName);
            tmp.delete();
        }
        return capacity;
    }


    /**
     * Result of search.<br>
     */
    public class SearchResult {


        /**
         * A result holds either date bounds with a count, from the date search, or a list of
         * matched collection IDs, from the ID search. The fields of the other form keep their
         * defaults.
         */
        private String _indexName;

        private long _fromDate;

        private long _toDate;

        private Vector<String> _resultVector;

        private int _count;


        /**
         * Constructor
         *
         * @param indexName the string that represents the index name
         * @param fromDate  the from date
         * @param toDate    the to date
         * @param count     the number of object represented by this index
         */
        public SearchResult(String indexName, long fromDate, long toDate, int count) {
            _indexName = indexName;
            _fromDate = fromDate;
            _toDate = toDate;
            _count = count;
        }

        /**
         * Constructor
         *
         * @param name   the string that represents the collection path
         * @param result the vector containing the leaf level search result
         */
        public SearchResult(String name, Vector<String> result) {
            _indexName = name;
            _resultVector = result;
        }

        /**
         * Returns the Index name
         *
         * @return the Index name
         */
        public String getIndexName() {
            return _indexName;
        }

        /**
         * Returns the from date
         *
         * @return the from date
         */
        public long getFromDate() {
            return _fromDate;
        }

        /**
         * Returns the to date
         *
         * @return the to date
         */
        public long getToDate() {
            return _toDate;
        }

        /**
         * Returns the number of object represented by this index
         *
         * @return number of object represented by this index
         */
        public int getCount() {
            return _count;
        }

        /**
         * Returns the result vector
         *
         * @return the result vector
         */
        public Vector<String> getResultVector() {
            return _resultVector;
        }
    }

    /**
     * Index entity.<br>
     */
    public class Entity {

        private static final String TO_DATE = "ToDate";

        private static final String FROM_DATE = "FromDate";

        private static final String TO_ID = "ToID";

        private static final String FROM_ID = "FromID";

        private static final String NODE_INDEX = "NodeIndex";

        private static final String ENTITY_COUNTER = "EntityCounter";

        private static final String ENTITY_QUOTA = "EntityQuota";

        private static final String INDEX_PATH = "IndexPath";

        /**
         * One index line gives the ID span, date span, collection count and summed quota of the
         * single leaf index file named by _path.
         */
        private long _fromId;

        private long _toID;

        private String _path;

        private long _fromDate;

        public long _toDate;

        private int _count;

        private double _quota;

        private Entity(DataCollectionEntity e) {
            // The parameter is not read. A new entity gets only a leaf file name built from the
            // current time, "<millis>_INDEX.xml", while count, quota, IDs and dates start at zero
            // and are set by the caller.
            String stamp = String.valueOf(System.currentTimeMillis() + "_INDEX.xml");
            _path = stamp;
        }

        private Entity() {
        }

        /**
         * Creates a new data collection index entity instance.
         *
         * @param XMLFormat the XML format of the data collection index entity
         */
        public Entity(String XMLFormat) throws SAXException {
            JDocument doc = new JDocument(XMLFormat);
            Hashtable<String, String> attr = doc.getRoot().getAttributes();
            // A missing attribute reaches parseLong as null and throws NumberFormatException,
            // which callers log as a missing attribute before skipping the line. A missing
            // IndexPath raises nothing and leaves _path null.
            _toDate = Long.parseLong(attr.get(TO_DATE));
            _fromDate = Long.parseLong(attr.get(FROM_DATE));
            _toID = Long.parseLong(attr.get(TO_ID));
            _fromId = Long.parseLong(attr.get(FROM_ID));
            _count = Integer.parseInt(attr.get(ENTITY_COUNTER));
            // Double.parseDouble(null) throws NullPointerException rather than
            // NumberFormatException, so a line without EntityQuota is not handled by the callers'
            // catch blocks. For that reason upgradeDB_TO_GAJA adds the attribute before parsing.
            _quota = Double.parseDouble(attr.get(ENTITY_QUOTA));
            _path = attr.get(INDEX_PATH);
        }

        public void set_path(String path) {
            _path = path;
        }

        /**
         * Returns the entity count
         *
         * @return the entity count
         */
        public int get_count() {
            return _count;
        }

        public void set_count(int count) {
            _count = count;
        }

        /**
         * Returns the entity from date
         *
         * @return the entity from date
         */
        public long get_fromDate() {
            return _fromDate;
        }

        /**
         * Returns the entity from ID
         *
         * @return the entity from ID
         */
        public long get_fromID() {
            return _fromId;
        }

        /**
         * Returns the entity path
         *
         * @return the entity path
         */
        public String get_path() {
            return _path;
        }

        /**
         * Returns the entity to date
         *
         * @return the entity to date
         */
        private long get_toDate() {
            return _toDate;
        }

        /**
         * Returns the entity to ID
         *
         * @return the entity to ID
         */
        public long get_toID() {
            return _toID;
        }

        /**
         * Set the value of _fromDate
         */
        public void set_fromDate(long new_fromDate) {
            _fromDate = new_fromDate;
        }

        /**
         * Set the value of _fromID
         */
        public void set_fromID(long new_fromId) {
            _fromId = new_fromId;
        }

        /**
         * Set the value of _toDate
         */
        public void set_toDate(long new_toDate) {
            _toDate = new_toDate;
        }

        /**
         * Set the value of _toID
         */
        public void set_toID(long new_toID) {
            _toID = new_toID;
        }

        //this method is for upgrade DB TO GAJA. it receive the current rootIndex and transform him to rootIndex with quota number.
        private String upgradeEntity_TO_GAJA(String XMLFormat) throws SAXException {
            JDocument doc = new JDocument(XMLFormat);
            doc.getRoot().addAttribute("EntityQuota", "0");
            return doc.toString();
        }


        /**
         * Check if reached the limit entities number on one node index
         *
         * @return the checking result
         */
        public boolean isReachedLimit() {
            // The limit is read from configuration on each call, and the entity counts as full
            // once its count equals the limit.
            return (_count >= ConfigurationParameters.getInstance().get_maxIndexEntityCount()) ? true : false;
        }

        /**
         * add one entry to the index.
         */
        public void addEntity() {
            _count++;
        }

        /**
         * Returns a string that represents the XML format
         * of the node index entity
         *
         * @return the string that represents the XML format
         *         of the node index entity
         */
        public String toString() {
            // This produces the XML that Entity(String) reads back, using the same attribute
            // names, and every index line is written this way.
            XMLBuilder builder = new XMLBuilder();
            Hashtable<String, String> attr = new Hashtable<String, String>();
            attr.put(FROM_DATE, String.valueOf(_fromDate));
            attr.put(TO_DATE, String.valueOf(_toDate));
            attr.put(FROM_ID, String.valueOf(_fromId));
            attr.put(TO_ID, String.valueOf(_toID));
            attr.put(ENTITY_COUNTER, String.valueOf(_count));
            attr.put(ENTITY_QUOTA, String.valueOf(_quota));
            attr.put(INDEX_PATH, _path);
            builder.createDoc(NODE_INDEX, attr);
            builder.closeDoc();
            return builder.toString();
        }


        //this method is for index capacity.
        // we will use capacity to calculate the space of the leaf index without sum the collection to see capacity.
        private double getQuota() {

            return _quota;
        }


        private double addQuota(double quota) {
            this._quota = _quota + quota;
            return _quota;
        }

        protected double removeQuota(double quota) {
            this._quota = _quota - quota;
            // Quota never goes below zero: 100 minus 150 logs a warning and stores 0.
            if (_quota < 0) {
                Logger.WARNING("Problem in remove quota from the node index, " + "The current quota get to " + String.valueOf(_quota));
                _quota = 0;
            }
            return _quota;
        }


    }
}
