/*
 * Sends plain text email over authenticated SMTP with STARTTLS required. It uses a lazily created
 * singleton whose sender account name and password come from native code. sendMail builds a
 * MimeMessage from and to the sender account, then hands it, with the current result listener, to
 * an AsyncTask that calls Transport.send off the main thread. The listener is one field shared by
 * all sends, so the three-argument sendMail also changes it for later two-argument calls. Results
 * are delivered on the background thread.
 */
package com.bradario.Multimeter.tools;

import android.os.AsyncTask;

import com.bradario.Multimeter.jni.MailJNI;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailManager {

    private static final String KEY_MAIL_HOST = "mail.smtp.host";
    private static final String VALUE_MAIL_HOST = "smtp.exmail.qq.com";
    private static final String KEY_MAIL_AUTH = "mail.smtp.auth";
    private static final String VALUE_MAIL_AUTH = "true";
    private static final String KEY_MAIL_STARTTLS_ENABLE = "mail.smtp.starttls.enable";
    private static final String KEY_MAIL_STARTTLS_REQUIRED = "mail.smtp.starttls.required";
    private static final String KEY_MAIL_SSL_CHECK_IDENTITY = "mail.smtp.ssl.checkserveridentity";
    private static final String VALUE_TRUE = "true";
    /**
     * Filled by the constructor through MailJNI and empty until the singleton is first created.
     */
    private static String SENDER_NAME = "";
    private static String SENDER_PASS = "";

    /**
     * Holder idiom: the instance, and with it the native credential lookup, is created on the
     * first getInstance call, and class initialization makes that happen only once.
     */
    private static class InstanceHolder{
        private static MailManager instance = new MailManager();
    }

    public static MailManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Creating MailJNI triggers the native library load. The values go into static fields that the
     * authenticator reads when a session asks for them.
     */
    private MailManager() {
        MailJNI mailJNI = new MailJNI();
        SENDER_NAME = mailJNI.getMailAuth();
        SENDER_PASS = mailJNI.getMailPsw();
    }


    public void setOnMailResult(OnMailResult onMailResult) {
        this.onMailResult = onMailResult;
    }

    /**
     * Shared by every send. When it is null, results are only printed as stack traces.
     */
    private OnMailResult onMailResult = null;

    public void sendMail(String theme, String content){
        MimeMessage msg = createMessage(theme, content);
        // The task captures the listener at this moment, so a later setOnMailResult does not
        // change the callback of a send already started.
        new MailTask(msg, onMailResult).execute();
    }

    public void sendMail(String theme, String content, OnMailResult onMailResult){
        this.onMailResult = onMailResult;
        sendMail(theme, content);
    }

    private Authenticator getAuthenticator(){
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(SENDER_NAME, SENDER_PASS);
            }
        };
    }

    private MimeMessage createMessage(String theme, String content){
        // This is the process-wide system property object, so the SMTP settings put here stay set
        // for the rest of the process.
        Properties properties = System.getProperties();
        properties.put(KEY_MAIL_HOST, VALUE_MAIL_HOST); //设置smtp主机
        properties.put(KEY_MAIL_AUTH, VALUE_MAIL_AUTH); //设置smtp认证true
        properties.put(KEY_MAIL_STARTTLS_ENABLE, VALUE_TRUE);
        properties.put(KEY_MAIL_STARTTLS_REQUIRED, VALUE_TRUE);
        properties.put(KEY_MAIL_SSL_CHECK_IDENTITY, VALUE_TRUE);

        final String from = SENDER_NAME;
        // getInstance builds a new Session for each message instead of sharing the default one.
        Session session = Session
                .getInstance(properties, getAuthenticator());

        MimeMessage message = new MimeMessage(session);

        Multipart multipart = new MimeMultipart();
        // On a MessagingException the trace is printed and the partly built message is still
        // returned and passed to the task.
        try {
            //发件人
            message.setFrom(new InternetAddress(from));

            //收件人
            InternetAddress[] address = {new InternetAddress(from)};
            // Sender and recipient are the same account, so every feedback mail lands in that
            // account's own mailbox.
            message.setRecipients(Message.RecipientType.TO, address);
            //邮件的标题
            message.setSubject(theme);

            MimeBodyPart contentPart = new MimeBodyPart();
            contentPart.setContent(content,"text/html" );

            // 不设置内容编码，中文可能乱码
            contentPart.setText(content,"UTF-8");
            // The part ends up as UTF-8 plain text, because setText replaces the HTML content set
            // just before it.
            multipart.addBodyPart(contentPart);

            message.setContent(multipart);
            message.setSentDate(new Date());		//设置发信时间
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return message;
    }



    /**
     * A static nested class, so it holds no reference to MailManager, only the message and the
     * listener given at creation.
     */
    private static class MailTask extends AsyncTask<Void, Void, Boolean>{
        private MimeMessage mimeMessage;
        private OnMailResult onMailResult;

        public MailTask(MimeMessage mimeMessage,OnMailResult onMailResult) {
            this.mimeMessage = mimeMessage;
            this.onMailResult = onMailResult;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result;
            try {
                //发送
                Transport.send(mimeMessage);
                result = true;
                // The listener runs here on the worker thread, before doInBackground returns, so
                // any UI work inside it must be posted to the main thread.
                if (onMailResult != null) {
                    onMailResult.onResult(true);
                }
            } catch (MessagingException e) {
                e.printStackTrace();
                result = false;
                if (onMailResult != null) {
                    onMailResult.onResult(false);
                }
            }
            return result;
        }
    }

    /**
     * Outcome of one send: true after Transport.send returns, false if it threw a
     * MessagingException.
     */
    public interface OnMailResult{
        void onResult(Boolean success);
    }

}
