/*
 * Keeps an ordered, in-memory list of policy rules loaded from an XML file in the site data
 * directory, and writes that list back to the file and to a ".bck" copy after each change. A
 * lazily created singleton parses the file through callbacks (start, set, end) that forward tags
 * to the Rule being built. After loading and after each edit, expired rules are dropped and each
 * remaining rule's order is reset to its list index. A static check can validate the file and its
 * backup against a DTD, deleting any copy that fails.
 */
package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

public class PolicyManagementDB implements IClassHandler {	
	private static String POLICY_MANAGEMENT_FILE_NAME = "policyManagement";
	private static String POLICY_MANAGEMENT_FILE_EXT = ".xml";
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile PolicyManagementDB _policyManagementDB = null;
	/**
	 * Static and shared; import and updateRuleOrder(String) replace it with a new Vector rather
	 * than editing it in place.
	 */
	private static Vector <Rule> vecOfRules;
	private static Object lock = new Object();	
	/**
	 * Receives the parser callbacks; it is non-null only between the start and end of a Rule
	 * element.
	 */
	private IPolicyTags _current;
	private Rule _rule;	
	private String _policyManagementDir;
	private int _daysToKeepRule;
	
	
	/**
	 * The list must exist before init, because the parse callbacks add rules into it.
	 * removeOlderRules already renumbers when it removes anything, so a separate renumber is
	 * needed only when nothing expired.
	 */
	private PolicyManagementDB() throws SAXException {
		vecOfRules  = new Vector <Rule>(10);
		_policyManagementDir = SiteManager.getPathForSiteData() + IPolicyConstant.c_POLICY_MANAGEMENT_DIR_NAME;
		_daysToKeepRule = ConfigurationParameters.getInstance().getNumOfDaysToKeepOlderRules();
		init(_policyManagementDir + POLICY_MANAGEMENT_FILE_NAME + POLICY_MANAGEMENT_FILE_EXT);
		Vector<Rule> removedRules = removeOlderRules();
		if (removedRules.size() <= 0) {
			updateRuleOrder();
		}		
	}

	
	public static PolicyManagementDB getInstance() throws SAXException {
		if (_policyManagementDB == null) {
			synchronized (lock) {
				if (_policyManagementDB == null) {
					_policyManagementDB = new PolicyManagementDB();
				}
			}
		}
		return _policyManagementDB;		
	}
	
	
	
	/**
	 * Falls back in order: the main file, then a copy restored from ".bck", then a newly created
	 * default file. The file is read only if one of these steps leaves it on disk.
	 */
	private void init(String fileName) throws SAXException {
		File file = new File(fileName);		
		if (!file.exists()) { 
			String bckFileName = fileName +".bck";
			if (HandleFiles.isExists(bckFileName)) {
				HandleFiles.copy(bckFileName, fileName, true);
				file = new File(fileName);
			}
		
			if (!file.exists()) {
			file = createDefaultPolicyFile(fileName);
			}
		}
		
		if	(file.exists()) {
			JDocument doc = new JDocument(file);
			doc.read(this);		
		}
	}
	
    
  /**
   * Resets the list and the open handler so the parse fills a fresh list; importPolicyManagement
   * keeps the old reference for rollback.
   */
  private void init(TempFile file) throws SAXException {
	  vecOfRules  = new Vector <Rule>(10);
	  _current = null;
		JDocument doc = new JDocument(file);
		doc.read(this);		
	}
	
	
  	public void set(String name, String value) throws SAXException {
  		if (_current != null) {
  			_current.set(name, value);
  		}	
  	}

  	public void set(String name, Hashtable attrs) throws SAXException {
  		if (_current != null) { 
  			_current.set(name, attrs);
  		}
  	}

  	/**
  	 * A "Rule" tag starts a new Rule only when none is open, and tags outside a Rule are ignored.
  	 * The new Rule also receives its own start tag.
  	 */
  	public void start(String name) throws SAXException {		
		if (_current == null) {
			if (name.equals("Rule")) {
				_rule = new Rule();			
				_current = _rule;
			}
		}
		
		if (_current !=null) {
			_current.start(name);
		}	
  	}

  	/**
  	 * _current is cleared before forwarding, so a Rule never receives its own end("Rule") call.
  	 */
  	public void end(String name, boolean bFinished) throws SAXException {
  		if (name.equals("Rule")) {			
			vecOfRules.add(_rule);
			_current = null;
		}
  		
  		if (_current != null) {
  			_current.end(name, bFinished);
  		}		
  	}
  	
  	public void startDoc() throws SAXException {}

  	public void endDoc() throws SAXException {}

  	public Object getSearchResult() {
  		return null;
  	}

  	public String getTagName() {
  		return null;
  	}
	
	Vector <Rule> getAllRules(){
		return vecOfRules;
	}
	
	protected SmartString toSmartStringXml()  {
		XMLBuilder xb = new XMLBuilder();
		xb.addElement("PolicyManagementList", false);
		for (int i=0; i<vecOfRules.size(); i++){
			xb.addNode(vecOfRules.get(i).toXml());
		}
		xb.close();
		return xb.toSmartString();
	}
	
	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	protected Rule getRule(int order) {
		Rule rule; 
		try {
			rule = vecOfRules.get(order); 
			return rule;
		} catch (IndexOutOfBoundsException ioutex) {
			return null;			
		}		
	}
	
	
	/**
	 * The rule's order must lie between 0 and the current size; otherwise Vector.add throws.
	 */
	protected synchronized void addRule(Rule rule){
		vecOfRules.add((int)rule.getOrder(), rule);
		Vector<Rule> removedRules = removeOlderRules();
		if (removedRules.size() <= 0) {
			updateRuleOrder();
		}
		save();
	}
	
	protected synchronized void setRule(short order, Rule rule) {
		vecOfRules.set(order, rule);
		Vector<Rule> removedRules = removeOlderRules();
		if (removedRules.size() <= 0) {
			updateRuleOrder();
		}
		save();
	}
	
	
	/**
	 * Writes the main file and the backup independently, so a failure on one does not skip the
	 * other. Failures are only logged.
	 */
	protected synchronized void save() {
		String pmFileName = _policyManagementDir + POLICY_MANAGEMENT_FILE_NAME + POLICY_MANAGEMENT_FILE_EXT;
		String xmlString = toSmartStringXml().toString();
		try {
		if (!HandleFiles.writeToFile(pmFileName, xmlString, false, false)) {	
			Logger.ERROR("Unable to write data to "+pmFileName);
			}
		} catch (Exception e) {
			Logger.ERROR("Unable to write data to "+pmFileName, e);
		}
		
		try {
			if (!HandleFiles.writeToFile(pmFileName+".bck", xmlString, false, false)) {								
				Logger.ERROR("Unable to write data to "+pmFileName +".bck");
				}
			} catch (Exception e) {
				Logger.ERROR("Unable to write data to "+ pmFileName + ".bck", e);				
			}		
	}
	
	protected synchronized void updateRuleOrder() {		
		for (short i = 0; i < vecOfRules.size(); i++) {
			Rule rule = vecOfRules.get(i);			
			rule.setOrder(i);						
		}
	}
	
	
	/**
	 * orderList holds underscore-separated pairs: the target position, then the current index,
	 * with a negative index meaning delete. For rules [A,B] and "0_1_1_0", the null-filled copy
	 * becomes [B,null] and then [B,A], with orders 0 and 1. An odd token count throws inside the
	 * loop, is logged, and leaves vecOfRules unchanged, because it is assigned only after the
	 * loop.
	 */
	protected synchronized void updateRuleOrder(String orderList) {
		try {
			boolean isDeleted = false;
			StringTokenizer st =new StringTokenizer(orderList,"_",false);
			Vector<Rule> newVecOfRules = new Vector<Rule>(vecOfRules.size());
			newVecOfRules.setSize(vecOfRules.size());
			
			while(st.hasMoreElements()){
			short oldIndex = Short.parseShort(st.nextToken());
			short newIndex = Short.parseShort(st.nextToken());
			if (newIndex > -1) {   // for not deleted item
				newVecOfRules.remove(oldIndex);
				Rule rule = vecOfRules.get(newIndex);
				rule.setOrder(oldIndex);
				if (oldIndex >= newVecOfRules.size()) {
					newVecOfRules.add(rule);
				} else {
					newVecOfRules.add(oldIndex, rule);
				}
			}			
			
			}
			vecOfRules = newVecOfRules;
			// Slots left null belong to deleted rules. The loop walks backward so removals do not
			// shift indexes it has yet to visit.
			for (int i=vecOfRules.size()-1 ; i >= 0; i--) {
				if (vecOfRules.get(i) == null) {
					vecOfRules.remove(i);
					isDeleted = true;
				}
			}
			
			// Renumbers only when deletions left gaps and expiry did not already renumber.
			Vector<Rule> removedRules = removeOlderRules();
			if (removedRules.size() <= 0) {
				if (isDeleted) {
					updateRuleOrder();
				}
			}
		} catch (StringIndexOutOfBoundsException e){			
			Logger.ERROR("ERROR parsing, the following string from UI. the string list:" + orderList);		
		} catch (Exception ex){			
			Logger.ERROR("fail to update order of the rules");
		}
		
		
	}
	
	
	/**
	 * On any failure the previous list is restored, but the file is not rewritten.
	 */
	protected synchronized boolean importPolicyManagement(TempFile file) {
		boolean success = true;
		Vector <Rule> rulesBackup = vecOfRules;
		try {	
			init(file);
			save();
		} catch (SAXException e) {
			Logger.ERROR("Failed to import Policy Management, the XML structure is invalid", e);			
			success = false;
		} catch (Exception te) {
			Logger.ERROR("Failed to import Policy Management", te);
			success = false;
		}
		
		if (!success) {		
			vecOfRules = rulesBackup;
		}
		
		return success;
	}
	
	
	protected int getNumberOfRules() {
		return vecOfRules.size(); 
	}
	
		
	/**
	 * Walks backward so removals do not skip entries. It renumbers itself when anything was
	 * removed, and callers use the returned list to avoid a second renumber.
	 */
	private synchronized Vector <Rule> removeOlderRules(){
		Vector <Rule> removedRules = new Vector <Rule>(5);
		for (int i=vecOfRules.size()-1; i >=0 ; i--) {
			Rule rule = vecOfRules.get(i);
			if (rule.isRuleLifeTimeFramePass(_daysToKeepRule)) {
				removedRules.add(rule);
				vecOfRules.remove(i);
			}
		}
		
		if (removedRules.size() > 0) {
			updateRuleOrder();
		}
		return removedRules;
	}
	
	
	/**
	 * Runs only when the DTD file exists. An invalid main file is copied to ".corrupt" and
	 * deleted, and then the backup is checked and deleted if it is also invalid. This leaves init
	 * to restore from the backup or create the default file. Returns the name of the last invalid
	 * file, or "" when nothing failed.
	 */
	public static String checkValidityOfXMLFile() {	
		boolean isValid = true;
		String corruptedFileName = "";
		String path = SiteManager.getPathForSiteData() + IPolicyConstant.c_POLICY_MANAGEMENT_DIR_NAME;	
		String errStr = "";
		
		if (HandleFiles.isExists(path + POLICY_MANAGEMENT_FILE_NAME + ".dtd")) {			
			isValid = Tools.isValidXML(path + POLICY_MANAGEMENT_FILE_NAME + POLICY_MANAGEMENT_FILE_EXT,
					path ,POLICY_MANAGEMENT_FILE_NAME + ".dtd", "PolicyManagementList");
			if (!isValid) {
				corruptedFileName = POLICY_MANAGEMENT_FILE_NAME + POLICY_MANAGEMENT_FILE_EXT;
				File corruptedPolicyXmlFile = new File(path+corruptedFileName);	
				if (corruptedPolicyXmlFile.exists()) {
					HandleFiles.copy(corruptedPolicyXmlFile.getAbsolutePath(), 
							corruptedPolicyXmlFile.getAbsolutePath() + ".corrupt", true);
				}
				errStr = "The file " + corruptedFileName + " is corrupted or not exist. The Site Server try to load the backup file";
				HandleFiles.deleteFile(path+corruptedFileName);
				
				isValid = Tools.isValidXML(path + POLICY_MANAGEMENT_FILE_NAME + POLICY_MANAGEMENT_FILE_EXT + ".bck",
						path, POLICY_MANAGEMENT_FILE_NAME + ".dtd", "PolicyManagementList");
				if (!isValid) {
					errStr = "The security files are corrupted or not exist. The Site Server try to load without security policy rules.";
					corruptedFileName = POLICY_MANAGEMENT_FILE_NAME + POLICY_MANAGEMENT_FILE_EXT + ".bck";
					HandleFiles.deleteFile(path + corruptedFileName);
				}				
			}
		} 				
		
		if (errStr.length() > 0) {
			System.out.println(errStr);
		}
		return corruptedFileName;
	}
	
	
	/**
	 * Creates a file holding a list with one rule at order 0.
	 */
	private File createDefaultPolicyFile(String fileName) {
		String ruleXML = "<PolicyManagementList>" +
							"<Rule order=\"0\">" +
								"<FD/>" +
								"<TD/>" +
								"<LastUpdate>" +
									"<D V=\"20020917 13:09:04\" Z=\"2\"/>" +
									"<UserName>admin</UserName>" +
								"</LastUpdate>" +
								"<Action ID=\"0\" permission=\"1\"/>" +
								"<FieldMatchingList>" +
									"<FieldMatching ID=\"6\" value=\"Remote\"/>" +
								"</FieldMatchingList>" +									
							"</Rule>" +
						"</PolicyManagementList>";
		
		return HandleFiles.createFile(fileName, ruleXML, true);
	}
	

}
