/*
 * Names the two SMTP configurations MailHelper can apply when sending mail.
 */
package common.enums;

public enum SmtpServers {
    DOOH,
    SUPPLIER
}
