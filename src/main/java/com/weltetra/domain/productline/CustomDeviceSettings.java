package com.weltetra.domain.productline;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 *
 * Device specific configuration for Custom device.
 */
public class CustomDeviceSettings extends ProtocolSettings {
	
	// The parameters of login procedure.
	private Hashtable<String, LoginParam> profileParams = null;

	// Flag, used to check for global login paramenter
	protected boolean specificData = false;

	// Current parameter are processed.
	private LoginParam curParam = null;

	// The initial capacity of the Hashtable when parsing Login parameters.
	private final static int c_VEC_CAPACITY = 7;

	/**
	 * Every key read from an update table is this prefix plus a suffix and often an index. For
	 * example, "Custom" + "Prompt" + 2 gives "CustomPrompt2".
	 */
	private String c_PREFIX = "Custom";

	
	/**
	 * Creates empty settings.
	 */
	public CustomDeviceSettings() {
		super();
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other
	 */
	protected CustomDeviceSettings(CustomDeviceSettings other) {
		if (other != null) {
			this.specificData = other.specificData;
			if (other.profileParams != null) {
				// Each LoginParam is copied, so this object and other never share a mutable
				// parameter. Null values are dropped.
				copyTableOfLoginParams(other.profileParams);
			}
		}
	}

	private void copyTableOfLoginParams(Map<String, LoginParam> otherTable) {
		if (otherTable == null) {
			return;
		}

		profileParams = new Hashtable<String, LoginParam>(otherTable.size());
		Iterator<String> keys = otherTable.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			LoginParam val = otherTable.get(key);
			if (val != null) {				
				profileParams.put(key, new LoginParam(val));
			}
		}
	}	
	
	
	/**
	 * Handles the end of an XML element.
	 */
	public boolean end(String i_name) {
		boolean bRes = true;

		if (i_name.equalsIgnoreCase("LoginParameter")) {
			// Requires that start("LoginParameterList") and start("LoginParameter") ran first, so
			// that both the table and curParam are non-null. The key is the sequence number as a
			// string, so a later parameter with the same number replaces the earlier one.
			profileParams.put(String.valueOf(curParam.get_seqNo()), curParam);
			curParam = null;
		} else if (i_name.equalsIgnoreCase("LoginParameterList")
				&& profileParams != null && profileParams.isEmpty()) {
			// An empty list becomes null, so "no parameters" is always null here, as isEmpty and
			// toString expect.
			profileParams = null;
		}

		return bRes;
	}

	/**
	 * @return true, if there is no specific data and no Login parameters.
	 */
	public boolean isEmpty() {
		boolean bRez = false;
	
		// A true specificData makes the settings non-empty even with no parameters.
		if (specificData) {
			return false;
		}

		if (profileParams == null || profileParams.size() == 0) {
			bRez = true;
		}

		return bRez;
	}

	/**
	 * Merges the modified settings into this one.
	 * 
	 * @param i_modified
	 */
	public boolean merge(CustomDeviceSettings i_modified) {
		if (i_modified == null) {
			return true;
		}

		return this.update(i_modified);
	}

	/**
	 * Sets the value of an XML element.
	 * 
	 * @param i_name
	 * @param i_value
	 */
	public void set(String i_name, String i_value) throws SAXException {
		// SpecificData is tested before curParam, so it never reaches a LoginParam. While curParam
		// is set, every other element goes to it rather than to the base class.
		if (i_name.equalsIgnoreCase("SpecificData"))
			set_specificData(i_value);
		else if (curParam != null) {
			curParam.set(i_name, i_value);
		} else {
			super.set(i_name, i_value);
		}
	}

	/**
	 * Handles the start of an XML element.
	 */
	public void start(String i_name) {
		if (i_name.equalsIgnoreCase("LoginParameterList")) {
			profileParams = new Hashtable<String, LoginParam>(c_VEC_CAPACITY);
		} else if (i_name.equalsIgnoreCase("LoginParameter")) {
			curParam = new LoginParam();
		}
	}

	/**
	 * @inheritDoc
	 */
	public String toString() {
		boolean dontCloseElement = false;

		XMLBuilder builder = new XMLBuilder();

		// The list element stays open so SpecificData and each LoginParameter nest inside it. It
		// is closed below. Parameters come out in Hashtable order, not by sequence number.
		builder.addElement("LoginParameterList", dontCloseElement);

		String val = specificData ? "1" : "0";
		builder.addElement("SpecificData", val);

		Hashtable<String, LoginParam> params = get_profileParams();
		if (params != null) {
			Enumeration<String> enume = params.keys();
			while (enume.hasMoreElements()) {
				Object obj = params.get(enume.nextElement());
				if (obj != null) {
					LoginParam param = (LoginParam) obj;
					builder.addElement("LoginParameter", dontCloseElement);
					builder.addNode(param.toString());
					builder.close();
				}
			}
		}

		builder.close();

		return builder.toString();
	}

	/**
	 * Updates Login parameters.
	 * 
	 * @param members
	 *            Contains Login parameters.
	 * @return true, if the Login parameters are updated.
	 */
	public boolean update(Hashtable members) {
		boolean bRez2 = false;
		Object obj = null;

		// members must be non-null. Only the exact value "1" replaces the whole table. A missing
		// or other value takes the partial path.
		obj = members.get(c_PREFIX + "TableTotalChange");
		
		if (obj != null && obj.equals("1")) {
			// Replace the whole table of params.
			bRez2 = updateAllParams(members);
		} else {
			bRez2 = updateSpecificParams(members);
		}

		return bRez2;
	}

	/**
	 * @return profileParams the profileParams to get
	 */
	public Hashtable<String, LoginParam> get_profileParams() {
		return profileParams;
	}

	/**
	 * @return profileParams.size() the Login parameters number to get
	 */
	public int getProfileParamsNum() {
		return (profileParams != null) ? profileParams.size() : 0;
	}

	/**
	 * Updates this settings from the other settings.
	 * 
	 * @param i_other
	 */
	public boolean update(ProtocolSettings i_other) {
		boolean bRez2 = false;

		if (i_other == null) {
			return false;
		}

		CustomDeviceSettings other = (CustomDeviceSettings) i_other;

		// specificData is sticky. Once true on either side, it stays true here.
		this.specificData = this.specificData || other.specificData;

		// Update the login parameters
		if (other.profileParams != null) {
			int len = other.profileParams.size();

			if (len > 0) {
				if (this.profileParams != null) {
					// other.specificData means replace wholesale. putAll stores other's LoginParam
					// objects themselves, not copies. Otherwise, matching keys merge values and
					// new keys get a copy.
					if (other.specificData) {
						this.profileParams.clear();
						this.profileParams.putAll(other.profileParams);
					} else {
						Iterator<String> srcKeys = other.profileParams.keySet().iterator();
						while (srcKeys.hasNext()) {
							String key = srcKeys.next();

							LoginParam src = other.profileParams.get(key);
							LoginParam dst = this.profileParams.get(key);
							
							if (dst != null) {
								dst.mergeValue(src);
							}
							else {
								this.profileParams.put(key, new LoginParam(src));
							}
						}					
					}
				} else {
					// The table is new, but its LoginParam objects are the ones held by other.
					this.profileParams = new Hashtable<String, LoginParam>(other.profileParams);
				}
				
				bRez2 = true;
			}
		} else if (other.specificData) {
			if (this.profileParams != null) {
				this.profileParams = null;
				bRez2 = true;
			}
		}

		return bRez2;
	}

	/**
	 * Removes from Hashtable all parameters,
	 * that have index, higher then last.
	 * 
	 * @param last
	 */
	public void deleteLoginParams(int last) {
		if (profileParams == null) {
			return;
		}

		// Keys must parse as int. For example, with keys "0","1","2" and last=1, only "2" goes. A
		// non-numeric key stops the loop and is logged, but removals made before it stay done.
		try {
			int seqNo = 0;
			Iterator<String> itr = profileParams.keySet().iterator();

			while (itr.hasNext()) {
				seqNo = Integer.parseInt(itr.next());
				if (seqNo > last) {
					itr.remove();
				}
			}

			// An emptied table becomes null, the same as after parsing.
			if (profileParams.isEmpty()) {
				this.profileParams = null;
			}

		} catch (Exception ex) {
			Logger.ERROR("Failed to update the Login parameters.", ex);
		}
	}

	/**
	 * Set profileParams to null and
	 * specificData to false.
	 */
	public void deleteLoginParams() {
		this.profileParams = null;
		this.specificData = false;
	}

	// Set / Get

	/**
	 * @return specificData
	 */
	public boolean is_specificData() {
		return specificData;
	}

	private void set_specificData(String new_specificData) {
		// Only the exact string "1" gives true. "true" or " 1" give false, and null throws.
		specificData = new_specificData.equals("1");
	}

	/**
	 * Updates all data about login parameters.
	 * 
	 * @param members
	 *            New data about Login parameters.
	 * @return TRUE, if all data is updated, else FALSE.
	 */
	private boolean updateAllParams(Hashtable members) {
		boolean bRez2 = false;

		boolean moreParams = true;
		boolean hidden = false;

		int counter = 0;
		Object obj = null;
		String prompt = null;
		String val = null;

		// The old table is always discarded. Indexes are read from 0 up to the first missing
		// prompt. For example, Prompt0, Prompt1, Prompt3 reads only 0 and 1. Invalid parameters
		// are skipped, but counting goes on.
		profileParams = new Hashtable<String, LoginParam>(c_VEC_CAPACITY);
		while (moreParams) {
			obj = members.get(c_PREFIX + "Prompt" + counter);

			if (obj == null) {
				moreParams = false;
			} else {
				prompt = (String) obj;
				val = (String) members.get(c_PREFIX + "Value" + counter);

				// A plain value takes precedence over a hidden one.
				if (val == null) {
					// No plain value: use the hidden one.
					val = retrieveHiddenValue(counter, members);
					hidden = true;
				} else {
					hidden = false;
				}

				LoginParam lp = new LoginParam(counter, prompt, val, hidden);
				if (lp.isValid()) {
					profileParams.put(String.valueOf(counter), lp);
					bRez2 = true;
				}
			}
			counter++;
		}

		if (!bRez2) {
			profileParams = null;
		}

		// A full replace always marks specific data. This returns true when that flag flips, even
		// if no parameter was stored.
		if (!specificData) {
			specificData = true;
			bRez2 = true;
		}

		return bRez2;
	}

	/**
	 * Updates the login parameters at the positions listed in members.
	 * 
	 * @param members
	 *            New data about Login parameters.
	 * @return true, if at least one parameter is updated.
	 */
	private boolean updateSpecificParams(Hashtable members) {
		boolean bRez2 = false;
		boolean hidden = false;
		int index = 0;

		Object obj = null;
		String val = null;

		// For example, "CustomTableUpdatedPositions" = "0_2_5" gives positions 0, 2 and 5.
		Vector<String> vecParamPos = decomposeParamsPositions(members);

		if (vecParamPos != null && vecParamPos.size() != 0) {
			int len = vecParamPos.size();
			// Existing parameters are discarded. Only the listed positions that have a prompt
			// remain.
			profileParams = new Hashtable<String, LoginParam>(mapHashCapacity(len));

			for (int i = 0; i < len; i++) {
				try {
					// A non-numeric position is logged and skipped, and the other positions are
					// still processed.
					index = Integer.parseInt(vecParamPos.elementAt(i));
					//	prompt 
					obj = members.get(c_PREFIX + "Prompt" + index);
					if (obj != null) {
						// Value
						val = (String) members.get(c_PREFIX + "Value" + index);
						if (val == null) {
							val = retrieveHiddenValue(index, members);
							hidden = true;
						} else {
							hidden = false;
						}

						// The prompt only decides whether the position is used. Its text is not
						// passed here, and no isValid check is made.
						LoginParam lp = new LoginParam(index, val, hidden);
						profileParams.put(String.valueOf(index), lp);

						bRez2 = true;
					}
				} catch (Exception ex) {
					String ind = vecParamPos.elementAt(i);
					ind = ind == null ? "Null" : ind;
					Logger.ERROR("Illegal index for profile param: Index=" + ind + '.', ex);
				}
			}

			if (!bRez2) {
				profileParams = null;
			}

		}

		return bRez2;
	}

	/**
	 * Separates the updated positions string with delimiters "_" into a Vector.
	 * 
	 * @return Vector of positions, or null if there are none.
	 */
	private Vector<String> decomposeParamsPositions(Hashtable params) {
		Vector<String> pos = null;

		String strDelimiter = (String) params.get(c_PREFIX
				+ "TableUpdatedPositions");

		if (strDelimiter != null) {
			// Empty tokens are skipped, so "1__3" gives 1 and 3. Only underscores gives no
			// positions, and the table is left untouched.
			StringTokenizer tokens = new StringTokenizer(strDelimiter, "_",	false);
			pos = new Vector<String>(tokens.countTokens());

			while (tokens.hasMoreTokens()) {
				pos.addElement(tokens.nextToken());
			}
		}
		return pos;
	}	

	/**
	 * Compares the settings without the login parameters.
	 * 
	 * @param tds
	 * @return equality
	 */
	protected boolean equalsWithoutParams(CustomDeviceSettings tds) {
		return super.equals(tds);
	}

	/**
	 * A stored hidden value is used as is. Only HiddenValueNew is passed through
	 * Encrypter.encryptString.
	 */
	private String retrieveHiddenValue(int index, Hashtable members) {
		String val = null;
		val = (String) members.get(c_PREFIX + "HiddenValue" + index);
		if (val == null) {
			val = (String) members.get(c_PREFIX + "HiddenValueNew" + index);
			val = Encrypter.encryptString(val);
		}

		return val;
	}

	/**
	 * Sets the specificData to new_specificData
	 * 
	 * @param new_specificData
	 *            The specificData to set.
	 */
	public void set_specificData(boolean new_specificData) {
		this.specificData = new_specificData;
	}

}
