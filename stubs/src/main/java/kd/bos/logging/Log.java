/*
 * Stand-in for the platform's Log.
 */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable error);

    /** A message whose "{}" marks take the arguments in turn. */
    void warn(String message, Object... args);

    void warn(String message, Throwable error);

    void error(Throwable error);

    void error(String message);

    void error(String message, Throwable error);
}
