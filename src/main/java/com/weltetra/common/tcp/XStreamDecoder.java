/*
 * Decodes frames of a 4-byte length followed by XML into objects for a Mina demultiplexing codec.
 * decodable accepts a frame only once it has fully arrived and its XML starts with the root tag of
 * a class registered through addSupportedClass. decode then reads the prefixed string with the
 * platform charset and lets XStream rebuild the object.
 */
package com.weltetra.common.tcp;

import com.thoughtworks.xstream.XStream;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class XStreamDecoder extends MessageDecoderAdapter {
	protected Log log = LogFactory.getLog(getClass());    	
	protected CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
	protected XStream xStream = new XStream();
	private List<byte[]> prefixes = new ArrayList<byte[]>();
	
	/**
	 * Registering StartMessage adds the alias StartMessage and the prefix bytes of
	 * "<StartMessage>". The alias goes to the current XStream, so call setXStream first, or
	 * earlier aliases stay on the replaced instance.
	 */
	public void addSupportedClass(Class clazz) {
		String simpleName = clazz.getSimpleName();
		xStream.alias(simpleName, clazz);
		
		byte[] prefix  = ("<"+simpleName+">").getBytes();
		prefixes.add(prefix);
	}
	
	public void setXStream(XStream xStream) {
		this.xStream = xStream;
	}
	
	@Override
	public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
		if( log.isInfoEnabled() ) {
			log.info("Verifying whether the message can be decoded by this decoder. Received message len: " + in.limit());
		}
		
		if(in.prefixedDataAvailable(4)) {
			// The comparison starts 4 bytes past the position to skip the length field, and it
			// uses absolute gets so the buffer position is left for decode.
			boolean b= isExist( in, 4 + in.position());
			if(b)
				return MessageDecoderResult.OK;
			else 
				return MessageDecoderResult.NOT_OK;
		} 
		return MessageDecoderResult.NEED_DATA;
	}

	private boolean isExist(IoBuffer in, int offset) {
		boolean exist = false;
	    for(byte[] prefix: prefixes) {
	    	exist = isExist(in, prefix, offset);
	    	if(exist) 
	    		break;
	    }
		
		return exist;
	}

	private boolean isExist(IoBuffer in, byte[] buff, int offset) {
		boolean exist = true;
		
		for(int i = 0; i < buff.length; i++) {
			byte b = in.get(offset +i);
			if(  b != buff[i] ) {
				exist = false; 
				break;
			}
		}
		
		return exist;
	}

	@Override
	public MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if( log.isInfoEnabled() ) {
			log.info("Decoding message. Received message len: " + in.limit());
		}
		
		String msg = in.getPrefixedString(4, decoder);
		Object message = xStream.fromXML(msg);
		out.write(message);
		
		return MessageDecoderResult.OK;
	}
}
