/*
 * Builds a property index and a table of last-value property patterns from an analysis rules XML
 * file, acting as the handler that a JDocument calls back while it reads the file. Events switch
 * between a header and a body state on the AnalysisRulesBody tag, and only body events are
 * forwarded to the property being built. Each P element becomes a PropKnowledge that receives the
 * nested start, set and end calls. On its closing tag it is written through a root index node to a
 * leaf index file, and, if it is for last values, it is also grouped by object id in the table.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.domain.collection.data.lastvalue.PropPattern;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

class DBHelper implements IClassHandler {

	// states
	private static final short STAT_HEADER = 1;
	private static final short STAT_BODY = 2;
	// estimate numbers
	private static final int c_OBJ_NUM = 7;
	private static final int c_PROP_NUM = 7;

	// the db path
	private String _path = null;
	/**
	 * Starts in the header state, so events before AnalysisRulesBody opens are not forwarded.
	 */
	private short _state = STAT_HEADER;

	// key:Integer -- objdataid, value:Vector -- its prop list( element:
	// PropPattern )
	private Hashtable _LVDBTable = new Hashtable(c_OBJ_NUM);

	/**
	 * The property between its P start and end tags; reset to null once it is stored.
	 */
	private PropKnowledge _curProp = null;

	public DBHelper(String dbPath) {
		_path = dbPath;
	}

	@Override
	public void end(String name, boolean bFinished) throws SAXException {
		// On each closing P tag in the body, the property is written to the index and, when it is
		// for last values, to the table. After that it is cleared.
		if (name.equals(IARConstants.PROP_TAG) && _state == STAT_BODY) {
			try {
				addPropKnowledge(_curProp);

				if(_curProp.isForLV())
				{
					addPropToLVDBTable(_curProp);
				}
				
				_curProp = null;
			} catch (Exception e) {
				// Wrapping the failure in a SAXException lets it leave the handler callback and
				// stop the read.
				throw new SAXException(e);
			}
		} else if (name.equals(IARConstants.AR_BODY)) {
			_state = STAT_HEADER;
		} else {
			if (_state == STAT_BODY) {
				_curProp.end(name, bFinished);
			}
		}
	}

	@Override
	public void endDoc() throws SAXException {
	}

	@Override
	public Object getSearchResult() {
		return null;
	}

	@Override
	public String getTagName() {
		return null;
	}

	/**
	 * Passes this object to JDocument.read as the handler, so the file is processed through the
	 * start, set and end callbacks below.
	 */
	protected void parse(File file) throws SAXException {
		JDocument doc = new JDocument(file);
		doc.read(this);
	}

	@Override
	public void set(String name, String value) throws SAXException {
		if (_state == STAT_BODY) {
			_curProp.set(name, value);
		}
	}

	@Override
	public void set(String name, Hashtable attrs) throws SAXException {
		if (_state == STAT_BODY) {
			_curProp.set(name, attrs);
		}
	}

	@Override
	public void start(String name) throws SAXException {
		if (name.equals(IARConstants.AR_BODY)) {
			_state = STAT_BODY;
		} else {
			if (name.equals(IARConstants.PROP_TAG)) {
				// The property object is created before the state check, but it only receives the
				// tag when the body state is active.
				_curProp = new PropKnowledge();
			}

			if (_state == STAT_BODY) {
				_curProp.start(name);
			}
		}
	}

	@Override
	public void startDoc() throws SAXException {
	}
	
	/**
	 * For example, two last-value properties with object id 3 give one key 3 whose Vector holds
	 * two PropPatterns, each made of a property id and a data type id.
	 */
	private void addPropToLVDBTable(PropKnowledge propKnowledge)
	{
		PropData propDat = propKnowledge.getPropData();
		
		PropPattern pattern = new PropPattern(propDat.get_propId(), propDat.get_dataTypeId());
		
		Integer objID = new Integer(propDat.get_objId());
		
		Vector propList = (Vector)_LVDBTable.get(objID);
		
		if(propList == null)
		{
			propList = new Vector(c_PROP_NUM);
			_LVDBTable.put(objID, propList);
		}
		
		propList.addElement(pattern);
	}
	
	protected Hashtable get_LVDBTable() {
		return _LVDBTable;
	}
	
	private boolean addPropKnowledge(PropKnowledge propKnowledge)
	{
		// add to the root
		RootIndexNode root = new RootIndexNode(_path);
		// The root returns the name of the leaf file to write to, or null when there is none.
		String fileName = root.addProp(propKnowledge);

		// skip it if the root gave no leaf file
		if (fileName == null) {
			return false;
		}

		// add to the leaf
		LeafIndex leaf = new LeafIndex(fileName, _path);
		leaf.addPropKnowledge(propKnowledge);

		return true;
	}
}
