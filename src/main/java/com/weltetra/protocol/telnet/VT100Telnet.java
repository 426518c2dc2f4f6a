package com.weltetra.protocol.telnet;

import com.weltetra.common.tool.SmartString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

/**
 * A VT100 terminal on a telnet connection (option negotiation by commons-net) or on the
 * streams of another session (SSH shell). A reader thread keeps what arrives, so available()
 * and receive() never wait. The received text passes the VT100 screen: escape
 * sequences are taken out, a cursor move to another line starts a new line, lines longer than
 * the wrap length are wrapped, and a clear of the screen drops what came before it in the
 * same read and sets the clear-once flag.
 */
public class VT100Telnet {
	private static final int ROWS = 24;

	private TelnetClient _client;
	private InputStream _in;
	private OutputStream _out;
	private final java.io.ByteArrayOutputStream _arrived = new java.io.ByteArrayOutputStream();
	private boolean _ended = false;
	private Charset _charset;
	private CharsetDecoder _decoder;
	private ByteBuffer _pending = ByteBuffer.allocate(0);

	private int _wrap = 0;
	private boolean _clearOnce = false;
	private int _row = 0;
	private int _col = 0;
	// escape state: 0 text, 1 after ESC, 2 in a CSI sequence, 3 one more char to skip
	private int _esc = 0;
	private StringBuilder _params = new StringBuilder();

	/**
	 * Opens a telnet connection to the host, announcing the VT100 terminal type.
	 */
	public VT100Telnet(String host, int port, String charset) throws Exception {
		setCharset(charset);
		_client = new TelnetClient("VT100");
		_client.addOptionHandler(new TerminalTypeOptionHandler("VT100", false, false, true, false));
		_client.addOptionHandler(new EchoOptionHandler(false, false, true, false));
		_client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
		_client.connect(host, port);
		setStreams(_client.getInputStream(), _client.getOutputStream());
	}

	/**
	 * An unconnected terminal; the streams come by setStreams.
	 */
	public VT100Telnet() {
		setCharset(null);
	}

	private void setCharset(String charset) {
		_charset = (charset == null || charset.length() == 0) ? Charset.forName("ISO-8859-1") : Charset.forName(charset);
		_decoder = _charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	public void setStreams(InputStream in, OutputStream out) {
		_in = in;
		_out = out;
		Thread reader = new Thread("VT100Telnet reader") {
			public void run() {
				byte[] b = new byte[4096];
				int n;
				try {
					while ((n = _in.read(b)) > 0) {
						synchronized (_arrived) {
							_arrived.write(b, 0, n);
						}
					}
				} catch (IOException e) {
					// the connection is closed
				}
				synchronized (_arrived) {
					_ended = true;
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public int available() throws IOException {
		synchronized (_arrived) {
			return _arrived.size();
		}
	}

	/**
	 * Reads what has arrived, without waiting.
	 * @return the screen text of the data read; empty when nothing arrived
	 */
	public SmartString receive() throws IOException {
		byte[] b;
		synchronized (_arrived) {
			if (_arrived.size() == 0) {
				if (_ended) {
					throw new IOException("Connection closed by the remote host");
				}
				return new SmartString();
			}
			b = _arrived.toByteArray();
			_arrived.reset();
		}
		ByteBuffer bb = ByteBuffer.allocate(_pending.remaining() + b.length);
		bb.put(_pending).put(b).flip();
		CharBuffer cb = CharBuffer.allocate(bb.remaining() + 1);
		_decoder.decode(bb, cb, false);
		_pending = bb.slice();
		cb.flip();
		_clearOnce = false;
		return new SmartString(screen(cb));
	}

	private String screen(CharBuffer cb) {
		StringBuilder sb = new StringBuilder();
		while (cb.hasRemaining()) {
			char c = cb.get();
			if (_esc == 1) {
				_esc = (c == '[') ? 2 : (c == '(' || c == ')' || c == '#') ? 3 : 0;
				_params.setLength(0);
			} else if (_esc == 3) {
				_esc = 0;
			} else if (_esc == 2) {
				if (c >= 0x40 && c <= 0x7e) {
					_esc = 0;
					control(c, sb);
				} else {
					_params.append(c);
				}
			} else if (c == 0x1b) {
				_esc = 1;
			} else if (c == '\r') {
				_col = 0;
				sb.append(c);
			} else if (c == '\n') {
				_row = Math.min(_row + 1, ROWS - 1);
				sb.append(c);
			} else if (c == '\b') {
				if (_col > 0) {
					_col--;
				}
				sb.append(c);
			} else {
				if (c >= ' ') {
					if (_wrap > 0 && _col >= _wrap) {
						sb.append("\r\n");
						_col = 0;
					}
					_col++;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void control(char c, StringBuilder sb) {
		String[] p = _params.toString().split(";");
		if (c == 'J' && p[0].equals("2")) {
			sb.setLength(0);
			_clearOnce = true;
			_row = 0;
			_col = 0;
		} else if (c == 'H' || c == 'f') {
			int row = number(p, 0) - 1;
			if (row != _row) {
				sb.append("\r\n");
			}
			_row = row;
			_col = number(p, 1) - 1;
		}
	}

	private static int number(String[] p, int i) {
		try {
			return Math.max(1, Integer.parseInt(p[i]));
		} catch (Exception e) {
			return 1;
		}
	}

	public void sendcmd(String cmd) throws IOException {
		_out.write(cmd.getBytes(_charset));
		_out.flush();
	}

	public void disconnect() throws IOException {
		if (_client != null && _client.isConnected()) {
			_client.disconnect();
		} else if (_in != null) {
			_in.close();
			_out.close();
		}
	}

	/**
	 * @param wrap the line length after which the text is wrapped; 0 or less for none
	 */
	public void setWrap(int wrap) {
		_wrap = wrap;
	}

	/**
	 * Clears the screen lines from..to; the cursor goes to the start of the first.
	 */
	public void clearLines(int from, int to) {
		if (_row >= from && _row <= to) {
			_row = from;
			_col = 0;
		}
	}

	public void setClearOnce(boolean clearOnce) {
		_clearOnce = clearOnce;
	}

	public boolean getClearOnce() {
		return _clearOnce;
	}
}
