/*
 * Serializes each outgoing message of one class to XML with XStream and writes it to a MINA
 * session as a four-byte length followed by the XML bytes.
 */
package com.weltetra.common.tcp;

import com.thoughtworks.xstream.XStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class XStreamEncoder<T> implements MessageEncoder<T> {
	private Log log = LogFactory.getLog( getClass());    	
	private Class<T> messageClass;
	private XStream xStream = new XStream();
	private String debug;

	public XStreamEncoder(Class<T> messageClass) {
        this.messageClass = messageClass;
		final String simpleName = this.messageClass.getSimpleName();
		debug =  " - "+simpleName;
        xStream  = new XStream();
        // The alias makes the XML root element the class's simple name rather than its fully
        // qualified name.
        xStream.alias(simpleName, this.messageClass);
	}

	public void encode(IoSession session, T message, ProtocolEncoderOutput out) throws Exception {
		if( log.isInfoEnabled() ) {
			log.info("Encoding message. Received message: " + message+debug);
		}
		
		String xml = xStream.toXML(message);
		// the length prefix counts encoded bytes, not characters
		byte[] xmlBytes = xml.getBytes();
		// Four extra bytes hold the int length prefix, so a 10-byte XML body needs a 14-byte
		// buffer.
		int capacity  = xmlBytes.length + 4;
		IoBuffer buffer = IoBuffer.allocate(capacity, false);
		
		buffer.putInt( xmlBytes.length );
		buffer.put(xmlBytes);
		// Flipping sets the limit at the end of the written data and rewinds to zero, so the
		// output reads exactly the prefix and body.
		buffer.flip();
		out.write(buffer);
	}
}
