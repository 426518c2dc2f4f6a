package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.IndexEntity;
import com.weltetra.common.InstanceEntity;
import com.weltetra.common.ObjectInstance;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.ProtocolStatus;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.Tools;
import com.weltetra.domain.action.ActionsHandler;
import com.weltetra.domain.alarm.NotViolatedInstance;
import com.weltetra.domain.alarm.correlation.CorrSessionForKnowledge;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.data.lastvalue.DBIndex;
import com.weltetra.domain.collection.data.lastvalue.ILVConstants;
import com.weltetra.domain.collection.data.lastvalue.LVInstance;
import com.weltetra.domain.collection.data.lastvalue.LVProperty;
import com.weltetra.domain.collection.data.lastvalue.LastValueDB;
import com.weltetra.domain.collection.data.lastvalue.LastValueDBFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.logger.Logger;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ARHandler {
    private static final int c_INVALID_PROP = 810;

    private ActionsHandler _actionHandler  = null;

    private ProtocolStatus _proStat = null;

    private String _plid      = null;

    private String _sn        = null;

    private String _full_sn   = null;

    private int _objId = -1;

    private long    _cacheID      = -1;

    private Map <Integer, LocalPropKnowledge> _propsKnowledge = null;
    
    private LVInstance _lvInst = null;

    private LastValueDB _lvdb = null;

    private PropertyFacade _propertyFacade = null;

    private CorrSessionForKnowledge _corltSession = null;
    
    public ARHandler (ActionsHandler i_actionRules,String i_plid,
                      String i_sn, ProtocolStatus i_proStat, long uniqueReqId)
                                   throws Exception {

        if ((i_actionRules == null)|| (i_plid == null)){
            throw new Exception(
                    "invalid initializers to ARHandler");
        }
        _actionHandler = i_actionRules;
        _proStat       = i_proStat;
        _plid          = i_plid;

        if (i_sn != null){
            _sn       = DeviceSN.trunkPLID(i_sn);
        }else{
            _sn       = null;
        }

        _full_sn = i_sn;
        _propertyFacade = PropertyFacadeFactory.getInstance();
        _lvdb = LastValueDBFactory.getDB(i_plid);
        if (_lvdb != null){
            _cacheID = _lvdb.openDBConnection();
        }
        _corltSession = CorrelationHandler.getInstance()
                           .getCorrelationSessionForKnowledge(uniqueReqId, i_sn);
    }

    private void buildARsList(ObjectInstance i_inst, boolean firstInst){
        Vector props = i_inst.getPropList();
        int len = props.size();

        if (_propsKnowledge == null){
            _propsKnowledge = new Hashtable <Integer, LocalPropKnowledge>(
                                              mapHashCapacity(len + i_inst.getNumOfIndexes()));
        }
        Vector vecPropsIds = new Vector((len +1));

        PropertyEntity propEnt = null;
        for (int i=0; i<len; i++){
            try{
                propEnt = (PropertyEntity)props.elementAt(i);
                Integer propID = new Integer(propEnt.getId());
                if (!_propsKnowledge.containsKey(propID)){         
                    vecPropsIds.addElement(propID);
                }
             }catch(Exception ex){
                 Logger.ERROR("Invalid Property Entity.", ex);
                 continue;
             }
         }

        try{
        	if(firstInst){
        		Hashtable indexes = i_inst.getInstanceId().get_indexList();
        		if(indexes != null && indexes.size() > 0){
        			vecPropsIds.addAll(indexes.keySet());
        		}
        	}
        	if(vecPropsIds.size() > 0){
        		_propsKnowledge.putAll(_propertyFacade.getPropertiesForDevice(_plid, _full_sn, vecPropsIds));
        	}
        	buildLV(props);
        }catch (Exception ex){
            Logger.ERROR("Failed to retrieve the AR list from the DB.",ex);
        }
    }

    private void setNames( ObjectInstance i_inst){
    	InstanceEntity instE = i_inst.getInstanceId();
        LocalPropKnowledge propK   = null;
        String             name   = null;

        if (instE.hasIndexes()){
        	try{
                Hashtable indexList = instE.get_indexList();
                Iterator itr = indexList.keySet().iterator();
                while(itr.hasNext()){
                	Integer indexId = (Integer) itr.next();
                	IndexEntity curIndex = (IndexEntity) indexList.get(indexId); 
                	propK =
                    _propsKnowledge.get(indexId);
                	if (propK == null || propK.isEmpty()){
                		continue;
                	}
                	name   = propK.getPropData().get_propName();
                	if (name != null){
                		curIndex.setName(name);
                	}
                }
             }catch(RuntimeException e){
            	 Logger.ERROR("Failed to update the indexes names", e);
             }                			
        }
        int len = i_inst.propNum();
        PropertyEntity propEnt = null;
        Integer propId = null;
        for (int i=0; i<len; i++){
            try{
                propEnt = i_inst.getProp(i);
                propId = new Integer(propEnt.getId());
                propK = 
                _propsKnowledge.get(propId);
                if (propK == null || propK.isEmpty()){
                    continue;
                }
                name   = propK.getPropData().get_propName();
                if (name != null){
                	propEnt.setName(name);
                }

             }catch(Exception ex){
                 Logger.ERROR("Faile to set the name for property" +
                		 		   (	 (propId != null) ? 
                		 		   ": " + propId.toString() : 
                		 		   ".") , ex);
             }
        }
        if (propK != null && !propK.isEmpty()){
            name   = propK.getPropData().get_objName();
            if (name != null){
            	instE.set_objName(name);
            }
        }
    }

    private boolean isEventsObject(ObjectInstance i_inst){
        Vector props = i_inst.getPropList();
        PropertyEntity propEnt = (PropertyEntity)props.firstElement();
        return propEnt.isEvent();
    }

    private LVProperty getLastValue(Integer propID){
        if (_lvInst == null){
            return null;
        }else{
            return _lvInst.getProperty(propID);
        }
    }

    private short getPropDataType(Integer propID){
        LocalPropKnowledge propKnowledge = _propsKnowledge.get(propID);
        if (propKnowledge == null){
            return -1;
        }else{
            return propKnowledge.getPropData().get_dataTypeId();
        }
    }

    @Override
    protected void finalize(){

    }

    public  void finish(){
        _corltSession = null;
    	if (_lvdb != null){
            _lvdb.finishEvent(_cacheID);
            _lvdb.closeDBConnection(_cacheID);
        }
        _lvdb = null;
        _actionHandler = null;
        _propertyFacade = null;
        _propsKnowledge = null;
        _lvInst = null;

    }

    private DBIndex buildDBIndex(PropertyEntity prop) throws SiteException{

        int objID = prop.getObjId();
        Vector indList = prop.getIndex();

        return new DBIndex(_plid, _sn, objID, indList);
    }

    public void finishObject(){
    	if(_corltSession.isConnEstablished()){
    		_corltSession.execAndCommitSession();
    	}
    	if (_lvdb != null){
             _lvdb.finishEvent(_cacheID);
    	}
    }

    private void setNotToSaveProps(ObjectInstance i_inst){
        int len = i_inst.propNum();
        PropertyEntity propEnt = null;
        for (int i=0; i<len; i++){
            try{
                propEnt = i_inst.getProp(i);              
                propEnt.setKeepResult(false);//Don't save the event
             }catch(Exception ex){
                 Logger.ERROR("Invalid Property entity", ex);
             }
        }
    }
    
    private boolean isValTypeMismatch( SmartString i_val,  short i_dataType){
        boolean bRez = false;
        try{
            switch (i_dataType){
                case 1:
                	bRez = (i_val.length() > 255);
                break;
                case 2:
                    bRez = (!Tools.isIP(i_val.toString()));
                break;
                case 3:
                break;
                case 4:
                    Long.parseLong(i_val.toString());
                break;
                case 5:
                    Double.parseDouble(i_val.toString());
                break;
                case 7:
                    bRez = (!i_val.equalsIgnoreCase(Boolean.TRUE.toString()) &&
                            !i_val.equalsIgnoreCase(Boolean.FALSE.toString()));
                break;
                case 8:
                	int unsignedByte = Integer.parseInt(i_val.toString());
                	bRez = (unsignedByte < 0) || (unsignedByte > 0xFF);                	
                break;
                default:
                    bRez =true;
            }
        }catch(Exception ex){
            bRez = true;
        }

        return bRez;
    }

    private boolean addPropToLV(PropertyEntity i_prop, Integer propID, boolean bEvent){
    	boolean bState = true;

    	try{
            if (_lvInst == null){
                DBIndex dbInd = buildDBIndex(i_prop);
                _lvInst = new LVInstance(dbInd);
            }
              long time = i_prop.getExplicitTime();
              short dt = 4;
              if (! bEvent){
            	  dt = getPropDataType(propID);
              }              
              SmartString val =  i_prop.getValue();
              if (val != null){
            	  LVProperty lvp = new LVProperty(i_prop.getId(), time, dt, val.toString());
            	  _lvInst.addProperty(lvp);
              }else{
            	  Logger.ERROR("Null value for LVProperty ID:" + i_prop.getId()+'.');
              }
        }catch(Exception ex){
        	bState = false;
        }
    	return bState;
    }

    private void buildLV(Vector i_props){
    	final boolean EVENT_PROP = true;
        int len = i_props.size();
        Integer propID = null;
        PropertyEntity propEnt = null;
        for (int i=0; i<len; i++){
            try{
                propEnt = (PropertyEntity)i_props.elementAt(i);
                propID = new Integer(propEnt.getId());
                if (isLVRequiered(propID)){
                	if (!addPropToLV(propEnt, propID, !EVENT_PROP)){
                		Logger.ERROR("Failed to build the LVProperty for property ID="+
               		                 propID.toString() + '.');
                	}
	            }
            }catch(Exception ex){
                Logger.ERROR("Invalid Property Entity.", ex);
            }
         }
        if ((propEnt != null)&&
        		(propEnt.isEvent() && (_lvInst == null
        		|| _lvInst.isEmpty()))){
        	 addPropToLV(propEnt, propID, EVENT_PROP);
        }
    }

    private boolean isLVRequiered(Integer propID){
        LocalPropKnowledge propKnowledge = _propsKnowledge.get(propID);
        return propKnowledge.isForLV();
    }

    private void addMismatchToStatus(PropertyEntity i_prop, PropData i_propDat,	int i_crId, 
    								 String i_crName){
        try{
          	 SmartString val = i_prop.getValue();
          	 if (val == null){
          		 val = new SmartString("Null");
          	 }
          	 StringBuilder buf = new StringBuilder(50);       //estimate ~50 chars for the strings: " value: ",
          	 String propName = i_prop.get_name();    //" is inconsistent with its data type: "
          	 String propDT = i_propDat.propDataTypeToString();
          	 buf.append(propName);
          	 buf.append(" value: ");
          	 int valLen = 2000 -
          				  (buf.length() + 36 + propDT.length());
          	 if (valLen < 1){
          			valLen = 1;
          	 }
          	 if (val.length() > valLen){
          		buf.append(val.substring(0, valLen));
          		buf.append("...");
          	 }else{
          		buf.append(val.toString());
          	 }
          	 buf.append(" is inconsistent with its data type: ");
          	buf.append(propDT);
         	 _proStat.addStatus(i_propDat.get_objId(),i_crId, i_crName,
         			 			String.valueOf(i_prop.getId()), '\u000b',
         			 			buf.toString());
         	 _proStat.setStatus('\u0004', "");
         	 Logger.ERROR(buf.toString());
       }catch (Exception ex){
       	Logger.ERROR("Failure in adding the violation to the property.",ex);
       }
    }

    private int activateARs(ObjectInstance i_inst){
        int lenP = i_inst.propNum();
        PropertyEntity  propEnt = null;
        int retCode = 0;
        boolean bVioOnProp = false;
        for (int i=0; i<lenP; i++){
            retCode = 0;
            try{
                propEnt = i_inst.getProp(i);
                
                Integer propID = new Integer(propEnt.getId());
                LocalPropKnowledge propK =
                    _propsKnowledge.get(propID);
                if (propK == null || propK.isEmpty()){
                    continue;
                }
                PropData propDat = propK.getPropData();

                SmartString curVal  = propEnt.getValue();
                if (isValTypeMismatch(curVal, propDat.get_dataTypeId())){
                	addMismatchToStatus(propEnt, propDat, i_inst.getInstanceId().get_crID(),
							 			i_inst.getInstanceId().get_crName());
                	continue;
                }

                Vector<AREntity> vARsList = propK.getAROriginalList();
                int lenAR = vARsList.size();

                if (lenAR == 0){
                    continue;
                }
                LVProperty lastVal = getLastValue(propID);
                bVioOnProp = false;
                Vector vVioActions = null;
               
                for (int j=0; j<lenAR; j++){
                	AREntity ar = vARsList.get(j);
                    retCode = propK.activateAnalysisRule(ar, 
                                  i_inst.getInstanceId(), propEnt,
                                  lastVal);
                    String alrmId = "";
                    try{
	                    if (retCode == -1){
	                        //The threshold is violated                 	
	                    	if (ar.getSetAlarmEntity().isCorrelationNeeded()){
	                    		_corltSession.openDbConn();
	                    		if (ar.getSetAlarmEntity().getCorlType() == 2){
	                     			_corltSession.addEvent(
	                     				ar,
	                     				i_inst.getInstanceId(),
	                     				propEnt, 
	                     				true,
	                     				((lastVal != null) ? lastVal.get_value() : ""));	
	                    			ResultSet rs = _corltSession.getAlarmsForEvent(
	                    							ar.get_id(),
	                    							propEnt.getId(),
	                    							i_inst.getInstanceId());
	                    			if ((rs != null) && (rs.next()) && (rs.getShort("ALARM_STATUS") == 1)){
	                    				alrmId = rs.getString("ALARM_ID");	
	                    			}
	                     		}else{
	                    		alrmId = _corltSession.execInARowCorrelation(ar,
                    													 i_inst.getInstanceId(),
                    													 propEnt,
	                    									((lastVal != null)?lastVal.get_value():""),
                    													 true,
                    													 null);
	                    		}
	                     	}else{
	                     		alrmId = _corltSession.sendAlarmOneTimeInARow(ar,
	                     													 i_inst.getInstanceId(),
	                     													 propEnt,
	                     									((lastVal != null)?lastVal.get_value():""));
	                     	}
	                    	bVioOnProp = true;
	                        if (vVioActions == null){
	                            vVioActions = new Vector(10);
	                        }
	                        vVioActions.addAll(ar.get_actionList());
	                        propEnt.addAnalysisViolation(
                        		ar.generateViolationString(alrmId)
                        	);
	                    }else{//The value is inside the limits
	                    	_corltSession.openDbConn();
	                    	if (ar.getSetAlarmEntity().getCorlType() == 2){
	                    		_corltSession.addEvent(ar,
	                    						   i_inst.getInstanceId(),
	                    						   propEnt, 
	                    						   false,
	                    						   ((lastVal != null) ? lastVal.get_value() : ""));	
	                    	}else{
	                    		NotViolatedInstance notViolatedInstance =
	                    						new NotViolatedInstance(
	                    								ar.get_id(),
	                    								propID,
	                    								i_inst.getInstanceId()
	                    						);
	                    		_corltSession.execInARowCorrelation(ar,
	                    											 i_inst.getInstanceId(),
	                    											 propEnt,
	                    							((lastVal != null)?lastVal.get_value():""),
	                    											 false,
	                    											 notViolatedInstance);	
	                    	}
	                    }
                    }catch(Exception e){                    	
                    	Logger.ERROR("", e);
                    }                   
                }// For AR
                if (bVioOnProp){
                    _actionHandler.addActions(vVioActions, false);
                }
            }catch(Exception ex){
                Logger.ERROR("Invalid Property Entity.", ex);
                retCode = c_INVALID_PROP;
                continue;
            }
        }
        return retCode;
    }

    public final void analyze(ObjectInstance i_inst)
                                 throws ARIllegalArgumentException{
        int retCode = 0;
        // if there is no properties to analyze then just pass on the original results.
        if ((i_inst == null)|| (i_inst.propNum() == 0)){
            return;
        }
        //Check the object id:
        boolean firstInst = false;
        int objID = i_inst.getObjectId();
        if (objID != _objId){
            _objId = objID;
            _propsKnowledge = null;
            firstInst = true;
        }
        Logger.LOG("Start analyzing object ID=" + _objId + ';' +
                   i_inst.propNum() + " properties were recieved. **>>");

        buildARsList(i_inst, firstInst);
        setNames(i_inst);

        boolean bSaveProps = false;
        boolean bEvents = isEventsObject(i_inst);
        if (bEvents){
        	bSaveProps= (_lvdb != null) && _lvdb.getAndSaveEvents(_cacheID, _lvInst);
        }else{
        	if (_lvdb != null && _lvInst != null){
        		retCode = _lvdb.getAndSave(_cacheID, _lvInst);
        	}
        }
        if (retCode == ILVConstants.IO_EXCEPTION){
        	Logger.ERROR("Analysis aborted due to I/O failure in the last value DB!");
        }else if (retCode != -3){
        	if (bEvents && !bSaveProps){
        		setNotToSaveProps(i_inst);
        	}else{
        		retCode = activateARs(i_inst);
        	}
        }
        _lvInst = null;
    }
   		
    // Initial hash capacity for the expected number of keys
    private int mapHashCapacity(int keysNum){
        return (keysNum < 6) ? 7 : (int)(keysNum * 1.5);
    }
}
