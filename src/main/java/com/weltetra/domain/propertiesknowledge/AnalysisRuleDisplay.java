/*
 * Holds one analysis rule's fields for display, all set once in the constructor: the operand type
 * and the condition are each kept twice, as text and as their numeric type, and the
 * second-argument flag is derived from the condition type.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.domain.condition.Condition;

public class AnalysisRuleDisplay {
	private int id;
	private String name;
	private String typeStr;
	private short type;
	private String conditionStr;
	private short condition;
	private String description = null;
	private short severity;
	private boolean isSecondArgUsed = false;
	
	private boolean isLastValue;
	private boolean isLocalized;
				
    private String arg1;		
    private String arg2;		
    
    private String parentArg1;	
    private String parentArg2;

	
	/**
	 * Both type and condition are dereferenced here, so neither may be null; isSecondArgUsed keeps
	 * its false default for every condition type except 4 and 5.
	 */
	public AnalysisRuleDisplay(int id,
								String name,
								OperandType type,
								Condition condition,
								String description,
								short severity,
								boolean isLastValue,
								boolean isLocalized,
								String arg1, String arg2,
								String parentArg1, String parentArg2) {
		super();
		this.id = id;
		this.name = name;
		this.typeStr = type.toString();
		this.type = type.get_type();
		this.conditionStr = condition.getConditionToText();
		this.condition = condition.get_type();
		this.description = description;
		this.severity = severity;
		
		this.isLastValue = isLastValue;
		
		this.arg1 = arg1;
		this.arg2 = arg2;
	
		this.parentArg1 = parentArg1;
		this.parentArg2 = parentArg2;
		
		this.isLocalized = isLocalized;
		
		// conditions of type 4 and 5 take a second argument
		if (	condition.get_type() == 4 
				||
				condition.get_type() == 5
		){
			this.isSecondArgUsed  = true;
		}
	}
	

}
