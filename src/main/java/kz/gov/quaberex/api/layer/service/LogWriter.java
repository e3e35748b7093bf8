/*
 * Forwards each OSGi log entry to an SLF4J logger at the matching level, prefixing the message
 * with the symbolic name of the bundle that logged it. An entry with an exception passes it as the
 * trailing argument, which SLF4J treats as the throwable to print rather than as a placeholder
 * value.
 */
package kz.gov.quaberex.api.layer.service;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogWriter implements LogListener {
    private static final Logger LOG = LoggerFactory.getLogger(LogWriter.class);
    @Override
    public void logged(LogEntry entry) {
        String name = entry.getBundle().getSymbolicName();
        String message = entry.getMessage();
        Throwable ex = entry.getException();
        int level = entry.getLevel();
        // For example, an INFO entry "started" from bundle a.b is written as "[a.b]: started".
        switch (level) {
            case LogService.LOG_DEBUG:
                if (ex != null)
                    LOG.debug("[{}]: {}: ", name, message, ex);
                else
                    LOG.debug("[{}]: {}", name, message);
                break;
            case LogService.LOG_INFO:
                if (ex != null)
                    LOG.info("[{}]: {}: ", name, message, ex);
                else
                    LOG.info("[{}]: {}", name, message);
                break;
            case LogService.LOG_WARNING:
                if (ex != null)
                    LOG.warn("[{}]: {}: ", name, message, ex);
                else
                    LOG.warn("[{}]: {}", name, message);
                break;
            case LogService.LOG_ERROR:
                if (ex != null)
                    LOG.error("[{}]: {}: ", name, message, ex);
                else
                    LOG.error("[{}]: {}", name, message);
                break;
            // Levels outside the four OSGi constants are logged as warnings, so they are not
            // dropped.
            default:
                if (ex != null)
                    LOG.warn("[{}]: {}: ", name, message, ex);
                else
                    LOG.warn("[{}]: {}", name, message);
        }
    }
}
