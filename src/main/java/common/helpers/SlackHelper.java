/*
 * Posts notification text to a Slack incoming webhook as JSON, and provides the HTTP POST that
 * TelegramHelper also uses. sendMessage puts the app name on the first line, adding " (test)" in
 * test mode, and escapes the whole text for JSON. It then passes the text to post, which throws
 * IOException unless the reply status is 2xx.
 */
package common.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Posts to the Slack incoming webhook named by the system property slack.webhook.url.
 */
public class SlackHelper {

    private String appName;
    private Logger logger;
    private Boolean isTestApplication;

    public SlackHelper(String appName, Logger logger, Boolean isTestApplication) {
        this.appName = appName;
        this.logger = logger;
        this.isTestApplication = isTestApplication;
    }

    // The app name, marked in test mode as MailHelper marks its subject, goes first.
    public void sendMessage(String message) throws IOException {
        String text = (isTestApplication ? appName + " (test)" : appName) + "\n" + message;
        // If the property is not set, the fallback value has no protocol, so new URL in post
        // throws MalformedURLException, which is an IOException.
        post(System.getProperty("slack.webhook.url", "SLACK_WEBHOOK_URL"), "application/json",
                "{\"text\": \"" + StringEscapeUtils.escapeJson(text) + "\"}");
    }

    // Also used by TelegramHelper. A reply that is not 2xx is thrown.
    static void post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        // Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 302 / 100 =
        // 3 and 500 / 100 = 5 throw.
        if (code / 100 != 2) {
            throw new IOException(url + " answered " + code);
        }
    }
}
