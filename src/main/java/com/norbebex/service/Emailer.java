/*
 * Builds and sends email through JavaMail, either right away or deferred through an App Engine
 * task queue. queueMail packs the message fields into JSON, Base64-encodes it and adds a task for
 * Controls.MAILER on the Controls.QUEUE_MAIL queue. sendMail(String) reverses that encoding and
 * hands the fields to the seven-argument sendMail, which builds an HTML message. Other overloads
 * forward an existing message as an attachment, or build a multipart from strings, byte arrays or
 * blobstore keys and end in the multipart sendMail. Subclasses supply welcome and recovery mails
 * and can render bodies from Spring views once setViewResolver has been called.
 */
package com.norbebex.service;

import com.google.appengine.api.blobstore.BlobInfo;
import com.google.appengine.api.blobstore.BlobInfoFactory;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.appengine.repackaged.org.apache.commons.codec.binary.Base64;
import com.norbebex.Controls;
import com.norbebex.entity.User;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * Abstract base: the static send helpers work without an instance, while the instance only holds
 * the view resolver used to render mail bodies.
 */
public abstract class Emailer {
    
    public enum TypePassword { FIRST, CHANGE, RECOVERY };
    
    public abstract void sendWelcomeMail(HttpServletRequest req, User user);
    
    public abstract void sendRecoveryPassword(HttpServletRequest req, User user, User target, String mail, String rk);
    
    /**
     * Convenience form for a user recovering their own password; the same user is passed as both
     * user and target.
     */
    public void sendRecoveryPassword(HttpServletRequest req, User user, String mail, String rk) {
        sendRecoveryPassword(req, user, user, mail, rk);
    };
    
    private static final Logger logger = Logger.getLogger(Emailer.class.getName());
    /**
     * Must be injected before resolveInternalView is used; while it is null, the call fails inside
     * the try and yields an empty string.
     */
    private ViewResolver viewResolver;

    public void setViewResolver(ViewResolver viewResolver) {
        this.viewResolver = viewResolver;
    }
    
    /**
     * Renders a view to a String so it can serve as a mail body, always with Locale.US; any
     * failure in resolving or rendering is logged and "" is returned, never null.
     */
    protected String resolveInternalView(String viewName, Map<String, Object> attributes, HttpServletRequest req) {
        String resp = "";
        try {
            View resolvedView = viewResolver.resolveViewName(viewName, Locale.US);
            MockHttpServletResponse mockResp = new MockHttpServletResponse();
            // Rendering goes into a mock response, so the output is buffered in memory instead of
            // being written to the real client response.
            resolvedView.render(attributes, req, mockResp);
            resp = mockResp.getContentAsString();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al resolver la vista", ex);
        }
        return resp;
    }
    
    /**
     * Reply-to defaults to the sender address.
     */
    public static void queueMail(String senderAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String msgBody) {
        queueMail(senderAddress, senderAddress, senderLabel, receiverAddress, receiverLabel, subject, msgBody);
    }
    
    /**
     * If building or encoding the JSON fails, b64 stays "" and the task is still added, carrying
     * that empty payload.
     */
    public static void queueMail(String senderAddress, String responseAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String msgBody) {
        JSONObject payload = new JSONObject();
        String b64 = "";
        try {
            payload.put("senderAddress", senderAddress);
            payload.put("senderLabel", senderLabel);
            payload.put("responseAddress", responseAddress);
            payload.put("receiverAddress", receiverAddress);
            payload.put("receiverLabel", receiverLabel);
            payload.put("subject", subject);
            payload.put("msgBody", msgBody);
            // Base64 over the UTF-8 bytes turns the JSON into plain ASCII for the task body;
            // sendMail(String) decodes it with the same charset.
            b64 = Base64.encodeBase64String(payload.toString().getBytes(Charset.forName("UTF-8")));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "No se puede enviar el mensaje");
        }
        Queue mailQueue = QueueFactory.getQueue(Controls.QUEUE_MAIL);
        // The task carries only the encoded payload, in the exact format that sendMail(String)
        // expects.
        mailQueue.add(TaskOptions.Builder.withUrl(Controls.MAILER).payload(b64));
    }

    /**
     * Any missing key makes getString throw; that error is logged and nothing is sent. The boolean
     * result of the inner sendMail is dropped.
     */
    public static void sendMail(String payload) {
        try {
            String string = new String(Base64.decodeBase64(payload), "UTF-8");
            JSONObject json = new JSONObject(string);
            sendMail(
                    json.getString("senderAddress"),
                    json.getString("responseAddress"),
                    json.getString("senderLabel"),
                    json.getString("receiverAddress"),
                    json.getString("receiverLabel"),
                    json.getString("subject"),
                    json.getString("msgBody")
            );
        } catch (Exception ex) {
            logger.log(Level.WARNING, "No se pudo enviar el mensaje", ex);
        }        
    }
    
    public static boolean sendMail(String senderAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String msgBody) throws UnsupportedEncodingException {
        return sendMail(senderAddress, senderAddress, senderLabel, receiverAddress, receiverLabel, subject, msgBody);
    }
    
    /**
     * Returns true only when Transport.send returns without throwing; every failure is logged and
     * turns the result false.
     */
    public static boolean sendMail(String senderAddress, String responseAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String msgBody) throws UnsupportedEncodingException {        
        Properties props = new Properties();
        // getDefaultInstance with empty Properties gives a process-wide shared session, so the
        // properties passed here only take effect on its first creation.
        Session session = Session.getDefaultInstance(props, null);
        boolean finished = true;
        try {
            session.setDebug(true);
            MimeMessage msg = new MimeMessage(session);
            // Display labels are encoded as UTF-8 so non-ASCII names survive in the headers.
            InternetAddress sender = new InternetAddress(senderAddress, senderLabel, "UTF-8");
            InternetAddress receiver = new InternetAddress(receiverAddress, receiverLabel, "UTF-8");
            msg.setFrom(sender);
            // The reply-to address is built from responseAddress alone, with no display label.
            msg.setReplyTo(new InternetAddress[] {new InternetAddress(responseAddress)});
            msg.addRecipient(RecipientType.TO, receiver);
            // Q-encoding keeps the subject mostly readable; for example "Año" becomes an encoded
            // word with the ñ written as =C3=B1.
            msg.setSubject(
                    MimeUtility.encodeText(subject, "UTF-8", "Q"), 
                    "UTF-8");
            // setContent replaces the body set by setText, so the HTML is what gets sent; the
            // Jsoup-extracted plain text also goes into the Content-Description header. Errors
            // here are swallowed and the send still goes ahead.
            try {
                Document doc = Jsoup.parse(msgBody);
                msg.setText(doc.text(), "UTF-8");
                msg.setContent(msgBody, "text/html;charset=UTF-8");
                msg.setDescription(doc.text(), "UTF-8");
            } catch (Exception ex) {}
            // Logs sender, recipients, subject and body before the send.
            logger.log(Level.INFO, "Preparando envío de correo con los datos: \n\tSenderAddress: {0} \n\tReceiverAddress: {1} \n\tSubject: {2} \n\t Message: {3}", new Object[] {msg.getFrom(), msg.getRecipients(RecipientType.TO), msg.getSubject(), msg.getContent()});
            Transport.send(msg);
        } catch (AddressException e) {
            logger.warning("No se pudo enviar el correo a " + receiverAddress + "\n " + e.getMessage());
            finished = false;
        } catch (MessagingException e) {
            logger.warning("No se pudo enviar el correo a " + receiverAddress + "\n " + e.getMessage());
            logger.log(Level.WARNING, "Detalles: ", e);
            logger.warning("El cuerpo del mensaje: " + msgBody.toString());
            finished = false;
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Hubo alguna otra excepción al enviar el mensaje", ex);
            finished = false;
        }
        if (finished) {
            logger.log(Level.INFO, "Se envió correctamente el correo a " + receiverAddress + " desde " + senderAddress);
        }
        return finished;
    }
    
    /**
     * Forwards orgmsg: replies go to the original sender, and the body is a short note plus the
     * original content as an attachment. Errors are only logged.
     */
    public static void sendMail(String senderAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, MimeMessage orgmsg) {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        try {
            logger.log(Level.INFO, "Preparando correo de {0} ({1}) a {2} ({3}) con respuesta a {4}", new Object[] { senderAddress, senderLabel, receiverAddress, receiverLabel, orgmsg.getFrom() });
            MimeMessage msg = new MimeMessage(session);
            msg.setReplyTo(orgmsg.getFrom());
            msg.setFrom(
                    new InternetAddress(senderAddress, senderLabel, "UTF-8"));
            msg.setRecipient(
                    RecipientType.TO, 
                    new InternetAddress(receiverAddress, receiverLabel));
            // This overload encodes the subject with B (Base64) instead of Q.
            msg.setSubject(
                    MimeUtility.encodeText(subject, "UTF-8", "B"), 
                    "UTF-8");
            // create the message part 
            BodyPart messageBodyPart = new MimeBodyPart();

            //fill message
            messageBodyPart.setText("Mensaje Orignal: \n\n");

            // The note part must be added first so it appears before the attachment.
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            // Part two holds the original message, sent as an attachment, which needs a file name
            messageBodyPart = new MimeBodyPart();            
            // Reuses orgmsg's own DataHandler, so the attachment carries the original content as
            // it is.
            messageBodyPart.setDataHandler(orgmsg.getDataHandler());
            // The file name is what makes mail clients show this part as an attachment.
            messageBodyPart.setFileName("original.txt");
            multipart.addBodyPart(messageBodyPart);

            // Put parts in message
            msg.setContent(multipart);

            // Send the message
            Transport.send(msg);
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Error al reenviar el correo", ex);
        }
    }    
    
    /**
     * Each entry in attachment is [name, MIME type, content], with content either a String (sent
     * as UTF-8 bytes) or a byte[]. The HTML part comes first, then an empty plain-text part, then
     * the files.
     */
    public static void sendMailWithAttachments(String senderAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String username, String password, String message, List<Object[]> attachment, String fileServer) throws MessagingException {
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart html = new MimeBodyPart();
        MimeBodyPart empty = new MimeBodyPart();
        
        html.setContent(message, "text/html;charset=UTF-8");
        html.setDisposition(Part.INLINE);
        
        empty.setContent("", "text/plain");
        empty.setDisposition(Part.INLINE);
        
        multipart.addBodyPart(html);
        multipart.addBodyPart(empty);            
        
        // A bad entry is logged and skipped, so the other attachments are still added.
        for(Object[] file: attachment) {
            try {
                String attachmentName = file[0].toString();

                MimeBodyPart attachmentPart = new MimeBodyPart();
                ByteArrayDataSource source = null;
                // A String is turned into UTF-8 bytes; for example "hi" with type "text/plain"
                // becomes a 2-byte text attachment.
                if (file[2] instanceof String) {
                    source = new ByteArrayDataSource(file[2].toString().getBytes("UTF-8"), file[1].toString());
                } else if (file[2] instanceof byte[]) {
                    source = new ByteArrayDataSource((byte[])file[2], file[1].toString());
                }
                attachmentPart.setDataHandler(new DataHandler(source));
                attachmentPart.setDisposition(Part.ATTACHMENT);
                attachmentPart.setFileName(attachmentName);

                multipart.addBodyPart(attachmentPart);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al agregar un bk al correo", ex);
            }
        }

        // Unlike the body parts above, failures from here on are logged inside the multipart
        // sendMail instead of being thrown.
        sendMail(senderAddress, senderLabel, receiverAddress, receiverLabel, subject, username, password, multipart);
    }
    
    /**
     * Builds an HTML part, then one attachment per blob key, using the blob's stored file name.
     */
    public static void sendMail(String senderAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String username, String password, String message, List<BlobKey> attachment, String fileServer) throws MessagingException {
        Multipart multipart = new MimeMultipart();
        
        BodyPart part1 = new MimeBodyPart();
        part1.setContent(message, "text/html;charset=UTF-8");
        part1.setDisposition(Part.INLINE);
        
        multipart.addBodyPart(part1);
        
        for(BlobKey bk: attachment) {
            try {
                // Loading the BlobInfo gives the file name; if it fails, that key is logged and
                // skipped.
                BlobInfo info = new BlobInfoFactory().loadBlobInfo(bk);
                String attachmentName = info.getFilename();

                MimeBodyPart attachmentPart = new MimeBodyPart();
                // The attachment content is fetched from fileServer with the key's string as the
                // bk query parameter; the DataHandler reads this URL when the message is written
                // out during the send.
                URL source = new URL(fileServer + "?bk=" + bk.getKeyString());
                attachmentPart.setDataHandler(new DataHandler(source));
                attachmentPart.setDisposition(Part.ATTACHMENT);
                attachmentPart.setFileName(attachmentName);

                multipart.addBodyPart(attachmentPart);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al agregar un bk al correo", ex);
            }
        }

        sendMail(senderAddress, senderLabel, receiverAddress, receiverLabel, subject, username, password, multipart);
    }
    
    /**
     * Final common path for the multipart overloads: sets the headers, sets the recipients and
     * sends, logging any error instead of throwing it.
     */
    public static void sendMail(String senderAddress, String senderLabel, String receiverAddress, String receiverLabel, String subject, String username, String password, Multipart multipart) {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        try {
            logger.log(Level.INFO, "Preparando correo de {0} ({1}) a {2} ({3}): \n{4}", new Object[] { senderAddress, senderLabel, receiverAddress, receiverLabel });
            MimeMessage msg = new MimeMessage(session);
            msg.setReplyTo(msg.getFrom());
            msg.setFrom(
                    new InternetAddress(senderAddress, senderLabel, "UTF-8"));            
            if (receiverAddress.contains(",")) {
                String emails[] = receiverAddress.split(",");
                for (String item : emails) {
                    logger.log(Level.INFO, "Se envia una copia del correo a {0}", item);
                    msg.addRecipient(
                        RecipientType.TO,
                        new InternetAddress(item, receiverLabel)
                    );
                }
            } else {
                msg.setRecipient(
                        RecipientType.TO, 
                        new InternetAddress(receiverAddress, receiverLabel));
            }
            // The subject is B-encoded, the same as in the forwarding overload.
            msg.setSubject(
                MimeUtility.encodeText(subject, "UTF-8", "B"), 
                "UTF-8"
            );
            // The prepared multipart becomes the whole body, so its part order is the order the
            // recipient sees.
            msg.setContent(multipart);

            // Send the message
            Transport.send(msg);
        } catch(Exception ex) {
            logger.log(Level.WARNING, "Error al reenviar el correo", ex);
        }
    }        
}
