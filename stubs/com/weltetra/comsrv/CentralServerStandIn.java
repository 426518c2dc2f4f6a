/*
 * Stand-in for the central server that commands sites (a separate product that can't be had): a
 * plain server on 127.0.0.1 for tests and tries. It speaks the site's three communication methods:
 * AutoHttp (the comsrv servlet paths), AutoTcp (on the repo's own common/tcp server classes over
 * MINA) and Direct (the DirectConnection paths, plus pushing by HTTP PUT to the site). It stores
 * every message the site sends in <dir>/inbox, answers pings, answers each heartbeat with a ComAck
 * and hands the site the SSP message files put in <dir>/outbox (delivered ones move to
 * <dir>/sent). Toolkits are the files of <dir>/toolkits.
 *
 * Try: java -cp <classpath> com.weltetra.comsrv.CentralServerStandIn <dir> <serverId> <httpPort> [tcpPort]
 */
package com.weltetra.comsrv;

import com.thoughtworks.xstream.XStream;
import com.weltetra.common.tcp.BasicTCPServer;
import com.weltetra.common.tcp.FileWithHeader;
import com.weltetra.common.tcp.FileWithHeaderWriteFilter;
import com.weltetra.common.tcp.GetEntityListRequest;
import com.weltetra.common.tcp.GetEntityRequest;
import com.weltetra.common.tcp.MessageAck;
import com.weltetra.common.tcp.SendMessageRequest;
import com.weltetra.common.tcp.StartMessage;
import com.weltetra.common.tcp.XStreamDecoder;
import com.weltetra.common.tcp.XStreamEncoder;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.domain.toolkit.Tool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolEncoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.filter.ssl.SslFilter;

public class CentralServerStandIn {

	private static final String SERVLETS = "/servlet/com.weltetra.comsrv.servlets.";
	private static final AtomicLong c_IDS = new AtomicLong(System.currentTimeMillis());

	private final String serverId;
	private final File inbox, outbox, sent, toolkits;
	private SSLContext sslContext;
	private HttpServer http;
	private BasicTCPServer tcp;
	private final java.util.Timer retries = new java.util.Timer(true);

	public CentralServerStandIn(File dir, String serverId) {
		this.serverId = serverId;
		inbox = new File(dir, "inbox");
		outbox = new File(dir, "outbox");
		sent = new File(dir, "sent");
		toolkits = new File(dir, "toolkits");
		for (File f : new File[] {inbox, outbox, sent, toolkits})
			f.mkdirs();
	}

	/** TLS for the listeners started after this call (HTTPS and TCP over TLS). */
	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public File getInbox() {
		return inbox;
	}

	public File getToolkits() {
		return toolkits;
	}

	// ------------------------------------------------------------------ HTTP (AutoHttp, Direct)

	/** Starts the HTTP(S) listener on 127.0.0.1 (0 = a free port); returns the port. */
	public int startHttp(int port) throws IOException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (sslContext != null) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			http = https;
		} else {
			http = HttpServer.create(address, 0);
		}
		http.createContext("/", this::handleHttp);
		http.start();
		return http.getAddress().getPort();
	}

	private void handleHttp(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.equals(SERVLETS + "Send") && ex.getRequestMethod().equals("PUT")) {
				store(ex.getRequestHeaders().getFirst("FileName"), body);
				reply(ex, 200, returnMessage("106", "Message received"));
			} else if (path.equals(SERVLETS + "Send") || path.equals("/ServiceCenter/DirectConnect/Ping.asp")) {
				reply(ex, 200, returnMessage("106", "Ping OK"));
			} else if (path.equals(SERVLETS + "GetMailBox")) {
				reply(ex, 200, mailbox());
			} else if (path.equals(SERVLETS + "GetEntities")) {
				reply(ex, 200, (toolkitIndex() + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(SERVLETS + "GetEntity")) {
				String name = param(new String(body, StandardCharsets.UTF_8), "entityName");
				File f = name == null ? null : new File(toolkits, new File(name).getName());
				if (f != null && f.isFile())
					reply(ex, 200, Files.readAllBytes(f.toPath()));
				else
					reply(ex, 404, new byte[0]);
			} else if (path.startsWith("/DirectConnection/") && ex.getRequestMethod().equals("PUT")) {
				store(path.substring("/DirectConnection/".length()), body);
				reply(ex, 201, new byte[0]);
			} else {
				reply(ex, 404, new byte[0]);
			}
		} catch (Exception e) {
			reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private static byte[] returnMessage(String code, String text) {
		return ("<SSPReturnMessage ErrorCode=\"" + code + "\" MessageText=\"" + text + "\" D=\"" + new Date() + "\"/>")
		        .getBytes(StandardCharsets.UTF_8);
	}

	/** The mailbox reply: a zip of the waiting SSP message files, which then count as delivered. */
	private synchronized byte[] mailbox() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : waiting(".*")) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
				delivered(f);
			}
		}
		return bytes.toByteArray();
	}

	/** Direct method: PUTs every waiting message to the site's own server at host:port; returns how many went. */
	public synchronized int pushDirect(String siteHostPort) throws IOException {
		int n = 0;
		for (File f : waiting(".*")) {
			URL url = new URL((sslContext != null ? "https://" : "http://") + siteHostPort + "/" + f.getName());
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			if (c instanceof HttpsURLConnection)
				((HttpsURLConnection) c).setSSLSocketFactory(sslContext.getSocketFactory());
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.getOutputStream().write(Files.readAllBytes(f.toPath()));
			int status = c.getResponseCode();
			c.disconnect();
			if (status / 100 != 2)
				throw new IOException("The site answered " + status + " to " + f.getName());
			delivered(f);
			n++;
		}
		return n;
	}

	// ------------------------------------------------------------------ TCP (AutoTcp)

	/** Starts the TCP listener on 127.0.0.1 (0 = a free port), over TLS when set; returns the port. */
	public int startTcp(int port) throws IOException {
		if (port == 0) {
			try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = s.getLocalPort();
			}
		}
		tcp = new BasicTCPServer("127.0.0.1", port);
		if (sslContext != null)
			tcp.addSSLFilter(new SslFilter(sslContext));
		DemuxingProtocolEncoder encoder = new DemuxingProtocolEncoder();
		encoder.addMessageEncoder(MessageAck.class, new XStreamEncoder<MessageAck>(MessageAck.class));
		encoder.addMessageEncoder(SSPReturnMessage.class, new XStreamEncoder<SSPReturnMessage>(SSPReturnMessage.class));
		encoder.addMessageEncoder(String.class, new XStreamEncoder<String>(String.class) {
			public void encode(IoSession session, String xml, org.apache.mina.filter.codec.ProtocolEncoderOutput out) {
				byte[] b = xml.getBytes(StandardCharsets.UTF_8);
				out.write(IoBuffer.allocate(b.length + 4).putInt(b.length).put(b).flip());
			}
		});
		tcp.addIOFilter("codec", new ProtocolCodecFilter(encoder, new SiteFrameDecoder()));
		tcp.addIOFilter("files", new FileWithHeaderWriteFilter());
		tcp.setSessionHandler(new SiteSessionHandler());
		tcp.start();
		return port;
	}

	/** The site's frames (4-byte length + XStream XML), and after a SendMessageRequest the raw message bytes. */
	private static class SiteFrameDecoder extends CumulativeProtocolDecoder {
		private final XStreamDecoder xml = new XStreamDecoder();

		SiteFrameDecoder() {
			XStream xStream = new XStream();
			xStream.allowTypesByWildcard(new String[] {"com.weltetra.common.tcp.**"});
			xml.setXStream(xStream);
			for (Class<?> c : new Class<?>[] {StartMessage.class, SendMessageRequest.class, MessageAck.class,
			        GetEntityListRequest.class, GetEntityRequest.class})
				xml.addSupportedClass(c);
		}

		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			Receiving receiving = (Receiving) session.getAttribute(Receiving.class);
			if (receiving != null) {
				int n = (int) Math.min(receiving.remaining, in.remaining());
				byte[] chunk = new byte[n];
				in.get(chunk);
				receiving.bytes.write(chunk);
				receiving.remaining -= n;
				if (receiving.remaining == 0) {
					session.removeAttribute(Receiving.class);
					out.write(receiving);
				}
				return in.hasRemaining();
			}
			if (in.remaining() < 4 || !in.prefixedDataAvailable(4, 1 << 20))
				return false;
			if (xml.decodable(session, in) != MessageDecoderResult.OK)
				throw new IOException("Not a site frame");
			List<Object> decoded = new ArrayList<Object>();
			xml.decode(session, in, new ProtocolDecoderOutput() {
				public void write(Object message) {
					decoded.add(message);
				}

				public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, IoSession s) {
				}
			});
			for (Object message : decoded) {
				if (message instanceof SendMessageRequest) {
					SendMessageRequest request = (SendMessageRequest) message;
					long length = request.getMessageLen() - request.getMessageOffset();
					if (length > 0) {
						session.setAttribute(Receiving.class, new Receiving(request, length));
						continue;
					}
				}
				out.write(message);
			}
			return true;
		}
	}

	/** A message file the site is sending. */
	private static class Receiving {
		final SendMessageRequest request;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		long remaining;

		Receiving(SendMessageRequest request, long remaining) {
			this.request = request;
			this.remaining = remaining;
		}
	}

	private class SiteSessionHandler extends IoHandlerAdapter {
		public void messageReceived(IoSession session, Object message) throws Exception {
			if (message instanceof StartMessage) {
				StartMessage start = (StartMessage) message;
				session.write(new MessageAck(start.getMessageName(), 0));
				if (start.isGetActionType()) {
					session.setAttribute(StartMessage.class, start);
					pushNext(session);
				}
			} else if (message instanceof SendMessageRequest) {
				session.write(new SSPReturnMessage("106", "Ping OK", new Date().toString()));
			} else if (message instanceof Receiving) {
				Receiving r = (Receiving) message;
				store(r.request.getMessageName(), r.bytes.toByteArray());
				session.write(new SSPReturnMessage("106", "Message received", new Date().toString()));
			} else if (message instanceof MessageAck) {
				File f = new File(outbox, ((MessageAck) message).getMessageName());
				synchronized (CentralServerStandIn.this) {
					if (f.isFile())
						delivered(f);
				}
				session.removeAttribute(File.class);
				pushNext(session);
			} else if (message instanceof GetEntityListRequest) {
				session.write(toolkitIndex());
			} else if (message instanceof GetEntityRequest) {
				File f = new File(toolkits, new File(((GetEntityRequest) message).getMessageName()).getName());
				session.write(new FileWithHeader(f));
			}
		}

		public void exceptionCaught(IoSession session, Throwable cause) {
			session.closeNow();
		}
	}

	/** Sends a getter session the next waiting message its query matches, or checks again shortly. */
	private void pushNext(IoSession session) {
		StartMessage start = (StartMessage) session.getAttribute(StartMessage.class);
		if (start == null || !session.isConnected() || session.getAttribute(File.class) != null)
			return;
		try {
			List<File> files = waiting(start.getQuery());
			if (!files.isEmpty()) {
				session.setAttribute(File.class, files.get(0));
				session.write(new FileWithHeader(files.get(0)));
				return;
			}
		} catch (IOException e) {
			session.closeNow();
			return;
		}
		retries.schedule(new java.util.TimerTask() {
			public void run() {
				pushNext(session);
			}
		}, 300);
	}

	// ------------------------------------------------------------------ messages

	private synchronized List<File> waiting(String query) throws IOException {
		File[] files = outbox.listFiles(f -> f.isFile() && f.getName().matches(query));
		if (files == null)
			return new ArrayList<File>();
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		return new ArrayList<File>(Arrays.asList(files));
	}

	private void delivered(File f) throws IOException {
		Files.move(f.toPath(), new File(sent, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Keeps a message from the site; a heartbeat (H...) is answered with a ComAck put in the outbox. */
	private void store(String name, byte[] content) throws IOException {
		if (name == null || name.isEmpty())
			name = "message_" + c_IDS.incrementAndGet();
		name = new File(name).getName();
		Files.write(new File(inbox, name).toPath(), content);
		if (name.startsWith("H")) {
			String header = entry(entry(content, "SSPMessage"), "SSPMessage");
			Matcher id = Pattern.compile("<SSPMessage[^>]*\\bID=\"(\\d+)\"").matcher(header);
			Matcher source = Pattern.compile("<Source[^>]*\\bID=\"([^\"]*)\"").matcher(header);
			Matcher date = Pattern.compile("<D\\b[^>]*/>").matcher(header);
			if (id.find() && source.find() && date.find())
				queueMessage(source.group(1), "ComAck", "<OriginalMessage ID=\"" + id.group(1)
				        + "\" Type=\"HeartBeat\">" + date.group() + "<Try>1</Try></OriginalMessage>");
		}
	}

	/** The messages the site has sent so far, oldest first. */
	public List<File> received() {
		File[] files = inbox.listFiles();
		List<File> list = new ArrayList<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
		list.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		return list;
	}

	/**
	 * Puts an SSP message for the site in the outbox: one object of the given type with the given
	 * body XML, from this server (type Vendor). Returns the message file.
	 */
	public File queueMessage(String siteId, String objectType, String bodyXml) throws IOException {
		return queueMessage(siteId, new String[][] {{objectType, bodyXml}}, new java.util.HashMap<String, byte[]>());
	}

	/**
	 * Puts an SSP message in the outbox with the given objects ({type, body XML} pairs; the first
	 * names the message) and plain files (by name) beside them.
	 */
	public synchronized File queueMessage(String siteId, String[][] objects, java.util.Map<String, byte[]> files)
	        throws IOException {
		long id = c_IDS.incrementAndGet();
		Date now = new Date();
		String date = "<D V=\"" + new java.text.SimpleDateFormat("yyyyMMdd HH:mm:ss").format(now) + "\" Z=\""
		        + java.util.TimeZone.getDefault().getOffset(now.getTime()) / 3600000 + "\"/>";
		StringBuilder pointers = new StringBuilder();
		for (int i = 0; i < objects.length; i++)
			pointers.append("<SSPObject FN=\"obj").append(i + 1).append("\" Type=\"").append(objects[i][0]).append("\"/>");
		String header = "<SSPMessage ID=\"" + id + "\"><SSPMessageHeader><Source ID=\"" + serverId
		        + "\" Type=\"Vendor\" Version=\"99.0\" N=\"" + serverId + "\"><MAC>00</MAC></Source><Destination ID=\""
		        + siteId + "\" Type=\"Site\"/>" + date + "<Try>1</Try><FileVersion>1.0</FileVersion>"
		        + "</SSPMessageHeader><SSPMessageBody>" + pointers + "</SSPMessageBody></SSPMessage>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("SSPMessage"));
			zip.write(zipOf("SSPMessage", header.getBytes(StandardCharsets.UTF_8)));
			for (int i = 0; i < objects.length; i++) {
				String object = "<SSPObject Type=\"" + objects[i][0] + "\"><SSPObjectHeader><CreationDate>" + date
				        + "</CreationDate><Author><FirstName/><LastName/><Company/><WorkPhone/><Email/></Author>"
				        + "</SSPObjectHeader><SSPObjectBody>" + objects[i][1] + "</SSPObjectBody></SSPObject>";
				zip.putNextEntry(new ZipEntry("obj" + (i + 1)));
				zip.write(zipOf("obj" + (i + 1), object.getBytes(StandardCharsets.UTF_8)));
			}
			for (java.util.Map.Entry<String, byte[]> f : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(f.getKey()));
				zip.write(zipOf(f.getKey(), f.getValue()));
			}
		}
		File tmp = new File(outbox, "." + id);
		Files.write(tmp.toPath(), bytes.toByteArray());
		File f = new File(outbox, objects[0][0].charAt(0) + serverId + "_" + id);
		Files.move(tmp.toPath(), f.toPath());
		return f;
	}

	private static byte[] zipOf(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
		}
		return bytes.toByteArray();
	}

	/** One entry of a zip held in memory, as text ("" when absent). */
	public static String entry(byte[] zipBytes, String name) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(zipBytes))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if (e.getName().equals(name))
					return new String(readAll(zip), StandardCharsets.ISO_8859_1);
		}
		return "";
	}

	private static String entry(String zipText, String name) throws IOException {
		return entry(zipText.getBytes(StandardCharsets.ISO_8859_1), name);
	}

	private String toolkitIndex() {
		Set<Tool> tools = new HashSet<Tool>();
		File[] files = toolkits.listFiles(File::isFile);
		if (files != null)
			for (File f : files)
				tools.add(new Tool(f.getName(), f, new Date(f.lastModified())));
		XStream xStream = new XStream();
		xStream.alias(Set.class.getSimpleName(), HashSet.class);
		return xStream.toXML(tools);
	}

	private static String param(String body, String key) {
		for (String pair : body.split("&"))
			if (pair.startsWith(key + "="))
				return pair.substring(key.length() + 1);
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (tcp != null)
			tcp.stop();
	}

	public static void main(String[] args) throws Exception {
		CentralServerStandIn standIn = new CentralServerStandIn(new File(args[0]), args[1]);
		System.out.println("HTTP (AutoHttp, Direct) on 127.0.0.1:" + standIn.startHttp(Integer.parseInt(args[2])));
		if (args.length > 3)
			System.out.println("TCP (AutoTcp) on 127.0.0.1:" + standIn.startTcp(Integer.parseInt(args[3])));
	}
}
