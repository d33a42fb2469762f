/* Stand-in of the host platform: loggers over java.util.logging (debug is FINE). */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public void debug(String message, Object... args) {
            log(Level.FINE, message, args);
        }

        public void info(String message, Object... args) {
            log(Level.INFO, message, args);
        }

        public void warn(String message, Object... args) {
            log(Level.WARNING, message, args);
        }

        public void warn(Throwable t) {
            logger.log(Level.WARNING, String.valueOf(t), t);
        }

        public void error(String message, Object... args) {
            log(Level.SEVERE, message, args);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        private void log(Level level, String message, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(message);
            int from = 0;
            int arg = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && arg < args.length) {
                sb.append(text, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            logger.log(level, sb.toString(), thrown);
        }
    }
}
