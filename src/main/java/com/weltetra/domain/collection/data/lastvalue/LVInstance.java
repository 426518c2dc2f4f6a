/*
 * Represents one stored instance of last values: a DBIndex key, a map of LVProperty values keyed
 * by property ID, its own file position and a link to the next instance, all on a shared LVFile.
 * On disk an instance is the DBIndex, the next-instance pointer, a property count and then the
 * properties, and read, write, writeEvent and readAndWrite follow that layout. Instances are
 * chained through the next pointer: equalsToInstInFile reads a header at a given position and
 * adopts its positions when the index matches, and writeNextPtr patches the link in place. A file
 * and position must be set before any read or write.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.SiteException;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class LVInstance 
{
	private DBIndex _dbIndex  = null;
	/**
	 * A synchronized TreeMap keyed by Integer ID, so iteration and firstKey follow ascending
	 * property ID. The time-related methods below all use the lowest-ID property.
	 */
	private SortedMap 	_propsList  = null;
	
	private LVPointer _instPos = null; // Last value object instance position 
	
	private LVPointer _nextInst = null; // Next instance in the list
	private LVFile _file = null;
	private boolean _bEvent = false;
	/**
	 * Countdown of properties not yet scanned in the file during readAndWrite; findProp decrements
	 * it on each check.
	 */
	private short _totalPropsToSearch = 0;

	private LVInstance()
	{
		_propsList = Collections.synchronizedSortedMap(new TreeMap());
	}
	
	public LVInstance(DBIndex dbIndex) 
	{
		// Cloned, so later changes to the caller's index do not alter this instance's key.
		_dbIndex = (DBIndex)dbIndex.clone();
		_propsList = Collections.synchronizedSortedMap(new TreeMap());
		_instPos = new LVPointer();
		_nextInst = new LVPointer();;
	}
	
	/**
	 * The map is copied but the LVProperty values are shared. The file and the search countdown
	 * are not copied, so this copy needs a file before any I/O.
	 */
	public LVInstance(LVInstance other) 
	{
		_dbIndex = (DBIndex)other._dbIndex.clone();
		_propsList = Collections.synchronizedSortedMap(new TreeMap());
		_propsList.putAll(other._propsList);
		_instPos = new LVPointer(other._instPos);
		_nextInst = new LVPointer(other._nextInst);
		_bEvent = other._bEvent;
	}
	
	public final void addProperty(LVProperty i_lvProp)
	{
		if(i_lvProp != null)
		{
			int iPropID = i_lvProp.get_id();
			Integer propID = new Integer(iPropID);
			// A property with an ID already present replaces the earlier one.
			_propsList.put(propID, i_lvProp);
		}
	}
		
	public DBIndex get_dbIndex() {
		return _dbIndex;
	}
	public LVProperty getProperty(Integer propID)
	{
		Object oProp = _propsList.get(propID);
		if(oProp != null)
		{
			return (LVProperty)oProp;
		}
		return null;
	}
	
	public boolean isEmpty()
	{
		if(_propsList != null)
		{
			return _propsList.isEmpty();
		}
		return true;
	}
	
	protected LVPointer get_nextInst()
	{
		return _nextInst;
	}
	
	protected void set_nextInst(LVPointer new_nextInst) throws java.io.IOException, SiteException
	{
		
		if(new_nextInst == null || new_nextInst.isNull())
		{
			_nextInst = new LVPointer();
		}
		else
		{
			// A non-null link must not lie before this instance's offset, and it must not lie past
			// the file length. Only offsets are compared, not file numbers. Otherwise the error is
			// logged and ILLEGAL_POINTER is thrown.
			if(new_nextInst.lessThan(_instPos) || new_nextInst.passedEOF(_file))
			{
				long eof = (_file != null) ? _file.length() : -999;
				Logger.ERROR("The pointer to next instance position: " + new_nextInst.get_filePos() + 
						" is less than the instance position: " + _instPos.get_filePos() + " or pass the file end: " + eof + '.');
				throw new SiteException("Illegal pointer", String.valueOf(ILVConstants.ILLEGAL_POINTER));
			}
			_nextInst = new LVPointer(new_nextInst);
		}
	}
	
	
	protected LVPointer get_instPos()
	{
		return _instPos;
	}
	
	protected void set_instPos(LVPointer new_instPos)
	{
		_instPos = new LVPointer(new_instPos);
		if(_file != null && _instPos.isNull() == false)
		{
			// make sure it will be synchronized since some times we need to set this 
			// value before the file is defined
			_file.setFilePos(_instPos);
		}
	}

	/**
	 * @param indFileEnt 
	 */
	protected void addMissingProps(LVIndexFileEntity indFileEnt) 
	{
		if(indFileEnt == null || indFileEnt.get_propList() == null)
		{
			return;
		}
		
		Vector vecProps = new Vector(indFileEnt.get_propList()); // to avoid changing the original vector
		
		//Remove properties from the instance that do not exist in the index
		Iterator itr = _propsList.keySet().iterator();
		while(itr.hasNext())
		{
			LVProperty prop = (LVProperty)_propsList.get(itr.next());
			// isPropInIndex removes each matched pattern from vecProps, and a match needs both the
			// same ID and the same type. For example, a map {5:int, 7:float} with an index [5:int,
			// 7:int, 9:int] drops 7, leaving vecProps as [7:int, 9:int]. The next loop then adds
			// both of those as empty properties.
			if(isPropInIndex(prop, vecProps) == false)
			{
				itr.remove();
				Logger.WARNING("Property ID= " + prop.get_id() + " not exists in the index data and was removed.");
			}
		}

		//Add properties to the instance that not exists
		int len = vecProps.size();
		// Only patterns left unmatched remain here; containsKey stops a repeated ID in the index
		// from replacing a property added earlier in this loop.
		for(int i = 0; i < len; i++)
		{
			PropPattern indProp = (PropPattern)vecProps.elementAt(i);
			Integer key = new Integer(indProp.get_id());
			if(_propsList.containsKey(key) == false)
			{
				LVProperty prop = LVProperty.createEmpty(indProp.get_id(), indProp.get_type());
				Logger.LOG("Adding property ID= " + prop.get_id());
				addProperty(prop);
			}
		}
	}
	
	
	protected LVFile get_file()
	{
		return _file;
	}
	
	protected short getNumOfIndexes()
	{
		short numOfIndexes = 0;
		// An index with no list counts as zero indexes.
		Vector vec = _dbIndex.get_indexList();
		int len = ((vec != null) ? vec.size() : 0);
		numOfIndexes = (short)len;
		return numOfIndexes;
	}
	/**
	 * @return Returns the _bEvent.
	 */
	public boolean is_bEvent() 
	{
		return _bEvent;
	}
	
	/**
	 * If readHeader fails it only logs, so this returns normally and the map keeps its old
	 * contents. Otherwise the map is rebuilt, and a property whose read returns nonzero is left
	 * out. Any throwable is turned into an IOException.
	 */
	protected void read() throws java.io.IOException
	{
		int retCode = 0;
		try
		{
			if(readHeader())
			{
				_propsList.clear();
				short numOfProps = _file.readNumOfProps();
			
				for(int i = 0; i < numOfProps; i++)
				{
					LVProperty prop = new LVProperty();
					retCode = prop.read(_file);
					if(retCode == 0)
					{
						addProperty(prop);
					}
				}
				// Reset so that a last property returning IO_EXCEPTION is only skipped and does
				// not trigger the throw below.
				retCode = 0;
			}
		}
		catch(Throwable ex)
		{
			Logger.ERROR("Failed to read instance: " + _dbIndex.toString(), ex);
			retCode = ILVConstants.IO_EXCEPTION;
		}
		if(retCode == ILVConstants.IO_EXCEPTION)
		{
			throw new java.io.IOException("Failed to read Insatnce");
		}
	}
	
	/**
	 * Expects the file to sit at the property count of an instance whose header has already been
	 * read. Each property, in ascending ID order, is searched for and then read-and-written. A
	 * property that is not found or fails is removed from the map. Returns 0 if at least one
	 * succeeded, otherwise the last nonzero code or -1, and IO_EXCEPTION on an exception.
	 */
	protected int readAndWrite()
	{
		int retCode = -1;
		try
		{
			if(_propsList == null)
			{
				return 0;
			}
			boolean bOnePropSaved = false;
			_totalPropsToSearch = _file.readNumOfProps();
		
			Iterator itr = _propsList.keySet().iterator();
			while(itr.hasNext())
			{
				LVProperty prop = (LVProperty)_propsList.get(itr.next());
				// findProp shares one countdown across the whole loop, so once it reaches zero
				// every remaining property counts as not found and is removed.
				if(findProp(prop))
				{
					retCode = prop.readAndWrite(_file);
					if(retCode == 0)
					{
						bOnePropSaved = true;
					}
					else
					{
						itr.remove();
					}
				}
				else
				{
					itr.remove();
					Logger.WARNING("Property ID=" + prop.get_id() + " not found in DB and was removed from instance");
				}
			}
			if(bOnePropSaved)
			{
				retCode = 0;
			}
		}
		catch(Exception ex)
		{
			Logger.ERROR("Failed to read and write the instance: " + _dbIndex.toString(), ex);
			retCode = ILVConstants.IO_EXCEPTION;
		}
		return retCode;
	}
	
	
	protected void set_bEvent(boolean i_bEvent)
	{
		_bEvent = i_bEvent;
	}

	protected void set_file(LVFile new_file)
	{
		_file = new_file;
	}
	
	/**
	 * Writes at the current file position, which set_instPos moved to the instance's offset.
	 * Returns 0 if any property was written, otherwise the last property's code or -1.
	 */
	protected int write()
	{
		if(_bEvent)
		{
			return writeEvent();
		}
		
		int retCode = -1;
		try
		{
			if(_instPos == null || _instPos.isNull())
			{
				Logger.ERROR("Failed to write instance: instance position is not defind. " + _dbIndex.toString());
				return ILVConstants.IO_EXCEPTION;
			}
			
			if(_propsList == null)
			{
				return retCode;
			}
			
			boolean bOnePropSaved = false;
			_dbIndex.write(_file);
			_nextInst.write(_file);
			// The count is written before the loop, so it still includes properties that the loop
			// then drops after a failed write.
			_file.writeNumberOf((short)_propsList.size());
		
			Iterator itr = _propsList.keySet().iterator();
			while(itr.hasNext())
			{
				LVProperty prop = (LVProperty)_propsList.get(itr.next());
				retCode = prop.write(_file);
				if(retCode == 0)
				{
					bOnePropSaved = true;
				}
				else
				{
					itr.remove();
				}
			}
			if(bOnePropSaved)
			{
				retCode = 0;
			}
		}
		catch(Throwable ex)
		{
			Logger.ERROR("Failed to write instance: " + _dbIndex.toString(), ex);
			retCode = ILVConstants.IO_EXCEPTION;
		}
		return retCode;
	}
	
	/**
	 * @param other
	 */
	protected void copy(LVInstance other) 
	{
		_dbIndex = (DBIndex)other._dbIndex.clone();
		_propsList.clear();
		_propsList.putAll(other._propsList);
		_bEvent = other._bEvent;
		_totalPropsToSearch = other._totalPropsToSearch;
	}
	
	/**
	 * Each check consumes one from the countdown. For example, with a countdown of 3 and a match
	 * on the second check, the countdown drops to 1 and the method returns true.
	 */
	private boolean findProp(LVProperty i_prop) throws java.io.IOException
	{
		boolean bFound = false;
		
		while(_totalPropsToSearch > 0)
		{
			if(i_prop.equalsToPropInFile(_file))
			{
				bFound = true;
				_totalPropsToSearch--;
				break;
			}
			_totalPropsToSearch--;
		}

		return bFound;
	}
	
	public Vector getAllProperties()
	{
		int len = _propsList.size();
		Vector vProps = new Vector(len);
		Iterator itr = _propsList.keySet().iterator();
		while(itr.hasNext())
		{
			LVProperty prop = (LVProperty)_propsList.get(itr.next());
			vProps.addElement(prop);
		}
		return vProps;
	}
	
	/**
	 * Writes a count of 1 and only the lowest-ID property. An empty map returns -1 before the
	 * position is even checked.
	 */
	protected int writeEvent()
	{
		int retCode = -1;
		try
		{
			if(_propsList == null || _propsList.isEmpty())
			{
				return retCode;
			}
			
			if(_instPos == null || _instPos.isNull())
			{
				Logger.ERROR("Failed to write instance: instance position is not defind. " + _dbIndex.toString());
				return ILVConstants.IO_EXCEPTION;
			}
			_dbIndex.write(_file);
			_nextInst.write(_file);
			short propNum = 1;
			_file.writeNumberOf(propNum);
			LVProperty prop = (LVProperty)_propsList.get(_propsList.firstKey());
			{
				retCode = prop.writeEvent(_file);
			}
		}
		catch(Exception ex)
		{
			Logger.ERROR("Failed to write instance: " + _dbIndex.toString(), ex);
			retCode = ILVConstants.IO_EXCEPTION;
		}
		return retCode;
	}
	
	/**
	 * Returns DBIndex.equalsTo's code; equalsToInstInFile treats -1 as no match and 0 as a match.
	 */
	public int equalByIndexes (LVInstance other)
	{
		return _dbIndex.equalsTo(other._dbIndex);
	}
	
	/**
	 * Reads the header at i_pos into a temporary instance that holds its own LVFile built from
	 * this one. Only on a 0 result does this instance take over the temporary's position, next
	 * link and file position. Other codes from equalsTo pass through unchanged, and a failed
	 * header read or any exception yields IO_EXCEPTION.
	 */
	public final int equalsToInstInFile(LVPointer i_pos)
	{
		int retCode = -1;
		LVInstance tmpInst = null;
		try
		{
			tmpInst = new LVInstance(_dbIndex);
			tmpInst.setAllPositions(i_pos, _nextInst, _file);
			if(tmpInst.readHeader())
			{
				retCode = equalByIndexes(tmpInst);
				switch(retCode)
				{
					case -1: retCode = -1; // no match in the index values
					break;
					case 0: 
						setAllPositions(tmpInst.get_instPos(), tmpInst.get_nextInst(), tmpInst.get_file());
						retCode = 0;
						break;
					default:
					{
						
					}
				}
			}
			else
			{
				retCode = ILVConstants.IO_EXCEPTION;
			}
		}
		catch(Exception ex)
		{
			retCode = ILVConstants.IO_EXCEPTION;
		}
		return retCode;
	}
	
	
	protected void setAllPositions(LVPointer i_instPos, LVPointer i_nextInst, LVFile filePos) throws java.io.IOException, SiteException
	{
		set_instPos(i_instPos);
		// This runs before a new file is created, so when _file is null the end-of-file check gets
		// no file.
		set_nextInst(i_nextInst);
		if(_file != null)
		{
			_file.setFilePos(filePos);
		}
		else
		{
			_file = new LVFile(filePos);
			// the file was not defined when the instance position was set, so move to it now
			set_instPos(i_instPos);
		}
	}
	
	private void readNextInstPos() throws java.io.IOException
	{
		_nextInst.read(_file);
	}
	
	/**
	 * Reads the DBIndex and then the next pointer from the current position. Any exception is
	 * logged and reported as false; the method never throws.
	 */
	protected boolean readHeader()
	{
		try
		{
			_dbIndex.read(_file);
			readNextInstPos();
		}
		catch(Exception ex)
		{
			String fileStr = (_file != null) ? _file.toString() : "File: Null";
			Logger.ERROR("Failed to read the instance header. " + fileStr + '.', ex);
			return false;
		}
		return true;
	}
	
	protected void setFilePositionToEnd(String i_plPath, short i_dataFile) throws Throwable
	{
		try
		{
			// Moves to the end of the file and points the instance position there, using the given
			// path prefix and data file number, so the next write appends. The position is
			// assigned directly because the file is already there and needs no seek.
			_file.gotoEOF();
			_instPos = new LVPointer(i_plPath);
			_instPos.set_fileName(i_dataFile);
			_instPos.set_filePos(_file.getCurrentPos());
		}
		catch(Exception ex)
		{
			String fileStr = (_file != null) ? _file.toString() : "File: Null";
			Logger.ERROR("Failed to move instance position to the end of the file. " + fileStr + '.', ex);
			throw ex;
		}
	}
	
	protected void writeNextPtr() throws java.io.IOException
	{
		// rewrite steps back over the pointer's bytes from the current position, so this must come
		// straight after the next pointer was read or written.
		_nextInst.rewrite(_file);
	}
	
	/**
	 * Removes the matched pattern from i_vProps, so each pattern can match at most one property.
	 */
	private boolean isPropInIndex(LVProperty i_prop, Vector i_vProps)
	{
		boolean bExists = false;
		int propID = i_prop.get_id();
		short propDT = i_prop.get_dataType();
		int len = i_vProps.size();
		
		for(int i = 0; i < len; i++)
		{
			PropPattern pat = (PropPattern)i_vProps.get(i);
			if(propID == pat.get_id() && propDT == pat.get_type())
			{
				i_vProps.remove(i);
				bExists = true;
				break;
			}
		}
		
		return bExists;
	}
	
	/**
	 * @return Returns the _propsList.
	 */
	protected SortedMap get_propsList()
	{
		return _propsList;
	}
	
	/**
	 * Returns the time of the lowest-ID property, or -1 when there are no properties.
	 */
	public long getTimeStamp()
	{
		if(_propsList != null)
		{
			if(_propsList.isEmpty() == false)
			{
				LVProperty prop = (LVProperty)_propsList.get(_propsList.firstKey());
				return prop.get_time();
			}
		}
		return -1;
	}
	
	
	
	
	/**
	 * @param lastTime
	 * @return true if this instance is not earlier than the time stamp.
	 */
	public boolean isNotEarlier(long lastTime)
	{
		if(_propsList != null)
		{
			if(_propsList.isEmpty() == false)
			{
				LVProperty prop = (LVProperty)_propsList.get(_propsList.firstKey());
				return prop.isNotEarlier(lastTime);
			}
		}
		return false;
	}
	/**
	 * @param other
	 * @return true if this instance is not earlier than other
	 */
	public boolean isNotEarlier(LVInstance other) 
	{
		if(other == null)
		{
			return false;
		}
		
		if(_propsList != null)
		{
			if(_propsList.isEmpty() == false)
			{
				if(other._propsList != null)
				{
					if(other._propsList.isEmpty() == false)
					{
						LVProperty prop = (LVProperty)_propsList.get(_propsList.firstKey());
						LVProperty otherProp = (LVProperty)other._propsList.get(other._propsList.firstKey());
						return prop.isNotEarlier(otherProp);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * set the collection time-related data to meant to be valid
	 * for the next collection
	 */
	protected void setForNextCollection() 
	{
		if(_propsList != null)
		{
			if(_propsList.isEmpty() == false)
			{
				LVProperty prop = (LVProperty)_propsList.get(_propsList.firstKey());
				prop.setForNextCollection();
			}
		}		
	}
}
