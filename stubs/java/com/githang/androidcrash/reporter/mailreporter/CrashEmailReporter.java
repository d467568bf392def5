/*
 * Working replacement for the crash-report library com.githang.androidcrash, which no registry
 * serves: mails each crash log by SMTP (SSL on port 465). The system properties crash.smtp.host
 * and crash.smtp.port, when set, replace the host and port.
 */
package com.githang.androidcrash.reporter.mailreporter;

import android.content.Context;
import android.util.Log;

import com.githang.androidcrash.reporter.CrashReporter;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class CrashEmailReporter extends CrashReporter {
	private String receiver;
	private String sender;
	private String sendPassword;
	private String smtpHost;
	private String port;

	public CrashEmailReporter(Context context) {
		super(context);
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSendPassword(String sendPassword) {
		this.sendPassword = sendPassword;
	}

	public void setSMTPHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public void sendReport(String title, String body, File file) {
		String smtpPort = System.getProperty("crash.smtp.port", port);
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("crash.smtp.host", smtpHost));
		props.put("mail.smtp.port", smtpPort);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(smtpPort)));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(sender));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(receiver));
			message.setSubject(title, "UTF-8");
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			content.addBodyPart(text);
			if (file != null) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(file);
				content.addBodyPart(attachment);
			}
			message.setContent(content);
			Transport.send(message, sender, sendPassword);
		} catch (Exception e) {
			Log.e("CrashEmailReporter", "crash report not sent", e);
		}
	}
}
