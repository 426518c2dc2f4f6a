/*
 * Holds one index record for an object: its ID, an event flag, an index count, a pointer to its
 * first instance and a list of PropPattern entries, and moves it to and from an LVFile. read
 * records the offset where the record starts, and rewrite later seeks back to that offset and
 * overwrites only the fixed header fields. rewrite then skips the property block without touching
 * it. Because of this, read must have run on the entity before rewrite, and the property count in
 * the file must still match the current list.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.Vector;

public class LVIndexFileEntity 
{
	private int _objID						= -1;
	private boolean	_bEvent					= false;
	private short _numOfIndexes				= 0;		
	private LVPointer _firstInst			= new LVPointer();
	private long _objOffset					= 0;
	private Vector _propList 				= null;
	
	protected LVIndexFileEntity()
	{
	}
	
	
	public LVIndexFileEntity(int i_objID, Vector i_props)
	{
		_objID = i_objID;
		if(i_props != null)
		{
			// The Vector copy constructor makes a shallow copy, so later adds or removes on the
			// caller's vector do not affect this entity, while the PropPattern elements themselves
			// stay shared.
			_propList = new Vector(i_props);
		}
		
	}
	
	/**
	 * @return Returns the _firstInst.
	 */
	public LVPointer get_firstInst() 
	{
		return _firstInst;
	}
	/**
	 * @return Returns the _numOfIndexes.
	 */
	public short get_numOfIndexes() 
	{
		return _numOfIndexes;
	}
	/**
	 * @return Returns the number of properties.
	 */
	public short get_numOfProps()
	{
		short numOfProps = 0;
		if(_propList == null)
		{
			numOfProps = 0;
		}
		else
		{
			// The cast to short means a list longer than Short.MAX_VALUE would wrap to a negative
			// count.
			numOfProps = (short)_propList.size();
		}
		return numOfProps;
	}
	/**
	 * @return Returns the _objID.
	 */
	public int get_objID() 
	{
		return _objID;
	}
	/**
	 * @return Returns the _objOffset.
	 */
	public long get_objOffset() 
	{
		return _objOffset;
	}
	/**
	 * @return Returns the _propList.
	 */
	public Vector get_propList() 
	{
		return _propList;
	}
	protected void set_bEvent(boolean i_bEvent)
	{
		_bEvent = i_bEvent;
	}
	
	/**
	 * @param new_firstInst The _firstInst to set.
	 */
	public void set_firstInst(LVPointer new_firstInst) 
	{
		// Stores a copy, so the caller can keep changing its pointer without moving this entity's
		// first-instance link.
		_firstInst = new LVPointer(new_firstInst);
	}
	/**
	 * @param new_numOfIndexes The _numOfIndexes to set.
	 */
	public void set_numOfIndexes(short new_numOfIndexes) 
	{
		_numOfIndexes = new_numOfIndexes;
	}
	
	
	/**
	 * Writes the ID, event flag, index count, first-instance pointer, property count and then each
	 * pattern. read consumes the fields in exactly this order. An IOException is logged and
	 * rethrown, so a true result only means every field was written.
	 */
	protected boolean write(LVFile i_file) throws java.io.IOException
	{
		try
		{
			i_file.writeID(_objID);
			i_file.writeIsEvents(_bEvent);
			i_file.writeNumberOf(_numOfIndexes);
			_firstInst.write(i_file);
			short numOfProps = get_numOfProps();
			i_file.writeNumberOf(numOfProps);
			for(short i = 0; i < numOfProps; i++)
			{
				// Every element must be a PropPattern; any other type throws ClassCastException,
				// which the IOException handler does not catch.
				PropPattern  propPat = (PropPattern)_propList.elementAt(i);
				propPat.write(i_file);
			}
		}
		catch(IOException iox)
		{
			String fileStr = (i_file != null) ? i_file.toString() : "File: Null";
			Logger.ERROR("Failed to write the index entity for object ID=" + _objID + ' ' + fileStr + '.', iox);
			throw iox;
		}
		return true;
	}
	
	/**
	 * The leading 2 accounts for the property-count field and the rest for the fixed-size
	 * patterns. For example, with 3 properties and a PropPattern.size() of 8 the skip is 2 + 24 =
	 * 26.
	 */
	private int computePropToSkip()
	{
		int size = 0;
		short numOfProps = get_numOfProps();
		size = 2;
		size += (PropPattern.size() * numOfProps);
		return size;
	}

	public boolean isEvent()
	{
		return _bEvent;
	}
	
	protected boolean read(LVFile i_file) throws java.io.IOException
	{
		try
		{
			// Captured before any field is consumed, so it is the record's start and rewrite can
			// seek back to it.
			_objOffset = i_file.getCurrentPos();
			_objID = i_file.readObjID();
			_bEvent = i_file.readIsEvents();
			_numOfIndexes = i_file.readNumOfIndexes();
			_firstInst.read(i_file);
			short numOfProps = i_file.readNumOfProps();
			// Replaces any earlier list, sized to the count just read.
			_propList = new Vector(numOfProps);
			
			for(short i = 0; i < numOfProps; i++)
			{
				PropPattern propPat = new PropPattern();
				propPat.read(i_file);
				_propList.add(propPat);
			}
		} 
		catch(IOException iox)
		{
			String fileStr = (i_file != null) ? i_file.toString() : "File: Null";
			Logger.ERROR("Failed to read the index entity for object ID=" + _objID + ' ' + fileStr + '.', iox);
			throw iox;
		}
		return true;
	}
	
	protected boolean rewrite(LVFile i_file) throws java.io.IOException
	{
		try
		{
			i_file.seek(_objOffset);
			i_file.writeID(_objID);
			i_file.writeIsEvents(_bEvent);
			i_file.writeNumberOf(_numOfIndexes);
			_firstInst.write(i_file);
			// Leaves the file positioned just after this record's property block, exactly where a
			// full write would have ended, so the next record can follow.
			i_file.seek(i_file.getCurrentPos() + computePropToSkip());
		}
		catch(IOException iox)
		{
			String fileStr = (i_file != null) ? i_file.toString() : "File: Null";
			Logger.ERROR("Failed to rewrite the index entity for object ID=" + _objID + ' ' + fileStr + '.', iox);
			throw iox;
		}
		return true;
	}
	
	/**
	 * @param new_propList The _propList to set.
	 */
	protected void set_propList(Vector new_propList) 
	{
		_propList = new_propList;
	}
	
	/**
	 * Equality depends only on the object ID and the event flag; the offset, index count, pointer
	 * and properties are ignored.
	 */
	public boolean equals(Object oIndex)
	{
		if(oIndex == null  || (oIndex instanceof LVIndexFileEntity) == false)
		{
			return false;
		}
		
		boolean bEquals = false;
		LVIndexFileEntity other = (LVIndexFileEntity)oIndex;
		
		if(_objID == other._objID && _bEvent == other._bEvent)
		{
			bEquals = true;
		}
		return bEquals;
	}
		
	public String toString()
	{
		StringBuffer buf = new StringBuffer(30);
		buf.append("Object ID=" + _objID);
		buf.append("; Is event=" + _bEvent+ '\n');
		buf.append("Object offset=" + _objOffset);
		buf.append("; Index no.=" + _numOfIndexes + '\n');
		short propNum = get_numOfProps();
		for(int i = 0; i < propNum; i++)
		{
			PropPattern prop = (PropPattern)_propList.elementAt(i);
			buf.append(prop.toString());
			buf.append('\n');
		}
		
		return buf.toString();
	}

}
