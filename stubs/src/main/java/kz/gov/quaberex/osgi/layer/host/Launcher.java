/*
 * Stand-in for the host program, which can't be had. It starts Apache Felix with the services
 * bundle and the modules in the bundles directory, hands the module list to NCALayerService and
 * passes request lines from standard input to the services registered with a "module" property.
 *
 *   java -Dncalayer.home=HOME -cp 'stubs/target/lib/*' kz.gov.quaberex.osgi.layer.host.Launcher \
 *       SERVICES_JAR [MODULE_LIST_URL]
 */
package kz.gov.quaberex.osgi.layer.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerJSON;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.Felix;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;

/**
 * Starts an Apache Felix framework whose storage lives under the home folder, installs or updates
 * the services jar (by its file date) and every jar in the bundles folder, and deletes each of
 * those jars once it has started. When a second argument is given, the module list fetched from
 * that URL goes to the registered NCALayerService, so the framework must be started first. A
 * daemon thread then routes each non-blank standard-input line by its "module" field to the first
 * matching service and prints the JSON reply, or a JSON "error" object. The process exits when the
 * framework stops.
 */
public class Launcher {

    /** What the bundle imports from the host's class path. */
    private static final String SYSTEM_PACKAGES = String.join(",",
            "javafx.application", "javafx.beans.property", "javafx.beans.value", "javafx.collections",
            "javafx.event", "javafx.geometry", "javafx.scene", "javafx.scene.control",
            "javafx.scene.control.cell", "javafx.scene.image", "javafx.scene.layout",
            "javafx.scene.paint", "javafx.scene.text", "javafx.stage", "javafx.util",
            "kz.gov.quaberex.osgi.layer.api", "kz.gov.quaberex.kalkan.jce.provider",
            "kz.gov.quaberex.kalkan.xmldsig", "kz.gov.quaberex.kalkan.util.encoders",
            "org.json", "org.slf4j;version=2.0", "org.osgi.service.log;version=1.3");

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("ncalayer.home", System.getProperty("user.home") + "/.ncalayer"));
        Framework framework = start(new File(args[0]), home);
        BundleContext context = framework.getBundleContext();
        if (args.length > 1) {
            try (InputStream in = new URL(args[1]).openStream()) {
                NCALayerJSON modules = new NCALayerJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                context.getService(context.getServiceReference(NCALayerService.class)).setUpdateFile(modules);
            }
        }
        Thread requests = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        System.out.println(request(context, line));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        requests.setDaemon(true);
        requests.start();
        framework.waitForStop(0);
        System.exit(0);
    }

    /**
     * Starts the framework with its storage in home, the services bundle and every jar in
     * home/bundles.
     */
    public static Framework start(File servicesJar, File home) throws Exception {
        File bundlesDir = new File(home, "bundles");
        bundlesDir.mkdirs();
        Map<String, Object> config = new HashMap<>();
        config.put("ncalayer.version", "1.0.0");
        config.put("ncalayer.bundlesdir", bundlesDir.getPath());
        config.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath());
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES);
        config.put("felix.systembundle.activators", List.of(new org.apache.felix.log.Activator()));
        Framework framework = new Felix(config);
        framework.init();
        BundleContext context = framework.getBundleContext();

        // a rebuilt services bundle keeps its version, so its file's date decides
        Bundle services = install(context, servicesJar);
        if (services.getLastModified() < servicesJar.lastModified()) {
            update(services, servicesJar);
        }
        services.start();
        for (File jar : bundlesDir.listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                install(context, jar).start();
                jar.delete();
            } catch (Exception e) {
                System.err.println("Could not install " + jar + ": " + e);
            }
        }
        framework.start();
        return framework;
    }

    /**
     * A jar whose symbolic name is installed already replaces that bundle only when its version
     * is higher.
     */
    private static Bundle install(BundleContext context, File jar) throws Exception {
        Attributes manifest;
        try (JarFile jarFile = new JarFile(jar)) {
            manifest = jarFile.getManifest().getMainAttributes();
        }
        String symname = manifest.getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0].trim();
        Version version = Version.parseVersion(manifest.getValue(Constants.BUNDLE_VERSION));
        for (Bundle bundle : context.getBundles()) {
            if (symname.equals(bundle.getSymbolicName())) {
                if (version.compareTo(bundle.getVersion()) > 0) {
                    update(bundle, jar);
                }
                return bundle;
            }
        }
        try (InputStream in = new FileInputStream(jar)) {
            return context.installBundle(jar.toURI().toString(), in);
        }
    }

    private static void update(Bundle bundle, File jar) throws Exception {
        try (InputStream in = new FileInputStream(jar)) {
            bundle.update(in);
        }
    }

    /**
     * Hands a request line to the service registered with its "module": a ModuleService gets
     * process(line, headers), a Function gets apply(line).
     */
    @SuppressWarnings("unchecked")
    public static String request(BundleContext context, String line) {
        try {
            String module = new JSONObject(line).getString("module");
            ServiceReference<?>[] references = context.getServiceReferences((String) null, "(module=" + module + ")");
            if (references == null) {
                return new JSONObject().put("error", "No service for module " + module).toString();
            }
            Object service = context.getService(references[0]);
            try {
                if (service instanceof ModuleService) {
                    return ((ModuleService) service).process(line, new JSONObject().put("origin", "stdin").toString());
                }
                return ((Function<String, String>) service).apply(line);
            } finally {
                context.ungetService(references[0]);
            }
        } catch (Exception e) {
            return new JSONObject().put("error", e.toString()).toString();
        }
    }
}
