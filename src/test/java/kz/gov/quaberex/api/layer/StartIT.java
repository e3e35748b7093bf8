/*
 * Tests what starting the bundle does with a manual proxy already stored, then stopping it. Setup
 * writes settings.json with the proxy on and credentials before Host.start, so the bundle finds
 * them as it starts. The order-1 tests check the services registered under a module property, the
 * proxy system properties and the default Authenticator. The order-2 test stops the bundle and so
 * must run after them.
 */
package kz.gov.quaberex.api.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/** Start, with a manual proxy stored, and stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartIT {

    @BeforeAll
    static void start() throws Exception {
        // Written before start, since appliesStoredManualProxy expects the stored proxy to be in
        // effect without any further call.
        Files.writeString(Host.SETTINGS.toPath(), "{\"settings\":{\"useproxy\":true,\"proxy\":"
                + "{\"type\":\"http\",\"host\":\"proxy.test\",\"port\":3128,\"nonproxy\":\"localhost|*.local\","
                + "\"useauth\":true,\"username\":\"user\",\"password\":\"secret\"}}}");
        Host.start();
    }

    @Test
    @Order(1)
    void registersFourServicesByModule() throws Exception {
        Map<String, String> services = new TreeMap<>();
        // The null class name with the (module=*) filter matches every service carrying a module
        // property, whatever interface it registers under.
        for (ServiceReference<?> reference : Host.context.getServiceReferences((String) null, "(module=*)")) {
            // The first objectClass entry is the registered interface. The TreeMap only sorts for
            // readability, since Map.equals ignores order.
            services.put((String) reference.getProperty("module"), ((String[]) reference.getProperty("objectClass"))[0]);
        }
        // Exactly four entries are expected, two of them plain Function services for the key-entry
        // modules.
        assertEquals(Map.of(
                "FXService", "kz.gov.quaberex.osgi.layer.api.NCALayerService",
                "kz.gov.quaberex.ncalayerservices.accessory", "kz.gov.quaberex.osgi.layer.api.ModuleService",
                "kz.gov.quaberex.ncalayerservices.getKeyInfo", "java.util.function.Function",
                "kz.gov.quaberex.ncalayerservices.setKeyInfo", "java.util.function.Function"), services);
    }

    @Test
    @Order(1)
    void appliesStoredManualProxy() {
        assertEquals("proxy.test", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("proxy.test", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertEquals("localhost|*.local", System.getProperty("http.nonProxyHosts"));
    }

    @Test
    @Order(1)
    void givesProxyCredentialsToTheProxyAlone() throws Exception {
        // requestPasswordAuthentication asks the default Authenticator the bundle installed. Both
        // calls use the same URL, so only host, port and requestor type differ.
        URL url = new URL("http://127.0.0.1/");
        assertEquals("user", Authenticator.requestPasswordAuthentication(
                "proxy.test", null, 3128, "http", "", "basic", url, RequestorType.PROXY).getUserName());
        // A server request gets null, so the stored credentials go to the proxy's request and not
        // to this one.
        assertNull(Authenticator.requestPasswordAuthentication(
                "127.0.0.1", null, 80, "http", "", "basic", url, RequestorType.SERVER));
    }

    @Test
    @Order(2)
    void stopEndsJavaFX() throws Exception {
        // Stops only the built bundle, found by symbolic name, and leaves the framework running.
        for (Bundle bundle : Host.context.getBundles()) {
            if ("kz.gov.quaberex.api.layer.services".equals(bundle.getSymbolicName())) {
                bundle.stop();
            }
        }
        // Polls up to 50 times at 100 ms, about five seconds, for the JavaFX thread to exit.
        for (int i = 0; i < 50 && fxThreadAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(fxThreadAlive());
    }

    private static boolean fxThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("JavaFX Application Thread"));
    }
}
