/*
 * Sends and receives mail through JavaMail from one shared instance, built the first time
 * getInstance is called. Both send paths build a Session from the host and optional credentials
 * and let createMessage set the sender, one recipient and the subject. They then attach either a
 * file or a UTF-8 text or HTML body and pass the result to send, which connects a transport and
 * closes it again. getMessages opens a store folder, saves each message's attachment to a
 * temporary file through getAttachment, and flags those messages for removal. The two check
 * methods only connect and disconnect, and they report failure by throwing.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailUtil
{
	/**
	 * Values for the isHTML argument of sendMessageInBody: true selects a text/html body, false a
	 * text/plain one.
	 */
	public static final boolean FORMAT_HTML = true;
	public static final boolean FORMAT_TEXT = false;

	/**
	 * Every attachment sent by addAttachment carries this name, whatever the name of the source
	 * file.
	 */
	private static final String c_DATA_FILE = "msg.dat";

	/**
	 * Size of the buffer allocated for each read in getAttachment; it is cast to int there.
	 */
	private static final long c_READ_BLOCK_SIZE = 5 * 1024; // 5kb for one read
															// portion
	private static final int c_MAX_SUBJECT_SIZE = 255;

	/**
	 * Static, but assigned in the private constructor; the only caller of that constructor is the
	 * holder class, so the key is set before any instance method such as getAttachment can run.
	 */
	private static FileKey _fileKey = null;

	/**
	 * The JVM initializes this holder class, and so builds the single MailUtil, only on the first
	 * call to getInstance; class initialization also makes that creation thread-safe without
	 * locking.
	 */
	private static class Singleton
	{
		public static MailUtil instance = new MailUtil();
	}

	private MailUtil()
	{
		// The key obtained here supplies the path of each temporary file written by getAttachment.
		_fileKey = FileKeyFactory.getFileKey(this);
	}

	public static MailUtil getInstance()
	{
		return Singleton.instance;
	}

	//+-----------------------------------------------------------------------+
	// Add attachment to message
	//+-----------------------------------------------------------------------+
	private void addAttachment(javax.mail.Message msg, File attachment)
	{
		try
		{
			FileDataSource data = new FileDataSource(attachment);
			DataHandler dh = new DataHandler(data);

			MimeBodyPart body = new MimeBodyPart();
			body.setFileName(c_DATA_FILE);
			body.setDataHandler(dh);

			// The message becomes a multipart whose only part is the file, and setContent replaces
			// any content the message had before.
			MimeMultipart multi = new MimeMultipart();
			multi.addBodyPart(body);

			msg.setContent(multi);
		}
		catch (MessagingException e)
		{
			// The failure is only logged, so sendMessageAsAttachment still goes on to send the
			// message.
			Logger.ERROR("failure  attaching message", e);
		}
	}

	//+-----------------------------------------------------------------------+
	// Check if incoming server is available
	//+-----------------------------------------------------------------------+
	public void checkInComingServer(String protocol, String host, String user, String password, String folder) throws MessagingException
	{
		Folder _folder = null;
		Store store = null;

		try
		{
			Properties prop = System.getProperties();
			// getDefaultInstance returns the process-wide default session; it is built from these
			// properties on the first call and reused by later calls.
			Session session = Session.getDefaultInstance(prop, null);

			store = session.getStore(protocol);
			store.connect(host, user, password);

			_folder = store.getFolder(folder);

			// Opening the folder read-write is the actual check, since it needs a working login
			// and an existing folder.
			_folder.open(Folder.READ_WRITE);
		}
		catch (MessagingException e)
		{
			Logger.ERROR("error getting messages from mail server", e);
			throw e;
		}
		finally
		{
			try
			{
				if (_folder != null)
				{
					// Passing true expunges messages flagged as deleted; this method flags none,
					// so nothing on the server is removed.
					_folder.close(true);
				}

				if (store != null)
				{
					store.close();
				}
			}
			catch (MessagingException e)
			{
				// A close failure is only logged here, whereas getMessages rethrows it.
				Logger.ERROR("error closing folder in mailsrv");
			}
		}
	}

	//+-----------------------------------------------------------------------+
	// Check if outgoing server is available
	//+-----------------------------------------------------------------------+
	public void checkOutGoingServer(String protocol, String host, String user, String password) throws MessagingException
	{
		// Success means connect returns without throwing; the connection is then closed.
		// Authentication is enabled only for a non-empty user.
		Session session = null;
		
		try
		{
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			
			if ((user != null) && (user.length() > 0))
			{
				props.put("mail.smtp.auth", "true");
				session = Session.getInstance(props, new ServerAuthenticate(user, password));
			}
			else
			{
				props.put("mail.smtp.auth", "false");
				session = Session.getInstance(props);
			}
		
		
			Transport trans = session.getTransport(protocol);
			trans.connect(host, user, password);			
			trans.close();
		}
		catch (MessagingException e)
		{
			Logger.ERROR("error connecting to the OutGoing mail server ", e);
			throw e;
		}

	}

	//+-----------------------------------------------------------------------+
	// Create message MimeMessage structure
	//+-----------------------------------------------------------------------+
	private MimeMessage createMessage(String addressTo, String addressFrom, String subject, String host, Session session)
	{
		// Address and header errors are logged and not rethrown. The message comes back with only
		// the fields set before the failure, and send later parses addressTo again, where a bad
		// address does throw.
		MimeMessage msg = null;

		try
		{
			msg = new MimeMessage(session);

			InternetAddress[] adr_from = new InternetAddress[1];
			adr_from[0] = new InternetAddress(addressFrom);
			msg.addFrom(adr_from);

			InternetAddress[] adr_to = new InternetAddress[1];
			adr_to[0] = new InternetAddress(addressTo);
			msg.addRecipients(MimeMessage.RecipientType.TO, adr_to);

			msg.setSubject(subject);
		}
		catch (AddressException e)
		{
			Logger.ERROR("failure creating address", e);
		}
		catch (MessagingException e)
		{
			Logger.ERROR("error while create message", e);
		}

		return msg;
	}

	//+-----------------------------------------------------------------------+
	// Reads attachment from MimeMessage and returns it as File object
	//+-----------------------------------------------------------------------+
	public File getAttachment(javax.mail.Message msg)
	{
		boolean eof = false;
		InputStream stream = null;
		try
		{
			Object obj = msg.getContent();
			if (obj instanceof Multipart) // is message MIME - multipart
			{
				Multipart mp = (Multipart) msg.getContent();
				int n = mp.getCount();

				// Only the first part whose disposition is attachment or inline is taken; parts
				// with no disposition are skipped.
				for (int i = 0; i < n; i++)
				{
					Part part = mp.getBodyPart(i);
					String disposition = part.getDisposition();
					if (disposition != null)
					{
						if ((disposition.equals(Part.ATTACHMENT)) || (disposition.equals(Part.INLINE)))
						{
							stream = part.getInputStream();
							break;
						}
					}
				}
			}
			else if (obj instanceof InputStream) // message has only one part - it
													// is attachment
			{
				// A single-part message whose content the provider returns as a raw stream is
				// treated as the attachment itself.
				stream = (InputStream) obj;
			}

			// A null result makes getMessages leave the message unflagged on the server.
			if (stream == null)
				return null;

			File attachmentFile = new TempFile(_fileKey.getFullPathKey());
			FileOutputStream fos = new FileOutputStream(attachmentFile);

			while (!eof)
			{
				// Copies in blocks of at most 5 KB, as many bytes as each read returns, and stops
				// at the end of the stream.
				byte[] b = new byte[(int) c_READ_BLOCK_SIZE];
				int read = stream.read(b);

				if (read < 0)
				{
					eof = true;
					stream.close();
					fos.close();

					return attachmentFile;
				}
				else
				{
					fos.write(b, 0, read);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including an I/O error in mid-copy, is logged and turned into a null
			// result, so the message is handled as having no attachment.
			Logger.ERROR("error  while reading attchment", e);
		}
		return null;
	}

	//+-----------------------------------------------------------------------+
	// Returns inbox messages from server as vector
	//+-----------------------------------------------------------------------+
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector getMessages(String protocol, String host, String user, String password, String folder) throws MessagingException
	{
		Vector response = new Vector();

		Folder _folder = null;
		Session session = null;
		Store store = null;

		try
		{
			// This is the JVM's own system properties object, so the put below changes it for the
			// whole process.
			Properties prop = System.getProperties();
			if ((user != null) && (user.length() > 0))
			{
				prop.put("mail.smtp.auth", "true");
				session = Session.getInstance(prop, new ServerAuthenticate(user, password));
			}
			else
			{
				// Without a user, the process-wide default session is used, as in
				// checkInComingServer.
				session = Session.getDefaultInstance(prop, null);
			}

			store = session.getStore(protocol);
			store.connect(host, user, password);

			_folder = store.getFolder(folder);

			_folder.open(Folder.READ_WRITE);

			int count = _folder.getMessageCount();

			javax.mail.Message[] messages = _folder.getMessages();

			Logger.LOG(count + " messages where retrieved from server " + host);

			// Each message is read and saved one by one, in folder order, while the folder stays
			// open.
			for (int i = 0; i < count; i++)
			{
				Logger.LOG("message subject" + messages[i].getSubject());
				File attachment = getAttachment(messages[i]);

				if (attachment != null)
				{
					// Only a message whose attachment was saved is flagged deleted, and close(true)
					// below then removes it from the server; any other message stays there.
					messages[i].setFlag(Flags.Flag.DELETED, true);
					response.addElement(attachment);
				}
			}
		}
		catch (MessagingException e)
		{
			Logger.ERROR("error getting messages from mail server", e);
			throw e;
		}
		finally
		{
			try
			{
				if (_folder != null)
				{
					// close(true) expunges the messages flagged in the loop above; the folder must
					// be closed before the store.
					_folder.close(true);
				}

				if (store != null)
				{
					store.close();
				}
			}
			catch (MessagingException e)
			{
				Logger.ERROR("error closing folder in mailsrv");
				// An exception thrown here replaces any exception already leaving the try block.
				throw e;
			}
		}

		// Holds one File per flagged message, in folder order, and is empty when no message had an
		// attachment.
		return response;
	}

	//+-----------------------------------------------------------------------+
	// Encapsuled method for sending mail
	//+-----------------------------------------------------------------------+
	private void send(String host, String protocol, String user, String password, String addressTo, MimeMessage msg, Session session)
			throws MessagingException
	{
		// A transport that is already connected is reused, and it is closed once the message is
		// sent or sending failed. The three subclasses are caught before MessagingException, as
		// Java requires, and each is logged with host and user and then rethrown.
		try
		{
			InternetAddress[] adr_to = new InternetAddress[1];
			adr_to[0] = new InternetAddress(addressTo);

			Transport trans = session.getTransport(protocol);
			if (!trans.isConnected())
			{
				trans.connect(host, user, password);
			}

			try
			{
				trans.sendMessage(msg, adr_to);
			}
			finally
			{
				trans.close();
			}
		}
		catch (SendFailedException e)
		{
			Logger.ERROR("Sending failed. Host: " + host + " user: " + user, e);
			throw e;
		}
		catch (AddressException e)
		{
			Logger.ERROR("Error creating address. Host: " + host + " user: " + user, e);
			throw e;
		}
		catch (NoSuchProviderException e)
		{
			Logger.ERROR("There isn't such provider:" + protocol + ". Host: " + host + " user: " + user, e);
			throw e;
		}
		catch (MessagingException e)
		{
			Logger.ERROR("Failure sending mail. Host: " + host + " user: " + user, e);
			throw e;
		}
	}

	//+-----------------------------------------------------------------------+
	// Method for removing line breaks from subject text
	//+-----------------------------------------------------------------------+
	private static String removeLineBreaks(String str, char c)
	{
		// Each form feed, carriage return and line feed is replaced by one c, so the length is
		// unchanged: "a\r\nb" with ' ' becomes "a  b".
		str = str.replace((char) 0xC, c);
		str = str.replace((char) 0xD, c);
		str = str.replace((char) 0xA, c);
		return str;
	}

	//+-----------------------------------------------------------------------+
	// Send message as attached file
	//+-----------------------------------------------------------------------+
	public void sendMessageAsAttachment(String protocol, String host, String user, String password, String addressTo, String addressFrom,
			String subject, File message) throws MessagingException
	{

		Session session = null;

		subject = removeLineBreaks(subject, ' ');
		if (subject.length() > c_MAX_SUBJECT_SIZE)
		{
			// substring(0, 254) keeps 254 characters, so a 300-character subject is cut to 254,
			// while a 255-character subject passes through whole.
			subject = subject.substring(0, c_MAX_SUBJECT_SIZE - 1);
		}

		Properties props = new Properties();
		// Only the SMTP host is set here; the protocol argument picks the transport later, in
		// send.
		props.put("mail.smtp.host", host);

		if ((user != null) && (user.length() > 0))
		{
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new ServerAuthenticate(user, password));
		}
		else
		{
			props.put("mail.smtp.auth", "false");
			session = Session.getInstance(props);
		}

		// Order matters: createMessage sets the headers, addAttachment sets the content, and send
		// parses addressTo again and delivers.
		MimeMessage msg = createMessage(addressTo, addressFrom, subject, host, session);
		addAttachment(msg, message);
		send(host, protocol, user, password, addressTo, msg, session);
	}

	//+-----------------------------------------------------------------------+
	// Send message as text in message body
	//+-----------------------------------------------------------------------+
	public void sendMessageInBody(String protocol, String host, String user, String password, String addressTo, String addressFrom,
			String subject, String message, boolean isHTML) throws Exception
	{
		subject = removeLineBreaks(subject, ' ');
		if (subject.length() > c_MAX_SUBJECT_SIZE)
		{
			subject = subject.substring(0, c_MAX_SUBJECT_SIZE - 1);
		}

		Properties props = new Properties();
		props.put("mail.smtp.host", host);

		Session session = null;

		if ((user != null) && (user.length() > 0))
		{
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new ServerAuthenticate(user, password));
		}
		else
		{
			props.put("mail.smtp.auth", "false");
			session = Session.getInstance(props);
		}

		MimeMessage msg = createMessage(addressTo, addressFrom, subject, host, session);

		MimeBodyPart body = new MimeBodyPart();
		if (isHTML)
			body.setContent(message, "text/html; charset=utf-8");
		else
			body.setText(message, "UTF-8");

		// Sets the subject again with an explicit UTF-8 charset, replacing the one set in
		// createMessage, which used no charset.
		msg.setSubject(subject, "UTF-8");
		// Overrides the Content-Type that setText or setContent wrote just above, putting the
		// charset in quotes, and forces quoted-printable transfer encoding.
		body.setHeader("Content-Type", (isHTML ? "text/html" : "text/plain") + "; charset=\"utf-8\"");
		body.setHeader("Content-Transfer-Encoding", "quoted-printable");

		MimeMultipart multi = new MimeMultipart();
		multi.addBodyPart(body);

		// Wraps the single body part in a multipart, the same structure addAttachment builds for
		// files.
		msg.setContent(multi);

		send(host, protocol, user, password, addressTo, msg, session);
	}
}
