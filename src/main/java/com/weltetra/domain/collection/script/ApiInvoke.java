/*
 * Calls a method of the collector script interface by name through reflection, with the parameter
 * types and return handling coded in a command string. The reply is a Vector of value, status code
 * and message. The status is "0" on success, "1" when the call throws or returns null, and "4" for
 * a bad type list. When no method of that name is found, the reply is empty.
 */
package com.weltetra.domain.collection.script;

import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Invoke API method by reflection.
 */
public class ApiInvoke {
	private ICollectorScript _externalCollectorInterface;
	
	public ApiInvoke(ICollectorScript collectorInterface) {
		_externalCollectorInterface = collectorInterface;
	}
	
	/**
	 * Layout of cmd: character 0 is a flag, character 1 the return type, then a type list ending
	 * in ';', then the method name. Example "0SS_,I_;getValue": call is "getValue" and type is
	 * "S_,I_;", giving a String from args[0] and an int from args[1].
	 */
	public Vector<Object> directInvoke(String cmd, SmartString[] args) {
		Method method = null;
		int idx = 0;
		int cmdPos = cmd.indexOf(";", 0);
		String call = cmd.substring(cmdPos + 1);
		String type = cmd.substring(2, cmdPos + 1);
		Object[] pArgs = null;
		Vector<Object> varg = new Vector<Object>();
		Vector<Object> vcarg = new Vector<Object>();

		try {
			cmdPos = type.indexOf(",");
			if (cmdPos == -1)
				cmdPos = type.indexOf(";");
			// "0_;" means the method takes no parameters.
			if (type.compareToIgnoreCase("0_;") != 0) {
				while (true) {
					String t = type.substring(0, cmdPos);
					if (t.compareToIgnoreCase("S_") == 0) {
						varg.addElement(args[idx].toString());
						vcarg.addElement(String.class);
					} else if (t.compareToIgnoreCase("S[") == 0) {
						String[] s = new String[args.length];
						for (int pid = 0; pid < args.length; pid++)
							s[pid] = args[pid].toString();
						varg.addElement(s);
						vcarg.addElement(String[].class);
					} else if (t.compareToIgnoreCase("Sb_") == 0) {
						if (args.length > idx) {
							varg.addElement(args[idx].toStringBuffer());
						} else {
							varg.addElement(new StringBuffer());
						}
						vcarg.addElement(StringBuffer.class);
					} else if (t.compareToIgnoreCase("I_") == 0) {
						String str = null;
						// A null or empty argument leaves str null, so trim() throws and the catch
						// below returns the bad-format reply.
						if (args[idx] == null
								|| args[idx].toString().compareToIgnoreCase(
										"") == 0) {
							str = null;
						} else {
							str = args[idx].toString();
						}
						varg.addElement(new Integer(str.trim()));
						vcarg.addElement(int.class);
					} else {
						Logger.ERROR("Bad command format detected in:\"" + cmd
								+ _externalCollectorInterface.getGeneralInfo());
						Vector<Object> v = new Vector<Object>(3);
						v.addElement("");
						v.addElement(String.valueOf(4));
						v.addElement("Bad command format detected in:\"" + cmd);
						return v;
					}
					// Drop the token just handled and find the next separator; with none left, the
					// loop ends.
					if (type.length() > cmdPos)
						type = type.substring(cmdPos + 1);
					cmdPos = type.indexOf(",");
					if (cmdPos == -1)
						cmdPos = type.indexOf(";");
					idx++;
					if (cmdPos == -1)
						break;
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Bad command format detected in:\"" + cmd
					+ _externalCollectorInterface.getGeneralInfo(), e);
			Vector<Object> v = new Vector<Object>(3);
			v.addElement("");
			v.addElement(String.valueOf(4));
			v.addElement("Bad command format detected in:\"" + cmd);
			return v;
		}

		pArgs = new Object[varg.size()];

		Class<?>[] cArgs = new Class<?>[varg.size()];

		for (idx = 0; idx < varg.size(); idx++) {
			pArgs[idx] = varg.get(idx);
			cArgs[idx] = (Class<?>)vcarg.get(idx);
		}
		varg = null;
		vcarg = null;
		
		Object result = null;

		Class<?> targetClass = this._externalCollectorInterface.getClass();
		try {
			// An exact public match on name and parameter types is tried first; otherwise the
			// first declared method with that name is taken, whatever its parameters.
			method = targetClass.getMethod(call, cArgs);
		} catch (NoSuchMethodException nm) {
			method = null;
		}
		if (method == null) {
			Method[] methods = targetClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().compareTo(call) == 0) {
					method = methods[i];
					break;
				}
			}
		}

		Vector<Object> vRet = new Vector<Object>(3);
		if (method != null) {
			try {
				result = method.invoke(
						this._externalCollectorInterface, pArgs);
				
				if (result == null) {
					vRet.addElement("");
					vRet.addElement(String.valueOf(1));
					vRet.addElement("Invalid result");
				} else {
					// Flag '1' with a Vector result returns that Vector itself as the reply.
					if (result.getClass() == Vector.class
							&& cmd.charAt(0) == '1') {
						vRet = (Vector) result;
					} else {
						// Return type codes: '0' gives an empty value, 'S' a String, 'I' an
						// Integer, 'H' the object as is, and 'V' a Vector. Any other code adds no
						// value, so the status lands in slot 0.
						switch (cmd.charAt(1)) {
						case '0':
							vRet.addElement("");
							break;
						case 'S':
							vRet.addElement((String) result);
							break;
						case 'I':
							vRet.addElement((Integer) result);
							break;
						case 'H':
							vRet.addElement(result);
							break;
						case 'V':
							vRet.addElement((Vector) result);
							break;
						}
						vRet.addElement(String.valueOf(0));
						vRet.addElement("");
					}
				}
				
			} catch (InvocationTargetException ie) {
				Logger.ERROR("InvocationTargetException in: \"" + cmd + "\" - "
										+ ie.getCause().getMessage() + _externalCollectorInterface.getGeneralInfo(), ie.getCause());
				vRet.clear();
				vRet.addElement("");
				vRet.addElement(String
						.valueOf(1));
				vRet.addElement(ie.getCause().getMessage());
			} catch (IllegalAccessException ia) {
				Logger.ERROR("Illegal access in:\"" + cmd + "\" - " + ia.getMessage()
						+ _externalCollectorInterface.getGeneralInfo());
				vRet.clear();
				vRet.addElement("");
				vRet.addElement(String
						.valueOf(1));
				vRet.addElement(ia.getMessage());
			}
		}

		return vRet;
	}

}
