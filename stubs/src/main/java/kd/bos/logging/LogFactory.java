/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands every call on to slf4j; a trailing Throwable is logged with its stack trace, as in slf4j.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            public void debug(String msg, Object... args) {
                logger.debug(msg, args);
            }

            public void info(String msg, Object... args) {
                logger.info(msg, args);
            }

            public void warn(String msg, Object... args) {
                logger.warn(msg, args);
            }

            public void error(String msg, Object... args) {
                logger.error(msg, args);
            }

            public void error(Throwable t) {
                logger.error(String.valueOf(t), t);
            }
        };
    }
}
