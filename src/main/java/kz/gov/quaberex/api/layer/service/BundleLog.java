package kz.gov.quaberex.api.layer.service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log. Entries go to this bundle's LogService once discoverLogService has found it,
 * so LogWriter gets them through the LogReaderService; until then they are printed to standard
 * error.
 */
public enum BundleLog {
    LOG;

    private LogService logService;

    public void discoverLogService() {
        // This only works when the class was loaded by a started bundle. Otherwise getBundle or
        // getBundleContext gives null and this throws NullPointerException.
        BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
        // With no LogService registered yet, output stays on standard error until a later call
        // finds one.
        if (reference != null) {
            logService = context.getService(reference);
        }
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void error(String message, Throwable ex) {
        log(LogService.LOG_ERROR, message, ex);
    }

    private void log(int level, String message, Throwable ex) {
        if (logService != null) {
            logService.log(level, message, ex);
        } else {
            System.err.println(message);
            if (ex != null)
                ex.printStackTrace();
        }
    }
}
