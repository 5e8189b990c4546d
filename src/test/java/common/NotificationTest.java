/*
 * Tests ExceptionHandler, MailHelper, SlackHelper and TelegramHelper end to end against local
 * servers. Mail goes to a GreenMail SMTP server, and HTTP posts go to an in-process server that
 * queues each request's path and body and answers with the shared status. startReceiver points the
 * helpers' system properties at these servers once. reset restores the DOOH port, empties the
 * queue and sets the status back to 200 before each test.
 */
package common;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import common.enums.SmtpServers;
import common.handlers.ExceptionHandler;
import common.helpers.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import javax.mail.internet.*;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;

public class NotificationTest {

    /**
     * ServerSetupTest.SMTP listens on port 3025, the port named in the properties below; the
     * configured user lets a client that logs in with these credentials be accepted.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("SMTP_USERNAME", "SMTP_PASSWORD"));
    /**
     * The server thread adds to this queue while the test thread reads it. poll returns null at
     * once when nothing arrived, so a missing post fails the assertion instead of hanging.
     */
    static LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
    static int status;
    Logger logger = Logger.getLogger("test");

    @BeforeAll
    static void startReceiver() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the
        // addresses.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // The Slack address ends in /slack, so recorded Slack posts start with "/slack". Telegram
        // gets the bare root, so its requests record as /bot<token>/sendMessage.
        System.setProperty("slack.webhook.url", address + "/slack");
        System.setProperty("telegram.api.url", address);
        System.setProperty("smtp.dooh.host", "127.0.0.1");
        System.setProperty("smtp.supplier.host", "127.0.0.1");
        System.setProperty("smtp.supplier.port", "3025");
    }

    @BeforeEach
    void reset() {
        // Set here rather than once, because tests move it to port 1 and later tests need it back
        // at 3025.
        System.setProperty("smtp.dooh.port", "3025");
        posts.clear();
        status = 200;
    }

    MimeMessage mail() {
        // Takes the first received mail; this throws ArrayIndexOutOfBoundsException if no mail
        // arrived.
        return greenMail.getReceivedMessages()[0];
    }

    String text() throws Exception {
        return (String) mail().getContent();
    }

    @Test
    void handleMessageAndException() throws Exception {
        Exception e = new IllegalStateException("full");
        new ExceptionHandler("app", logger, false).Handle("Disk", e);

        // (?s) lets .* span the stack trace lines. The mail carries the trace, while the Slack
        // text carries only the message, the exception's string and its message.
        assertTrue(text().matches("(?s)Disk\r\njava.lang.IllegalStateException: full\r\n.*at common.NotificationTest.handleMessageAnd.*"));
        assertEquals("/slack {\"text\": \"app\\nDisk\\r\\njava.lang.IllegalStateException: full\\r\\nfull\"}", posts.poll());
    }

    @Test
    void handleExceptionPostsItsMessageOrElseItsText() throws Exception {
        ExceptionHandler handler = new ExceptionHandler("app", logger, false);
        handler.Handle(new IllegalStateException("full"));
        handler.Handle(new NullPointerException());

        // An exception with a message posts that message; a NullPointerException without one posts
        // its class name instead.
        assertTrue(text().contains("at common.NotificationTest.handleException"));
        assertEquals("/slack {\"text\": \"app\\nfull\"}", posts.poll());
        assertEquals("/slack {\"text\": \"app\\njava.lang.NullPointerException\"}", posts.poll());
    }

    @Test
    void handleMessageMailsAndPostsItAndNeverThrows() throws Exception {
        String post = "/slack {\"text\": \"app\\nDisk is full\"}";
        new ExceptionHandler("app", logger, false).Handle("Disk is full");
        assertEquals("Disk is full", text().trim());
        assertEquals(post, posts.poll());

        // With SMTP on port 1, the Slack post must still arrive, and Handle must not throw.
        System.setProperty("smtp.dooh.port", "1");
        new ExceptionHandler("app", logger, false).Handle("Disk is full");
        assertEquals(post, posts.poll());

        // A 500 reply must not escape from Handle, but a direct call to SlackHelper throws
        // IOException.
        status = 500;
        new ExceptionHandler("app", logger, false).Handle("Disk is full");
        assertThrows(IOException.class, () -> new SlackHelper("app", logger, false).sendMessage("x"));
    }

    @Test
    void supplierServerLogsIn() throws Exception {
        new ExceptionHandler("app", logger, true, SmtpServers.SUPPLIER).Handle("Disk is full");
        assertEquals("Disk is full", text().trim());
        assertEquals("/slack {\"text\": \"app (test)\\nDisk is full\"}", posts.poll());
    }

    @Test
    void sendMailInTestAndLiveMode() throws Exception {
        MailHelper test = new MailHelper(true);
        new MailHelper(false).sendMail("app", "hi");
        assertEquals("app", mail().getSubject());

        // The test-mode helper was built while the port was 3025. It must still deliver after the
        // port changes and another helper is built, and its subject gains " (test)".
        greenMail.purgeEmailFromAllMailboxes();
        System.setProperty("smtp.dooh.port", "1");
        new MailHelper(false);
        test.sendMail("app", "hi");
        assertEquals("app (test)", mail().getSubject());
    }

    @Test
    void sendMessageWithAttachment() throws Exception {
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "a,b".getBytes());
        new MailHelper(false).sendMessageWithAttachment("Report", "hi", "report.txt", file.getPath(), new String[]{"boss@x.example"});

        // Part 1 is the attachment. Its file name comes from the argument, not from the temporary
        // file's name.
        MimeBodyPart part = (MimeBodyPart) ((MimeMultipart) mail().getContent()).getBodyPart(1);
        assertEquals("boss@x.example", mail().getAllRecipients()[0].toString());
        assertEquals("report.txt", part.getFileName());
        assertEquals("a,b", part.getContent());
    }

    @Test
    void telegramSendsForm() throws Exception {
        new TelegramHelper("app", logger).SendMessage("Disk is full");
        // The token and chat id are the class's default values. The form encoding is checked
        // exactly, with %0A for the newline and + for spaces.
        assertEquals("/botTELEGRAM_BOT_TOKEN/sendMessage chat_id=TELEGRAM_CHAT_ID&text=app%0ADisk+is+full", posts.poll());
    }
}
