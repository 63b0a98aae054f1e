/*
 * Stand-in for the platform's log factory, not the platform itself: hands each log on to
 * java.util.logging under the class's name.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return (message, throwable) -> logger.log(Level.SEVERE, message, throwable);
    }
}
