package com.weltetra.domain.remoteserver;

import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.logger.Logger;

import java.util.List;

/**
 * Unzips a batch of messages from either an in-memory byte array or a temporary file; each
 * constructor sets only one of these sources.
 */
public class MessageListParser implements ISiteConstants {

	private byte[] _messages = null;
	private TempFile _messagesFile = null;
	private ZipUtil _zipUtil = null;
	public boolean isSSPMessage = false;                      // Flag which specifies whether the entity contains an SSP message or not inside instead of regular messages

	public MessageListParser(byte[] i_messagesZipIndex) {
		_messages = i_messagesZipIndex;
		_zipUtil = new ZipUtil();
	}
	public MessageListParser(TempFile messages) {
		_messagesFile = messages;
		_zipUtil = new ZipUtil();
	}
	
	public List<TempFile> getMessageList() {
		// Returns the unzipped messages, or null if there is no source or parsing fails
		List<TempFile> messagesList = null;
		try {
			if (_messages != null){
				messagesList=_zipUtil.getUnzippedEntries(_messages);
			} else {
				if (_messagesFile != null){
					messagesList = _zipUtil.getUnzippedEntries(_messagesFile);
				}
			}
			
		} catch (Exception e) {
			Logger.ERROR("Failure parsing the messageList ", e);
		}
		return messagesList;	
	}
	
	/**
	 * Only valid for a parser built from a byte array; with the file constructor _messages stays
	 * null and this throws NullPointerException.
	 */
	public int getMessagesSize () {
		return _messages.length;
	}
	
}
