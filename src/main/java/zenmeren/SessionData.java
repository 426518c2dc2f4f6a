/*
 * Holds one session value, writing Hashtable and SmartString values to a temporary file and
 * keeping any other object in memory. The constructor chooses the storage by the value's type and
 * records it in _type, and getData uses that tag to read the value back: it deserialises the
 * table, rebuilds a SmartString from the file, or returns the held object. One FileKey, shared by
 * all instances, supplies the temporary file paths.
 */
package zenmeren;

import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public
class SessionData
{
	private static final int c_OTHER_TYPE 			= 0;
	private static final int c_SMART_STRING_TYPE 	= 1;
	private static final int c_HASHTABLE_TYPE 		= 2;

	private static FileKey _fileKey = null;
	
	private int _type;
	private TempFile _tfData = null;
	private Object _oData = null;

	public SessionData(Object obj)
	{
		// The first instance creates the key lazily, and every later instance reuses it.
		if ( _fileKey == null )
			_fileKey = FileKeyFactory.getFileKey(this);
			
		if ( obj instanceof Hashtable )
		{
			setHash( (Hashtable)obj );
			return;
		}
		
		if ( obj instanceof SmartString)
		{
			setSmartString( (SmartString)obj );
			return;
		}
		
		setOther(obj);
		
	}
	
	/**
	 * Write errors are logged, not thrown, and the hashtable is then kept in memory instead.
	 */
	private void setHash(Hashtable hash)
	{
		_tfData = new TempFile(_fileKey.getFullPathKey());
		_type = c_HASHTABLE_TYPE;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(_tfData);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(hash);
		}
		catch(Exception t)
		{
			Logger.ERROR("Error saving hashtable as an object", t);
			// Falling back resets _type, so getData returns the in-memory table instead of reading
			// the file.
			setOther(hash);
		}
		finally
		{
			// Close failures are logged and swallowed so that they do not propagate to the caller.
			if (oos!=null)
			{
				try{oos.close();}
				catch(Exception ioe)
				{
					Logger.LOG( ioe.getMessage() );
				}
				
				oos = null;
			}
			
			if (fos!=null)
			{
				try{fos.close();}
				catch(Exception ioe)
				{
					Logger.LOG( ioe.getMessage() );
				}
				
				fos = null;
			}
			
		}
		
	}
	
	private void setSmartString(SmartString sms)
	{
		_tfData = new TempFile(_fileKey.getFullPathKey());
		_type = c_SMART_STRING_TYPE;
		sms.writeToFile(_tfData);
	}
	
	private void setOther(Object obj)
	{
		_type = c_OTHER_TYPE;
		_oData = obj;
	}
	
	public Object getData()
	{
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		
		try
		{
			switch(_type)
			{
				case c_OTHER_TYPE: 
					return _oData;
				
				case c_SMART_STRING_TYPE: 
					return new SmartString(_tfData);
				
				case c_HASHTABLE_TYPE:
					fis = new FileInputStream(_tfData);
					ois = new ObjectInputStream(fis);
					// The cast assumes the file still holds the table written by setHash.
					return (Hashtable)ois.readObject();
			}
		}
		catch(Exception t)
		{
			// Any read failure is logged, and the method then falls through to return null.
			Logger.ERROR("Error getting Session Data", t);
		}
		finally
		{
			if (ois!=null)
			{
				try{ois.close();}
				catch(Exception ioe)
				{
					Logger.LOG( ioe.getMessage() );
				}
				
				ois = null;
			}
			
			if (fis!=null)
			{
				try{fis.close();}
				catch(Exception ioe)
				{
					Logger.LOG( ioe.getMessage() );
				}
				
				fis = null;
			}
			
		}

		return null;
	}
	
	/**
	 * Only the references are dropped; _type keeps its earlier value.
	 */
	public void removeData()
	{
		_oData = null;
		_tfData = null;
	}
}
