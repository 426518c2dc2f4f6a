/*
 * Converts remoting objects to and from XML through one static XStream instance, configured once
 * when the class loads. The static block turns on XStream's default security, then permits only
 * the listed request and response classes, HashSet, and any type in the packages of
 * SendMessageRequest and SSPReturnMessage. Deserializing any other type therefore fails. Aliases
 * let elements use bare class names, e.g. <MessageAck> instead of the fully qualified class name.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.tcp.GetEntityListRequest;
import com.weltetra.common.tcp.GetEntityRequest;
import com.weltetra.common.tcp.GetMessageResponse;
import com.weltetra.common.tcp.MessageAck;
import com.weltetra.common.tcp.SendMessageRequest;
import com.weltetra.common.tcp.StartMessage;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.thoughtworks.xstream.XStream;

import java.util.HashSet;
import java.util.Set;

class RemotingService {

    private static XStream xStream = new XStream();
    
    static {
        
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(new Class[] {SendMessageRequest.class, StartMessage.class,
                MessageAck.class, GetEntityListRequest.class, GetEntityRequest.class,
                GetMessageResponse.class, SSPReturnMessage.class, HashSet.class});
        xStream.allowTypesByWildcard(new String[] {
                SendMessageRequest.class.getPackage().getName() + ".**",
                SSPReturnMessage.class.getPackage().getName() + ".**"});
        
        xStream.alias(SendMessageRequest.class.getSimpleName(), SendMessageRequest.class);
        xStream.alias(StartMessage.class.getSimpleName(), StartMessage.class);
        xStream.alias(MessageAck.class.getSimpleName(), MessageAck.class);
        xStream.alias(GetEntityListRequest.class.getSimpleName(), GetEntityListRequest.class);
        xStream.alias(GetEntityRequest.class.getSimpleName(), GetEntityRequest.class);
        xStream.alias(GetMessageResponse.class.getSimpleName(), GetMessageResponse.class);
        xStream.alias(SSPReturnMessage.class.getSimpleName(), SSPReturnMessage.class);
        // Maps the element name Set to HashSet, so incoming sets are rebuilt as HashSet instances.
        xStream.alias(Set.class.getSimpleName(), HashSet.class);
        
		// SSPReturnMessage fields are mapped to capitalized XML attribute names, and its date
		// field is registered under both Date and D.
		xStream.aliasAttribute(SSPReturnMessage.class, "errorCode", "ErrorCode");
		xStream.aliasAttribute(SSPReturnMessage.class, "date", "Date");
		xStream.aliasAttribute(SSPReturnMessage.class, "date", "D");
		xStream.aliasField("D", SSPReturnMessage.class, "date");
		xStream.aliasAttribute(SSPReturnMessage.class, "messageText", "MessageText");
  
    }

    static String toXML(Object object){
        return xStream.toXML(object);
    }
    

    /**
     * Throws an XStreamException for malformed XML or for a type outside the allowed list.
     */
    static Object fromXML(String string){
        return xStream.fromXML(string);
    }

    
}
