package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** <b>XSLEngine</b> - This class transformer into XSL or a regular text. **/
//------------------------------------------------------------------------------------------------------------------
public class XSLEngine
{
	//----------Fields----------//
	private static FileKey _fileKey 						= null;									// Forms a filename key.
	//----------------------------------------------
	public XSLEngine()
	{
		_fileKey 		= FileKeyFactory.getFileKey(this);
	}

	//----------------------------------------------
	/**
	 * <b>TransformwithXslFile</b> - Transforms the given xml file into a new tempfile according to the xsl file given.
	 * 
	 * @param xmlTempFile TempFile
	 * @param xslFile String
	 * @return TempFile
	 */
	//----------------------------------------------
	public TempFile TransformwithXslFile(TempFile xmlTempFile, String xslFile) throws Exception
	{
		FileInputStream fis 	= null;
		FileOutputStream fos 	= null;
		TempFile tf 			= null;
		try
		{
			fis = new FileInputStream( xmlTempFile );	// enrty xml file
			
			TransformerFactory tFactory 	= TransformerFactory.newInstance();
			Transformer transformer 		= tFactory.newTransformer( new StreamSource(xslFile));			
			
			//If transformed file is to contain a string rather than a transformed XML, use the following:
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			tf = getNewTempFile();
			fos = new FileOutputStream(tf);
						
			transformer.transform(new StreamSource( fis ), new StreamResult( fos ) );
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			if (fis != null )
			{
				try
				{
					fis.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			if (fos != null )
			{
				try
				{
					fos.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}			
			fis = null;
			fos = null;			
		}
		return tf;
	}
	
	//----------------------------------------------
	/**
	 * <b>TransformWithXslString</b> - Transforms the xml file using the xsl given in a string.
	 * 
	 * @param oXmlReply SmartString
	 * @param xslString String
	 * @return TempFile
	 * @throws Exception
	 */
	//----------------------------------------------
	public TempFile TransformWithXslString(SmartString oXmlReply, String xslString ) throws Exception
	{
		FileInputStream fis 	= null;
		FileOutputStream fos 	= null;
		TempFile tf 			= null;
		TempFile smartFile		= null;

		try
		{
			smartFile = getNewTempFile(); 
			oXmlReply.writeToFile( smartFile );
			tf = getNewTempFile();
			fos = new FileOutputStream(tf);
			
			//<--- Makes the transformer generate the new file
			TransformerFactory tFactory 	= TransformerFactory.newInstance();
			StringReader sr 				= new StringReader( xslString );			
			Transformer transformer 		= tFactory.newTransformer( new StreamSource(sr));			
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			fis = new FileInputStream(smartFile);
			transformer.transform(new StreamSource( fis ), new StreamResult( fos ) );
			//<---		
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			if (fis != null )
			{
				try
				{
					fis.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			if (fos != null )
			{
				try
				{
					fos.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}	
			fis 		= null;
			fos 		= null;
			smartFile = null;
		}
		return tf;
	}
	
	//----------------------------------------------
	/**
	 * <b>TransformWithXslFile</b> - Transformer the xml into new tempfile according to the xsl file given.
	 * 
	 * @param oXmlReply SmartString
	 * @param xslFile String
	 * @return TempFile
	 * @throws Exception
	 */
	//----------------------------------------------
	public TempFile TransformWithXslFile(SmartString oXmlReply, String xslFile ) throws Exception
	{
		FileInputStream xslFis 	= null;
		FileInputStream fis 	= null;
		FileOutputStream fos 	= null;
		TempFile tf 			= null;
		TempFile smartFile		= null;
		try
		{
			smartFile = getNewTempFile(); 
			oXmlReply.writeToFile( smartFile );
			fis = new FileInputStream(smartFile);

			//<--- Makes the transformer generate the new file
			TransformerFactory tFactory 	= TransformerFactory.newInstance();
			xslFis 							= new FileInputStream( xslFile );
			Transformer transformer 		= tFactory.newTransformer( new StreamSource(xslFis));			
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			tf = getNewTempFile();
			fos = new FileOutputStream(tf);
			transformer.transform(new StreamSource( fis ), new StreamResult( fos ) );
			//<---		
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			if (fis != null )
			{
				try
				{
					fis.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}
			if (fos != null )
			{
				try
				{
					fos.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}	
			if (xslFis != null )
			{
				try
				{
					xslFis.close();
				}
				catch(  Exception ioe)
				{
					Logger.LOG(ioe.getMessage());
				}
			}	
			fis 		= null;
			fos 		= null;
			xslFis 	= null;
			smartFile = null;
		}
		return tf;
	}

	//----------------------------------------------
	/**
	 * <b>getNewTempFile</b> - get a temp file.
	 * 
	 * @return TempFile
	 */
	//----------------------------------------------
	private TempFile getNewTempFile()
	{
    	return new TempFile( _fileKey.getFullPathKey() );
	}	
	
	
}
