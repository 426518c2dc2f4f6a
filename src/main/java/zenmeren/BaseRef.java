/*
 * Shared helpers that the Ref classes inherit for building replies to a request. They produce HTML
 * pages whose scripts redirect or auto-submit, `<ReturnMessage>` XML fragments, and JSON bodies.
 * They also turn delimited parameter strings into hashtables and keep per-session request history.
 * Most methods write into the single `_dr` DispatchReply and return it, choosing an HTML page when
 * `requestSource` is 0 and a message otherwise. The login path (`registerNewUser`) creates an ID,
 * stores it in the session manager, encodes it, and then injects it into a page that runs the
 * cookie script. Each session helper locks the TimeStamp and releases it with `unlock` plus
 * `stopElementLock` in a `finally` block.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDB;
import com.weltetra.domain.productline.collectionprofile.CollectionProfilesDBFactory;
import com.weltetra.logger.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;

/*
 Role	  : By inheritance gives the Ref classes common methods
 Desc 	  : Messages functions
 */
public abstract class BaseRef implements IZenmerenConstants {
	protected static final String c_LIST_DELIMITER = "_";
	/**
	 * `getParametersVector` turns this sequence back into "&" before splitting, so an encoded
	 * ampersand inside a parameter string separates pairs.
	 */
	protected static final String c_AMP_DELIMITER = "&#38;"; // amp delimiter
	protected final static String c_JQUERY_FILE_LINK = "jquery-1.6.2.js";
	protected final static String c_WINDOWS_FUNCTIONS_FILE_LINK = "win_functions.js";
	protected final static String c_MESSAGES_CONSTS_FILE_LINK = "MessagesConstants.js";
	protected final static String c_ADMIN_TAG = "Admin";
	protected final static String c_OPERATOR_TAG = "Operator";
	protected final static String c_HEADER = "header";
	protected final static String c_MSG = "msg";
	protected final static String c_SUCCESS = "success";

	/**
	 * Defines `useID()`, which stores the global ID in the "VSE" cookie through a `setCookie`
	 * function it expects the page to provide. ID is not declared here: `addIdVariableInJS`
	 * inserts `var ID` just before `function useID()`, so that text must stay in this script.
	 */
	protected static String c_SET_COOKIE_JS_SCRIPT = "function useID()"
			+ "{setCookie(\"VSE\",ID,\"\",\"/\");} useID();  ";

	protected final static String c_ERROR_RETRIEVING_PAGE_MESSAGE = "ErrorRetrievingPage";

	protected final static String c_LOGIN_PARAMS = "LoginParams";
	protected final static String c_REDIRECT_URL = "RedirectUrl";
	protected final static String c_SHOW_FILE_SHARING = "ShowFileSharing";
	protected final static String c_INIT_REPLY = "InitReply";
	protected final static String c_IS_WAITING = "IsWaiting";
	protected final static String c_STATUS_MESSAGE = "StatusMessage";
	protected final static String c_STATUS_PERCENTAGE = "StatusPercentage";
	protected final static String c_RAW_LOG_XML_DATA_KEY_NAME = "RawXmlData";
	// key which holds The last no message request
	protected final static String c_LAST_REQUEST_HASH = "LastHash";
	/**
	 * Written by `setLastSearchHash` and read by `getLastSearchHash` and `getSearchHash`.
	 */
	protected final static String c_LAST_SEARCH_REQUEST_HASH = "LastSearchHash";
	/**
	 * This pair wraps the flag returned by `getEnableResetVSE`.
	 */
	private static final String c_ENABLE_RESET_VSE = "<EnableResetVSE>";
	private static final String c_CLS_ENABLE_RESET_VSE = "</EnableResetVSE>";
	/**
	 * This pair wraps the flag returned by `getIsOnline`.
	 */
	private static final String c_IS_ONLINE = "<Online>";
	private static final String c_CLS_IS_ONLINE = "</Online>";

	protected static final String c_CLS_IS_EMPTY_TAG = "</IsEmpty>";
	protected static final String c_IS_EMPTY_TAG = "<IsEmpty>";

	protected static final String c_CLS_LOGO_TAG = "</Logo>";
	protected static final String c_LOGO_TAG = "<Logo>";

	protected static final String c_STATUS_TAG = "<Status>";
	protected static final String c_CLS_STATUS_TAG = "</Status>";

	protected static final String c_VIEW_ACTIVITY_TAB_TAG = "<ViewActivities>";
	protected static final String c_CLS_PERMISSION_TAG = "</ViewActivities>";

	protected static final String c_LOGIN_NAME_TAG = "<LoginName>";
	protected static final String c_CLS_LOGIN_NAME_TAG = "</LoginName>";
	// Tags for return Message
	protected static String c_CLS_HEADER_TAG = "</Header>";
	protected static String c_CLS_PARAMETERS_TAG = "</Parameters>";
	protected static String c_CLS_RETURN_MESSAGE_TAG = "</ReturnMessage>";
	protected static String c_CLS_TARGET_WINDOW_TAG = "</TargetWindow>";
	protected static String c_CLS_URL_TAG = "</URL>";
	protected static String c_HEADER_TAG = "<Header>";
	protected static String c_PARAMETERS_TAG = "<Parameters>";
	protected static String c_RETURN_MESSAGE_TAG = "<ReturnMessage>";
	protected static String c_TARGET_WINDOW_TAG = "<TargetWindow>";
	protected static String c_URL_TAG = "<URL>";

	// CDATA section
	protected static String c_CDATA_TAG = "<![CDATA[";
	protected static String c_CLS_CDATA_TAG = "]]>";

	// message tag
	protected final static String c_MESSAGE_TAG = "<SSPReturnMessage>";

	// script tags
	protected final static String c_CLS_JS_SCRIPT_TAG = "</script>";
	protected final static String c_JS_SCRIPT_TAG = "<script type=\"text/javascript\">";
	// Xml header
	protected final static String c_XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * `getMessageID` finds this marker and reads the single character two places past its end,
	 * e.g. the 5 in `EC="5"`.
	 */
	protected static String c_ERROR_CODE_TAG = "EC";

	private static final String c_IS_LITE_TAG = "<LiteVSE>";
	private static final String c_CLS_IS_LITE_TAG = "</LiteVSE>";

	// success code
	protected final static String c_SUCCESS_CODE = "0";

	// target window deifinitions
	protected final static String c_RMTARGET_CLOSE = "0";
	protected final static String c_RMTARGET_IN_NEW_WINDOW = "2";
	protected final static String c_RMTARGET_OPEN_IN_OPENER = "3";
	protected final static String c_RMTARGET_OPEN_IN_OPENER_PARENT = "4";
	protected final static String c_RMTARGET_REFRESH = "5";
	protected final static String c_RMTARGET_OPEN_IN_RIGHT_FRAME = "6";
	protected final static String c_RMTARGET_OPEN_IN_OPENER_TOP = "8";
	protected final static String c_RMTARGET_CLOSE_OPENER = "9";
	protected final static String c_RMTARGET_CALLBACK = "14";
	// close opener and refresh opener's parent
	protected final static String c_RMTARGET_CLOSE_OPENER_AND_REFRESH_OPENER_PARENT = "10";
	protected final static String c_RMTARGET_REFRESH_FRAME_LIST = "11";
	protected final static String c_RMTARGET_CLOSE_OPENER_AND_REFRESH_FRAME_LIST = "12";
	protected final static String c_RMTARGET_REFRESH_BOTTOM_FRAME = "13";

	// UI parameters keys;
	public static final String c_UI_KEY_PL_ID = "plId";
	public static final String c_UI_KEY_CP_ID = "cpId";
	public static final String c_UI_KEY_MODEL_ID = "modelId";
	public static final String c_UI_KEY_VERSION_ID = "versionId";
	protected static final String c_XSL_VIEW_CP_DETAIL = "ViewCPDetail.xsl";

	// login header to show login page

	public final static String c_HEADER_LOGIN_IS_NEEDED = "LoginIsRequired";

	/**
	 * Methods write into and return this one instance rather than a new one. A field set by an
	 * earlier call on the same object, such as `binaryReply`, stays set unless a later call
	 * overwrites it.
	 */
	protected DispatchReply _dr;
	/**
	 * Used only by `viewCPDetail` to wrap the file's XML for the user.
	 */
	protected ReflectionTransformer _oRefTrans = new ReflectionTransformer();

	/**
	 * Constructor
	 */
	public BaseRef() throws Exception {
		_dr = new DispatchReply();
		// 0 is the default source; several methods build a full HTML page for 0 and a plain
		// message for other sources.
		_dr.requestSource = 0;
	}

	/**
	 * validateEmail
	 * 
	 * @param email
	 * @return boolean
	 */
	public boolean validateEmail(String email) {

		// An empty address passes without checking its format; a null argument throws
		// NullPointerException here.
		if (email.isEmpty()) {
			// an empty email is accepted
			return true;
		}
		return ValidationUtils.isEmail(email);
	}

	// Get User locale Get
	public static String getLocaleId(String userName) {
		UsersManager userMgr = UsersManagerFactory.getUsersManager();
		return userMgr.getUserLocale(userName);
	}

	/**
	 * checkIfMessage
	 * 
	 * @param i_str
	 *            String
	 * @return boolean
	 */
	public boolean checkIfMessage(String i_str) {
		// Trimming lets leading whitespace precede the message tag; a null argument throws.
		return i_str.trim().startsWith(c_MESSAGE_TAG);
	}

	public boolean checkIfMessageContained(String i_str) {
		// Unlike `checkIfMessage`, this accepts the message tag anywhere in the text, not only at
		// the start.
		return i_str.trim().indexOf(c_MESSAGE_TAG) != -1;
	}

	public boolean checkIfMessageContained(SmartString i_str) {
		// This SmartString overload does not trim, although `indexOf` finds the tag at any
		// position anyway.
		if (i_str.indexOf(c_MESSAGE_TAG) != -1)
			return true;
		return false;

	}

	/**
	 * 
	 * @param i_xmlString
	 * @param i_headerToConcat
	 * @return
	 */
	public String concatHeaderToXmlString(String i_xmlString,
			String i_headerToConcat) {
		// Prepends the header text as given; no separator or XML declaration is added.
		return i_headerToConcat + i_xmlString;
	}

	/**
	 * EmptyListMessage - embed a "Empty string" message into the xml
	 * 
	 * @param i_xmlWrapperTag
	 *            String
	 * @param i_xmlString
	 *            String
	 * @return SmartString
	 */
	public SmartString emptyListMessage(String i_xmlWrapperTag,
			String i_xmlString) {

		// Wraps the text in an element named by the first argument without escaping. For example,
		// ("List", "<IsEmpty>true</IsEmpty>") gives `<List><IsEmpty>true</IsEmpty></List>`.
		StringBuffer sb = new StringBuffer();
		sb.append("<");
		sb.append(i_xmlWrapperTag);
		sb.append(">");

		sb.append(i_xmlString);
		sb.append("</");
		sb.append(i_xmlWrapperTag);
		sb.append(">");

		return new SmartString(sb.toString());
	}

	/**
	 * Name and value are written between quotes exactly as given, so a caller that needs escaping
	 * must do it first, as `emptyReturnMessageHtml` does for the URL.
	 */
	public String getHiddenInputElement(String i_name, String i_value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<input type=\"hidden\" ");
		sb.append("name=\"");
		sb.append(i_name);
		sb.append("\"");
		sb.append(" value=\"");
		sb.append(i_value);
		sb.append("\"");
		sb.append(" />");

		return sb.toString();
	}

	// The original keys are replaced by i_newKeyName followed by a running index.
	public void putAlteredParametersListInHash(String i_delimiter,
			String i_stringList, String i_newKeyName, Hashtable i_hashTable) {
		if ((i_stringList == null) || (i_delimiter == null)) {
			return;
		}
		// Tokens are consumed two at a time. The first of each pair is read only to step past it
		// and is replaced by the new key name plus a counter starting at 1. For example, "a_1_b_2"
		// with "_" and "p" stores p1=1 and p2=2. Empty tokens between adjacent delimiters are
		// skipped by StringTokenizer.
		StringTokenizer st = new StringTokenizer(i_stringList, i_delimiter,
				false);
		String key = null;
		String value = null;
		int index = 1;
		try {
			while (st.hasMoreElements()) {
				key = st.nextToken();
				key = i_newKeyName + String.valueOf(index);
				// With an odd token count this call throws NoSuchElementException. The generic
				// catch logs it, and pairs stored before that point remain in the table.
				value = st.nextToken();
				i_hashTable.put(key.trim(), value.trim());
				index++;
			}
		} catch (StringIndexOutOfBoundsException e) {
			Logger.ERROR("ERROR parsing," + "Key" + key + ",value=" + value
					+ "\nDelimiter=" + i_delimiter + ",String List="
					+ i_stringList + ",New Key Name=" + i_newKeyName, e);
		} catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage());
		}

	}

	public void putParametersListInHash(String i_delimiter,
			String i_stringList, Hashtable i_hashTable) {
		if ((i_stringList == null) || (i_delimiter == null)) {
			return;
		}
		// Splits on any character of the delimiter string and stores alternate tokens as trimmed
		// key and value. For example, "x_1_y_2" gives x=1 and y=2; a repeated key keeps the last
		// value, and a trailing unpaired key is logged and dropped.
		StringTokenizer st = new StringTokenizer(i_stringList, i_delimiter,
				false);
		String key = null;
		String value = null;
		try {
			while (st.hasMoreElements()) {
				key = st.nextToken();
				value = st.nextToken();
				i_hashTable.put(key.trim(), value.trim());
			}
		} catch (StringIndexOutOfBoundsException e) {
			Logger.ERROR("ERROR parsing," + "Key" + key + ",value=" + value
					+ "\nDelimiter=" + i_delimiter + ",String List="
					+ i_stringList, e);
		} catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage());
		}

	}

	public String getMessageText(String xmlString) {
		if ((xmlString == null) || xmlString.equals("")) {
			return "";
		}

		// Only the first CDATA opener and the first closer are used. For "<M><![CDATA[Hi]]></M>",
		// index1 is 3, the text starts at 3+9=12, index2 is 14, and the result is "Hi".
		int index1 = xmlString.indexOf(c_CDATA_TAG);
		int index2 = xmlString.indexOf(c_CLS_CDATA_TAG);
		// An empty CDATA section makes the start equal to index2, so this branch is skipped and ""
		// is returned.
		if (index1 + c_CDATA_TAG.length() < index2) {
			return xmlString.substring(index1 + c_CDATA_TAG.length(), index2);
		} else {
			return "";
		}
	}

	// Declares the ID variable in the script, just before the useID() function.
	private String addIdVariableInJS(String html, String ID) {
		// Returns null when the marker is absent. Both `registerNewUser` methods call `getBytes()`
		// on the result, so their page must contain `function useID()`.
		int pos = html.indexOf("function useID()");
		if (pos == -1) {
			return null;
		}
		String script = "var ID = \"" + ID + "\";  ";
		// Cutting at pos - 1 drops the one character before the marker, which is the newline after
		// the opening script tag in both page builders, and puts the `var ID` declaration in its
		// place.
		html = html.substring(0, pos - 1) + script + html.substring(pos);
		return html;
	}

	public DispatchReply LoginNeeded(ReflectionInput ri) {
		String loginName = null;
		if (ri._tableOfParam.get("LoginName") != null) {
			loginName = (String) ri._tableOfParam.get("LoginName");
		}
		// The caller's request source is copied into `_dr`, so the branch below and any later
		// `getUserTypeByRequestSource` call use it.
		_dr.requestSource = ri._requestSource;
		Message returnMessage = null;
		String parValue = "";
		// The 403 status is set only when the caller supplied its own message; otherwise message
		// code "1" is used and the status is left unchanged.
		if (ri._returnMessage != null) {
			returnMessage = ri._returnMessage;
			_dr.responseHeader.setStatus("403 Forbidden");
		} else {
			returnMessage = new Message(false, "1", null);
		}
		String redirectUrl = (String) ri._tableOfParam.get(c_REDIRECT_URL);
		// The redirect target is passed on to the login page as a query string, e.g. "Main"
		// becomes "?RedirectUrl=Main" appended to prefix + "SiteRef_Login".
		if (redirectUrl != null && !redirectUrl.isEmpty()) {
			redirectUrl = "?" + c_REDIRECT_URL + "=" + redirectUrl;
		} else {
			redirectUrl = "";
		}
		// Source 0 gets a full HTML page that opens the login URL in the opener's top window;
		// other sources get only the message rendered in the user's locale.
		if (_dr.requestSource == 0) {
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false,
					returnMessage, ri._urlPrefix + "SiteRef_Login"
							+ redirectUrl, c_RMTARGET_OPEN_IN_OPENER_TOP,
					parValue, c_HEADER_LOGIN_IS_NEEDED, ri._urlPrefix);
		} else {
			_dr.xmlReply = returnMessage.toSmartString(getLocaleId(loginName));
		}
		return _dr;
	}

	public DispatchReply LoginNeededByAjax(ReflectionInput ri) {
		String loginName = null;
		if (ri._tableOfParam.get("LoginName") != null) {
			loginName = (String) ri._tableOfParam.get("LoginName");
		}
		String localeId = getLocaleId(loginName);
		_dr.requestSource = ri._requestSource;
		String parValue = "";
		Message returnMessage;
		if (ri._returnMessage != null) {
			returnMessage = ri._returnMessage;
		} else {
			returnMessage = new Message(false, "1", null);
		}
		// For source 0 the reply is a JSON body with msg, a localized header from the "labels"
		// bundle, and the redirect URL. It is sent as binary bytes with an HTML content type
		// instead of through `xmlReply`.
		if (_dr.requestSource == 0) {
			Map<String, String> result = new HashMap<String, String>(1);
			result.put(c_MSG, returnMessage.getText());
			result.put(
					c_HEADER,
					LocaleManager.getInstance().getPropertyKeyValue("labels",
							localeId, c_HEADER_LOGIN_IS_NEEDED));
			result.put(c_REDIRECT_URL,
					(String) ri._tableOfParam.get(c_REDIRECT_URL));
			JSONObject jsonObject = new JSONObject(result);
			_dr.binaryReply = true;
			_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
			_dr.responseHeader.setContentType("text/html; charset=utf-8");
		} else {
			_dr.xmlReply = returnMessage.toSmartString(getLocaleId(loginName));
		}
		return _dr;
	}

	// Builds a page that runs the given script and then redirects to LinkName.
	public String makePreHtmlPage(String LinkName, String scriptString) {
		// The capacity is only an estimate from the two inputs; StringBuffer grows as needed.
		StringBuffer buf = new StringBuffer(50 + LinkName.length()
				+ scriptString.length());
		buf.append("<Html>");
		buf.append("<Head>\n");
		buf.append("<LINK REL=\"STYLESHEET\" "
				+ "HREF=\"SiteRef_getCSS?CSSName=Site/site.css\" "
				+ "TYPE=\"text/css\"/>");

		// Append JS include files
		buf.append(getScriptNode(c_SITE_JQUERY_PATH + c_JQUERY_FILE_LINK));
		buf.append(getScriptNode(c_SITE_JS_PATH + c_WINDOWS_FUNCTIONS_FILE_LINK));
		buf.append(getScriptNode(c_SITE_JS_PATH + c_MESSAGES_CONSTS_FILE_LINK));

		// The caller's script runs first, then the page navigates to LinkName, which is inserted
		// inside the quoted JavaScript string as given, and names its window "Main".
		buf.append("<script type=\"text/javascript\">  \n");
		buf.append(scriptString);
		buf.append("\nwindow.location = \"");

		buf.append(LinkName);
		buf.append("\"; \n");
		buf.append("window.name = \"Main\"; \n");
		buf.append("</script> \n");
		buf.append("</Head>");
		buf.append("</Html>\n");
		return buf.toString();
	}

	/**
	 * Returns a page whose onload submits an empty GET form to SiteRef_Login, so the browser loads
	 * the login page through a form submission rather than a script redirect.
	 */
	public String getRefreshedLoginPageByGet() {
		StringBuffer buf = new StringBuffer();
		buf.append("<Html>");
		buf.append("<Head>\n");
		buf.append("<LINK REL=\"STYLESHEET\" "
				+ "HREF=\"SiteRef_getCSS?CSSName=Site/site.css\" "
				+ "TYPE=\"text/css\"/>");
		buf.append("<script type=\"text/javascript\">  \n");
		buf.append("function Onload()");
		buf.append("{");
		buf.append("\tdocument.forms[0].submit();");
		buf.append("\t}");
		buf.append(" \n");
		buf.append("</script> \n");
		buf.append("</Head>");
		buf.append("<Body onload=\"Onload();\" class=\"GeneralBody\">\n");
		buf.append("<Form method=\"get\"  action=\"SiteRef_Login\">");
		buf.append("</Form>\n");
		buf.append("</Body>\n");
		buf.append("</Html>\n");
		return buf.toString();
	}

	/**
	 * Produces a tag that loads the script through the SiteRef_getJS handler. For example, "x.js"
	 * gives `<script src="SiteRef_getJS?JSName=x.js"></script>`.
	 */
	private String getScriptNode(String scriptName) {
		StringBuffer buf = new StringBuffer();
		buf.append("<script src=\"");
		buf.append("SiteRef_getJS");
		buf.append('?');
		buf.append("JSName");
		buf.append('=');
		buf.append(scriptName);
		buf.append("\"></script> \n");
		return buf.toString();
	}

	// Creates a new user and reply with the html page
	public void registerNewUser(String userName, String userPassword,
			String nextWindowURL, ReflectionInput ri) throws Exception {
		String xmlFileReply = null;
		// create the the user id;
		ri._cookieID = ZenmerenTools.makeID();

		// store user name and id in the session manager
		TimeStamp currentTimeStamp = ri._sessionManager.putIdKey(ri._cookieID,
				userName);
		// A null time stamp means the ID could not be registered. The method throws before `_dr`
		// is touched, so no cookie page is produced.
		if (currentTimeStamp == null) {
			throw new Exception(
					"Error in putting a new user to the manager hash table");
		}

		// The session is keyed by the raw ID, while the page and `ri._cookieID` receive the
		// encoded form produced on the next line.
		Logger.LOG("User:" + userName + " has login to the site.");
		// encode the id
		ri._cookieID = ZenmerenTools.encodeString(ri._cookieID);
		// message block
		_dr.binaryReply = true;
		// create the pre html with all sub window tags combined
		xmlFileReply = makePreHtmlPage(nextWindowURL, c_SET_COOKIE_JS_SCRIPT);
		// Add the cookie to the html page
		_dr.binaryFile = addIdVariableInJS(xmlFileReply, ri._cookieID)
				.getBytes();
		_dr.responseHeader.setContentType("text/html; charset=utf-8");

	}

	/**
	 * Reads one character at a fixed offset after the first "EC". For `EC="5"`, index1 is 0, and
	 * substring(0+2+2, 0+2+3) gives "5". Only single-character codes can be read this way.
	 */
	public String getMessageID(String xmlString) {
		if ((xmlString == null) || xmlString.equals("")) {
			return "";
		}

		int index1 = xmlString.indexOf(c_ERROR_CODE_TAG);
		if (index1 == -1) {
			return "";
		} else {
			return xmlString.substring(index1 + c_ERROR_CODE_TAG.length() + 2,
					index1 + c_ERROR_CODE_TAG.length() + 3);
		}
	}

	public DispatchReply DispatchError(ReflectionInput ri) {

		Message msg = new Message(false, IMessageConstants.c_MSG_REFLECTION, new Object[0]);
		String loginName = (String) ri._tableOfParam.get("LoginName");
		// Check id status
		if ((ri._cookieID == null) || ri._cookieID.equals("")) {

			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg,
					"SiteRef_Login", c_RMTARGET_OPEN_IN_OPENER_PARENT, "",
					"ErrorRetrievingPage", ri._urlPrefix);
		} else {
			_dr.xmlReply = emptyReturnMessageHtml(loginName, false, msg,
					"SiteRef_index?src=SiteRef_Main",
					c_RMTARGET_OPEN_IN_OPENER_TOP, null,
					"ErrorRetrievingPage", null);

		}

		return _dr;
	}

	/**
	 * Builds a page that, on load, puts the localized message into the MessageText field and calls
	 * SubmitToNewWindow to post the form to SiteRef_getMessagePage. The URL, target, header and
	 * any extra parameters travel as hidden inputs.
	 */
	public SmartString emptyReturnMessageHtml(String loginName,
			boolean i_success, Message msg, String i_url,
			String i_targetWindow, String i_parameter, String i_header,
			String i_urlPrefix) {
		// Name of the zero-height iframe added at the end of the body.
		String c_TARGET_RM_IFRAME = "HiddenFrameForRM";
		UsersManager userMgr = UsersManagerFactory.getUsersManager();
		String localeId = userMgr.getUserLocale(loginName);
		if (i_parameter == null)
			i_parameter = "";
		if (i_urlPrefix == null)
			i_urlPrefix = "";

		// Converting null parameter and prefix to "" earlier keeps the literal text "null" out of
		// the form and URLs.
		String message = msg.getTextUI(localeId, true);
		StringBuilder sb = new StringBuilder();

		sb.append("<Html>");
		sb.append('\n');
		sb.append("<Head>");
		sb.append('\n');

		// Append the css
		sb.append("<LINK REL=\"STYLESHEET\" ").append("HREF=\"")
				.append(i_urlPrefix)
				.append("SiteRef_getCSS?CSSName=Site/site.css\" ")
				.append("TYPE=\"text/css\"/>");

		// Append JS include files
		sb.append(getScriptNode(c_SITE_JQUERY_PATH + c_JQUERY_FILE_LINK));
		sb.append(getScriptNode(c_SITE_JS_PATH + c_WINDOWS_FUNCTIONS_FILE_LINK));
		sb.append(getScriptNode(c_SITE_JS_PATH + c_MESSAGES_CONSTS_FILE_LINK));

		sb.append("<script type=\"text/javascript\"> \n"); // Js Code block
		sb.append("function Onload()"); // start on load
		sb.append("{");

		// Only the URL is escaped for the JavaScript string literal here; see `escapeJsString`.
		sb.append("var url=\"" + escapeJsString(i_url) + "\"; \n");
		sb.append("var msg=\"" + message + "\"; \n");
		sb.append("var header=\""
				+ LocaleManager.getInstance().getPropertyKeyValue("labels",
						localeId, i_header) + "\"; \n");
		// The message reaches the form through script rather than through the hidden input's
		// value, which is written as "".
		sb.append("document.forms[0].MessageText.value = msg; \n");
		// The Target given by the caller is used only when the page has no opener. Otherwise the
		// script replaces it with code 4 (open in opener's parent) before submitting.
		sb.append("if(typeof opener == \"undefined\" "
				+ " || opener == null){");
		sb.append("\n");
		sb.append("SubmitToNewWindow();");
		sb.append("} \n");
		sb.append("else{ \n");
		sb.append("var target=\"" + c_RMTARGET_OPEN_IN_OPENER_PARENT + "\"; \n");
		sb.append("document.forms[0].Target.value = target; \n");
		sb.append("SubmitToNewWindow(); \n");
		sb.append("\t\t}\n" // end if opener predefined
		);
		sb.append("}\n"); // end if on load

		sb.append("</script> \n");
		sb.append("</Head>");
		sb.append('\n');
		sb.append("<Body onload=\"Onload();\" " + "class=\"GeneralBody\">");
		sb.append('\n');

		sb.append("<form action=\"").append(i_urlPrefix)
				.append("SiteRef_getMessagePage").append('?').append("\" > \n");
		// All Parameters as hidden name/value inputs
		Vector vec = getParametersVector(i_parameter);
		for (int i = 0; i < vec.size(); i += 2) {
			sb.append(
					getHiddenInputElement((String) vec.elementAt(i),
							(String) vec.elementAt(i + 1)));

		}
		sb.append(
				getHiddenInputElement("Success", String.valueOf(i_success)))
				.append('\n');
		sb.append(getHiddenInputElement("MessageText", "")).append('\n');
		// The URL is escaped for the attribute here; the Target and Header values are written as
		// given.
		sb.append(getHiddenInputElement("URL", escapeHtmlAttribute(i_url)))
				.append('\n');
		sb.append(getHiddenInputElement("Target", i_targetWindow)).append('\n');
		sb.append(getHiddenInputElement("Header", i_header)).append('\n');
		sb.append("</form> \n");
		sb.append("<iframe name=\"" + c_TARGET_RM_IFRAME
				+ "\" height=\"0\" frameborder=\"0\"></iframe>");

		sb.append("</Body>");
		sb.append('\n');
		sb.append("</Html>");
		sb.append('\n');
		return new SmartString(sb.toString());
	}

	private static String escapeJsString(String i_value) {
		if (i_value == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(i_value.length() + 16);
		for (int i = 0; i < i_value.length(); i++) {
			char c = i_value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c < 0x20 || c == '\u2028'
					|| c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Replaces the five HTML-significant characters with entities. For example, Tom & "J" becomes
	 * Tom &amp; &quot;J&quot;. Null stays null, which `getHiddenInputElement` would then append as
	 * the text "null".
	 */
	protected static String escapeHtmlAttribute(String i_value) {
		if (i_value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(i_value.length() + 16);
		for (int i = 0; i < i_value.length(); i++) {
			char c = i_value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Splits on "&" after restoring encoded ampersands and adds each key and its value as two
	 * consecutive elements. For example, "a=1&#38;b=x=y&=z&c" gives [a, 1, b, x=y]: "=z" has no
	 * key and "c" has no "=", so both are skipped.
	 */
	public Vector getParametersVector(String i_params) {
		String str = null;
		// restore the '&' for further processing.
		i_params = Tools.replaceString(i_params, c_AMP_DELIMITER, "&");
		StringTokenizer st = new StringTokenizer(i_params, "&", false);
		String key = null;
		String value = null;
		Vector paramVec = new Vector();

		try {
			while (st.hasMoreElements()) {
				str = st.nextToken();
				int delimeterPos = str.indexOf("=");
				// A position of -1 means no "=", and 0 means an empty key; both tokens are
				// dropped.
				if (delimeterPos <= 0) { // Ilegal parameter
					continue;
				}
				key = str.substring(0, delimeterPos);
				paramVec.add(key);
				// Only the first "=" separates, so the value may itself contain "=".
				value = str.substring(delimeterPos + 1);
				paramVec.add(value);
			}
		} catch (StringIndexOutOfBoundsException e) {
			Logger.ERROR("ERROR IN getParamFromHeader:Next token string=" + str
					+ ",key=" + key + ",value=" + value, e);
		} catch (Exception e) {
			Logger.ERROR("Decoder exception", e);
		}

		return paramVec;
	}

	public boolean checkIfMessage(SmartString i_str) {
		// Unlike the String overload, no trimming is done, so leading whitespace makes this false.
		return i_str.startsWith(c_MESSAGE_TAG);
	}

	public String getSubmitScript(String i_action) {
		// Defines the Onload function that the body's onload attribute calls. For example,
		// "SiteRef_Main" gives a function that sets the form action to SiteRef_Main and submits
		// it.
		String str = "function Onload()"
				+ "{document.forms[0].action = \"" + i_action + "\";\n";

		str += "document.forms[0].submit();}";
		return str;
	}

	public String makePrePostHtmlPage(String startScript, String endScript,
			Hashtable i_params) {

		// Unlike the other page builders, this one omits the jQuery include and the stylesheet.
		StringBuffer string = new StringBuffer("<Html><Head>\n");

		// Append the js includes of the windows functions.
		string.append(getScriptNode(c_SITE_JS_PATH + c_WINDOWS_FUNCTIONS_FILE_LINK));
		string.append(getScriptNode(c_SITE_JS_PATH + c_MESSAGES_CONSTS_FILE_LINK));

		string.append("<script type=\"text/javascript\">  \n");
		string.append(startScript);
		string.append("</script> \n");
		string.append("</Head>");

		string.append("<Body onload=\"Onload();\" class=\"GeneralBody\">");
		// The form has no action attribute; the end script (from `getSubmitScript` in
		// `registerNewUser`) sets it before submitting.
		string.append("<Form method=\"post\">");
		// A fixed hidden field Test=123 is always posted along with the caller's parameters.
		string.append(getHiddenInputElement("Test", "123"));

		if (i_params != null) {
			// Parameters are written in Hashtable enumeration order; every key and value must be a
			// String or the casts throw.
			Enumeration enume = i_params.keys();
			while (enume.hasMoreElements()) {
				String key = (String) enume.nextElement();
				String value = (String) i_params.get(key);
				string.append(getHiddenInputElement(key, value) );
			}
		}
		string.append("</Form>");
		// The end script comes after the form so the form already exists in the document when the
		// script is parsed.
		string.append("<script type=\"text/javascript\">  \n");
		string.append(endScript);
		string.append("</script> \n");
		string.append("</Body>");
		string.append("</Html>\n");
		return string.toString();
	}

	public void registerNewUser(String userName, String userPassword,
			String nextWindowURL, ReflectionInput ri, Hashtable i_params) throws Exception {
		// Uses the cookie script as the start script and no extra end script, so the posted form
		// is submitted to nextWindowURL right after the ID is set.
		registerNewUser(userName, userPassword, nextWindowURL, ri, i_params,
				c_SET_COOKIE_JS_SCRIPT, "");

	}

	// Creates a new user and reply with the html page
	public void registerNewUser(String userName, String userPassword,
			String nextWindowURL, ReflectionInput ri, Hashtable i_params,
			String i_startString, String i_endString) throws Exception {
		String xmlFileReply = null;
		// create the the user id;
		ri._cookieID = ZenmerenTools.makeID();

		// store user name and id in the session manager
		TimeStamp currentTimeStamp = ri._sessionManager.putIdKey(ri._cookieID,
				userName);
		if (currentTimeStamp == null) {
			throw new Exception(
					"Error in putting a new user to the manager hash table");
		}

		Logger.LOG("User:" + userName + " has login to the site.");
		// encode the id
		ri._cookieID = ZenmerenTools.encodeString(ri._cookieID);
		// message block
		_dr.binaryReply = true;
		// create the pre html with all sub window tags combined
		xmlFileReply = makePrePostHtmlPage(i_startString, i_endString
				+ getSubmitScript(nextWindowURL), i_params);
		// Add the cookie to the html page
		_dr.binaryFile = addIdVariableInJS(xmlFileReply, ri._cookieID)
				.getBytes();
		_dr.responseHeader.setContentType("text/html; charset=utf-8");

	}

	public void putParametersListInHash(String i_delimiter,
			String i_stringList, String i_fromStr, String i_toStr,
			Hashtable i_hashTable) {
		if ((i_stringList == null) || (i_delimiter == null)) {
			return;
		}
		// A value keeps absorbing tokens, joined back with the delimiter, until a token starting
		// with i_fromStr or i_toStr appears, and that token becomes the next key through tmp. For
		// example, "From_a_b_To_c" with "_" gives From=a_b and To=c.
		StringTokenizer st = new StringTokenizer(i_stringList, i_delimiter,
				false);
		String key = null;
		String value = null;
		String tmp = null;
		try {
			while (st.hasMoreElements()) {
				if (tmp == null) {
					key = st.nextToken();
				} else {
					key = tmp;
				}
				value = st.nextToken();
				boolean stopLoop = false;
				// If the stopping token is the last one, the outer loop ends without storing it,
				// so "From_a_To" stores only From=a.
				while (stopLoop == false && st.hasMoreElements()) {
					tmp = st.nextToken();
					if ((tmp.indexOf(i_fromStr) == 0)
							|| (tmp.indexOf(i_toStr) == 0)) {
						stopLoop = true;
					} else {
						value = value + i_delimiter + tmp;
					}
				}
				i_hashTable.put(key.trim(), value.trim());
			}
		} catch (StringIndexOutOfBoundsException e) {
			Logger.ERROR("ERROR parsing," + "Key" + key + ",value=" + value
					+ "\nDelimiter=" + i_delimiter + ",String List="
					+ i_stringList, e);
		} catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage());
		}

	}

	// Parses key/value pairs separated by the delimiter; a doubled delimiter
	// stands for a literal delimiter character.
	public static void DecodeParamsList(String i_delimiter,
			String i_stringList, Hashtable i_hashTable) {
		if (i_stringList == null) {
			return;
		}
		char del = i_delimiter.charAt(0);
		String key = null;
		String value = null;
		int from = 0;
		boolean isKeyExist = false;
		int len = i_stringList.length();

		try {
			int to = getDelPos(i_stringList, del, from);
			while (to != -1) {
				if (isKeyExist == false) {
					key = i_stringList.substring(from, to);
					isKeyExist = true;
				} else {
					value = i_stringList.substring(from, to);
					int valueDelPrefixPos;
					// A key that contains a delimiter is split at its first occurrence, and the
					// rest moves to the front of the value. For example, "a__b_1" reads key "a__b"
					// and value "1", which becomes key "a" with value "__b1", stored as "_b1".
					if ((valueDelPrefixPos = key.indexOf(del)) != -1) {
						value = key.substring(valueDelPrefixPos) + value;
						key = key.substring(0, valueDelPrefixPos);
					}
					i_hashTable.put(key, substructMultipleDel(value,
							i_delimiter));
					isKeyExist = false;

				}
				// The scan stops when no delimiter is left (to equals len) or the delimiter is the
				// last character, so a trailing key without a value, as in "a_1_b", is not stored.
				if ((to == len) || ((to) == len - 1)) {
					to = -1;
				} else {
					from = to + 1;
					to = getDelPos(i_stringList, del, from);
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			Logger.ERROR("ERROR parsing," + "Key" + key + ",value=" + value
					+ "\nDelimiter=" + i_delimiter + ",String List="
					+ i_stringList, e);
		} catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage());
		}

	}

	// returns the position of the next single del char, the string length if
	// none is found, or -1 when i_from is past the end.
	public static int getDelPos(String i_str, char i_del, int i_from) {
		int len = i_str.length();
		if (i_from >= len) {
			return -1;
		}
		// Pairs of delimiters are skipped as escapes, so in a run of three the third one
		// separates. For "a___b" from 0, the search finds 1, sees a delimiter at 2, restarts at 3,
		// and returns 3. For "x__y" it returns the length, 4.
		int from = i_str.indexOf(i_del, i_from);

		while (from != -1) {
			// A delimiter in the last position has no following character to pair with, so it is
			// returned as a separator.
			if ((from + 1) >= len) {
				return from;
			}
			char nextChar = i_str.charAt(from + 1);
			if (nextChar != i_del) {
				return from;

			} else {
				from += 2;
				from = i_str.indexOf(i_del, from);

			}

		}

		if (from == -1) {
			from = len;
		}

		return from;
	}

	// Replace all the occurrence of double underscore to single underscore.
	public static String substructMultipleDel(String i_str, String i_del) {
		// The collapse always uses underscore whatever i_del is, so the doubled-delimiter escape
		// of `DecodeParamsList` is undone only when "_" is the delimiter.
		return Tools.replaceString(i_str, "__", "_");

	}

	/** Return a element with the return message and all the targets variables. */
	public SmartString returnMessage(String loginName, String _path,
			String xmlMessageText, String i_url, String i_targetWindow,
			String i_parameter, String headerText, String i_isEmpty) {
		// Concatenates the given pieces into the ReturnMessage element without escaping. A null
		// argument appears as the text "null", e.g. `<Parameters>null</Parameters>` from
		// `returnInsufficientLicenseMessage`.
		StringBuffer sb = new StringBuffer();
		sb.append(c_RETURN_MESSAGE_TAG);
		sb.append(xmlMessageText);
		sb.append(c_URL_TAG);
		sb.append(i_url);
		sb.append(c_CLS_URL_TAG);
		sb.append(c_TARGET_WINDOW_TAG);
		sb.append(i_targetWindow);
		sb.append(c_CLS_TARGET_WINDOW_TAG);
		sb.append(c_PARAMETERS_TAG);
		sb.append(i_parameter);
		sb.append(c_CLS_PARAMETERS_TAG);
		sb.append(c_HEADER_TAG);
		sb.append(headerText);
		sb.append(c_CLS_HEADER_TAG);
		sb.append(c_IS_EMPTY_TAG + i_isEmpty + c_CLS_IS_EMPTY_TAG);
		sb.append(c_CLS_RETURN_MESSAGE_TAG);
		return new SmartString(sb.toString());
	}

	/** Return a element with the return message and all the targets variables. */
	public SmartString returnMessage(String loginName, String _path,
			Message msg, String i_url, String i_targetWindow,
			String i_parameter, String i_header, String i_isEmpty) {

		UsersManager userMgr = UsersManagerFactory.getUsersManager();
		LocaleManager localeMgr = LocaleManager.getInstance();
		String localeId = userMgr.getUserLocale(loginName);
		// The header and message are localized for the user before the string overload is called.
		// Only the building step is inside the try, so a failure there is logged and an empty
		// SmartString is returned.
		String localizedHeader = localeMgr.getPropertyKeyValue("labels",
				localeId, i_header);

		SmartString sm = new SmartString();
		try {
			sm = returnMessage(loginName, _path,
					msg.toXmlForUI(localeId), i_url, i_targetWindow,
					i_parameter, localizedHeader, i_isEmpty);
		} catch (Exception e) {
			Logger.ERROR("ERROR building a return message,Path" + _path
					+ ",i_xmlString=" + msg.getText() + "\ni_url=" + i_url
					+ ",i_targetWindow=" + i_targetWindow + "\ni_parameter="
					+ i_parameter + "\ni_header=" + localizedHeader, e);
		}
		return sm;

	}

	/** Return a permission failure message based on received data */
	public SmartString returnPermissionFailureMessage(String _path,
			Message msg, String i_url, String i_targetWindow,
			String i_parameter, String i_header, String i_isEmpty,
			String loginName, IUserActionType iActionType) {
		// Only logs the blocked action; the reply itself is an ordinary return message.
		Logger.SYSTEM("User: " + loginName
				+ " does not have permission to perform action: "
				+ iActionType.toString() + " and will be blocked.");
		return returnMessage(loginName, _path, msg, i_url, i_targetWindow,
				i_parameter, i_header, i_isEmpty);
	}

	/** Return license failure message based on received data */
	public SmartString returnInsufficientLicenseMessage(String _path,
			String i_targetWindow, String i_header, String loginName) {
		Logger.SYSTEM("Insufficient license for:" + i_header);
		// Message code "711" is sent with an empty URL, no parameters and IsEmpty set to false.
		Message message = new Message(false, "711", null);
		return returnMessage(loginName, _path, message,
				"", i_targetWindow, null, i_header, "false");
	}

	/**
	 * checkRequestHistory
	 * <p>
	 * 
	 * @param ri
	 *            ReflectionInput
	 * @return boolean
	 */
	protected boolean checkRequestHistory(ReflectionInput ri) {
		// Returns true when the previous request stored in the session had the same non-empty
		// SortType and SortOrder as this one. For example, Name/asc followed by Name/asc gives
		// true, and Name/desc gives false. A missing time stamp or session also gives false.
		boolean bRefreshed = false;
		Hashtable lastHash = null;
		Session session = null;
		String lastSort = null;
		String lastOrder = null;
		String currentSort = (String) ri._tableOfParam.get("SortType");
		String currentOrder = (String) ri._tableOfParam.get("SortOrder");
		TimeStamp timeStamp = (TimeStamp) ri._sessionManager
				.getIfExits(ri.getDecodedCookieID());
		if (timeStamp == null)
			return false;

		try {
			// Get a lock on the time stamp
			timeStamp.lock();
			session = timeStamp.getSession();
			if (session == null) {
				return bRefreshed;
			}
			Object obj = session.getKey(c_LAST_REQUEST_HASH);
			if (obj != null) {

				lastHash = (Hashtable) obj;
				lastSort = (String) lastHash.get("SortType");
				// An empty stored value counts as absent, so a previous request without sorting
				// never matches.
				if ("".equals(lastSort)) {
					lastSort = null;
				}
				lastOrder = (String) lastHash.get("SortOrder");
				if ("".equals(lastOrder)) {
					lastOrder = null;
				}
				if (lastSort != null && lastOrder != null
						&& lastOrder.equals(currentOrder)
						&& lastSort.equals(currentSort)) {
					// On a repeat the stored table is left unchanged. Otherwise the current
					// parameter table replaces it, so the next call compares against this request.
					bRefreshed = true;
					return bRefreshed;
				}
				session.setKey(c_LAST_REQUEST_HASH, ri._tableOfParam);
				return bRefreshed;
			}

			session.setKey(c_LAST_REQUEST_HASH, ri._tableOfParam);
			return false;

		} catch (Exception e) {
			Logger.ERROR("Failed getting the session last hashtable", e);
		} finally {
			if (timeStamp != null) {
				timeStamp.unlock();
				ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
			}
		}
		return bRefreshed;

	}

	/**
	 * setLastSearchHash
	 * 
	 * @param ri
	 *            ReflectionInput
	 */
	protected void setLastSearchHash(ReflectionInput ri) {
		Hashtable hTable = ri._tableOfParam;
		Session session = null;

		TimeStamp timeStamp = (TimeStamp) ri._sessionManager
				.getIfExits(ri.getDecodedCookieID());
		if (timeStamp == null)
			return;

		// The session is locked while the search table is stored, and released in the finally
		// block on both success and failure.
		try {
			// Get a lock on the time stamp
			timeStamp.lock();
			session = timeStamp.getSession();
			// Set the session lastsearch hashtable with this search hashtable .
			if (session != null)
				session.setKey(c_LAST_SEARCH_REQUEST_HASH, hTable);

		} catch (Exception e) {
			Logger.ERROR("Failed setting the session last Search hashtable", e);
		} finally {
			if (timeStamp != null) {
				timeStamp.unlock();
				ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
			}
		}
	}

	/**
	 * getLastSearchHash
	 * 
	 * @param ri
	 *            ReflectionInput
	 * @return Hashtable
	 */
	protected Hashtable getLastSearchHash(ReflectionInput ri) {
		Hashtable lastSearchHash = null;
		Session session = null;

		TimeStamp timeStamp = (TimeStamp) ri._sessionManager
				.getIfExits(ri.getDecodedCookieID());
		if (timeStamp == null)
			return null;

		// A value under the key that is not a Hashtable throws ClassCastException, which is
		// logged, and the method returns null.
		try {
			// Get a lock on the time stamp
			timeStamp.lock();
			session = timeStamp.getSession();
			if (session == null) {
				return lastSearchHash;
			}
			Object obj = session.getKey(c_LAST_SEARCH_REQUEST_HASH);
			if (obj == null) {
				return null;
			}
			lastSearchHash = (Hashtable) obj;
			if (lastSearchHash != null) {
				return lastSearchHash;
			}

			return null;
		} catch (Exception e) {
			Logger.ERROR("Failed getting the session last Search hashtable", e);
		} finally {
			if (timeStamp != null) {
				timeStamp.unlock();
				ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
			}
		}
		return lastSearchHash;

	}

	/**
	 * Performs the same locked lookup of the last search table as `getLastSearchHash` and returns
	 * the same result.
	 */
	protected Hashtable getSearchHash(ReflectionInput ri) {
		Hashtable lastHash = null;
		Session session = null;

		TimeStamp timeStamp = (TimeStamp) ri._sessionManager
				.getIfExits(ri.getDecodedCookieID());
		if (timeStamp == null)
			return null;

		try {

			// Get a lock on the time stamp
			timeStamp.lock();
			session = timeStamp.getSession();
			if (session == null) {
				return lastHash;
			}
			Object obj = session.getKey(c_LAST_SEARCH_REQUEST_HASH);
			if (obj == null) {
				return null;
			}
			lastHash = (Hashtable) obj;
			if (lastHash != null) {
				return lastHash;
			}

			return null;
		} catch (Exception e) {
			Logger.ERROR("Failed getting the session last search hashtable", e);
		} finally {
			if (timeStamp != null) {
				timeStamp.unlock();
				ri._sessionManager.stopElementLock(ri.getDecodedCookieID());
			}
		}
		return lastHash;

	}

	/**
	 * viewCPDetail -- get CP permission to the XSL Template
	 * 
	 * @param ri
	 *            ReflectionInput
	 * @return DispatchReply
	 * @throws SiteException
	 */
	public DispatchReply viewCPDetail(ReflectionInput ri) throws SiteException {
		// LoginName
		String loginName = (String) ri._tableOfParam.get("LoginName");

		// Create CP with IDs
		CollectionProfilesDB cpDB = CollectionProfilesDBFactory
				.createCollectionProfilesDB();

		String cpId = (String) ri._tableOfParam.get(c_UI_KEY_CP_ID);
		String modelId = (String) ri._tableOfParam.get(c_UI_KEY_MODEL_ID);
		String versionId = (String) ri._tableOfParam.get(c_UI_KEY_VERSION_ID);

		// Permission is checked before any file access. On failure the reply is a return message
		// with target code 5 (refresh), rendered with ReturnMessage.xsl.
		Message checkPermissionMessage = ActionManagerFactory
				.getActionManager().checkPermission(loginName,
						IUserActionType.VIEW_CP_CONTENT);

		if (!checkPermissionMessage.is_success()) {
			_dr.xmlReply = returnPermissionFailureMessage(ri._path,
					checkPermissionMessage, "", c_RMTARGET_REFRESH, "",
					BaseRef.c_HEADER_TAG, "false", loginName,
					IUserActionType.VIEW_CP_CONTENT);
			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}

		// The id parameters must be numeric: a missing or non-numeric value makes `parseInt` throw
		// NumberFormatException, which propagates to the caller.
		String cpFile = cpDB.getCPFilePath(
				(String) ri._tableOfParam.get(c_UI_KEY_PL_ID),
				Integer.parseInt(cpId), Integer.parseInt(modelId),
				Integer.parseInt(versionId));
		SmartString strReply;
		// A missing path or an unreadable file both fall back to an empty `<CP/>` element, so the
		// XSL always receives a root.
		if (cpFile != null) {
			strReply = HandleFiles.readToSmartString(cpFile);
			if (strReply == null) {
				strReply = new SmartString("<CP/>");
			}
		} else {
			strReply = new SmartString("<CP/>");
		}

		_dr.xmlReply = _oRefTrans.getReflectionXmlString(strReply, loginName,
				null);
		_dr.xslName = BaseRef.c_XSL_VIEW_CP_DETAIL;
		return _dr;
	}

	String getIsLiteVSE() {
		SiteManager manager = SiteManagerFactory.getSiteManager();
		// Wraps the value of `isLiteVSE()` in a LiteVSE element.
		return c_IS_LITE_TAG + manager.isLiteVSE() + c_CLS_IS_LITE_TAG;
	}

	String getIsOnline() {
		return c_IS_ONLINE
				+ ConfigurationParameters.getInstance().is_online()
				+ c_CLS_IS_ONLINE;
	}

	String getEnableResetVSE() {
		return c_ENABLE_RESET_VSE
				+ (ConfigurationParameters.getInstance()).is_EnableResetVSE()
				+ c_CLS_ENABLE_RESET_VSE;
	}

	String getUserTypeByRequestSource() {

		// Sources 0, 1 and 3 are reported as "Local"; any other value, such as 2, gives "Remote".
		if (_dr.requestSource == 0) {
			return "Local";
		} else if (_dr.requestSource == 1
				|| _dr.requestSource == 3) { // these sources are local as well
			return "Local";
		}
		return "Remote";
	}

	/**
	 * prepareResponseMessage
	 * 
	 * @param loginName
	 *            String
	 * @param msg
	 *            Message
	 * @param header
	 *            String
	 * @param success
	 *            boolean
	 */

	public void prepareResponseMessage(String loginName, Message msg,
			String header, boolean success) {
		String localeId = getLocaleId(loginName);
		Map<String, Object> result = new HashMap<String, Object>(1);
		// The JSON body carries the success flag, the localized message text and a header looked
		// up in the "labels" bundle, and is sent as binary bytes with an HTML content type.
		result.put(c_SUCCESS, success);
		result.put(c_MSG, msg.getTextUI(localeId, true));
		result.put(
				c_HEADER,
				LocaleManager.getInstance().getPropertyKeyValue("labels",
						localeId, header));
		org.json.JSONObject jsonObject = new JSONObject(result);
		_dr.binaryReply = true;
		_dr.binaryFile = StringUtils.fromUTFString(jsonObject.toString());
		_dr.responseHeader.setContentType("text/html; charset=utf-8");
	}

}
