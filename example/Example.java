/*
 * Runs the exception handler from the command line: it reports the second argument once as a plain
 * message, and again with the NumberFormatException if that argument is not an integer. At least
 * two arguments are required.
 */
import common.enums.SmtpServers;
import common.handlers.ExceptionHandler;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

// Arguments: app name, message, then optionally test and/or SUPPLIER.
public class Example {

    public static void main(String[] args) {
        BasicConfigurator.configure();
        List<String> options = Arrays.asList(args);
        ExceptionHandler handler = new ExceptionHandler(args[0], Logger.getLogger(Example.class),
                options.contains("test"), options.contains("SUPPLIER") ? SmtpServers.SUPPLIER : SmtpServers.DOOH);

        handler.Handle(args[1]);
        try {
            // A numeric message parses without error, so only a non-numeric message is reported a
            // second time.
            Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            handler.Handle(args[1], e);
        }
    }
}
