package kz.gov.quaberex.api.layer.fx.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.gov.quaberex.api.layer.service.BundleLog;

import org.osgi.framework.BundleContext;

/**
 * Restarts the program: a new JVM comes up with this one's java binary, JVM options, class path
 * and main arguments, and this one's framework is stopped, which ends the host.
 */
public class RestartUtil {

    private BundleContext context;

    public RestartUtil(BundleContext context) {
        this.context = context;
    }

    /**
     * @param beforeRestart run before the new instance is started; may be null
     */
    public void restartApplication(Runnable beforeRestart) {
        try {
            if (beforeRestart != null) {
                beforeRestart.run();
            }
            ProcessHandle.Info info = ProcessHandle.current().info();
            List<String> command = new ArrayList<>();
            command.add(info.command().get());
            command.addAll(Arrays.asList(info.arguments().get()));
            // The Optionals are empty where the platform does not report the command or arguments;
            // get() then throws, the catch below logs it and no restart happens.
            BundleLog.LOG.info("Restarting the application.");
            new ProcessBuilder(command).inheritIO().start();
            // Bundle 0 is the system bundle, and stopping it stops the whole framework. This comes
            // after start(), so a launch that fails leaves this instance running.
            context.getBundle(0).stop();
        } catch (Exception e) {
            BundleLog.LOG.error("Could not restart the application", e);
        }
    }
}
