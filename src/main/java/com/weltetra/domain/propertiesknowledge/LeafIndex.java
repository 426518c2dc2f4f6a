package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents Leaf Index
 */
class LeafIndex {

	// Properties:

	/**
	 * Average property length in Bytes
	 */
	private static final int c_AVG_PROP_LEN = 500;

	/**
	 * Leaf index path
	 */
	private String _indexPath = null;

	// /////////////////////////////////////////////////////////////////////////
	// ///// Inner classes /////////
	// /////////////////////////////////////////////////////////////////////////

	private class Entity {

		// Properties:

		/**
		 * Entity data as a string
		 */
		private String _leafData = "";

		// Public:

		/**
		 * Default constructor
		 */
		public Entity() {
		}

		/**
		 * Constructor
		 * 
		 * @param i_propK
		 *            the property knowledge
		 */
		public Entity(PropKnowledge i_propK) {
			// Readers split entries at the first line ending with "</P>", so this text must end
			// that way and must not contain such a line earlier.
			_leafData = i_propK.toString();
		}

		/**
		 * Converts the stored property knowledge to string
		 * 
		 * @return The stored property knowledge as string
		 */
		public String toString() {
			return _leafData;
		}

	}

	/**
	 * Constructor
	 * 
	 * @param fileName
	 *            Leaf index file name
	 * @param path
	 *            The file path
	 */
	public LeafIndex(String fileName, String path) {
		try {
			// The path and name are joined with no separator, so path must end with one, e.g.
			// "/data/" + "leaf.idx".
			_indexPath = path + fileName;
		} catch (Exception t) {
			Logger.ERROR("Throwable was cought", t);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param absolutePath
	 *            the absolute file path
	 */
	public LeafIndex(String absolutePath) {
		try {
			_indexPath = absolutePath;
		} catch (Exception t) {
			Logger.ERROR("Throwable was cought", t);
		}
	}

	/**
	 * Adds new property knowledge record
	 * 
	 * @param i_propK
	 *            new property knowledge
	 */
	public void addPropKnowledge(PropKnowledge i_propK) {
		// Create a new DB entity
		Entity entity = new Entity(i_propK);

		// Add the entity at the end of a leaf file
		HandleFiles.writeToFile(_indexPath, entity.toString(), false, true);
	}

	/**
	 * Read entry from the file
	 * 
	 * @param i_reader
	 *            the file reader
	 * @param io_entry
	 *            the read entry output parameter
	 */
	private void readEntry(UTFFileReader i_reader, StringBuilder io_entry) {
		// Check input parameters
		if (io_entry == null)
			return;

		// The buffer is cleared first, so each call leaves at most one entry. A call at end of
		// file leaves it empty, which is how callers detect the end.
		if (io_entry.length() > 0)
			io_entry.delete(0, io_entry.length());

		try {
			boolean pinfoFound = true;
			String line = "";

			while (true) {
				line = i_reader.readLine();
				if (line == null) {
					io_entry = null;
					return;
				}

				// Lines of one entry are joined by XMLBuilder.c_NEW_LINE. pinfoFound is true only
				// for the first line, so no separator goes before it.
				if (!pinfoFound)
					io_entry.append(XMLBuilder.c_NEW_LINE);

				io_entry.append(line);
				if (pinfoFound)
					pinfoFound = false;

				if (line.endsWith("</P>"))
					break;
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to read the DB entry ", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the knowledge of the requested properties from the file
	 * 
	 * @param i_propertyIDs
	 *            the ids of the properties to look for
	 * @param io_props
	 *            the found properties knowledge, keyed by property id
	 */
	public void getPropsKnowledge(Vector<Integer> i_propertyIDs,
			Hashtable<Integer, PropKnowledge> io_props) {
		UTFFileReader reader = null;

		// Merge-style single pass. Both the file entries and i_propertyIDs must be in ascending
		// property id order, or matches are missed. searchFor -1 means no id is pending, so id -1
		// can never be looked up. E.g. ids [3,7] against entries 2,3,5,8: 2 is skipped, 3 is
		// stored, 5 is skipped, 8 passes 7 and ends the ids.
		try {
			reader = new UTFFileReader(_indexPath);
			StringBuilder buffer = new StringBuilder(c_AVG_PROP_LEN);

			Enumeration<Integer> enume = i_propertyIDs.elements();
			int searchFor = -1;

			while (true) {
				if (!enume.hasMoreElements() && searchFor == -1)
					break;

				// Only if we don't have property to search for
				if (searchFor == -1)
					searchFor = enume.nextElement();

				readEntry(reader, buffer);

				if (buffer == null || buffer.length() == 0)
					break;

				PropKnowledge curProp = new PropKnowledge(buffer.toString());

				int propId = curProp.getPropData().get_propId();

				// Read until we find property by id or
				// we get over the search id
				while (true) {
					// The entry passed the pending id, so that id is not in the file. Move on to
					// later ids until one reaches the entry.
					if (propId > searchFor) {
						// Get the next property id
						if (enume.hasMoreElements()) {
							searchFor = enume.nextElement();
							continue;
						} else
							searchFor = -1;
					}

					if (propId == searchFor) {
						io_props.put(propId, curProp);
						searchFor = -1;
					}

					break;
				}
			}
		} catch (Exception tx) {
			// On failure, io_props keeps whatever was found before it.
			Logger.ERROR("Failed to read the leaf index: " + _indexPath, tx);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ix) {
				Logger.ERROR("Failed to read the leaf index: " + _indexPath, ix);
			}
		}
	}

	/**
	 * Reads the whole file into a map keyed by property id, and a later entry with the same id
	 * replaces an earlier one. Returns an empty map for an empty file and null on a read or parse
	 * failure.
	 */
	public Map<Integer, PropKnowledge> getAllPropsKnowledge() {
		UTFFileReader reader = null;

		Map<Integer, PropKnowledge> result = new HashMap<>();

		try {
			reader = new UTFFileReader(_indexPath);
			StringBuilder buffer = new StringBuilder(c_AVG_PROP_LEN);

			while (true) {
				readEntry(reader, buffer);

				if (buffer == null || buffer.length() == 0)
					break;

				PropKnowledge curProp = new PropKnowledge(buffer.toString());

				int propId = curProp.getPropData().get_propId();

				result.put(propId, curProp);
			}

		} catch (Exception tx) {
			Logger.ERROR("Failed to read the leaf index: " + _indexPath, tx);

			return null;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ix) {
				Logger.ERROR("Failed to read the leaf index: " + _indexPath, ix);
			}
		}

		return result;
	}

	/**
	 * Traverses the entries of the file and returns the first property
	 * knowledge that holds the analysis rule with the given id; other analysis
	 * rules of the property are ignored.
	 * 
	 * @param arId
	 *            AR id
	 * @return The found property knowledge, or null if none was found
	 */
	public PropKnowledge getPropKnowledgeWithSingleAnalysisRule(int arId) {
		UTFFileReader reader = null;
		PropKnowledge result = null;
		try {
			reader = new UTFFileReader(_indexPath);
			StringBuilder buffer = new StringBuilder(c_AVG_PROP_LEN);

			while (true) {
				readEntry(reader, buffer);

				if (buffer == null || buffer.length() == 0)
					break;

				PropKnowledge curProp = new PropKnowlegeSingleARReader(
						buffer.toString(), arId);

				// The reader keeps only the rule with arId, so a non-empty list means this
				// property holds it.
				if (curProp.getArList().size() > 0) {
					result = curProp;
					break;
				}

			}

		} catch (Exception tx) {
			Logger.ERROR("Failed to read the leaf index: " + _indexPath, tx);

			return null;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ix) {
				Logger.ERROR("Failed to read the leaf index: " + _indexPath, ix);
			}
		}

		return result;
	}

}
