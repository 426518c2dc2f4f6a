package zenmeren;

import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.http.HttpRequest;

import java.util.Hashtable;

/**
 * Data interface used by methods called in the reflection utility class.
 */
public class ReflectionInput {

    /** 
     * parameters from the request from the client in a hashtable.  
     */
    public Hashtable	 _tableOfParam;
    
    /**
     * Cookie id used to validate user
     */
    public String 		_cookieID;
    
    /**
     * Path.
     */
    public String		_path;
    
    /**
    *  Session manager.
    */
    public SessionManager _sessionManager;
    
    /** Max time to allow to elapse without a request from the client. */
    public Long _maxIdleTimeLong;
    
    /** The request source. */
    public int _requestSource;
    
    /** The message sent back after the execution of one 
     * thread of disptatcher is finished.
     */
    public Message _returnMessage;
	
    
    public String _urlPrefix = "";
    
    
    public DispatchThread _deaspatcher;
    
    
    public String _methodName;
    
    public String _objectName;
    
    
    public HttpRequest _httpRequest;
        
    
    private String _decodedCookieID = null;

    
    /**
     * Default constructor.
     */
    public ReflectionInput() {
    	super();
    }

    /**
     * Constructor that takes the request data it needs.
     *
     * @param i_tableOfParam A table of params from the request from the client.
     * @param i_path Path.
     * @param i_sessionManagerManager SessionManager.
     * @param i_maxIdleTimeLong Max time to allow to elapse without a request from the client.
     * @param i_returnMessage The return message.
     * @param i_httpRequest The HTTP request; supplies cookie id, request source and URL prefix.
     * @param i_objectName Object name.
     * @param i_methodName Method name.
     * @param d The dispatch thread.
     */
    public ReflectionInput(Hashtable i_tableOfParam, 
    									   String i_path,
    									   SessionManager i_sessionManagerManager,
    									   Long i_maxIdleTimeLong,
    									   Message i_returnMessage,
    									   HttpRequest i_httpRequest,
    									   String i_objectName,
    									   String i_methodName,
    									   DispatchThread d)
    {
        _httpRequest = i_httpRequest;
        _tableOfParam = i_tableOfParam;
    	_cookieID = _httpRequest.get_cookieID();
        _path = i_path;
        _sessionManager = i_sessionManagerManager;
        _maxIdleTimeLong = i_maxIdleTimeLong;
        _requestSource = _httpRequest.get_requestSource();
        _returnMessage = i_returnMessage;
        _urlPrefix = _httpRequest.get_urlPrefix();
        
        _objectName = i_objectName;
        _methodName = i_methodName;
        
        _deaspatcher = d;
        
        _decodedCookieID = ZenmerenTools.decodeString(_cookieID);
        
    }

    /**
     * Insert the _requestSource into the _tableOfParam so that it can be picked up by our methods.
     */
    protected void insertSrcToTable() {

        _tableOfParam.put("Src", String.valueOf(_requestSource));
    }

    public String getDecodedCookieID()
    {
        return _decodedCookieID;    
    }
}
