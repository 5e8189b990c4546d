/*
 * Sends mail through a Spring JavaMailSenderImpl that is set up at construction. sendMail sends
 * plain text to a fixed recipient list, and sendMessageWithAttachment sends multipart mail with
 * one file to recipients the caller supplies. The constructors call setServer to set the host and
 * port and record the test flag, then add JavaMail protocol and authentication properties.
 * sendMail reads that flag to choose the recipient list and subject.
 */
package common.helpers;

import common.enums.SmtpServers;

import java.io.File;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Each MailHelper has its own sender and test flag.
 */
public class MailHelper {

    private JavaMailSenderImpl mailSender; // все сетинги
    /**
     * Stays false for the no-argument constructor, and the other constructors overwrite it through
     * setServer.
     */
    private Boolean isTestApplication = false;
    private static String[] addressesTo = new String[]{"first.recipient@mail.example", "second.recipient@mail.example"};
    private static String[] addressesToTest = new String[]{"first.recipient@mail.example", "second.recipient@mail.example"};
    private static String addressFrom = "robot@company.example";

    public MailHelper() {

        this.mailSender = new JavaMailSenderImpl();
    }

    // конфигуратор по умолчанию
    public MailHelper(Boolean isTestApplication) {
        this();

        // Uses the DOOH server without authentication.
        setServer(SmtpServers.DOOH, isTestApplication);
        Properties props = mailSender.getJavaMailProperties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.auth", "false");
    }

    // перегрузка конфигуратора для реализации возможности выбора SMTP сервера DOOH/SUPPLIER
    public MailHelper(Boolean isTestApplication, SmtpServers smtpServers) {
        this();

        // SUPPLIER turns on authentication and STARTTLS and trusts the mail host for SSL, while
        // DOOH takes the unauthenticated setup.
        switch (smtpServers) {
            case SUPPLIER:
                setServer(smtpServers, isTestApplication);
                Properties propsSup = mailSender.getJavaMailProperties();
                propsSup.put("mail.transport.protocol", "smtp");
                // GMAIL требует аутентификацию
                propsSup.put("mail.smtp.auth", "true");
                propsSup.put("mail.smtp.starttls.enable", "true");
                propsSup.put("mail.smtp.ssl.trust", "smtp.gmail.com");
                break;
            default:
                setServer(smtpServers, isTestApplication);
                Properties props = mailSender.getJavaMailProperties();
                props.put("mail.transport.protocol", "smtp");
                props.put("mail.smtp.auth", "false");
                break;
        }
    }

    /**
     * The host comes from a system property and the port from Integer.getInteger, each falling
     * back to a built-in default. For example, with smtp.supplier.port unset or not an integer,
     * the port is 587. Returns the same sender it configures.
     */
    public MailSender setServer(SmtpServers servers, Boolean isTestApplication) {
        switch (servers) {
            case SUPPLIER:
                this.isTestApplication = isTestApplication;
                mailSender.setHost(System.getProperty("smtp.supplier.host", "smtp.gmail.com"));
                mailSender.setPort(Integer.getInteger("smtp.supplier.port", 587));
                mailSender.setUsername("SMTP_USERNAME");
                mailSender.setPassword("SMTP_PASSWORD");
                return mailSender;

            default:
                this.isTestApplication = isTestApplication;
                mailSender.setHost(System.getProperty("smtp.dooh.host", "192.168.62.70"));
                mailSender.setPort(Integer.getInteger("smtp.dooh.port", 25));
                return mailSender;
        }
    }

    public void sendMail(String subject, String msg) {

        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(addressFrom);

        // Test instances use the test list and mark the subject, so a subject of MyApp becomes
        // MyApp (test).
        if (this.isTestApplication) {
            message.setTo(addressesToTest);
            message.setSubject(subject + " (test)");
        } else {
            message.setTo(addressesTo);
            message.setSubject(subject);
        }

        message.setText(msg);
        mailSender.send(message);
    }

    /**
     * The addressesTo parameter hides the static list, and the test flag is ignored here.
     */
    public void sendMessageWithAttachment(
            String subject, String msg, String fileName, String pathToAttachment, String[] addressesTo)
            throws MessagingException {

        MimeMessage message = mailSender.createMimeMessage();

        // The true argument makes the message multipart, which addAttachment requires.
        MimeMessageHelper helper = new MimeMessageHelper(message, true);

        helper.setFrom(addressFrom);
        helper.setTo(addressesTo);
        helper.setSubject(subject);
        helper.setText(msg);

        // The file is read from pathToAttachment, while fileName is only the name the recipient
        // sees.
        FileSystemResource file = new FileSystemResource(new File(pathToAttachment));
        helper.addAttachment(fileName, file);

        mailSender.send(message);
    }
}
