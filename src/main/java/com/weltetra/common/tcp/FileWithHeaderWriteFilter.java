/*
 * Streams a FileWithHeader through Mina's stream write filter. The first buffer is a
 * length-prefixed XML header, later buffers are file chunks, and a null return ends the stream.
 * XStreamDecoder reads the same framing of a 4-byte length followed by XML.
 */
package com.weltetra.common.tcp;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.file.FileRegion;
import org.apache.mina.filter.stream.AbstractStreamWriteFilter;

public class FileWithHeaderWriteFilter extends AbstractStreamWriteFilter<FileWithHeader> {
    private Log log = LogFactory.getLog(getClass());
	private XStream xStream = new XStream();
	
	public FileWithHeaderWriteFilter() {
		// The alias makes the XML root element the class's simple name, which XStreamDecoder
		// matches as a prefix.
		xStream.alias(GetMessageResponse.class.getSimpleName(), GetMessageResponse.class);
	}

	@Override
	protected Class<FileWithHeader> getMessageClass() {
		return FileWithHeader.class ;
	}

	@Override
	protected IoBuffer getNextBuffer(FileWithHeader message) throws IOException {
		if(!message.isStarted()) {
			message.markAsStarted();
			return getHeader(message);
		}
		return getFile(message);
	}
	
	private IoBuffer getHeader(FileWithHeader message) throws IOException {
		String header = xStream.toXML( message.getHeader() );
		// the length prefix counts encoded bytes, not characters
		byte[] headerBytes = header.getBytes();
		// Four extra bytes hold the int length: a 120-byte XML header gives a 124-byte buffer.
		int capacity  = headerBytes.length + 4;
		IoBuffer buffer = IoBuffer.allocate(capacity, false);
		buffer.putInt( headerBytes.length );
		buffer.put(headerBytes);
		buffer.flip();
		
		log.info("SENDING header "+capacity);

		return buffer;
	}

	private IoBuffer getFile(FileWithHeader message) throws IOException {
		FileRegion fileRegion = message.getFileRegion();
		
		if(fileRegion.getRemainingBytes() <= 0) {
			message.close();
			return null;
		}

		// A chunk never exceeds the write buffer size. With 4096 and 10000 bytes left, and each
		// read filling its buffer, chunks of 4096, 4096 and 1808 bytes follow; the empty region
		// then closes the file.
		int bufferSize = (int) Math.min(getWriteBufferSize(), fileRegion.getRemainingBytes());
		IoBuffer buffer = IoBuffer.allocate(bufferSize); 
		int bytesRead = fileRegion.getFileChannel().read(buffer.buf(), fileRegion.getPosition());
		fileRegion.update(bytesRead);

		buffer.flip();
		return buffer;
	}
}
