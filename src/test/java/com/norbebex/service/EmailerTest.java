/*
 * Checks the static mail helpers against the local task queue and mail service that the
 * LocalServices base sets up. The first test queues a mail, reads the queued task's URL and body,
 * then hands that body to sendMail as the mail worker would, so the queue payload is the only link
 * between the two calls. Each test then reads back what the local mail service recorded, through
 * sent(), in the order the mails were sent.
 */
package com.norbebex.service;

import static org.junit.Assert.assertEquals;

import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.norbebex.Controls;
import com.norbebex.LocalServices;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Emailer's statics on App Engine's local task queue and mail service.
 */
public class EmailerTest extends LocalServices {

    /**
     * The local mail service keeps every message sent during the test, so index 0 is the first
     * mail and size() counts all sends.
     */
    private static List<MailMessage> sent() {
        return LocalMailServiceTestConfig.getLocalMailService().getSentMessages();
    }

    @Test
    public void queuedMailIsSentWithItsReplyAddress() throws Exception {
        Emailer.queueMail("app@mail.example", "ventas@mail.example", "App", "ana@mail.example", "Ana", "Hola", "<p>Hola <b>Ana</b></p>");
        // The task is looked up in the queue named by Controls.QUEUE_MAIL, and get(0) takes the
        // first task queued there.
        TaskStateInfo task = LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get(Controls.QUEUE_MAIL).getTaskInfo().get(0);
        assertEquals(Controls.MAILER, task.getUrl());

        // Passing the task body straight back replays what the worker at Controls.MAILER would
        // receive from the queue.
        Emailer.sendMail(task.getBody());
        MailMessage mail = sent().get(0);
        assertEquals("App <app@mail.example>", mail.getSender());
        assertEquals("ventas@mail.example", mail.getReplyTo());
        assertEquals("Ana <ana@mail.example>", mail.getTo(0));
        assertEquals("<p>Hola <b>Ana</b></p>", mail.getHtmlBody());

        // A body that is not Base64 sends nothing and throws nothing, so the count stays at the
        // one mail sent above.
        Emailer.sendMail("no es base64");
        assertEquals(1, sent().size());
    }

    @Test
    public void attachmentsAreSentByName() throws Exception {
        // Each attachment is given as an Object array holding the file name, the MIME type and the
        // content text.
        Emailer.sendMailWithAttachments("app@mail.example", "App", "ana@mail.example", "Ana", "Reporte", null, null, "<p>Adjunto</p>",
                Collections.singletonList(new Object[] {"reporte.csv", "text/csv", "a,b\n1,2"}), null);
        assertEquals("reporte.csv", sent().get(0).getAttachment(0).getFileName());
        assertEquals("a,b\n1,2", sent().get(0).getAttachment(0).getData().toStringUtf8());
    }

    @Test
    public void forwardAttachesTheOriginalAndRepliesToItsSender() throws Exception {
        MimeMessage original = new MimeMessage(Session.getDefaultInstance(new Properties()));
        original.setFrom(new InternetAddress("luis@mail.example"));
        original.setText("Quiero dos");
        // The original MimeMessage goes out as an attachment, its From address becomes the reply
        // address, and the text body is the fixed prefix asserted below.
        Emailer.sendMail("app@mail.example", "App", "ana@mail.example", "Ana", "Fwd: Pedido", original);
        MailMessage mail = sent().get(0);
        assertEquals("luis@mail.example", mail.getReplyTo());
        assertEquals("Mensaje Orignal: \n\n", mail.getTextBody());
        assertEquals("Quiero dos", mail.getAttachment(0).getData().toStringUtf8());
    }
}
