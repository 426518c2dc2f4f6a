/*
 * Holds one script printout: its body, an object id, a routine id, and the thread name and time
 * taken when it is built. getMessage is called later by the script queue thread; it formats the
 * header line then, but with the captured thread and time, and pairs it with the body.
 */
package com.weltetra.logger;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;

import java.text.MessageFormat;
import java.util.Date;

// Contains the raw logger data
public class ScriptPrintMsg {
	/**
	 * Arguments: 0 is the timestamp, 1 the thread, 2 the object id, and 3 the collection-routine
	 * id.
	 */
	private final static String AMESG_PATTERN = "PRINTOUT=> {0,date,dd/MM/yy} {0,time,HH:mm:ss} thread={1} , ObjectID=\"{2}\", CollectionRoutineID=\"{3}\" Message:";

	private String _crID = null;
	private String _objID = null;

	private String m_threadId = null;
	private Date m_timeStamp = null;
	private SmartString _msg = null;

	public ScriptPrintMsg(SmartString msg, String objID, String crID) {
		m_threadId = Thread.currentThread().getName();
		m_timeStamp = DateParser.getCalendar().getTime();
		_msg = msg;
		_crID = crID;
		_objID = objID;
	}

	/**
	 * Index 0 is the formatted header, and index 1 the unchanged body, which the queue reads in
	 * buffers.
	 */
	public SmartString[] getMessage() {
		Object[] o = { m_timeStamp, m_threadId, _objID, _crID };
		SmartString[] ret = new SmartString[2];
		ret[0] = new SmartString(MessageFormat.format(AMESG_PATTERN, o));
		ret[1] = _msg;
		return ret;
	}

	/**
	 * Builds the message on the calling thread, so the recorded thread and time are the caller's,
	 * then hands it to the manager's script queue.
	 */
	public static void write(SmartString msg, String objID, String crID) {
		// writes msg to the log file (using logger message manager)
		MessageMngr m = MessageMngr.getInstance();
		m.writeMessage(new ScriptPrintMsg(msg, objID, crID));
	}
}
