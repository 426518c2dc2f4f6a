package zenmeren;

import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.alarm.AbsAlarmEntity;

import java.util.HashMap;
import java.util.StringTokenizer;

public class LogMonitor {
	private StringBuffer content;
	private int indexStart = 0;
	private int indexEnd = 0;
	private static final String c_MSG_ID = "<MsgID>";
	private static final String c_MSG_ID_CLOSE = "</MsgID>";
	private static final String c_MSG_PARAMS = "<MsgParams>";
	private static final String c_MSG_PARAMS_CLOSE = "</MsgParams>";
	private static final String c_CDATA = "CDATA";
	public static final String c_ALARMS_DOT = "alarms.";
	private static final String[] arrParamKeys = { "$site_name", "$site_code", "$device_name", "$device_ip", "$node_id", "$value", "$last_value", "$severity", "$problem_description", "$index", "$problem_descritpion" };
	
	public LogMonitor(StringBuffer i_content) {
		content = i_content;
	}

	/**
	 * this function find every message id, from that message id it finds in the resource
	 * bundle the correct message. taking this message and replacing the paramaters inside it.
	 * @param localeId
	 * @return new(formatted) xml
	 */
	public SmartString getLog(String localeId) {
		LocaleManager localeMgr = LocaleManager.getInstance();

		String msgID;

		// this loop goes for every message id in the xml
		while ((msgID = getMessageID()) != null) {
			if (msgID.equals("-1") || msgID.equals("")){
				continue;
			}
			
			HashMap<String, String> hashMapParams = getMessageParams();
			
			// the message id that came from the file is in Decimal and the alarms properties saves the ids as Hex
			String messageKey = new String(c_ALARMS_DOT + Integer.toHexString(Integer.valueOf(msgID)).toUpperCase() + "." + "DT");
			String message = localeMgr.getPropertyKeyValue(LocaleManager.c_PROPERTY_BASE_NAME_ALARMS, localeId, messageKey);

			formatAndSaveMessage(message, hashMapParams);
		}
		return new SmartString(content.toString());
	}

	/**
	 * 
	 * @return a hashmap of [parameter , value]
	 */
	private HashMap<String, String> getMessageParams() {

		HashMap<String, String> hashMapParams = new HashMap<String, String>();

		// taking the text that is inside the <MsgParams></MsgParams> tag
		indexStart = content.indexOf(c_MSG_PARAMS, indexEnd);
		indexStart += c_MSG_PARAMS.length();
		indexEnd = content.indexOf(c_MSG_PARAMS_CLOSE, indexStart);

		// each tokenize represent one parameter = value
		StringTokenizer stringTokAllParams = new StringTokenizer(content.substring(indexStart, indexEnd), ",");
		
		while (stringTokAllParams.hasMoreTokens()) {

			StringTokenizer stringTokParam = new StringTokenizer(stringTokAllParams.nextToken(), "=");

			String paramKey = stringTokParam.nextToken();

			if (stringTokParam.hasMoreTokens()) {
				String paramValue = stringTokParam.nextToken();
				hashMapParams.put(paramKey, paramValue);
			}

			else {
				hashMapParams.put(paramKey, "");
			}

		}

		indexStart = indexEnd;
		return hashMapParams;
	}

	/**
	 * find the index of the next message id
	 * 
	 * @return the message id 
	 */
	private String getMessageID() {
		// taking the text that is inside the <MsgID></MsgID> tag
		indexStart = content.indexOf(c_MSG_ID, indexEnd);
		
		// if there is no msg id field , return null
		if (indexStart == -1) {
			return null;
		}
		
		indexStart += c_MSG_ID.length();
		indexEnd = content.indexOf(c_MSG_ID_CLOSE, indexStart);
		
		// checking if the text between the <msgID> tags is empty
		if (indexStart == indexEnd) {
			return "";
		}
		
		return content.substring(indexStart, indexEnd);
	}

	/**
	 * saves the message (with the parameters inside) into the content, replacing
	 * the CDATA text that follows the message parameters
	 * 
	 * @param message
	 * @param hashMapParams
	 */
	private void formatAndSaveMessage(String message, HashMap<String, String> hashMapParams) {
		if (message != null && message.length() > 0) {
			// validate the given properties vs. the required
			for (String paramKey : arrParamKeys) {
				if (!hashMapParams.containsKey(paramKey)) {
					hashMapParams.put(paramKey, "");
				}
			}

			message = AbsAlarmEntity.generateMessage(message, hashMapParams);

			// saving the message in the content
			indexStart = content.indexOf(c_CDATA, indexEnd);
			indexStart += c_CDATA.length() + 1;
			indexEnd = content.indexOf("]", indexStart);
			content.replace(indexStart, indexEnd, message);
			indexEnd = indexStart + message.length();
		}
		indexStart = indexEnd;
	}
}
