/*
 * Stand-in of the host platform: a logger. Messages may hold "{}" placeholders filled from the
 * arguments in order; a Throwable as the last argument is logged with its stack trace.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
