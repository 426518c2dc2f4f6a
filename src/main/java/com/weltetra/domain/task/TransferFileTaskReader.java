package com.weltetra.domain.task;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.task.repository.TaskDBLayer;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Class responsible for reading xml task file (TransferFileActivityTemplate.xml),
 * setting the required params and building the TaskObject that
 * will later be sent to the destination. 
 */
public class TransferFileTaskReader implements IClassHandler {
	
	private SiteManager siteManager = SiteManagerFactory.getSiteManager();
	private TaskObject task = null;
	private static final String TEMPLATE_FILE_NAME = "TransferFileActivityTemplate.xml"; //$NON-NLS-1$
	private String fileName;
	
	/**
	 * Constructor for TransferFile using.
	 * Read xml file so memory based TaskObject will fill out.
	 * @param fileName
	 * @throws SAXException
	 */
	TransferFileTaskReader(String fileName) throws SAXException {
	    // fileName must be set before parsing, because set() reads it while the template is read.
	    this.fileName = fileName;
	    
	    //actually activate xml parsing
	    String pathName = TaskDBLayer.getInstance().getPathForTasksDir() + TEMPLATE_FILE_NAME;
	    File file = new File(pathName);
			
		// The task must exist before init, since every parser callback delegates to it.
		task = new TaskObject();
		init(file);
	}
	
	TaskObject getTask() {
		return task;
	}
	
	
	/**
	 * Send to Document to be Parsed. 
	 * Passing this handler gives the class ability to set content.
	 * @param file
	 * @throws SAXException
	 */
	private void init(File file) throws SAXException {
		JDocument doc = new JDocument(file);
		doc.read(this);
	}
	
	@Override
	public void end(String name, boolean bFinished) throws SAXException {
		task.end(name, bFinished);
	}

	@Override
	public void endDoc() throws SAXException {
		task.endDoc();
	}

	@Override
	public Object getSearchResult() {
		return task.getSearchResult();
	}

	@Override
	public String getTagName() {
		return task.getTagName();
	}

	@Override
	public void set(String name, String value) throws SAXException {
		// The template's FN value is replaced entirely by the transferred file's name.
		if (name.equals("FN")) { //$NON-NLS-1$
			value = fileName;
		}
		else if (name.equals("FirstName")) { //$NON-NLS-1$
			value = ConfigurationParameters.getInstance().getFriendlyName();
		}
		else if (name.equals("LastName")) { //$NON-NLS-1$
			// The template's own value is kept and only wrapped, e.g. "x" becomes "(x)".
			value = "(" + value + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (name.equals("Brief")) { //$NON-NLS-1$
			// Template placeholders: {0} file name, {1} friendly name, {2} site id. MessageFormat
			// treats single quotes as escapes and throws IllegalArgumentException on a malformed
			// pattern.
			value = MessageFormat.format ( value , new Object[]{ fileName , ConfigurationParameters.getInstance().getFriendlyName() , ConfigurationParameters.getInstance().getSiteID() } ) ;			
		}
		
		task.set(name, value);
	}

	@Override
	public void set(String name, Hashtable attrs) throws SAXException {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		if (name.equals("SSPTask")) { //$NON-NLS-1$
			// ID and N share one generated number, so "N" is always "TSK" followed by the ID.
			String id = String.valueOf((int)IDGenerator.getInstance().generateNumericID());
			attrs.put("ID", id); //$NON-NLS-1$
			attrs.put("N", "TSK" + id); //$NON-NLS-1$ //$NON-NLS-2$
			attrs.put("VSID", configurationParameters.getSiteID());  //$NON-NLS-1$
		}
		else if (name.equals("Source")) { //$NON-NLS-1$
			attrs.put("ID", configurationParameters.getSiteID()); //$NON-NLS-1$
			attrs.put("Version", configurationParameters.get_buildNo()); //$NON-NLS-1$
		}
		
		// The attributes are changed in place before the task sees them, so the template's own
		// values for these keys are overwritten.
		task.set(name, attrs);
	}

	@Override
	public void start(String name) throws SAXException {
		task.start(name);
	}

	@Override
	public void startDoc() throws SAXException {
		task.startDoc();
	}
		
}
