package com.weltetra.domain.propertiesknowledge;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/* A RootNode holds a pointer to a few index nodes, and each of these
 * points to an actual xml file.
 * Each index node counts at most the configured maximal number of entities
 * (1000 by default).
 * 
 * The root index file holds one NodeIndex entry per line, e.g.:
 * 		<NodeIndex FromID="1" ToID="1000" EntityCounter="1000" IndexPath="1161845481007_INDEX.xml"/>
 * 
 * */

class RootIndexNode {
	private static final String INDEX_FILE = "rootIndex.xml";
	private static final int MAX_ENTITIES = 1000;
	private File _indexFile = null;
	private int _maxEntities = MAX_ENTITIES;

	// constructor
	public RootIndexNode(String i_path) {
		// Every failure is logged, not thrown. A configuration failure keeps 1000 entities per
		// index, and a failure to resolve the file leaves _indexFile null, which later reads and
		// writes log as failures.
		try {
			// Initialize maximal number of entityes per index file.
			ConfigurationParameters configurationParameters;
			configurationParameters = ConfigurationParameters.getInstance();
			try {
				_maxEntities = configurationParameters.get_maxIndexEntityCount();
			} catch (Exception t) {
				Logger.ERROR("Failed Maximal entities number default value: " + 
						MAX_ENTITIES + " will be used.", t);
			}
			
			String filePath = i_path + INDEX_FILE;
			_indexFile = HandleFiles.getFile(filePath);
		} catch (Exception t) {
			Logger.ERROR("Failed to init the DB root file", t);
		}
	}

	/**
	 * Adds the Property ID of the property to the index of XML files.
	 *
	 * @param propKnowledge
	 *            is the property whose id is indexed
	 *
	 * @return String the path of the xml file the key is inserted to
	 */

	public String addProp(PropKnowledge propKnowledge) {
		String indexFile = null;
		UTFFileReader reader = null;
		UTFFileWriter writer = null;

		try {
			reader = new UTFFileReader(_indexFile);
			File temp = new TempFile(FileKeyFactory.getFileKey(this).getFullPathKey());

			writer = new UTFFileWriter(temp, true);
			String line = null;
			String previusEntity = null;
			int propId = propKnowledge.getPropData().get_propId();
			// Lines are copied one behind the reader, so every line but the last is written
			// unchanged. Only the last entity can grow or be followed by a new one.
			while ((line = reader.readLine()) != null) {
				if (previusEntity == null) {
					previusEntity = line;
					continue;
				} else {
					writer.writeln(previusEntity);
					previusEntity = line;
				}
			} // end of while

			if (previusEntity == null) {
				// the index file was empty
				indexFile = writeNewEntity(propId, writer);
			} else {
				// last line to be processed
				Entity ent = new Entity(previusEntity);
				// isLimitReached uses >=, so a full entry is kept as is. The new ID gets a fresh
				// entry whose FromID and ToID both equal the ID and whose counter is 1.
				if (ent.isLimitReached(_maxEntities)) {
					// write the old record and leave as is in the file
					writer.writeln(ent.toString());

					// write a new record
					indexFile = writeNewEntity(propId, writer);
				} else {
					// Only ToID moves, so IDs must be added in ascending order for the
					// FromID..ToID ranges to stay correct. Example: with limit 1000, entry 1..999
					// with counter 999 takes ID 1000 and becomes 1..1000 with counter 1000. The
					// next ID opens a new entry.
					ent.set_toID(propId);
					ent.increaseCounter();
					writer.writeln(ent.toString());
					indexFile = ent.get_path();
				}
			}

			// replace the file
			reader.close();
			writer.flush();
			writer.close();
			String fileName = _indexFile.getAbsolutePath();
			if (!_indexFile.delete()) {
				Logger.ERROR("Failed to delete the root index file :"
						+ fileName);
			}

			if (!temp.renameTo(new File(fileName))) {
				Logger.ERROR("Failed to rename the root index file :"
						+ fileName);
			}
		} catch (IOException ex) {
			Logger.ERROR("Failed to read/write the root index", ex);
		} catch (SAXException sx) {
			Logger.ERROR("Failed to parse the entry in the root index", sx);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}

				if (writer != null) {
					writer.close();
				}
			} catch (IOException iox) {
				Logger.ERROR("Failed to close the streams of the root index",
						iox);
				// Do nothing
			}
		}

		return indexFile;
	}

	private String writeNewEntity(long propId, UTFFileWriter writer)
			throws IOException {
		Entity newEntity = new Entity();

		newEntity.set_fromID(propId);
		newEntity.set_toID(propId);
		newEntity.increaseCounter();

		writer.writeln(newEntity.toString());

		return newEntity.get_path();
	}

	/**
	 * Returns the names of the XML files that contain the knowledge of the
	 * properties with the IDs given as a parameter, each with the IDs it holds.
	 * Found IDs are removed from the given vector.
	 *
	 * @param propertyIDs
	 *            is the properties IDs
	 *
	 * @return Vector<SearchResult>
	 */

	public Vector<SearchResult> getLeafFiles(Vector<Integer> propertyIDs) {
		Vector<SearchResult> result = new Vector(5);
		UTFFileReader reader = null;
		String line;
		int propertyID;

		try {
			reader = new UTFFileReader(_indexFile);

			while ((line = reader.readLine()) != null) {
				Entity curEntity = new Entity(line);
				long curFrom = curEntity.get_fromID();
				long curTo = curEntity.get_toID();
				// Enumerating a copy keeps removals from propertyIDs from disturbing the loop. id
				// is an Integer, so remove(Object) runs, not remove(int index).
				Vector<Integer> vecIds = new Vector(propertyIDs);
				Vector<Integer> temp = new Vector<Integer>(vecIds.size());

				Enumeration<Integer> propIds = vecIds.elements();
				while (propIds.hasMoreElements()) {
					Integer id = propIds.nextElement();
					propertyID = id.intValue();
					// Example: entries 1..1000 and 1001..1500 with IDs [5,1200,3000] give (first
					// path,[5]) and (second path,[1200]), leaving [3000] in propertyIDs. An ID is
					// claimed only by the first matching line.
					if (propertyID >= curFrom && propertyID <= curTo) {
						temp.add(id);
						propertyIDs.remove(id);
					}
				}

				if (temp.size() > 0) {
					// Paths here are bare file names. getAllLeafFiles instead resolves them
					// against the index file's directory.
					result.add(new SearchResult(curEntity.get_path(), temp));
				}

			} // end of while
		} // end of try
		catch (Exception iox) {
			// A read or parse failure stops the scan. Results gathered so far are still returned.
			Logger.ERROR("Failed to read the riit file: " + _indexFile, iox);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Logger.ERROR("Failed to close the reader stream: "
						+ _indexFile, e);
			}
		}

		return result;
	}

	public Vector<LeafIndex> getAllLeafFiles() {
		Vector<LeafIndex> result = new Vector<LeafIndex>();
		UTFFileReader reader = null;
		String line;
		
		try {
			reader = new UTFFileReader(_indexFile);

			while ((line = reader.readLine()) != null) {
				Entity curEntity = new Entity(line);
				result.add(new LeafIndex(_indexFile.getParent() + File.separator + curEntity.get_path()));
			}
		} catch (Exception iox) {
			Logger.ERROR("Failed to read the riit file: " + _indexFile, iox);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Logger.ERROR("Failed to close the reader stream: "
						+ _indexFile, e);
			}
		}

		return result;
	}

	// inner class
	public class SearchResult {
		private String _indexName;
		private long _fromDate;
		private long _toDate;
		private int _count;
		private Vector<Integer> _resultVector;

		/**
		 * This constructor leaves the result vector null. The other one leaves dates and count at
		 * zero.
		 */
		public SearchResult(String name, long fromDate, long toDate, int count) {
			_indexName = name;
			_fromDate = fromDate;
			_toDate = toDate;
			_count = count;
		}

		public SearchResult(String name, Vector<Integer> result) {
			_indexName = name;
			_resultVector = result;
		}

		public String getIndexName() {
			return _indexName;
		}

		public long getFromDate() {
			return _fromDate;
		}

		public long getToDate() {
			return _toDate;
		}

		public int getCount() {
			return _count;
		}
		
		public Vector<Integer> getResultVector() {
			return _resultVector;
		}
	}

	// end of inner class
	// inner class
	public class Entity {
		// tags
		private static final String FROM_ID = "FromID";
		private static final String TO_ID = "ToID";
		private static final String NODE_INDEX = "NodeIndex";
		private static final String ENTITY_COUNTER = "EntityCounter";
		private static final String INDEX_PATH = "IndexPath";
		// data
		private long _fromId;
		private long _toID;
		private String _path;
		public int _count;

		// c'tor
		public Entity() {
			// The name comes from the current time in milliseconds, e.g. 1161845481007_INDEX.xml.
			_path = String.valueOf(System.currentTimeMillis() + "_INDEX.xml");
		}

		public Entity(String XMLFormat) throws SAXException {
			JDocument doc = new JDocument(XMLFormat);
			Hashtable<String, String> attr = doc.getRoot().getAttributes();

			_toID = Long.parseLong(attr.get(TO_ID));
			_fromId = Long.parseLong(attr.get(FROM_ID));
			// The counter is parsed as an int, so a value above Integer.MAX_VALUE or a missing
			// attribute throws NumberFormatException.
			_count = Integer.parseInt(attr.get(ENTITY_COUNTER));
			_path = attr.get(INDEX_PATH);
		}

		// methods
		public int get_count() {
			return _count;
		}

		public long get_fromID() {
			return _fromId;
		}

		public String get_path() {
			return _path;
		}

		public long get_toID() {
			return _toID;
		}

		public void set_fromID(long new_fromId) {
			_fromId = new_fromId;
		}

		public void set_toID(long new_toID) {
			_toID = new_toID;
		}

		@Override
		// returns the node as XML format
		public String toString() {
			XMLBuilder builder = new XMLBuilder();
			Hashtable<String, String> attr = new Hashtable();
			attr.put(FROM_ID, String.valueOf(_fromId));
			attr.put(TO_ID, String.valueOf(_toID));
			attr.put(ENTITY_COUNTER, String.valueOf(_count));
			attr.put(INDEX_PATH, _path);

			builder.createDoc(NODE_INDEX, attr);
			builder.closeDoc();

			return builder.toString();
		}

		public boolean isLimitReached(int limit) {
			return _count >= limit;
		}

		public void increaseCounter() {
			_count++;
		}
	} // end of inner class

}
// end of class
