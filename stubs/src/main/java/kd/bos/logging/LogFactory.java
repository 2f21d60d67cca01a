/*
 * Stand-in for the platform's LogFactory: its logs write to standard error, so that they stay out
 * of what the host prints of the forms.
 */
package kd.bos.logging;

/**
 * Every entry goes to standard error as one line carrying its level and the class's simple name; a
 * Throwable shows only as its toString, without the stack trace that the platform's log records.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            public void info(String message, Throwable error) {
                info(message + " " + error);
            }

            public void warn(String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(String message, Throwable error) {
                System.err.println("WARN " + name + ": " + message + " " + error);
            }

            public void error(Throwable error) {
                error(String.valueOf(error), error);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + message + " " + error);
            }
        };
    }
}
