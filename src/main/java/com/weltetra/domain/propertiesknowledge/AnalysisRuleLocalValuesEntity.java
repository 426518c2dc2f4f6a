/*
 * Holds the two argument values of one analysis rule, identified by the rule id, as
 * ARArgumentWrapper objects at list positions 0 and 1 for argument numbers 1 and 2. The
 * constructor and setArgumentValue both reject a null first value, while the second value may be
 * null.
 */
package com.weltetra.domain.propertiesknowledge;

import java.util.Vector;

@SuppressWarnings("unchecked")
public class AnalysisRuleLocalValuesEntity {
	private static final int IND_1 = 1;
	private static final int IND_2 = 2;
	
	private final String analysisRuleId;
	private String analysisRuleCondition;
	private Vector<ARArgumentWrapper> arguments = new Vector<ARArgumentWrapper>(2);
	
	public AnalysisRuleLocalValuesEntity(String analysisRuleId, String analysisRuleCondition, String value1, String value2) throws Exception {
		super();
		
		if (analysisRuleId == null) {
			throw new IllegalArgumentException("Anlysis Rule Id cannot be null.");
		}
		
		if (value1 == null) {
			throw new IllegalArgumentException("The first value of Anlysis Rule cannot be null.");
		}
	
		this.analysisRuleId = analysisRuleId;
		this.analysisRuleCondition = analysisRuleCondition;
		
		ARArgumentWrapper argument1 = new ARArgumentWrapper((short) IND_1, null);
		argument1.setToLastValue(value1);
		
		ARArgumentWrapper argument2 = new ARArgumentWrapper((short) IND_2, null);
		argument2.setToLastValue(value2);
		
		arguments.add(argument1); // IND_1 - 1
		arguments.add(argument2); // IND_2 - 2
	}
	
	/**
	 * Takes a zero-based list position, unlike setArgumentValue, which takes the 1-based argument
	 * number: getArgument(0) returns argument 1.
	 */
	public ARArgumentWrapper getArgument(int idx) {
		return arguments.get(idx);
	}
	
	public void setArgumentValue(int idx, String value1) {
		//Just first argument must be set
		if (idx == IND_1 && value1 == null) {
			throw new IllegalArgumentException("The first value of Anlysis Rule cannot be null.");
		}
	
		// Converts the 1-based number to a list position: idx 2 updates position 1, and an idx
		// outside 1..2 makes the Vector throw.
		arguments.get(idx - IND_1).setToLastValue(value1);
	}
		
	public Vector<ARArgumentWrapper> getArguments() {
		return arguments;
	}
		
	public String getAnalysisRuleId() {
		return analysisRuleId;
	}

	public String getAnalysisRuleCondition() {
		return analysisRuleCondition;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append("ID: " + analysisRuleId);
		
		// Runs i from 1 to the list size and reads position i-1, so the labels print as Argument1
		// and Argument2.
		for (int i = IND_1; i <= arguments.size(); i++) {
			ARArgumentWrapper wrapper = arguments.get(i - IND_1);
			if (wrapper != null) {
				result.append(", Argument" + i  + ":"+ wrapper.get_value());
			}
		}
	
		return result.toString();
	}
}
