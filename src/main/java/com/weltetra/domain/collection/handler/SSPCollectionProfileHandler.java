/*
 * Reads a collection profile file one object at a time. load() scans for the Pro block whose
 * quoted value equals protocolTag and buffers the text of its first Ob element. Each
 * getSearchResult() call parses the buffered text through JDocument, which calls back start, set
 * and end, and then buffers the next Ob element. The parse builds a CollectionObject tree, using
 * vecOfCollection as a stack of open nodes with currentCollection as its top. Callers call load()
 * first, then getNext() while hasNext() is true; reading stops and the stream is released at
 * "</Pro>" or at end of file.
 */
package com.weltetra.domain.collection.handler;

import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * The class implements functionality to read collection profile.
 */
public class SSPCollectionProfileHandler implements IClassHandler
{	
	protected CollectionObject collectionObj = null;
	private String fileName = null;
	/**
	 * Protocol value matched against the quoted value of a Pro tag and copied into each new
	 * CollectionObject.
	 */
	private int protocolTag = 2;
	/**
	 * Reported by hasNext(); true while the text of an Ob element is buffered in objString.
	 */
	private boolean nextReady = false;
	private JDocument objectTrigger = null;
	private String objString = null;
	private FileInputStream inStream;
	private UTFFileReader binReader;
	/**
	 * Bytes of a line left after a "</Ob>"; these are checked before the file is read when the
	 * next object is looked for.
	 */
	private byte[] excessData = null;
	
	private final String obStart = new String("<Ob ");
	private final String obEnd = new String("</Ob>");
	private final String proStart = new String("<Pro ");
	private final String proEnd = new String("</Pro>");
	/**
	 * Length of "</Ob>", 5, used to skip past the closing tag when a line is split.
	 */
	private final int obClose = String.valueOf("</Ob>").length();
	
	/**
	 * Top of vecOfCollection; it is null outside an Ob element, so start and set ignore tags found
	 * there.
	 */
	protected IColectionProfileBase currentCollection = null;
	private Vector<IColectionProfileBase> vecOfCollection = new Vector<IColectionProfileBase>();
	
	public SSPCollectionProfileHandler(String fName,int protocol) {
		fileName = fName;
		protocolTag = protocol;
		nextReady = false;
	}
	
	/**
	 * Releases the stream and resets the parse state; load() calls it first so the same handler
	 * can be loaded again.
	 */
	public void close()
	{
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException ioe) {
				Logger.ERROR("Falied to close the input stream: " + fileName, ioe);
			}
		}
		inStream = null;
		
		collectionObj = null;
		currentCollection = null;
		objectTrigger = null;
		vecOfCollection.removeAllElements();	        
		objString = null;
		binReader = null;
	}
	
	public void end(String name, boolean bFinished) throws SAXException
	{
		if (name.compareToIgnoreCase("Ob") == 0) {
			nextReady = true;
		}
		
		// When the current node reports that this tag closes it, pop it and make its parent
		// current; popping the root leaves currentCollection null.
		if (currentCollection != null && currentCollection.end(name)) {
			if (vecOfCollection.size() > 0) {
				vecOfCollection.removeElementAt(vecOfCollection.size()-1);
			}
			
			if (vecOfCollection.size() > 0) {
				currentCollection = vecOfCollection.elementAt(vecOfCollection.size() - 1);
			} else {
				currentCollection = null;
			}
		}
		
		if (currentCollection != null) {
			currentCollection.validate(name);
		}
		
		if (name.compareToIgnoreCase("Pro") == 0) {	
			nextReady = false;
		}
	}

	public void endDoc() throws SAXException{		
	}

	public CollectionObject getNext()
	{
		return (CollectionObject)getSearchResult();
	}
	
	/**
	 * Returns the object parsed from the text buffered before this call; the text read during this
	 * call becomes the buffer for the next call.
	 */
	public Object getSearchResult()
	{
		if (objString != null) {
			objString = objString.trim();
		}
		objectTrigger = new JDocument(objString);
		vecOfCollection = new Vector<IColectionProfileBase>();
		currentCollection = null;

		try {
			// Parsing fires start, set and end on this handler; a parse failure makes the returned
			// object null.
			objectTrigger.read(this);
		} catch (SAXException saxe) {
			Logger.ERROR("Failed to parse object. CP name: " + fileName, saxe);
			collectionObj = null;
		}		

		objectTrigger = null;
		objString = "";

		int pos = -1;
		int ePos = -1;
		String readStr = new String("");
		try {
			// Skip lines until one holds "</Pro>" or "<Ob "; leftover bytes from the last split
			// line are checked first.
			while (pos == -1 && ePos == -1) {
				if (excessData != null) {
					readStr = new String(excessData);
					excessData = null;
				} else {
					readStr = binReader.readLine();
				}
				if (readStr == null) {
					throw new IOException();
				}
				ePos = readStr.lastIndexOf(proEnd);
				pos = readStr.indexOf(obStart);
			}

			// A "</Pro>" with no "<Ob " after it ends the profile; the exception routes to the
			// cleanup below.
			if (ePos != -1 && ((pos != -1 && ePos<pos) || pos==-1)) {
				throw new IOException();
			}

			if (ePos !=-1 && readStr.indexOf(obEnd) == -1) {
				objString = objString + readStr.substring(pos,ePos);
			} else {
				int fPos = readStr.indexOf(obEnd);
				// Example: for the line <Ob id="1"></Ob><Ob id="2">, fPos is 11, objString becomes
				// the first 16 characters, <Ob id="1"></Ob>, and excessData keeps <Ob id="2">.
				if (fPos !=-1) {
					// the whole Ob tag is in the same line, keep the rest for the next object
					objString = readStr.substring(pos,fPos + obClose);
					excessData = readStr.substring(fPos + obClose).getBytes();
					nextReady = true;
     				return collectionObj;
				}
				objString = readStr.substring(pos);
			}

			pos = readStr.indexOf(obEnd);
			// Append whole lines until one holds "</Ob>"; that line is cut after the tag and the
			// rest is kept in excessData. A line without "\n" gets one, so tokens on separate
			// lines stay apart.
			while (pos== -1) {
				readStr = binReader.readLine();
				if (readStr == null) {
					throw new IOException();
				}
				pos = readStr.indexOf(obEnd);
				if (pos == -1) {
					objString = objString+readStr;
					if (readStr.indexOf("\n") == -1) {
						objString = objString+"\n";
					}
				} else {
					objString = objString + readStr.substring(0,pos)+obEnd;
					excessData = readStr.substring(pos+obClose).getBytes();
				}
			}

			nextReady = true;
		} catch (IOException ioe) {
			objString = null;
			nextReady = false;
		}
		// At the end of the profile or the file, release the stream and state so that hasNext()
		// turns false.
		if (!nextReady) {
			if (inStream != null) {
				try { 
					inStream.close();
				} catch(IOException ioe) {
					Logger.LOG("Message: "+ioe.getMessage());
				}
			}
			inStream = null;
			currentCollection = null;
			objectTrigger = null;
			vecOfCollection.removeAllElements();
			objString = null;
			binReader = null;
		}
		return collectionObj;
	}
	
	public String getTagName()
	{
		return null;
	}

	public boolean hasNext()
	{
		return nextReady;
	}
	
	public void set(String name, String value) throws SAXException
	{
		if (currentCollection == null) { 
			return;
		}
		IColectionProfileBase ret = currentCollection.set(name, value);
		// A non-null return is a child node, which stays current until its end tag pops it.
		if (ret != null) {
			vecOfCollection.addElement(ret);
			currentCollection = ret;
		}
	}

	public void set(String name, Hashtable attrs) throws SAXException
	{
		if (currentCollection == null) {
			return;
		}
		IColectionProfileBase ret = currentCollection.set(name, attrs);
		if (ret != null) {
			vecOfCollection.addElement(ret);
			currentCollection = ret;
		}
	}

	public void start(String name) throws SAXException
	{
		if (currentCollection != null) {
			IColectionProfileBase ret = currentCollection.start(name);
			if (ret != null) {
				vecOfCollection.addElement(ret);
				currentCollection = ret;
			}
		} else if (name.compareToIgnoreCase("Ob") == 0) {
			// An Ob tag with no open node starts a new root; tags nested inside it are passed to
			// the open node.
			collectionObj = new CollectionObject();
			vecOfCollection.addElement(collectionObj);
			currentCollection = collectionObj;
			collectionObj._Pro = protocolTag;
		}
	}

	public void startDoc() throws SAXException{	
	}
	
	public boolean load()
	{
		boolean pro_found = false;
		String readStr = null;
		File fin = new File(fileName);

		close();
		if (!fin.exists()) { 
			return false;
		}
		
		try {
			inStream = new FileInputStream(fin);
			binReader = new UTFFileReader(inStream);

			int pos = -1;
			// Example with protocolTag 2: from <Pro id="2"> the text after the first quote is 2">,
			// which starts with "2" followed by a quote, so it matches; <Pro id="21"> does not.
			while ((readStr = binReader.readLine()) != null) {
				pos = readStr.lastIndexOf(proStart);
				if (pos == -1) { 
					continue; 
				}
				readStr = readStr.substring(readStr.indexOf("\"",pos)+1);
				if (readStr.startsWith(String.valueOf(protocolTag)) && (readStr.charAt(String.valueOf(protocolTag).length()) == '\"'))	{
					pos = readStr.indexOf(obStart);
					// Scan forward for the first "<Ob " of the matched block; reaching end of file
					// here makes load() fail.
					while (-1 == pos) {						
						readStr = binReader.readLine();
						if (readStr == null) {
							throw new IOException();
						}
						pos = readStr.indexOf(obStart);
					}
					if (pos != -1) {
						readStr = readStr.substring(pos);
						pro_found = true; 
						break;
					}
				}
			}
			if (!pro_found) {
				objString = null;
				nextReady = false;
				try {
					binReader = null;
					inStream.close();
					inStream = null;
				} catch (IOException ioe) {
					inStream = null;
				}
				Logger.WARNING("Failed to load collection profile from file: "+fileName);
				return false;
			}
			
			// Buffer the first Ob element the same way getSearchResult() buffers later ones,
			// adding "\r\n" to lines that lack it.
			pos = readStr.indexOf(obEnd);
			if (pos !=-1) {
				objString = readStr.substring(0,pos)+obEnd;
				excessData = readStr.substring(pos+obClose).getBytes();
			} else {
				objString = new String(readStr);
			}
			while (-1 == pos) {
				readStr = binReader.readLine();
				if (readStr == null) {
					throw new IOException();
				}
				
				pos = readStr.indexOf(obEnd);
				if (pos == -1) {
					objString = objString + readStr;
					if (readStr.lastIndexOf("\r\n") == -1) {
						objString = objString+"\r"+"\n";
					}
				} else {
					objString = objString + readStr.substring(0,pos)+obEnd;
					excessData = readStr.substring(pos+obClose).getBytes();
				}
			}
			pro_found = true;
			nextReady = true;
		} catch (FileNotFoundException fnfe) {
			objString = null;
			nextReady = false;
		} catch (IOException ioe) {
			objString = null;
			nextReady = false;
		}

		if (!nextReady) {
			close();
			Logger.ERROR("Collection profile "+fileName+" has no object at all.");
			return false;
		}
		return true;
	}
}
