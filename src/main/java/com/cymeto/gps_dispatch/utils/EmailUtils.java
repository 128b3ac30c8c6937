/*
 * Sends a plain-text email over SMTP through JavaMail, optionally with files attached. Every
 * public overload ends in the private nine-argument sendEmail: the three- and four-argument forms
 * supply a built-in host, account, sender and port and fall back to a default recipient, while the
 * eight-argument form takes every setting but no attachments. Failures reach the caller as
 * exceptions.
 */
package com.cymeto.gps_dispatch.utils;

import android.text.TextUtils;

import com.cymeto.gps_dispatch.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class EmailUtils {
	
	public static void sendEmail(String to,String sub,String msg) 
			throws Exception {
		sendEmail(to, sub, msg, null);
	}
	

	/**
	 * extras are file paths to attach; a null or empty to switches to the built-in recipient.
	 */
	public static void sendEmail(String to,String sub,String msg,String[] extras) 
			throws Exception {
		String host = "smtp.qq.com";
		String user = "dispatch.sender@mail.example";
		String from = "dispatch.sender@mail.example";
		String pass = "<SMTP_PASSWORD>";
		String toAdress = TextUtils.isEmpty(to)?"dispatch.receiver@mail.example":to;
		String PORT = "25";
		
		String[] toAddresss = new String[]{toAdress};
		String subject = sub;
		String text = msg;
		sendEmail(host,user,from,pass,toAddresss,PORT, subject,text,extras);
	}
	
	public static void sendEmail(String host,String user,String from,String pass, String[] to,String PORT,
			String subject, String text) 
			throws MessagingException, IOException {
		sendEmail(host, user, from, pass, to, PORT, subject, text, null);
	}
	
	private static void sendEmail(String host,String user,String from,String pass, String[] to,String PORT,
			String subject, String text,String[] extras) 
			throws MessagingException, IOException {
		// System.getProperties returns the JVM-wide properties object, so these puts change global
		// system properties and stay set after the call returns.
		Properties props = System.getProperties();
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.user", user);
		props.put("mail.smtp.password", pass);
		props.put("mail.smtp.port", PORT);
		props.put("mail.smtp.auth", "true");
		Session session = Session.getDefaultInstance(props, null);
		MimeMessage message = new MimeMessage(session);
		
		message.setFrom(new InternetAddress(from));
		int size = to.length;
		// Each address is parsed by InternetAddress; a malformed one throws before any connection
		// is opened.
		for(int i = 0;i<size;i++){
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(to[i]));	
		}
  
		message.setSubject(subject);
		message.setText(text);
		
		// The body actually sent is this multipart: the text as UTF-8 plain text first, then one
		// part per attachment.
		Multipart multiPart = new MimeMultipart();
		BodyPart tPart = new MimeBodyPart();
		tPart.setContent(text, "text/plain;charset=utf-8");
		multiPart.addBodyPart(tPart);
		
		if(extras!=null){
			size = extras.length;
			for(int i = 0;i<size;i++){
				multiPart.addBodyPart(getExtraFile(extras[i]));
			}
		}
		message.setSentDate(new Date());
		message.setContent(multiPart);
		message.saveChanges();
			
		// If connect throws, the finally block is not reached; once connected, close runs either
		// way, and a send failure is logged with the text and rethrown unchanged.
		Transport transport = session.getTransport("smtp");
		transport.connect(host, user, pass);
		try
		{
			transport.sendMessage(message, message.getAllRecipients());
		}catch (MessagingException e)
		{
			L.e("发送邮件出错:  \n" + text, "\n" + e.toString());
			throw e;
		}finally
		{
			transport.close();
		}
	}

	private static BodyPart getExtraFile(String extra) throws MessagingException, UnsupportedEncodingException {
		BodyPart messageBodyPart = new MimeBodyPart();
		DataSource source = new FileDataSource(extra);  
		messageBodyPart.setDataHandler(new DataHandler(source));  
		// source.getName gives the file's last path element, encoded in UTF-8 with the B scheme so
		// non-ASCII file names survive in the header.
		messageBodyPart.setFileName(MimeUtility.encodeText(source.getName(), "UTF-8", "B"));
		return messageBodyPart;
	}
}
