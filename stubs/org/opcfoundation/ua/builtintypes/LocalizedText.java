/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

import java.util.Locale;

/** A text in a language. */
public class LocalizedText {

	private final String text;
	private final Locale locale;

	public LocalizedText(String text, Locale locale) {
		this.text = text;
		this.locale = locale;
	}

	public String getText() {
		return text;
	}

	public org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText toMilo() {
		return new org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText(locale == null ? null : locale.toLanguageTag(), text);
	}
}
