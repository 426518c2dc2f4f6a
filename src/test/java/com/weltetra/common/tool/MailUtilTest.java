package com.weltetra.common.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.weltetra.domain.management.ManagementTestBase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Mail of the site's mail tool, through GreenMail on 127.0.0.1. */
class MailUtilTest extends ManagementTestBase {

	@Test
	void attachmentFetchedOverImapIsSavedWhole() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 + i / 251);
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mail.start();
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
			part.setFileName("msg.dat");
			MimeMultipart multi = new MimeMultipart();
			multi.addBodyPart(part);
			msg.setContent(multi);
			msg.saveChanges();
			mail.setUser("site@site.test", "site", "pw").deliver(msg);

			Store store = Session.getInstance(new Properties()).getStore("imap");
			store.connect("127.0.0.1", mail.getImap().getPort(), "site", "pw");
			try {
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				File saved = MailUtil.getInstance().getAttachment(inbox.getMessage(1));
				assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
			} finally {
				store.close();
			}
		} finally {
			mail.stop();
		}
	}

	@Test
	void htmlBodyIsSentAsHtml() throws Exception {
		// the site sends on the SMTP port the code uses (25)
		GreenMail smtp = smtpOnPort25();
		smtp.start();
		try {
			MailUtil.getInstance().sendMessageInBody("smtp", "127.0.0.1", null, null, "user@site.test", "site@site.test",
			        "report", "<p>Report</p>", MailUtil.FORMAT_HTML);
			MimeMessage sent = smtp.getReceivedMessages()[0];
			String type = ((Multipart) sent.getContent()).getBodyPart(0).getContentType();
			assertTrue(type.startsWith("text/html"), type);
		} finally {
			smtp.stop();
		}
	}

	@Test
	void messageWhoseAttachmentCanNotBeReadStaysOnTheServer() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mail.start();
		String port = System.getProperty("mail.imap.port");
		try {
			// the attachment's base64 text ends short of a whole group, so reading it fails
			String raw = "Subject: data\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
			        + "--b\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=msg.dat\r\n"
			        + "Content-Transfer-Encoding: base64\r\n\r\nAAAAA\r\n--b--\r\n";
			mail.setUser("site@site.test", "site", "pw").deliver(
			        new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes("US-ASCII"))));
			System.setProperty("mail.imap.port", String.valueOf(mail.getImap().getPort()));
			assertEquals(0, MailUtil.getInstance().getMessages("imap", "127.0.0.1", "site", "pw", "INBOX").size());
			assertEquals(1, mail.getReceivedMessages().length);
		} finally {
			if (port == null)
				System.clearProperty("mail.imap.port");
			else
				System.setProperty("mail.imap.port", port);
			mail.stop();
		}
	}

	@Test
	void serverCheckAndSendEachEndTheirSmtpSession() throws Exception {
		// a plain SMTP peer on the port the code uses (25) that counts the sessions ended with QUIT
		ServerSocket server;
		try {
			server = new ServerSocket(25, 5, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			Assumptions.assumeTrue(false, "127.0.0.1:25 can not be bound here");
			return;
		}
		AtomicInteger quits = new AtomicInteger();
		Thread peer = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				try (Socket s = server.accept()) {
					s.setSoTimeout(3000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
					Writer out = new OutputStreamWriter(s.getOutputStream(), "US-ASCII");
					out.write("220 ready\r\n");
					out.flush();
					for (String line; (line = in.readLine()) != null;) {
						if (line.startsWith("QUIT")) {
							quits.incrementAndGet();
							out.write("221 bye\r\n");
							out.flush();
							break;
						}
						if (line.startsWith("DATA")) {
							out.write("354 go\r\n");
							out.flush();
							while ((line = in.readLine()) != null && !line.equals("."));
						}
						out.write("250 ok\r\n");
						out.flush();
					}
				} catch (IOException e) {
					// a session left open ends here when its read times out
				}
			}
		});
		peer.start();
		try {
			MailUtil.getInstance().checkOutGoingServer("smtp", "127.0.0.1", null, null);
			MailUtil.getInstance().sendMessageInBody("smtp", "127.0.0.1", null, null, "user@site.test", "site@site.test",
			        "report", "Report", MailUtil.FORMAT_TEXT);
			peer.join(10000);
		} finally {
			server.close();
		}
		assertEquals(2, quits.get());
	}
}
