/*
 * Packs an outgoing message into a zip and reads header fields and files back out of a received
 * one. The wrapper constructor is for sending: createMessage adds each SSP object's temp file to
 * the caller's map, zips the header into its own index zip under "SSPMessage", then zips
 * everything together. The TempFile constructor is for receiving: the getters unzip twice, first
 * the outer entry and then the same-named entry inside it, and parse the header. Each instance
 * fills only one of its two fields, so the reading methods need a file-built instance and
 * createMessage needs a wrapper-built one.
 */
package com.weltetra.common;

import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


public class SSPMessage {
	
	
	
	private TempFile _sourceFile = null;
	private SSPMessageWrapper _sspMessageWrapper;
	private SSPMessage(){
		
	}
	//creates a new SSP message wrapper
	public SSPMessage (SSPMessageWrapper wrapper) {		
		_sspMessageWrapper = wrapper;
	}
	//getting an exsitant SSPMessage and wraping it with SSPMessage object
	public SSPMessage (TempFile message){		
		_sourceFile = message;
	}
	/**
	 * Changes the caller's map: each object's temp file is added under its own name, and the
	 * zipped header under "SSPMessage", replacing any caller entry with that name. Any exception
	 * is logged and null is returned.
	 */
	public TempFile createMessage ( Map<String,File> additionalFiles){
		TempFile ret = null;
		try{
			//the objects
			for (Iterator <SSPObjectWrapper> i = _sspMessageWrapper.getSSPObjects().iterator();i.hasNext();){				
				SSPObjectWrapper obj = i.next();				
				TempFile f = obj.get_tempFile();
				additionalFiles.put(f.getName(),f);							
			}		
			ZipUtil zipper = new ZipUtil();
			Map <String,File> list = new HashMap <String,File> ();
			// The header is zipped on its own first, so the outer archive holds it as a nested zip
			// and readers must unwrap both levels.
			list.put("SSPMessage",_sspMessageWrapper.ToTempfile());
			TempFile t = zipper.getIndexZip(list);
			additionalFiles.put("SSPMessage",t);
			ret = zipper.getIndexZip (additionalFiles);
		}
		
		catch (Exception e){
			Logger.ERROR("error while building sspMessage",e);
			ret = null;
		}
		return ret;
	}
	/**
	 * Two-level lookup: the inner call pulls the named entry out of the message zip, and the outer
	 * call extracts the same-named entry from that nested zip. This matches how createMessage
	 * nests the header and how setSSPObjects writes each object as an index zip.
	 */
	public TempFile getFile(String fileName){		
		ZipUtil zipper = new ZipUtil();
		return zipper.getUnzippedEntryByName(
				zipper.getUnzippedEntryByName(_sourceFile,fileName,null),fileName,null);
	}	 
	public String getSourceID(){
		ZipUtil zipper = new ZipUtil();
		TempFile sspMessageHeaderFile = zipper.getUnzippedEntryByName(
				zipper.getUnzippedEntryByName(_sourceFile,"SSPMessage",null),"SSPMessage",null); 
		SSPMessageWrapper wrapper = new SSPMessageWrapper(sspMessageHeaderFile);
		return wrapper.get_sourceId();
	}
	public String getDestinationID(){
		ZipUtil zipper = new ZipUtil();
		TempFile sspMessageHeaderFile = zipper.getUnzippedEntryByName(
				zipper.getUnzippedEntryByName(_sourceFile,"SSPMessage",null),"SSPMessage",null); 
		SSPMessageWrapper wrapper = new SSPMessageWrapper(sspMessageHeaderFile);
		return wrapper.get_destinationId();
	}
	/**
	 * Same as getFile(String), but passes path to the archive lookup; what ZipUtil writes into
	 * path is up to it.
	 */
	public TempFile getFile(String fileName,StringBuffer path){
		ZipUtil zipper = new ZipUtil();
		return zipper.getUnzippedEntryByName(
				zipper.getUnzippedEntryByName(_sourceFile,fileName,path),fileName,null);
	}
	// get the wrapper that holding the header of the sspMessage
	public SSPMessageWrapper getSSPMessageWrapper(){
		ZipUtil zipper = new ZipUtil();
		TempFile sspMessageHeaderFile = zipper.getUnzippedEntryByName(
				zipper.getUnzippedEntryByName(_sourceFile,"SSPMessage",null),"SSPMessage",null);
		// Returns null when no header entry is found. getSourceID and getDestinationID instead
		// pass that result straight to the wrapper constructor.
		if (sspMessageHeaderFile == null){
			return null;
		}
		return new SSPMessageWrapper(sspMessageHeaderFile);
	}
	public TempFile getSSPMessageAsTempFile(){
		return _sourceFile;
	}
}
