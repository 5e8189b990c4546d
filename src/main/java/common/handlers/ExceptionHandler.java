/*
 * Reports errors by logging them, then sending them as an email and as a Slack message. Each
 * Handle overload builds the text for both channels from its arguments: the email carries the
 * stack trace where an exception is given, and Slack gets a shorter form. Every send goes through
 * a private wrapper that catches any Throwable and logs it. A failing channel therefore neither
 * stops the other nor reaches the caller. The constructor builds the helpers once and chooses the
 * mail server for the instance.
 */
package common.handlers;

import common.enums.SmtpServers;
import common.helpers.MailHelper;
import common.helpers.SlackHelper;
import common.helpers.TelegramHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class ExceptionHandler {

    private TelegramHelper telegramHelper;
    private SlackHelper slackHelper;
    private MailHelper mailHelper;
    private String appName;
    private Logger logger;
    private Boolean isTestApplication;

    public ExceptionHandler(String appName, Logger logger, Boolean isTestApplication) {
        this.appName = appName;
        this.logger = logger;
        this.isTestApplication = isTestApplication;


        this.telegramHelper = new TelegramHelper(this.appName, this.logger);
        this.slackHelper = new SlackHelper(this.appName, this.logger, this.isTestApplication);
        this.mailHelper = new MailHelper(this.isTestApplication);
    }

    /**
     * Same as the three-argument constructor, except that the mail helper uses the given SMTP
     * configuration instead of the DOOH default.
     */
    public ExceptionHandler(String appName, Logger logger, Boolean isTestApplication, SmtpServers smtpServers) {
        this.appName = appName;
        this.logger = logger;
        this.isTestApplication = isTestApplication;

        this.telegramHelper = new TelegramHelper(this.appName, this.logger);
        this.slackHelper = new SlackHelper(this.appName, this.logger, this.isTestApplication);
        this.mailHelper = new MailHelper(this.isTestApplication, smtpServers);
    }

    public void Handle(String message, Throwable e)
    {
        logger.error(message, e);

        // Parts are joined with CRLF, and the email gets the full stack trace while the Slack text
        // below stops at the exception's own message.
        SendMailWithErrorMessage(message + "\r\n" + e.toString() + "\r\n" + ExceptionUtils.getStackTrace(e));
        SendSlackMessage(message + "\r\n" + e.toString() + "\r\n" + e.getMessage());
    }

    public void Handle(Throwable e)
    {
        logger.error(e);
        logger.error(ExceptionUtils.getStackTrace(e));

        SendMailWithErrorMessage(ExceptionUtils.getStackTrace(e));
        // Falls back to toString when the exception has no message, so Slack still gets at least
        // the exception class name.
        SendSlackMessage(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public void Handle(String message)
    {
        logger.error(message);

        SendMailWithErrorMessage(message);
        SendSlackMessage(message);
    }

    private void SendMailWithErrorMessage(String message)
    {
        try
        {
            mailHelper.sendMail(appName, message);
        }
        catch(Throwable ex)
        {
            logger.error(ex);
        }
    }

    private void SendTelegramMessage(String message)
    {
        try
        {
            telegramHelper.SendMessage(message);
        }
        catch(Throwable ex)
        {
            logger.error(ex);
        }
    }

    private void SendSlackMessage(String message)
    {
        try
        {
            slackHelper.sendMessage(message);
        }
        catch(Throwable ex)
        {
            logger.error(ex);
        }
    }
}
