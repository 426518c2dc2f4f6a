/*
 * Holds one field's validation outcome (an identifier, a flag and a message, null when valid), set
 * in the constructor; the panel reads isValid and getMessage.
 */
package com.weltetra.panels.vsecustomerinformation;

public class ValidationToken {
	private String fieldId;
	private boolean isValid;
	private String Message;
	
	public ValidationToken(String fieldId, boolean isValid, String message) {
		this.fieldId = fieldId;
		this.isValid = isValid;
		this.Message = message;
	}
	
	public String getFieldId() {
		return fieldId;
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	public String getMessage() {
		return Message;
	}
	
	/**
	 * Produces a text with all three values, such as "fieldId: VSEPort isValid: true Message:
	 * null".
	 */
	public String toString(){
		StringBuilder result = new StringBuilder();
		
		result.append("fieldId: " + fieldId+" isValid: "+
				isValid+" Message: "+ Message);
		
		return result.toString();
	}	
}
