package com.weltetra.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP client for tests: one request per connection, as a browser sends it to the Site
 * Server on 127.0.0.1 (request types go to /Server.class/&lt;Ref_method&gt;).
 */
public class SiteClient {

	/** A reply: status code, head, body as text and the raw body bytes. */
	public static class Reply {
		public final int status;
		public final String head;
		public final byte[] bytes;
		public final String body;

		Reply(int status, String head, byte[] bytes) {
			this.status = status;
			this.head = head;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}

		public String toString() {
			return status + "\n" + body;
		}
	}

	private static final Pattern c_ID = Pattern.compile("var ID = \"(\\d+)\"");

	private final int port;

	public SiteClient(int port) {
		this.port = port;
	}

	/** Logs in through SiteRef_Entry; returns the VSE cookie value, or null when refused. */
	public String login(String user, String password) throws IOException {
		Reply r = post("SiteRef_Entry", "LoginName=" + enc(user) + "&LoginPassword=" + enc(password), null);
		Matcher m = c_ID.matcher(r.body);
		return m.find() ? m.group(1) : null;
	}

	/** GET /Server.class/&lt;requestTypeWithQuery&gt; (or a path starting with '/'), cookie may be null. */
	public Reply get(String requestTypeWithQuery, String cookie) throws IOException {
		return send("GET", requestTypeWithQuery, cookie, null, null);
	}

	/** POST of an application/x-www-form-urlencoded body. */
	public Reply post(String requestType, String urlEncodedBody, String cookie) throws IOException {
		return send("POST", requestType, cookie, "application/x-www-form-urlencoded",
		        urlEncodedBody.getBytes(StandardCharsets.UTF_8));
	}

	/** POST multipart/form-data with the text fields and one file field (name, file name, content). */
	public Reply upload(String requestType, String[][] fields, String fileField, String fileName, byte[] content,
	        String cookie) throws IOException {
		String b = "----SiteClientBoundary" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] f : fields)
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
			        .getBytes(StandardCharsets.UTF_8));
		out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
		        + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("POST", requestType, cookie, "multipart/form-data; boundary=" + b, out.toByteArray());
	}

	public Reply send(String method, String requestType, String cookie, String contentType, byte[] body)
	        throws IOException {
		String path = requestType.startsWith("/") ? requestType : "/Server.class/" + requestType;
		StringBuilder h = new StringBuilder();
		h.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
		h.append("Host: 127.0.0.1:").append(port).append("\r\n");
		if (cookie != null)
			h.append("Cookie: VSE=").append(cookie).append("\r\n");
		if (body != null)
			h.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length)
			        .append("\r\n");
		h.append("Connection: close\r\n\r\n");
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(60000);
			OutputStream os = s.getOutputStream();
			os.write(h.toString().getBytes(StandardCharsets.UTF_8));
			if (body != null)
				os.write(body);
			os.flush();
			byte[] all = readAll(s.getInputStream());
			int end = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String head = new String(all, 0, end < 0 ? all.length : end, StandardCharsets.ISO_8859_1);
			byte[] content = end < 0 ? new byte[0] : Arrays.copyOfRange(all, end + 4, all.length);
			String[] statusLine = head.split("\r\n", 2)[0].split(" ");
			int status = statusLine.length > 1 && statusLine[1].matches("\\d+") ? Integer.parseInt(statusLine[1]) : 0;
			return new Reply(status, head, content);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] a, byte[] p) {
		for (int i = 0; i + p.length <= a.length; i++) {
			int j = 0;
			while (j < p.length && a[i + j] == p[j])
				j++;
			if (j == p.length)
				return i;
		}
		return -1;
	}

	public static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
