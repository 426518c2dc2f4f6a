/*
 * Adapts a String to the CharacterIterator interface, delegating every read to the wrapped string.
 */
package org.apache.regexp;

public final 
class StringCharacterIterator 
implements CharacterIterator 
{
	private final String src;

	public StringCharacterIterator(String src) 
	{
		this.src = src;
	}

	public String substring(int offset, int length) 
	{
		return src.substring(offset, length);
	}

	public String substring(int offset) 
	{
		return src.substring(offset);
	}

	public char charAt(int pos) 
	{
		return src.charAt(pos);
	}

	/**
	 * Any position at or past the length is the end; for "abc", 3 is.
	 */
	public boolean isEnd(int pos) 
	{
		if (pos >= src.length()) return true;
		return false;
	}
}
