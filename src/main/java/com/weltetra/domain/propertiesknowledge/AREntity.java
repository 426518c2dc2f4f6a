/*
 * Holds one analysis rule that is built from parse callbacks and then evaluated against property
 * values. start, set and end receive element names in document order: AR, Am, O, C, Dsc, A1/A2
 * with their V values, and the AL action list fill in the rule, while an open SA or CA element has
 * its events forwarded to that alarm entity until it closes. activate checks the current and last
 * values, turns the value into a rate or delta when the operand type asks for one, and passes it
 * with the arguments to the condition; a -1 result fills in the action entities. toString writes
 * the rule back as XML, and clone copies it deeply.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.InstanceEntity;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.action.ActionRuleEntity;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.ClearAlarmEntity;
import com.weltetra.domain.alarm.SetAlarmEntity;
import com.weltetra.domain.collection.data.lastvalue.LVProperty;
import com.weltetra.domain.condition.Condition;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * <code>AREntity</code> represents Analysis Rule KE entity.
 * 
 */
public class AREntity implements Cloneable
{
	/**
	 * Inclusive range of property data types the constructor accepts; for example 0 or 9 makes it
	 * throw ARConstOutOfBoundsException.
	 */
	public static final short	c_MIN_DTYPE    = 1, c_MAX_DTYPE = 8;

	/**
	 * Initial capacity of the action vectors created on AL and in clone; the vectors still grow
	 * past it.
	 */
	public static final int	  c_NUM_OF_ACTIONS	= 3;

	public static final String c_DEFAULT_ID = "0"; //$NON-NLS-1$

	/**
	 * Message IDs passed to Logger and returned by activate as failure codes; all are positive, so
	 * callers can tell them apart from 0 (success) and -1 (violation).
	 */
	private static final	int	c_MSG_RATE_FAILURE = 804,
														c_MSG_CUR_VAL_INVALID = 805,
														c_MSG_LV_INVALID = 806,
														c_MSG_LV_FIRST_TIME = 807,
														c_MSG_AR_FAILURE = 808,
														c_MSG_DELTA_FAILURE = 809;

	/**
	 * Rule ID from the AR element's ID attribute; it stays -1 until AR is parsed and is copied
	 * into alarms and actions.
	 */
	private int 	      _id              = -1;

	private String      _name = "N/A"; //$NON-NLS-1$

	/**
	 * Severity from the AR element's SE attribute, kept within 0..4 by set_IDAndSeverity.
	 */
	private short       _severity		     = -1;

	private OperandType _opType            = null;

	private Condition   _condition         = null;

	/**
	 * Arguments kept in argument-number order, created lazily by set_arg; it stays null when no A1
	 * or A2 element arrives.
	 */
	private Vector<ARArgumentWrapper>	 _argList           = null;

	private Vector      _actionList        = null; // vector of ActionRuleEntity

	/**
	 * Accumulated Dsc text; stays null until the first Dsc value.
	 */
	private StringBuffer _vDesc             = null;

	/**
	 * Set by a rate or delta operand type or by any last-value argument; _argIsLV is set only by
	 * the argument case and selects the condition's site description.
	 */
	private boolean     _lastValReq	     = false;
	private boolean     _argIsLV         = false;

	private short		_propDataType = -1;

	private String      _propName = ""; //$NON-NLS-1$

	private String      _userData = ""; //$NON-NLS-1$

	/**
	 * Number of the argument element most recently started; -1 means none yet, and set_argVal
	 * ignores V values while it holds.
	 */
	private short       _curArgNum = -1;

	/**
	 * Lets checkInput log the first-time last-value warning only once per instance.
	 */
	private	boolean	    _firstTimeLV = true;

	/**
	 * Alarm type from Am's T attribute; type 1 makes CA be skipped, and toString writes Am only
	 * for type 1 or 2.
	 */
	private short		_typeOfAlrm = -1;
	/**
	 * True while inside a CA element that is being ignored; only end's matching CA clears it.
	 */
	private	boolean		_skipCANode = false;

	/**
	 * Alarm whose SA or CA element is open; while it is non-null, set and start forward to it, and
	 * end forwards everything except SA and CA.
	 */
	private AbsAlarmEntity	_curAlarm = null;

	private SetAlarmEntity	_setAlarm = null;
	private ClearAlarmEntity	_clearAlarm = null;

	//------------------------ Class constructors
	public AREntity(String propName, short propDatType) throws ARConstOutOfBoundsException
	{
		// A null name is stored as empty, so condition creation and log messages receive a string.
		if (propName == null)
			propName = ""; //$NON-NLS-1$
		_propName = propName;

		if (propDatType < c_MIN_DTYPE || propDatType > c_MAX_DTYPE)
			throw new ARConstOutOfBoundsException();

		_propDataType = propDatType;
	}

	public boolean isLVRequired()
	{
		return _lastValReq;
	}
	public Condition get_condition()
	{
		return _condition;
	}

	public OperandType get_opType()
	{
		return _opType;
	}

	//-------------------------------- Parsining AR section --------------------------------

	public void set(String i_name, String i_value) throws SAXException
	{
		try
		{
		if (!_skipCANode)
		{
		// Forwarding comes first, so child elements of an alarm that share names such as N or V do
		// not overwrite rule fields.
		if (_curAlarm != null)
		{
			_curAlarm.set(i_name,i_value);
			return;
		}

		if (i_name.equalsIgnoreCase("O"))
		{
			set_opType(i_value);
			return;
		}
		if (i_name.equalsIgnoreCase("C"))
		{
			set_condition(i_value);
			return;
		}
		if (i_name.equalsIgnoreCase("Dsc"))
		{
			set_vDesc(i_value);
			return;
		}
		if (i_name.equalsIgnoreCase("V"))
		{
			set_argVal(i_value);
			return;
		}
		if (i_name.equalsIgnoreCase("UD"))
		{
			_userData = i_value;
			return;
		}
		// Names matching none of the branches are ignored.
		if (i_name.equalsIgnoreCase("N"))
			_name = i_value;
		}
		}
		catch (Exception ex)
		{
			// Any failure, such as a non-numeric O or C value, is logged and rethrown as
			// SAXException with the name and value.
			String errMsg = "name="+i_name+" value="+i_value+"."; //$NON-NLS-1$ //$NON-NLS-2$
			Logger.ERROR(errMsg,ex);
			throw new SAXException(errMsg,ex);
		}
	}


	public void set(String i_name, Hashtable i_attrs) throws SAXException
	{
		try
		{
		if (!_skipCANode)
		{
		if (_curAlarm != null)
		{
			_curAlarm.set(i_name,i_attrs);
			return;
		}

		// AR and Am must precede SA and CA, because start copies _id, _severity and _typeOfAlrm
		// into the alarms when they open.
		if ( i_name.equalsIgnoreCase("AR") )
		{
			set_IDAndSeverity(i_attrs);
		}
		else if ( i_name.equalsIgnoreCase("A1") )
		{
			set_arg((short)1,i_attrs);
		}
		else if ( i_name.equalsIgnoreCase("A2") )
		{
			set_arg((short)2,i_attrs);
		}
		else if ( i_name.equalsIgnoreCase("Am") )
		{
			// A missing or non-numeric T makes parseShort throw, which the catch reports as
			// SAXException.
			_typeOfAlrm = Short.parseShort( ((String)i_attrs.get("T")) );
		}
		else if ( i_name.equalsIgnoreCase("ASR") ||
							i_name.equalsIgnoreCase("ATC") ||
							i_name.equalsIgnoreCase("ASE"))
		{
			// These are added to the vector that start creates on AL, so they must appear inside
			// an AL element.
			set_ActionEntity(i_name,i_attrs);
		}
		}
		}
		catch (Exception ex)
		{
			String errMsg = "Faild to build element name=" + i_name + " of AREntity."; //$NON-NLS-1$ //$NON-NLS-2$
			Logger.ERROR(errMsg,ex);
			throw new SAXException(errMsg,ex);
		}
	}


	private void set_condition(String new_condition) throws Exception
 	{
		// shortValue keeps only the low 16 bits, so for example "65537" becomes condition type 1.
		short num = Integer.valueOf(new_condition).shortValue();
		_condition = Condition.createCondition(num,_propName,
																				_propDataType);
  }


	private void set_IDAndSeverity(Hashtable i_attrs) throws Exception
	{
		String str = (String)i_attrs.get("ID");
		// A missing or non-numeric ID throws NumberFormatException, which set wraps in
		// SAXException.
		int num = Integer.parseInt(str);
		_id = num;

		str = (String)i_attrs.get("SE");
		try
		{
		// A value outside 0..4, for example "5", or a non-numeric one lands in the catch; the
		// resulting SAXException is wrapped once more by set.
		_severity = new Integer(str).shortValue();
		if (_severity <0 || _severity > 4)
		{
			throw new Exception();
		}
		}
		catch (Exception e)
		{
			throw new SAXException("recived wrong value for severity Attribute value "+
															str+"AR id:"+_id,new Exception(e));
		}
  }


	private void set_opType(String new_opType) throws Exception
	{
		short num = Integer.valueOf(new_opType).shortValue();
		_opType = new OperandType(num);
		// Both operand kinds compare against a previous sample, so activate will demand a last
		// value.
		if (_opType.isRate() ||
				_opType.isDelta())
		{
			_lastValReq = true;
		}
  }


	private void set_vDesc(String new_vDesc)
 	{
		if (new_vDesc == null)
		new_vDesc = ""; //$NON-NLS-1$

		if (_vDesc != null)
		{
		try
		{
			// No newline goes between pieces when the new piece is a single special character or
			// the text so far ends in one; for example "abc" then "def" gives "abc", a newline,
			// then "def".
			if ( (new_vDesc.length() == 1 &&
						JDocument.isSpecialChar(new_vDesc.charAt(0))) ||
						JDocument.isSpecialChar(_vDesc.charAt(_vDesc.length()-1)))
			{}
			else
				_vDesc.append(XMLBuilder.c_NEW_LINE);
		}
		catch (IndexOutOfBoundsException ix)
		{
			// Reached when the text so far is empty, since charAt(-1) throws; the new piece is
			// then appended with no separator.
			Logger.ERROR("Index out of Bounds",ix); //$NON-NLS-1$
		}

		_vDesc.append(new_vDesc);
		}
		else
		_vDesc = new StringBuffer(new_vDesc);
  }


	//------------------------- start/stop of certain sections
 	public void start(String i_name) throws SAXException
	{
		if (!_skipCANode)
		{
		if (_curAlarm != null)
		{
			_curAlarm.start(i_name);
			return;
		}

		if (i_name.equalsIgnoreCase("AL"))
		{
		 // Starting AL replaces any earlier action list with an empty one.
		 _actionList = new Vector(c_NUM_OF_ACTIONS);
		}
		else if (i_name.equalsIgnoreCase("SA"))
		{
			// Alarm ID -1, with rule ID, alarm type and severity taken from the elements parsed so
			// far.
			_setAlarm = new SetAlarmEntity(-1,_id,_typeOfAlrm,_severity);
			_curAlarm = _setAlarm;
		}
		else if (i_name.equalsIgnoreCase("CA"))
		{
		 // Type 1 uses only a set alarm, so the whole CA subtree is ignored until its end.
		 if (_typeOfAlrm == 1)
		 {
			 _skipCANode = true;
		 }
		 else
		 {
		 	 _clearAlarm = new ClearAlarmEntity(-1,_id);
			 _curAlarm = _clearAlarm;
		 }
		}
		}
	}

	public void end(String name, boolean bFinished) throws SAXException
	{
		// Elements nested in a skipped CA need no handling here, since _curAlarm is null while
		// skipping.
		if (_skipCANode && name.equalsIgnoreCase("CA")) //$NON-NLS-1$
	 {
	   _skipCANode = false;
	 }
	 else if (_curAlarm != null)
	 {
		// Closing SA or CA only stops forwarding; the built alarm stays in _setAlarm or
		// _clearAlarm.
		if (name.equalsIgnoreCase("SA")) //$NON-NLS-1$
		{
			_curAlarm = null;
		}
		else if (name.equalsIgnoreCase("CA")) //$NON-NLS-1$
		{
			_curAlarm = null;
		}
		else
			_curAlarm.end(name,bFinished);
	 }
	}

	//----------------------------------- Building ActionEntities ---------------------//
	private void set_ActionEntity(String type, Hashtable i_attrs) throws IllegalArgumentException
	{
		ActionRuleEntity ace = new ActionRuleEntity(type,i_attrs);
		_actionList.addElement(ace);
	}

	//------------------------------------ serilization -------------------------------------//
	public final String toString()
	{
		final boolean c_DONT_CLOSE_EL = false;

		XMLBuilder xb = new XMLBuilder();
		Hashtable atts = new Hashtable(5);

		atts.put("ID",String.valueOf(_id)); //$NON-NLS-1$
		atts.put("SE",String.valueOf(_severity)); //$NON-NLS-1$

		xb.createDoc("AR",atts); //$NON-NLS-1$
		if (_name != null)
		{
			xb.addElement("N",c_DONT_CLOSE_EL); //$NON-NLS-1$
			xb.addCDATAElement(_name);
			xb.close();
		}
		// O and C must have been parsed, since their types are read without a null check.
		xb.addElement("O",String.valueOf(_opType.get_type())); //$NON-NLS-1$
		xb.addElement("C",String.valueOf(_condition.get_type())); //$NON-NLS-1$

		int len = (_argList !=null) ? _argList.size() : 0;
		for (int i=0; i<len; i++)
		{
			ARArgumentWrapper arg = _argList.elementAt(i);
			xb.addNode(arg.toString());
		}
		xb.addElement("Dsc",_vDesc); //$NON-NLS-1$

		// The alarms must match the type: type 1 with only a set alarm, or type 2 with both;
		// otherwise Am is left out and an error is logged.
		if ( (_typeOfAlrm == 1 && _clearAlarm == null &&
					 _setAlarm != null) ||
				 (_typeOfAlrm == 2 &&_clearAlarm != null &&
					 _setAlarm != null) )
		{
			atts.clear();
			atts.put("T",String.valueOf(_typeOfAlrm)); //$NON-NLS-1$
			xb.addElement("Am",atts,c_DONT_CLOSE_EL); //$NON-NLS-1$
			xb.addNode(_setAlarm.toDbXML());
			if (_clearAlarm != null)
				xb.addNode(_clearAlarm.toDbXML());
			xb.close();
		}
		else
				Logger.ERROR("Problem with building of alarms..."); //$NON-NLS-1$

		// AL is always written, empty when there are no actions.
		xb.addElement("AL",c_DONT_CLOSE_EL); //$NON-NLS-1$
		len = (_actionList != null) ? _actionList.size() : 0;

		for (int i=0; i<len; i++)
		{
			ActionRuleEntity ace = (ActionRuleEntity)_actionList.elementAt(i);
			xb.addNode(ace.toString());
		}
		xb.close();

		xb.closeDoc();

		return xb.toString();
	}

	//------------------------------------ Building Arguments -------------------------------//
	private void set_arg(short argNum, Hashtable attrs) throws Exception
	{
		ARArgumentWrapper arg = new ARArgumentWrapper(argNum,attrs);

		if (_argList == null)
			 _argList = new Vector<ARArgumentWrapper>(3);

		// One last-value argument is enough to make activate require a last value.
		if (arg.isLastValue()) // is lvProperty argument
		{
			_lastValReq = true;
			_argIsLV = true;
		}

		// For A2 then A1, A2 goes to index 0 and A1 (1 < 2) is inserted at index 0, giving [A1,
		// A2]; A1 then A2 simply appends both.
		if (argNum < _curArgNum)
		_argList.insertElementAt(arg,argNum-1);
		else
		_argList.addElement(arg);

		_curArgNum = argNum;
	}

	private void set_argVal(String val) throws Exception
	{
		if (_curArgNum == -1)
			return;

		// A "V" value belongs to the argument most recently opened by A1/A2. Its index is the
		// argument number minus one, capped by the list size when no lower argument precedes it.
		ARArgumentWrapper arg = _argList.elementAt(Math.min(_curArgNum, _argList.size())-1);
		arg.set_value(val);
	}

	public Vector get_actionList()
	{
		// Creates the list on demand so callers never receive null; getSiteDescription relies on
		// this.
		if (_actionList == null)
			_actionList = new Vector(0);

		return _actionList;
	}

	public final String generateViolationString(String alarmId)
	{
		XMLBuilder xb = new XMLBuilder();
		Hashtable attr = new Hashtable(3);

		attr.put("AmID", alarmId); //$NON-NLS-1$
		attr.put("SE",String.valueOf(_severity)); //$NON-NLS-1$
		attr.put("ID",String.valueOf(_id)); //$NON-NLS-1$

		// Produces an AV element carrying the alarm ID, severity and rule ID, with the site
		// description as its SS child.
		xb.createDoc("AV",attr); //$NON-NLS-1$
		xb.addElement("SS",getSiteDescription()); //$NON-NLS-1$
		xb.closeDoc();

		return xb.toString();
	}

	private String	getSiteDescription()
	{
		// The first action's site description wins; none, or an empty or null one, falls back to
		// the condition's.
		String desc = get_actionList().isEmpty() ? null : ((ActionRuleEntity)_actionList.firstElement()).getSiteDescription();
		if (desc == null || desc.equals("")) //$NON-NLS-1$
			desc = _condition.getSiteDescription(_opType,_argIsLV);

		return desc;
	}

	protected void	set_actionList(Vector new_actionList)
	{
		_actionList = new_actionList;
	}

	//---------------------------------------------------------------------------------------
	public StringBuffer get_vDesc()
	{
		return _vDesc;
	}

	public int get_id()
	{
		return _id;
	}

	public String get_name()
	{
		return _name;
	}

	private void setLVToArgs(LVProperty i_lastVal)
	{
		// Without a last value the arguments keep their current values.
		if (i_lastVal == null ||
				i_lastVal.get_value() == null)
			return;

		String lastVal = i_lastVal.get_value();
		int len = (_argList !=null) ? _argList.size() : 0;
		for (int i=0; i<len; i++)
		{
			ARArgumentWrapper arg = _argList.elementAt(i);
			if (arg.isLastValue())
			{
				arg.setToLastValue(lastVal);
			}
		}
	}


	private int	checkInput(SmartString curVal, long curTime,
										 LVProperty lastVal)
	{
		int errCode = 0;

		if (curVal == null)
		{
			errCode = c_MSG_CUR_VAL_INVALID;
		}
		else if (isLVRequired())
		{
			if (lastVal == null)
			{
				errCode = c_MSG_LV_INVALID;
			}
			else if (lastVal.is_firstTime())
			{
				errCode = c_MSG_LV_FIRST_TIME;
			}
			else if (lastVal.get_value() == null || lastVal.get_time() == -1)
			{
				errCode = c_MSG_LV_INVALID;
			}
			else if (curTime == -1)
			{
				errCode = c_MSG_CUR_VAL_INVALID;
			}
		}

		if (errCode > 0)
		{
			Object[] msgParams = {_condition.toString(), _propName};

			// The first-time code is a warning logged once per instance; every other code is
			// logged as an error on each call.
			if (errCode == c_MSG_LV_FIRST_TIME)
			{
				if (_firstTimeLV)
				 {
					Logger.WARNING(String.valueOf(errCode),msgParams);
					_firstTimeLV = false;
				 }
			}
			else
				Logger.ERROR(String.valueOf(errCode),msgParams);
		}

		return errCode;
	}

	private double computeRate(SmartString curVal, long curTime,
														 LVProperty lastVal) throws SiteException
	{
		try
		{
		// Example: current 150, last 100, times 70000 and 10000, division base 1000 give deltaTime
		// 60 and a rate of 50/60 ≈ 0.833.
		double dCurVal = Double.parseDouble(curVal.toString());
		double dLastVal = Double.parseDouble(lastVal.get_value());

		long lLastTime = lastVal.get_time();

		long lDevBase = _opType.getDevisionBase();

		double deltaVals = dCurVal - dLastVal;
		double deltaTime = curTime - lLastTime;

		deltaTime /= lDevBase;
		double res = deltaVals / deltaTime;
		// NaN or infinity, for example from equal times, is only logged and still returned.
		if (Double.isNaN(res) || Double.isInfinite(res))
			Logger.WARNING("Illegal rate: "+res+"; Delta Values:"+deltaVals+
										 " Delta Time:"+deltaTime);
		return res;
		}
		catch (NumberFormatException nfx)
		{
			Object[] msgParams = {_condition.toString(), _propName,
													  curVal.toString(), lastVal.toString()};
			Logger.ERROR(String.valueOf(c_MSG_RATE_FAILURE),msgParams,nfx);
			throw new SiteException("",String.valueOf(c_MSG_RATE_FAILURE),null); //$NON-NLS-1$
		}
	}


	private double computeDelta(SmartString curVal,
														 LVProperty lastVal) throws SiteException
	{
		try
		{
		double dCurVal = Double.parseDouble(curVal.toString());
		double dLastVal = Double.parseDouble(lastVal.get_value());

		long lDevBase = _opType.getDevisionBase();

		double deltaVals = dCurVal - dLastVal;
		// Example for operand type 6: current 110, last 100, base 100 give 10 × (100/100) = 10;
		// other types return the plain difference.
		double percentsVal = (_opType.get_type() == 6) ?
																	lDevBase / dLastVal : 1;
		double res = deltaVals * percentsVal;
		if (Double.isNaN(res) || Double.isInfinite(res))
			Logger.WARNING("Illegal delta: "+res+"; Delta Values:"+deltaVals+
										 " Percents Value:"+percentsVal);
		return res;
		}
		catch (NumberFormatException nfx)
		{
			Object[] msgParams = {_condition.toString(), _propName,
													  curVal.toString(), lastVal.toString()};
			Logger.ERROR(String.valueOf(c_MSG_DELTA_FAILURE),msgParams,nfx);
			throw new SiteException("",String.valueOf(c_MSG_DELTA_FAILURE),null); //$NON-NLS-1$
		}
	}


	public short getSeverity()
	{
		return _severity;
	}

	public SeverityWrapper getSeverityObj()
	{
		return new SeverityWrapper(_severity);
	}

	//-------- The General algorithm Metthod -----------------------
	//-------- Returns: 0 - operation success
	//--------          numbers > 0 - failure of a certain type
	//--------          numbers < 0 - violation
	public final int activate(InstanceEntity instEntity,
														PropertyEntity propEntity, LVProperty lastVal,
														Vector<ARArgumentWrapper> localArguments)
	{
		int retCode = 0;

		try
		{
		SmartString curVal  = propEntity.getValue();
		long curTime = propEntity.getExplicitTime();

		retCode = checkInput(curVal,curTime,lastVal);

		if (retCode == 0)
		{
			if (_opType.isRate())
			{
				double rate = computeRate(curVal,curTime,lastVal);
				curVal = new SmartString(String.valueOf(rate));
			}
			else if (_opType.isDelta())
			{
				double delta = computeDelta(curVal,lastVal);
				curVal = new SmartString(String.valueOf(delta));
			}
			// Last-value arguments receive the previous sample before the condition runs.
			setLVToArgs(lastVal);

			// Arguments supplied by the caller take the place of the rule's own list.
			if (localArguments != null)
			{
				retCode = _condition.activate(curVal,localArguments);
			}
			else
			{
				retCode = _condition.activate(curVal,_argList);
			}

			if (retCode == -1)
			{
				// The condition's -1 result is the violation case; it is returned unchanged after
				// the actions are filled in.
				buildActionEtities(instEntity,propEntity);

				Logger.LOG("Violation detected: "+getSiteDescription()+"; Severity is: "
							 +getSeverityObj().toString());
			}
		}
		}
		catch (SiteException sx)
		{
			// computeRate and computeDelta throw with IDs 804 or 809, which become the return code
			// here.
			retCode = Integer.parseInt(sx.get_errorMsgID());
		}
		catch (Exception ex)
		{
			retCode = c_MSG_AR_FAILURE;
			Object[] msgParams = {_condition.toString(), _propName};
			Logger.ERROR(String.valueOf(c_MSG_AR_FAILURE),msgParams,ex);
		}

		return retCode;
	}

	private void buildActionEtities(InstanceEntity instEntity,
																	PropertyEntity propEntity)
	{
		String siteDesc = null;
		SeverityWrapper severity = null;

		// The site description and severity are built only when there are actions, and the one
		// SeverityWrapper instance is shared by all of them.
		int len = (_actionList != null) ? _actionList.size() : 0;
		if (len > 0)
		{
			// Unlike getSiteDescription, this always takes the condition's description and ignores
			// the action's.
			siteDesc = _condition.getSiteDescription(_opType,_argIsLV);
			severity = new SeverityWrapper(_severity);
		}

		for (int i=0; i<len; i++)
		{
			ActionRuleEntity ace = (ActionRuleEntity)_actionList.elementAt(i);

			ace.set_arId(_id);
			ace.set_instanceEntity(instEntity);
			ace.set_objectID(propEntity.getObjId());

			ace.set_severity(severity);
			ace.set_siteDescription(siteDesc);
			if (_vDesc != null)
				ace.set_vendorDescription(_vDesc.toString());
		}
	}

	public SetAlarmEntity getSetAlarmEntity()
	{
		return _setAlarm;
	}

	public ClearAlarmEntity getClearAlarmEntity()
	{
		return _clearAlarm;
	}

	public String getUserData()
	{
		return _userData;
	}

	public Vector<ARArgumentWrapper> getArguments()
	{
	  Vector<ARArgumentWrapper> result;
	  try
	  {
		result = new Vector<ARArgumentWrapper>();
		for (ARArgumentWrapper argumentWrapper : _argList)
		{
		  ARArgumentWrapper newWrapper = new ARArgumentWrapper(argumentWrapper.getNum(),null);
		  // Each value is wrapped in dollar signs, for example "10" becomes "$10$".
		  newWrapper.set_value('$'+argumentWrapper.get_value()+'$');

		  result.add(newWrapper);
		}
	  }
	  catch (Exception e)
	  {
		// Reached for example when the rule has no arguments, since iterating a null _argList
		// throws.
		result = null;
		Logger.ERROR("Failed to copy Analysis Rule entity's arguments", e); //NON-NLS
	  }

	  return result;
	}

	@Override
	protected AREntity clone() throws CloneNotSupportedException
	{
	  // super.clone copies the remaining references, so _vDesc, _curAlarm and the strings are
	  // shared with the original.
	  AREntity clone = (AREntity)super.clone();

	  // O, C, the arguments and the action list must all exist, since each is dereferenced without
	  // a null check.
	  clone._opType = _opType.clone();
	  clone._condition = (Condition)_condition.clone();

	  clone._argList = new Vector<ARArgumentWrapper>(3);
	  for (ARArgumentWrapper wrapper : _argList)
	  {
		clone._argList.add((ARArgumentWrapper)wrapper.clone());
	  }

	  clone._actionList = new Vector(c_NUM_OF_ACTIONS);
	  for (Object obj : _actionList)
	  {
		ActionRuleEntity entity = (ActionRuleEntity)obj;
		clone._actionList.add(entity.clone());
	  }

	  if (_setAlarm != null)
	  {
		clone._setAlarm = (SetAlarmEntity)_setAlarm.clone();
	  }

	  if (_clearAlarm != null)
	  {
		clone._clearAlarm = (ClearAlarmEntity)_clearAlarm.clone();
	  }

	  return clone;
	}
}
