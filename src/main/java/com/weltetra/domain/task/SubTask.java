/*
 * Holds one subtask's state, result (code, message, severity, parameters), changed-by user, update
 * date, device, CP, stage, collected files and protocol text, and converts it to and from XML.
 * Reading works as a SAX-style handler: start() creates a fresh helper for a known child element
 * and stores it in _current, and set() and end() forward events to that helper until the element
 * closes. Plain elements such as State or RC are stored directly on the subtask. toXml() writes
 * the same element names back, with each helper producing its own fragment. clone() gives the copy
 * its own lists, helpers and protocol buffer, and package callers use the protected setters to
 * fill or update a subtask built in code.
 */
package com.weltetra.domain.task;

import com.weltetra.common.ProtocolStatusContainer;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Implements IClassHandler itself so a parser can drive it directly, and getSearchResult hands
 * back this same instance once parsing ends.
 */
public class SubTask implements ITaskConstant, IClassHandler, Cloneable
{
	/**
	 * Written as the ID attribute of the SubTask element and read back from it; stays 0 until the
	 * two-argument constructor or parsing sets it.
	 */
	private int 			_id;
	private short 			_state;
	/**
	 * Like state and severity, starts at 0, and hasResultCode treats 0 as no result.
	 */
	private short 			_resultCode;
	private short 			_severity;

	/**
	 * Starts empty rather than null so toXml has text to write before setMessage or parsing
	 * supplies one.
	 */
	private String 			_resultMessage = "";
	/**
	 * Raw XML text appended unchanged after Stage in toXml; setProtocolError or a parsed PROL
	 * element replaces it as a whole.
	 */
	private StringBuffer 	_protocolError = new StringBuffer("");

	/**
	 * Result parameters in order, holding Strings from RP text or any Object from Message params;
	 * toXml writes each one through toString.
	 */
	private Vector 			_vecOfResultParameters;
	private Vector 			_vecOfFiles;

	/**
	 * After the no-argument constructor these helpers stay null until their element is parsed, so
	 * the getters, setters and toXml need those elements to be present first.
	 */
	private TagChangedBy	_tagChangedBy;
	private TagUpdateDate	_tagUpdateDate;
	private TagStage 		_tagStage;
	private TagDevice 		_tagDevice;
	private TagCP 			_tagCP;
	/**
	 * Holds only the F element currently being parsed; finished files live in _vecOfFiles.
	 */
	private TagFile			_tagFile;
	/**
	 * Scratch container for the PROL subtree while it is parsed; its text ends up in
	 * _protocolError.
	 */
	private ProtocolStatusContainer _tagProtocol;

	/**
	 * The helper that receives parse events while a child element is open; null means events are
	 * handled by the subtask itself.
	 */
	private IClassHandler 	_current;

	////////////////////////////////////////////////////
	protected SubTask()
	{
		// Used for instances filled by parsing: only the two lists are created here, and the
		// helpers come from start().
		_vecOfResultParameters = new Vector(1);
		_vecOfFiles = new Vector(1);
	}
	////////////////////////////////////////////////////
	protected SubTask(int id, Date updateDate)
	{
		// Builds a subtask in code: every helper except _tagFile and _tagProtocol is created
		// empty, so the setters and toXml work at once.
		_id = id;

		_tagUpdateDate = new TagUpdateDate(updateDate);
		///////////////////////////////////////////////////////////////
		_vecOfResultParameters = new Vector(1);
		_vecOfFiles = new Vector(1);
		_tagChangedBy = new TagChangedBy();
		_tagStage = new TagStage();
		_tagDevice = new TagDevice();
		_tagCP = new TagCP();
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
	 */
	public void set(String name, String value) throws SAXException
	{
		// While a child element is open, every text value goes to its helper, so a name used
		// inside a child is never taken as this subtask's own. Unknown names are dropped, RP
		// values accumulate in document order, and the numeric fields throw NumberFormatException
		// on non-numeric text or on values outside short range, e.g. "40000".
		if(_current != null)
			_current.set(name, value);
		else if(name.equals("State"))
			_state = Short.parseShort(value);
		else if(name.equals("RC"))
			_resultCode = Short.parseShort(value);
		else if(name.equals("SE"))
			_severity = Short.parseShort(value);
		else if(name.equals("RM"))
			_resultMessage = value;
		else if(name.equals("RP"))
			_vecOfResultParameters.add(value);
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
	 */
	public void set(String name, Hashtable attrs) throws SAXException
	{
		// Attributes follow the same routing; only the SubTask element's own ID attribute is read
		// here, and a missing ID makes parseInt throw NumberFormatException.
		if(_current != null)
			_current.set(name, attrs);
		else if(name.equals("SubTask"))
			_id = Integer.parseInt((String)attrs.get("ID"));
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
	 */
	public void start(String name) throws SAXException
	{
		// Each known child element gets a fresh helper, so data from an earlier element of the
		// same name is discarded rather than merged; for example, a second Device replaces the
		// first.
		if(name.equals("ChangedBy"))
		{
			_tagChangedBy = new TagChangedBy();
			_current = _tagChangedBy;
		}
		else if(name.equals("CP"))
		{
			_tagCP = new TagCP();
			_current = _tagCP;
		}
		else if(name.equals("Device"))
		{
			_tagDevice = new TagDevice();
			_current = _tagDevice;
		}
		else if(name.equals("UpdateDate"))
		{
			_tagUpdateDate = new TagUpdateDate();
			_current = _tagUpdateDate;
		}
		else if(name.equals("Stage"))
		{
			_tagStage = new TagStage();
			_current = _tagStage;
		}
		else if(name.equals("F"))
		{
			_tagFile = new TagFile();
			_current = _tagFile;
		}
		else if(name.equals("PROL"))
		{
			// Collects the PROL subtree; its text is taken in end() when PROL closes.
			_tagProtocol = new ProtocolStatusContainer("dummy");
			_current = _tagProtocol;
		}

		// The opening tag is forwarded after the branch above, so a new helper sees its own
		// element name and an open helper sees nested tags such as StartConnection inside F.
		// TagFile expects the F element's own attributes, so its helper has to be installed here
		// before those attributes are delivered.
		if(_current != null)
			_current.start(name);
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
	 */
	public void end(String name, boolean bFinished) throws SAXException
	{
		// Closing a known child element detaches its helper. Because _current is already null by
		// the final check, a helper is never told about its own closing tag, only about nested
		// ones.
		if(name.equals("ChangedBy"))
		{
			_current = null;
		}
		else if(name.equals("Device"))
		{
			_current = null;
		}
		else if(name.equals("UpdateDate"))
		{
			_current = null;
		}
		else if(name.equals("Stage"))
		{
			_current = null;
		}
		else if(name.equals("CP"))
		{
			_current = null;
		}
		else if(name.equals("F"))
		{
			// A file is added only when its element closes, after its name and dates have been
			// parsed. Files are inserted at the front, since toXml writes the last-added file first.
			_vecOfFiles.add(0, _tagFile);
			_current = null;
		}
		else if(name.equals("PROL"))
		{
			// Turns the parsed protocol subtree into the buffer that toXml later appends raw,
			// replacing any earlier protocol text.
			_protocolError = _tagProtocol.toStringBuffer(false);
			_current = null;
		}

		if(_current != null)
			_current.end(name, bFinished);
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
	 */
	public void endDoc() throws SAXException
	{
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
	 */
	public Object getSearchResult()
	{
		// The parsed subtask itself is the result handed back to whoever ran the parser.
		return this;
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
	 */
	public String getTagName()
	{
		return null;
	}
	////////////////////////////////////////////////////
	/**
	 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
	 */
	public void startDoc()
	{
	}
	////////////////////////////////////////////////////
	protected int getId()
	{
		return _id;
	}
	////////////////////////////////////////////////////
	protected String getDeviceSN()
	{
		// These getters read through the helpers and throw NullPointerException when the helper
		// was never created, which happens after the no-argument constructor if the matching
		// element was not parsed.
		return _tagDevice.getDeviceSN();
	}
	////////////////////////////////////////////////////
	protected Date getUpdateDate()
	{
		return _tagUpdateDate.getUpdateDate();
	}
	////////////////////////////////////////////////////
	protected String getPLID()
	{
		return _tagDevice.getPLID();
	}
	////////////////////////////////////////////////////
	protected String getPLName()
	{
		return _tagDevice.getPLName();
	}
	////////////////////////////////////////////////////
	protected String getCPId()
	{
		return _tagCP.getID();
	}
	////////////////////////////////////////////////////
	protected String getCPName()
	{
		return _tagCP.getName();
	}
	protected String getDeviceIP()
	{
		return _tagDevice.getDeviceIP();
	}
	////////////////////////////////////////////////////
	protected String getDeviceName()
	{
		return _tagDevice.getDeviceName();
	}
	////////////////////////////////////////////////////
	protected boolean hasResultCode()
	{
		// Any nonzero code counts as present, including negative ones; for example, 5 from
		// setMessage or an RC element gives true, while the default 0 gives false.
		return (_resultCode != 0);
	}
	////////////////////////////////////////////////////
	/**
	 * sets the status of the subtask and sets its
	 * update date to now.
	 *
	 * @param state
	 */
	protected void setState(short state)
	{
		_state = state;

		// Every state change restamps the update date with the current time, which is why
		// setUpdateDate exists separately for changing the date alone.
		_tagUpdateDate.setUpdateDate(new Date());
	}
	////////////////////////////////////////////////////
	protected void addFile(String fileName, Date startCollectedDate,
		Date endCollectedDate)
	{
		TagFile tagFile = new TagFile(fileName, startCollectedDate, endCollectedDate);
		// Appended at the end of the list, unlike parsed files, which go to the front; a file
		// added here therefore sits after any parsed ones.
		_vecOfFiles.add(tagFile);
	}
	////////////////////////////////////////////////////
	protected String getCollectedFileName()
	{
		// Returns the name of the list's first entry, or null when the list is empty. Example:
		// parsing F1 then F2 gives [F2, F1], so F2 is returned; addFile calls A then B on an empty
		// list give [A, B], so A is returned.
		return _vecOfFiles.isEmpty() ? null
			: ((TagFile)_vecOfFiles.firstElement())._nameOfFile;
	}

	////////////////////////////////////////////////////
	protected void clearAllDataFiles()
	{
		// Each listed file is deleted through the shared database layer, and only after the loop
		// is the list emptied, so the subtask ends with no files.
		TaskDBLayer taskDB = TaskDBLayer.getInstance();

		for(int i=0; i<_vecOfFiles.size(); ++i)
		{
			TagFile tagFile = (TagFile)_vecOfFiles.get(i);
			taskDB.deleteDataFile(tagFile._nameOfFile);
		}

		_vecOfFiles.clear();
	}
	////////////////////////////////////////////////////
	protected void setMessage(Message msg)
	{
		// The message ID is parsed as a short, so it throws NumberFormatException if it is not
		// numeric or exceeds 32767. Parameters are appended to any already stored, so calling this
		// twice keeps both sets.
		_severity = msg.getSeverity().get_severity();
		_resultMessage = msg.getText();
		_resultCode = Short.parseShort(msg.get_messageID());

		Object[] params = msg.getParams();

		if(params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				// A null parameter becomes an empty string, so toXml can call toString on every
				// entry.
				if(params[i] != null)
					_vecOfResultParameters.add(params[i]);
				else
					_vecOfResultParameters.add("");
			}
		}
	}
	////////////////////////////////////////////////////
	protected void setProtocolError(StringBuffer protocolError)
	{
		// Stores the caller's buffer by reference, so later appends to it show up in toXml.
		_protocolError = protocolError;
	}
	////////////////////////////////////////////////////
	protected void setPLParams(String sn, String ip,
		String name, String plid, String plName, String plVn )
	{
		// Replaces the whole device: model and version become empty, and both device ID fields
		// fall back to their empty defaults.
		_tagDevice = new TagDevice(sn, ip, name, "", "", "", "", plid, plName, plVn);
	}
	////////////////////////////////////////////////////
	protected void setDeviceParams(String sn, String ip,
		String name, String modelName, String modelId,
		String versionName, String versionId, String plid, String plName, String plVn )
	{
		// Also builds a new device, so both ID fields reset to empty; updateDeviceParams is the
		// path that keeps the Device ID attribute.
		_tagDevice = new TagDevice(sn, ip, name, modelName,
			modelId, versionName, versionId, plid, plName, plVn);
	}
	////////////////////////////////////////////////////
	protected void updateDeviceParams(String sn, String deviceId, String ip,
		String name, String modelName, String modelId, String versionName,
		String versionId, String plid, String plName, String plVn)
	{
		// Changes the existing device in place: every field except the one from the Device
		// element's ID attribute is overwritten, including the ID child value.
		_tagDevice.update(sn, deviceId, ip, name, modelName, modelId,
			versionName,	versionId, plid, plName, plVn);
	}
	////////////////////////////////////////////////////
	protected void setChangedBy(String username, String firstName,
		String lastName)
	{
		// Writes into the existing helper, which after the no-argument constructor exists only
		// once a ChangedBy element has been parsed.
		_tagChangedBy.setUsername(username);
		_tagChangedBy.setFirstName(firstName);
		_tagChangedBy.setLastName(lastName);
	}
	////////////////////////////////////////////////////
	/**
	 * sets the update date of the subtask.
	 *
	 * @param updateDate
	 */

	protected void setUpdateDate(Date updateDate)
	{
		// Changes only the date, leaving the state as it is.
		_tagUpdateDate.setUpdateDate(updateDate);
	}
	////////////////////////////////////////////////////
	protected short getState()
	{
		return _state;
	}
	////////////////////////////////////////////////////
	/**
	 * returns xml representation of the subtask.
	 *
	 * @return String
	 */
	public String toXml()
	{
		// The SubTask element opens with its ID attribute. Each addElement with false is paired
		// with a later close(), and the last close() ends SubTask itself.
		XMLBuilder xb = new XMLBuilder();
		Hashtable ht = new Hashtable(1);

		ht.put("ID", String.valueOf(_id));
		xb.addElement("SubTask", ht, false);

		xb.addElement("State", String.valueOf(_state));
		xb.addNode(_tagChangedBy.toXml());
		xb.addNode(_tagUpdateDate.toXml());
		xb.addNode(_tagDevice.toXml());
		xb.addNode(_tagCP.toXml());

		xb.addElement("RC", String.valueOf(_resultCode));
		xb.addElement("RM", String.valueOf(_resultMessage));
		xb.addElement("SE", String.valueOf(_severity));

		//////////////////////////////////////////////////////////
		xb.addElement("RPL", false);
		// The RPL and FL wrappers are always written, with no children when there are no
		// parameters or files.
		for(int i=0; i<_vecOfResultParameters.size(); i++)
			xb.addElement("RP", _vecOfResultParameters.get(i).toString());
		xb.close();
		//////////////////////////////////////////////////////////

		//////////////////////////////////////////////////////////
		xb.addElement("FL", false);
		// Walks from the last index down to 0; the parsed list [F2, F1] is written as F1, F2, the
		// order in which they were read.
		for(int i=_vecOfFiles.size(); i>0;)
		{
			TagFile tagfile = (TagFile)_vecOfFiles.get(--i);
			xb.addNode(tagfile.toXml());
		}
		xb.close();
		//////////////////////////////////////////////////////////

		xb.addNode(_tagStage.toXml());
		// The protocol text is appended as already-formed XML, after Stage and inside SubTask.
		xb.addNode(_protocolError);

		xb.close();

		return xb.toString();
	}
	////////////////////////////////////////////////////
	protected Object clone() throws CloneNotSupportedException
	{
		// super.clone copies the primitives and references, and the lines below give the copy its
		// own lists, helpers and protocol buffer. Vector.clone is shallow, so the TagFile entries
		// and parameter objects are shared with the original. _current is cleared so the copy
		// starts outside any open element.
		SubTask subTask = (SubTask)super.clone();
		subTask._current = null;
		subTask._vecOfResultParameters = (Vector)_vecOfResultParameters.clone();
		subTask._vecOfFiles = (Vector)_vecOfFiles.clone();

		subTask._tagChangedBy = (TagChangedBy)_tagChangedBy.clone();
		subTask._tagUpdateDate = (TagUpdateDate) _tagUpdateDate.clone();
		subTask._tagStage = (TagStage)_tagStage.clone();
		subTask._tagDevice = (TagDevice)_tagDevice.clone();
		subTask._tagCP = (TagCP)_tagCP.clone();

		// A new buffer, so appending to one copy's protocol text leaves the other unchanged.
		subTask._protocolError = new StringBuffer(_protocolError.toString());

		return subTask;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TagChangedBy implements IClassHandler, Cloneable
	{
		/**
		 * Filled only from the Username, FirstName and LastName child texts or from setChangedBy;
		 * attributes and tag events are ignored.
		 */
		private String _username = "";
		private String _firstName = "";
		private String _lastName = "";

		public TagChangedBy()
		{
			super();
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
		 */
		public void set(String name, String value)
		{
			if(name.equals("Username"))
				_username = value;
			else if(name.equals("FirstName"))
				_firstName = value;
			else if(name.equals("LastName"))
				_lastName = value;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
		 */
		public void set(String name, Hashtable attrs)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
		 */
		public void start(String name)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
		 */
		public void end(String name, boolean bFinished)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
		 */
		public void endDoc() throws SAXException
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
		 */
		public Object getSearchResult()
		{
			return this;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
		 */
		public String getTagName()
		{
			return null;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
		 */
		public void startDoc()
		{
		}
		////////////////////////////////////////////////////
		public String toXml()
		{
			XMLBuilder xb = new XMLBuilder();

			xb.addElement("ChangedBy", false);
			xb.addElement("Username", _username);
			xb.addElement("FirstName", _firstName);
			xb.addElement("LastName", _lastName);
			xb.close();

			return xb.toString();
		}
		////////////////////////////////////////////////////
		private void setUsername(String name)
		{
			_username = name;
		}
		////////////////////////////////////////////////////
		private void setFirstName(String name)
		{
			_firstName = name;
		}
		////////////////////////////////////////////////////
		private void setLastName(String name)
		{
			_lastName = name;
		}
		////////////////////////////////////////////////////
		protected Object clone() throws CloneNotSupportedException
		{
			// All fields are Strings, so the field-by-field copy is enough.
			TagChangedBy tagChangedBy = (TagChangedBy)super.clone();

			return tagChangedBy;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TagUpdateDate implements IClassHandler, Cloneable
	{
		/**
		 * Null after the no-argument constructor until a date is parsed or set.
		 */
		private Date _updateDate;

		////////////////////////////////////////////////////
		private TagUpdateDate(Date updateDate)
		{
			_updateDate = updateDate;
		}
		////////////////////////////////////////////////////
		private TagUpdateDate()
		{
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
		 */
		public void set(String name, String value)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
		 */
		public void set(String name, Hashtable attrs)
		{
			// The attributes of any element under UpdateDate go to DateParser. On a ParseException
			// a warning is logged and the previous date is kept, which is null for a freshly
			// started element.
			try
			{
				DateParser dp = DateParser.getInstance();
				_updateDate = dp.toDate(attrs).getTime();
			}
			catch(ParseException pe)
			{
				Logger.WARNING(pe.getMessage(), pe);
			}
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
		 */
		public void start(String name)
		{
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
		 */
		public void end(String name, boolean bFinished)
		{
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
		 */
		public void endDoc() throws SAXException
		{
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
		 */
		public Object getSearchResult()
		{
			return this;
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
		 */
		public String getTagName()
		{
			return null;
		}
		////////////////////////////////////////////////////

		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
		 */
		public void startDoc()
		{
		}
		////////////////////////////////////////////////////

		public String toXml()
		{
			DateParser dp = DateParser.getInstance();
			XMLBuilder xb = new XMLBuilder();

			xb.addElement("UpdateDate", false);
			// Needs a date to be set; getTime passes the millisecond value to DateParser for
			// formatting.
			xb.addNode(dp.toXml(_updateDate.getTime()));
			xb.close();

			return xb.toString();
		}
		////////////////////////////////////////////////////
		private void setUpdateDate(Date updateDate)
		{
			_updateDate = updateDate;
		}
		////////////////////////////////////////////////////
		private Date getUpdateDate()
		{
			return _updateDate;
		}
		////////////////////////////////////////////////////
		protected Object clone() throws CloneNotSupportedException
		{
			TagUpdateDate tagUpdateDate = (TagUpdateDate)super.clone();

			// Date is mutable, so the copy gets its own instance.
			tagUpdateDate._updateDate = (Date)_updateDate.clone();

			return tagUpdateDate;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TagStage implements IClassHandler, Cloneable
	{
		/**
		 * The code comes from the Stage element's Code attribute and the description from its Dsc
		 * child text.
		 */
		private String 	_code = "";
		private String 	_description = "";

		public TagStage()
		{
			super();
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
		 */
		public void set(String name, String value)
		{
			if(name.equals("Dsc"))
				_description = value;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
		 */
		public void set(String name, Hashtable attrs)
		{
			// Any element with attributes under Stage sets the code, and a missing Code attribute
			// leaves it null.
			_code = (String)attrs.get("Code");
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
		 */
		public void start(String name)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
		 */
		public void end(String name, boolean bFinished)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
		 */
		public void endDoc() throws SAXException
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
		 */
		public Object getSearchResult()
		{
			return this;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
		 */
		public String getTagName()
		{
			return null;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
		 */
		public void startDoc()
		{
		}
		////////////////////////////////////////////////////
		public String toXml()
		{
			XMLBuilder xb = new XMLBuilder();
			Hashtable ht = new Hashtable(1);
			
			ht.put("Code", String.valueOf(_code));
			xb.addElement("Stage", ht, false);
			xb.addElement("Dsc", _description);
			xb.close();

			return xb.toString();
		}
		////////////////////////////////////////////////////
		protected Object clone() throws CloneNotSupportedException
		{
			// Only String fields, so the shallow copy is enough.
			TagStage tagStage = (TagStage)super.clone();

			return tagStage;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TagCP implements IClassHandler, Cloneable
	{
		/**
		 * The name comes from the N child text and the ID from the CP element's ID attribute.
		 */
		private String _cpName = "";
		private String _cpId = "";

		public TagCP()
		{
			super();
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
		 */
		public void set(String name, String value)
		{
			if(name.equals("N"))
				_cpName = value;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
		 */
		public void set(String name, Hashtable attrs)
		{
			// Any element with attributes under CP replaces the ID, and a missing ID attribute
			// leaves it null.
			_cpId = (String)attrs.get("ID");
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
		 */
		public void start(String name)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
		 */
		public void end(String name, boolean bFinished)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
		 */
		public void endDoc() throws SAXException
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
		 */
		public Object getSearchResult()
		{
			return this;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
		 */
		public String getTagName()
		{
			return null;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
		 */
		public void startDoc()
		{
		}
		////////////////////////////////////////////////////
		public String toXml()
		{
			XMLBuilder xbSSPTask = new XMLBuilder();
			Hashtable ht = new Hashtable(1);
			
			ht.put("ID", String.valueOf(_cpId));

			xbSSPTask.addElement("CP", ht, false);
			xbSSPTask.addElement("N", _cpName);
			xbSSPTask.close();

			return xbSSPTask.toString();
		}
		////////////////////////////////////////////////////
		private String getID()
		{
			return _cpId;
		}
		////////////////////////////////////////////////////
		private String getName()
		{
			return _cpName;
		}
		////////////////////////////////////////////////////
		protected Object clone() throws CloneNotSupportedException
		{
			// Only String fields, so the shallow copy is enough.
			TagCP tagCP = (TagCP)super.clone();

			return tagCP;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TagFile implements IClassHandler, Cloneable
	{
		/**
		 * Name from the F element's N attribute; the dates come from D elements nested in
		 * StartConnection and EndConnection.
		 */
		private String	_nameOfFile;
		private Date	_startDate;
		private Date	_endDate;

		/**
		 * These flags track whether parsing is inside StartConnection or EndConnection, so a D
		 * element's date goes to the right field.
		 */
		private boolean	_startDateEl = false;
		private boolean	_endDateEl = false;

		////////////////////////////////////////////////////
		private TagFile()
		{
		}
		////////////////////////////////////////////////////
		private TagFile(String fileName, Date startCollectedDate,
			Date endCollectedDate)
		{
			_nameOfFile = fileName;
			_startDate = startCollectedDate;
			_endDate = endCollectedDate;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
		 */
		public void set(String name, String value)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
		 */
		public void set(String name, Hashtable attrs)
		{
			// A D element outside both wrappers is ignored, and if both flags were set the start
			// date would win. A parse failure is logged and leaves that date unchanged.
			if(name.equals("F"))
			{
				_nameOfFile = (String)attrs.get("N");
			}
			else if(name.equals("D"))
			{
				if(_startDateEl)
					try
					{
						DateParser dp = DateParser.getInstance();
						_startDate = dp.toDate(attrs).getTime();
					}
					catch(ParseException pe)
					{
						Logger.WARNING(pe.getMessage(), pe);
					}
				else if(_endDateEl)
					try
					{
						DateParser dp = DateParser.getInstance();
						_endDate = dp.toDate(attrs).getTime();
					}
					catch(ParseException pe)
					{
						Logger.WARNING(pe.getMessage(), pe);
					}
			}
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
		 */
		public void start(String name)
		{
			// Only these two wrappers set a flag; every other nested start tag is ignored.
			if(name.equals("StartConnection"))
				_startDateEl = true;
			else if(name.equals("EndConnection"))
				_endDateEl = true;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
		 */
		public void end(String name, boolean bFinished)
		{
			// Clearing the flag on close keeps a later D element from overwriting the date just
			// read.
			if(name.equals("StartConnection"))
				_startDateEl = false;
			else if(name.equals("EndConnection"))
				_endDateEl = false;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
		 */
		public void endDoc() throws SAXException
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
		 */
		public Object getSearchResult()
		{
			return this;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
		 */
		public String getTagName()
		{
			return null;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
		 */
		public void startDoc()
		{
		}
		////////////////////////////////////////////////////
		public String toXml()
		{
			DateParser dp = DateParser.getInstance();
			XMLBuilder xb = new XMLBuilder();
			Hashtable att = new Hashtable(1);

			att.put("N", _nameOfFile);
			xb.addElement("F", att, false);

			xb.addElement("StartConnection", false);
			// Both dates must be set before writing, or getTime throws NullPointerException.
			xb.addNode(dp.toXml(_startDate.getTime()));
			xb.close();

			xb.addElement("EndConnection", false);
			xb.addNode(dp.toXml(_endDate.getTime()));
			xb.close();

			xb.close();

			return xb.toString();
		}
		////////////////////////////////////////////////////
		protected Object clone() throws CloneNotSupportedException
		{
			TagFile tagfile = (TagFile)super.clone();

			// Both dates are copied because Date is mutable; this needs both to be non-null.
			tagfile._startDate = (Date)_startDate.clone();
			tagfile._endDate = (Date)_endDate.clone();

			return tagfile;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class TagDevice implements IClassHandler, Cloneable
	{
		/**
		 * _id comes from the Device element's ID attribute and _deviceId from its ID child
		 * element; the two are kept and written separately.
		 */
		private String _id = "";
		private String _serial = "";
		private String _ip = "";
		private String _plid = "";
		private String _plName = "";
		private String _plVn = "";
		private String _name = "";
		private String _modelName = "";
		private String _modelId = "";
		private String _versionName = "";
		private String _versionId = "";
		private String _deviceId = "";
		
		
		////////////////////////////////////////////////////
		private TagDevice()
		{
		}
		////////////////////////////////////////////////////
		private TagDevice(String serial, String ip, String name,
			String modelName, String modelId, String versionName,
			String versionId,String plid,String plName,String plVn)
		{
			// Leaves _id and _deviceId at their empty defaults.
			_serial			= serial;
			_ip				= ip;
			_plid			= plid;
			_plName 		= plName;
			_plVn 		    = plVn;
			_name			= name;
			_modelName		= modelName;
			_modelId		= modelId;
			_versionId		= versionId;
			_versionName	= versionName;
		}
		////////////////////////////////////////////////////
		private void update(String serial, String deviceId, String ip, String name,
			String modelName, String modelId, String versionName,
			String versionId, String plid, String plName, String plVn)
		{
			// Does not touch _id, so the ID attribute read from XML survives the update.
			_serial			= serial;
			_ip				= ip;
			_plid			= plid;
			_plName			= plName;
			_plVn			= plVn;
			_name			= name;
			_modelName		= modelName;
			_modelId		= modelId;
			_versionId		= versionId;
			_versionName	= versionName;
			_deviceId		= deviceId;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.lang.String)
		 */
		public void set(String name, String value)
		{
			// Only these three child texts are read; other names under Device are dropped.
			if(name.equals("IP"))
				_ip = value;
			else if(name.equals("DN"))
				_name = value;
			else if(name.equals("ID"))
				_deviceId = value;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#set(java.lang.String, java.util.Hashtable)
		 */
		public void set(String name, Hashtable attrs)
		{
			// Attributes are read per element, and a missing attribute sets its field to null.
			if(name.equals("Device"))
			{
				_id = (String)attrs.get("ID");
				_serial = (String)attrs.get("SN");
			}
			else if(name.equals("Model"))
			{
				_modelId = (String)attrs.get("MID");
				_modelName = (String)attrs.get("MN");
			}
			else if(name.equals("Version"))
			{
				_versionId = (String)attrs.get("VeID");
				_versionName = (String)attrs.get("VeN");
			}
			else if(name.equals("PL"))
			{
				_plid = (String)attrs.get("ID");
				_plName = (String)attrs.get("N");
				_plVn = (String)attrs.get("Vn");
			}
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#start(java.lang.String)
		 */
		public void start(String name)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#end(java.lang.String, boolean)
		 */
		public void end(String name, boolean bFinished)
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#endDoc()
		 */
		public void endDoc() throws SAXException
		{
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getSearchResult()
		 */
		public Object getSearchResult()
		{
			return this;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#getTagName()
		 */
		public String getTagName()
		{
			return null;
		}
		////////////////////////////////////////////////////
		/**
		 * @see com.weltetra.common.tool.xml.IClassHandler#startDoc()
		 */
		public void startDoc()
		{
		}
		////////////////////////////////////////////////////
		public String toXml()
		{
			XMLBuilder xb = new XMLBuilder();
			// One table is reused for Device, PL, Model and Version and cleared before each, so
			// every element gets only its own attributes. PL, Model and Version pass true and are
			// never closed later, while Device stays open until the final close().
			Hashtable ht = new Hashtable(2);

			ht.put("SN", _serial);
			ht.put("ID", String.valueOf(_id));
			xb.addElement("Device", ht, false);

			xb.addElement("IP", _ip);
			xb.addElement("ID", _deviceId);
			ht.clear();
			ht.put("Vn",_plVn);
			ht.put("ID",_plid);
			ht.put("N",_plName);
			xb.addElement("PL", ht, true);
			xb.addElement("DN", _name);

			ht.clear();
			ht.put("MN", _modelName);
			ht.put("MID", _modelId);
			xb.addElement("Model", ht, true);

			ht.clear();
			ht.put("VeN", _versionName);
			ht.put("VeID", _versionId);
			xb.addElement("Version", ht, true);

			xb.close();

			return xb.toString();
		}
		////////////////////////////////////////////////////
		private String getDeviceSN()
		{
			return _serial;
		}
		////////////////////////////////////////////////////
		private String getDeviceIP()
		{
			return _ip;
		}
		////////////////////////////////////////////////////
		private String getDeviceName()
		{
			return _name;
		}
        ////////////////////////////////////////////////////
		private String getPLID()
		{
			return _plid;
		}
		////////////////////////////////////////////////////
		private String getPLName()
		{
			return _plName;
		}
		////////////////////////////////////////////////////
		protected Object clone() throws CloneNotSupportedException
		{
			// Only String fields, so the shallow copy is enough.
			TagDevice tagDevice = (TagDevice)super.clone();

			return tagDevice;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
}
