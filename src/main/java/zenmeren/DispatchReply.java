/*
 * Holds the outcome of handling one request: whether a reply is sent at all, the response header,
 * an XML body together with the name of the XSL stylesheet that renders it, or a binary payload,
 * plus the request source and optional temporary-stream and zipped-file attachments. Request
 * handlers fill the public fields directly or through the accessors and return the object.
 */
package zenmeren;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;

import java.io.File;

class DispatchReply
{
	public boolean		needReply; // if need to send reply to client
	public ResponseHeader responseHeader;
	public boolean		binaryReply;
	public SmartString	xmlReply;
	public String		xslName;
	public byte[]		binaryFile;
	public int			requestSource;
	public TempFile _streamReply= null;
	
	// Zipped file returned with the reply
	public File _zippedFile= null;
	
	/**
	 * The defaults describe a non-binary reply that still has to be sent, with a fresh header and
	 * no XML or stylesheet; binaryFile, requestSource and both attachments keep the Java defaults
	 * of null or 0.
	 */
	public DispatchReply()
	{
		binaryReply=false;
		xslName=null;
		xmlReply=null;
		needReply=true;
		responseHeader= new ResponseHeader();
	}
	
	public byte[] getbinaryFile(){ return binaryFile; }

	public boolean getBinaryReplyFlag() { return binaryReply; }

	public SmartString getXmlReply() { return xmlReply; }

	public String getXslName() { return xslName; };

	public void setBinaryFile(byte[] b) { binaryFile=b; }

	public void setBinaryReply(boolean br){binaryReply=br;}

	public void setXmlReply(SmartString xr){ xmlReply=xr; }

	public void setXmlReply(String xr){ xmlReply=new SmartString(xr); }

	public void setXslName(String xn){ xslName=xn; }
	
	/**
	 * @return the _zippedFile
	 */
	public File get_zippedFile() {
		return _zippedFile;
	}

	/**
	 * @param new_zippedFile the _zippedFile to set
	 */
	public void set_zippedFile(File new_zippedFile) {
		this._zippedFile = new_zippedFile;
	}
}
