/*
 * Sends the app name and the message, on two lines, to a Telegram chat as a form-encoded POST to
 * the Bot API sendMessage method. It reuses SlackHelper.post, so any reply that is not 2xx throws
 * IOException.
 */
package common.helpers;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Sends a message to a Telegram chat through the Bot API method sendMessage. The API address is
 * read from the system property telegram.api.url.
 */
public class TelegramHelper {

    private static String botToken = "TELEGRAM_BOT_TOKEN";
    private static String chatId = "TELEGRAM_CHAT_ID";
    private String appName;
    private Logger logger;

    public TelegramHelper(String appName, Logger logger) {
        this.appName = appName;
        this.logger = logger;
    }

    public void SendMessage(String message) throws IOException {
        String url = System.getProperty("telegram.api.url", "https://api.telegram.org") + "/bot" + botToken + "/sendMessage";
        // URLEncoder turns the newline into %0A and spaces into +, for example
        // "app%0ADisk+is+full".
        SlackHelper.post(url, "application/x-www-form-urlencoded",
                "chat_id=" + URLEncoder.encode(chatId, "UTF-8") + "&text=" + URLEncoder.encode(appName + "\n" + message, "UTF-8"));
    }
}
