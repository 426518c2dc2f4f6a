package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface provided to the snmp collection script for manipulating vith the collection process.
 *
 */
public interface ISNMPCollectorScript extends ICollectorScript
{
	/**
		Use this method when you query the device for data.  If a table is only one scalar, use output[0]; 
		if it's a table, you will most need to access the output vector.

		Mention that there should always be a loop from 0 to output.size() else bad data will be taken.<br><br>

		Example A: scalar <br>
		mib:
		<pre>
		iNLastEventTime
		iNLastEventTime OBJECT-TYPE
		    SYNTAX TimeTicks
		    DESCRIPTION ""
		    ::= { 1.3.6.1.4.1.44.1.1.3.2 }
		</pre>

		code:
		<pre>
		oid = "1.3.6.1.4.1.44.1.1.3.2";
		out = _(iscs)API_get((String[])(&oid [0]&));
		API_setDeviceData(out [0]);
		</pre>

		Example B: table <br>
		mib:
		<pre>
		iNLastEventTextString
		iNLastEventTextString OBJECT-TYPE
		SYNTAX DisplayString
		DESCRIPTION ""
		::= { 1.3.6.1.4.1.44.1.1.3.5 }
		</pre>

		code:
		<pre>
		oid = "1.3.6.1.4.1.44.1.1.3.5";
		out = _(iscs)API_get((String[])(&oid [0]&));

		&loop := 0;

		while (&loop < out.size()){
		    &t = out [&loop];
		    API_setDeviceData(&t);
		    &loop = &loop+1;
		}
		</pre>

	@param OID's for collecting the data.<br>
	@return Vector (of Variable) that contains the device datas.
	*/

	
	public abstract Vector API_get(String[] oids);



	/**
	 	Use this method when walking through the MIB tree.
	 	Problem which can accure in Java SNMP get method. The test file will work only on devices which can pass the Java

		SNMP get method.
		Special information that should not return : <br>
		 For example if oid = {1} return: 1.3.6.1.2.1.1.1.0(Return = VenderName) <br> 
		 {1}->VenderName<br>
		would be return.<br>
		So be carefull when debuging .
	*	@param An oid after ">" for example in code if oid = 1.2 , getNext will search for oid greater then 1.2<br>
	*	@return the OIDs values.
	*/

	public abstract Vector API_getNext(String[] oids);


	/** 
		Use this method when walking through the MIB tree. will return larger oids.
		Problem which can accure in Java SNMP get method. The test file will work only on devices which can pass the Java
		SNMP get method.<br><br>
		Example A: returning larger data rather then the searched value.<br>
		for example : A recive chalange is received which have oid = 1.2.3.4.5.6.7 and the returned oid by the SnmpAgent is : 1.2.3.2<br>
		this case is not possible and should not occur in no case so one shold take care of not returning that value.
	*	@param An oid after ">" for example in code if oid = 1.2 , getNext will search for oid greater then 1.2<br>
	*	@return the OIDs values.
	*/
	public abstract Vector API_walk(String[] oids);


	/** 
	 *		Getting the community method which mostly used in the update methods (ask.... and so..).
	 *		Mention that the community wil be used only when the API_get().. method will be used else if the
		 	other method will be used the default community will be used
	 *	@return the community.
	 */
	public abstract String API_getCommunityGet();


	/** 	
	*
		Getting information about the device and the site.And get it in a hashtable
	*	@return elements like : site IP , site community , device ip , device community, device default protocoles.
	*/
	public abstract Hashtable API_getInfo();


	/**
	 * 		changing the device default community.
		 	Mention that if the community provided will not work on the device then the data will not collected!!!
	 *@param  the new value to change.
	 *@return the value before change(if success) and otherwise nothing
	 */
	public abstract String API_setCommunityGet(String i_newCommunity);


	/**  	
	 *		Do an explicit get on the snmp agent. 
		 	When processing the data will not look for the Instance of the OID back - if there is one - but just output 
		 	the results. Be very careful using it only to read OID that does not include such an instance.
		 	To make this method works better one should convert the OID like: 1.3.6.1.2.1.4.20.1.1.192.168.1.101 to 1.3.6.1.2.1.4.20.1.1
		 	because if it found 192.168.1.101.0 it will parse it like 1.3.6.1.2.1.4.20.1.1.192.168.1.101 that will 
		 	generate an error.<br><br>
		 	
	 *	@param OID's for collecting the data.<br>
	 *	@return Vector (of Variable) that contains the device datas.
	 */
	public abstract Vector API_explicitGet(String[] oids);


	/**
	 *	Getting the set community method which mostly used in the set method.
	 *@return the set community.
	 */
	public abstract String API_getCommunitySet();

	/**
		Setting the community method which mostly used in the set method.
		@param the new set community.
		@return the result of the change.	
	*/
	public abstract String API_setCommunitySet(String i_newSetCommunity);
}
