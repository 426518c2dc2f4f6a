package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.propertiesknowledge.PropData;
import com.weltetra.domain.propertiesknowledge.PropKnowledge;
import com.weltetra.domain.propertiesknowledge.PropertyFacade;
import com.weltetra.domain.propertiesknowledge.PropertyFacadeFactory;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

public class ViolationDataCollection implements IClassHandler {

	/**
	 * Keys are InnerObj instances compared by identity; values are HandleEventProperties, which
	 * other methods read as Vector.
	 */
	private Hashtable _htOfResults = new Hashtable(5);
	private TempFile _dataCollectionFile;
	private Vector _vecOfResult = new Vector();
	/**
	 * Set by the first P element and never reset, so D elements before any P are ignored for time.
	 */
	private boolean _needTime = false;
	private boolean _isFtpObject = false;
	private int _objType;
	
	private InnerProperty _ip;
	private IndexEntity _ie;
	private AnalysisViolationEntity _av;

	
	private final String c_END_OBJ_TAG = "</OBJ>";
	private final String c_START_OBJ_LIST_TAG = "<OBJL>";
	private final String c_END_OBJ_LIST_TAG = "</OBJL>";
	
	private final String c_START_DOBJL_LIST_TAG = "<DOBJL>";
	private final String c_END_DOBJL_LIST_TAG = "</DOBJL>";
	
	private final String c_START_VOBJL_LIST_TAG = "<VOBJL>";
	private final String c_END_VOBJL_LIST_TAG = "</VOBJL>";
	
	public ViolationDataCollection(TempFile dataCollection) {
		_dataCollectionFile = dataCollection;		
	}

	public void startDoc() throws org.xml.sax.SAXException {
		
	}

	public void endDoc() throws org.xml.sax.SAXException {
		
	}

	public void start(String name) throws org.xml.sax.SAXException {		
		if (name.equalsIgnoreCase("P")) {
			// Each P starts a new property carrying the type from the latest PRL element.
			_ip = new InnerProperty(_objType, _isFtpObject);
			_needTime = true;
		}
	}

	public void end(String name, boolean bFinished) throws org.xml.sax.SAXException {
				
		if (name.equalsIgnoreCase("I")){
			_ip.addIndex(_ie);
		} else if (name.equalsIgnoreCase("P")) {
			// saveValue runs before the property is queued, after all its children have been read.
			_ip.saveValue();
			_vecOfResult.add(_ip);			
		} else if (name.equalsIgnoreCase("AV")) {			
			_ip.addAnalysisViolation(_av);
		}
	}

	public void set(String name, String value) throws org.xml.sax.SAXException {
		if (name.equalsIgnoreCase("PV")) {
			_ip.setValue(value);
		} else if (name.equalsIgnoreCase("V")) {
			_ie.setValue(value);
		} else if (name.equalsIgnoreCase("SS")) {			
			_av.setDescription(value);
		}
	}

	public Object getSearchResult() {
		return null;
	}

	public String getTagName() {
		return null;
	}

	public void set(String name, Hashtable attrs) throws org.xml.sax.SAXException {
		
		if (name.equalsIgnoreCase("P")) {
			// A missing or non-numeric PID makes Integer.parseInt throw NumberFormatException and
			// stops the read.
			String pid = (String)attrs.get("PID");
			_ip.setId(Integer.parseInt(pid));			
		} else if (name.equalsIgnoreCase("D") && _needTime) {
			createExplicitTime(name,attrs);
		} else if (name.equalsIgnoreCase("I")) {
			
			String indexId = (String)attrs.get("ID");
			String orderNum = (String)attrs.get("ON");
			// The index name starts empty and is filled in by the second lookup in
			// handleProperties.
			_ie = new IndexEntity(Integer.parseInt(indexId),"",orderNum);			
		} else if (name.equalsIgnoreCase("AV")) {
						
			String arId = (String)attrs.get("ID");
			String severity = (String)attrs.get("SE");
			_av = new AnalysisViolationEntity(Integer.parseInt(arId),severity);
			
		} else if (name.equalsIgnoreCase("PRL")) {
						
			_objType = Integer.parseInt((String)attrs.get("T"));
			// The raw T text is compared to the FTP type constant, while the same text is also
			// parsed as the object type.
			_isFtpObject = (((String)attrs.get("T")).equals(DataCollectionBodyResult.c_FTP_TYPE));
		}
		
		
	}

	/**
	 * Reading, name lookup and serialization must run in this order, since toXML only writes
	 * objects that handleProperties placed in _htOfResults.
	 */
	public SmartString generate(String i_plid) throws org.xml.sax.SAXException {		
		JDocument doc = new JDocument(_dataCollectionFile);
		doc.read(this);
		handleProperties(i_plid);
		return toXML();
	}
	
	/**
	 * Rebuilds the D element with its attributes as an XML string and parses that with DateParser;
	 * a parse failure is logged and rethrown as SAXException, which ends the read.
	 */
	private void createExplicitTime(String name, Hashtable attrs) throws org.xml.sax.SAXException {
		
		DateParser dp = DateParser.getInstance();
		XMLBuilder xb = new XMLBuilder();
		xb.addElement(name, attrs,true);
		try {
			_ip.setExplicitTime(dp.tolong(xb.toString()));
		} catch (Exception e) {
			Logger.ERROR("Failed to create explicit time", e);
			throw new SAXException( e.toString());
		}
		
	}
	
	/**
	 * If the facade cannot be obtained or the first lookup throws, the method logs and returns,
	 * leaving _htOfResults empty so toXML writes empty lists. Properties with no knowledge, or
	 * empty knowledge, are left out of the output.
	 */
	private void handleProperties(String i_plid) {
		
		InnerProperty prop = null;
		Vector vecOfPropId = getVecOfPropId();
		Map<Integer , PropKnowledge> ht = new HashMap<Integer, PropKnowledge>();
		PropertyFacade propertFacade;
		try {
			propertFacade = PropertyFacadeFactory.getInstance();
			ht = propertFacade.getOriginalProperties(i_plid, vecOfPropId);
		} catch(Exception e) {
			Logger.ERROR("Faled to get Propert Facade.",e);
			return;
		}

		for (int i  = 0; i < _vecOfResult.size(); i++) {
		
			prop = (InnerProperty)_vecOfResult.get(i);
			PropKnowledge propK = ht.get(new Integer(prop.getId()));
		
			if (propK != null && !propK.isEmpty()){
			
				PropData propData = propK.getPropData();
				prop.setName(propData.get_propName());
				prop.setViolations(propK.getArList());
				saveProp(prop,propData);
				
			}
		}
		
		// The id vector is reused for the second lookup, this time holding index ids.
		vecOfPropId.clear();
		
		IndexEntity ie = null;
		Set set = _htOfResults.keySet();	
		Iterator iter = set.iterator();
		
		while (iter.hasNext()){
			InnerObj inner = (InnerObj)iter.next();		  
		
			//Collect the index ids of the first property of each object
			Vector vec = (Vector)_htOfResults.get(inner);			
			
			// Only the first property of each object supplies index ids, but the names found are
			// then applied to the indexes of every property of that object.
			prop = (InnerProperty)vec.firstElement();
			Vector vecOfIndexes = prop.getIndex();
			for (int j = 0; j < vecOfIndexes.size(); j++) {
			
				ie = (IndexEntity)vecOfIndexes.get(j);
				vecOfPropId.add(new Integer(ie.getId()));
			}						
		}

		// This second lookup is outside the try block, so anything it throws reaches generate's
		// caller.
		ht = propertFacade.getOriginalProperties(i_plid,vecOfPropId);
			
		iter = set.iterator();
		
		while (iter.hasNext()){
			InnerObj inner = (InnerObj)iter.next();		  
		
			Vector vecOfProp = (Vector)_htOfResults.get(inner);
			for (int i = 0; i  < vecOfProp.size(); i++) {
		
				prop = (InnerProperty)vecOfProp.get(i);
			
				Vector vecOfIndexes = prop.getIndex();
				for (int j = 0; j < vecOfIndexes.size(); j++) {
			
					ie = (IndexEntity)vecOfIndexes.get(j);
			
					PropKnowledge propK = ht.get(new Integer(ie.getId()));		
				
					if (propK != null && !propK.isEmpty()){
						
						PropData propData = propK.getPropData() ;
						
						 ie.setName(propData.get_propName());
					}
				}
			}
		}
		
		checkEventObjects();
	}
	
	/**
	 * Searches the objects linearly by object id; a property joins the first object with that id,
	 * otherwise a new object is made with the property's type.
	 */
	private void saveProp(InnerProperty prop,PropData propData){
				
		boolean found = false;
		InnerObj key = null;
		int id = propData.get_objId();
		Set set = _htOfResults.keySet();	
		Iterator iter = set.iterator();
		while ((iter.hasNext()) && (!found)){		
			 key = (InnerObj)iter.next();		  
		
			if (key._objId == id) {			
		
				HandleEventProperties vec = (HandleEventProperties)_htOfResults.get(key);
				if (vec != null){
					vec.add(prop);				
					found = true;
				}
			}
		}
		
		if (!found){
			key = new InnerObj(propData.get_objName(),propData.get_objId(),prop.getPropType());
			
			HandleEventProperties vec = new HandleEventProperties(prop.getPropType());
			vec.add(prop);
			_htOfResults.put(key,vec);			
		}
		
		// Runs for both a found and a new object, so each saved property adds its violation counts
		// to its object's totals.
		key.update(prop.getNumOfViolationArray());
	}
	
	/**
	 * Only objects of type 2 get a property count from check(); all other objects report PropNum
	 * 0.
	 */
	private void checkEventObjects(){
		
		InnerObj key = null;
		Set set = _htOfResults.keySet();	
		Iterator iter = set.iterator();
		while (iter.hasNext()){
			
			key = (InnerObj)iter.next();
			if (key._type == Integer.parseInt("2")) {
		
				HandleEventProperties vec = (HandleEventProperties)_htOfResults.get(key);
				key._numOfProp = vec.check();
			} 
		}
	}
	
	/**
	 * For objects A with no violated property and B with one, the result is OBJL, DOBJL, A with
	 * all its properties, B with all its properties, end DOBJL, VOBJL, B with only the violated
	 * one, end VOBJL, end OBJL. Object order follows Hashtable iteration, not insertion order.
	 */
	private SmartString toXML() {
		
		SmartString result = new SmartString(c_START_OBJ_LIST_TAG + c_START_DOBJL_LIST_TAG);
		SmartString violationStr = new SmartString(c_END_DOBJL_LIST_TAG + c_START_VOBJL_LIST_TAG);
		Set set = _htOfResults.keySet();	
		Iterator iter = set.iterator();
		while (iter.hasNext()){
			StringBuffer sb = new StringBuffer(); 
			InnerObj key = (InnerObj)iter.next();		  
		
			result.append(key.toString());
		
			Vector vec = (Vector)_htOfResults.get(key);
			for (int i = 0; i  < vec.size(); i++) {
		
				InnerProperty ip = (InnerProperty)vec.get(i);
				result.append(ip.toXmlForVDC(false));
				
				if (ip.isViolated()){
					sb.append(ip.toXmlForVDC(true));
				}
			}
		
			result.append(c_END_OBJ_TAG);
			
			if (sb.length() > 0){
				
				violationStr.append(key.toString());
				violationStr.append(sb);
				violationStr.append(c_END_OBJ_TAG);
			}
		}
		
		result.append(violationStr);
		result.append(c_END_VOBJL_LIST_TAG);
		result.append(c_END_OBJ_LIST_TAG);
		
		return result;
	}
	
	/**
	 * Returns each property id once, in first-seen order, by checking the list before adding.
	 */
	private Vector getVecOfPropId()
	{
		Vector vecOfPropId = new Vector();
		InnerProperty prop = null;
		for (int i = 0; i  < _vecOfResult.size(); i++) {
		
			prop = (InnerProperty)_vecOfResult.get(i);
			Integer PropId = new Integer(prop.getId());
			if (!vecOfPropId.contains(PropId))
			{
				vecOfPropId.add(PropId);
				
			}
		}
		return vecOfPropId;	
	}
	
	private class InnerObj
	{
		private String _objName;
		private int _objId;
		/**
		 * Slot 0 is never added to and never written out; slots 1 to 4 become INFO, WARNING, ERROR
		 * and CRITICAL.
		 */
		private int[] _totalViolations = {0/*Notified*/,0/*Info*/,0/*Warn*/,0/*Error*/,0/*Critical*/};	
		private int _type;
		private int _numOfProp;
				
		private InnerObj(String objName,int objid,int type)	{
				
			_objName = objName;
			_objId = objid;
			_type = type;
		}
		
		
		/**
		 * Writes only the OBJ element with its attributes; toXML appends the matching end tag
		 * after the properties.
		 */
		public String toString(){
			
			XMLBuilder builder = new XMLBuilder();		
			Hashtable params = new Hashtable(4);
			params.put("N",_objName);
			params.put("T",String.valueOf(_type));
			params.put("PropNum",String.valueOf(_numOfProp));
			
			params.put("INFO",String.valueOf(_totalViolations[1]));
			params.put("WARNING",String.valueOf(_totalViolations[2]));
			params.put("ERROR",String.valueOf(_totalViolations[3]));
			params.put("CRITICAL",String.valueOf(_totalViolations[4]));
			
			builder.addElement("OBJ",params,false);
			return builder.toString();
		}
		
		private void update(int[] violations) {
			
			// Starting at 1 skips slot 0; for example [1,2,0,1,0] adds 2 to INFO and 1 to ERROR,
			// and an array longer than five throws ArrayIndexOutOfBoundsException.
			for (int i = 1; i < violations.length; i++){
				_totalViolations[i] += violations[i]; 
			}
		}
		
	}
}
