/*
 * Integration tests that send JSON request lines for the accessory module through Host.request and
 * check the JSON answers. Setup starts the framework, installs test.installed from a generated
 * jar, writes test.new's jar without installing it, and hands the service a module list naming
 * both. That gives installBundle one module it may install and one it must refuse. The install
 * test ends by driving the two dialogs that follow a successful request.
 */
package kz.gov.quaberex.api.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.scene.Parent;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The accessory module, as the host hands it request lines. */
class AccessoryIT {

    /**
     * Each request starts with this prefix, and each test appends the method-specific rest and the
     * closing brace to make one complete JSON object.
     */
    private static final String ACCESSORY = "{\"module\":\"kz.gov.quaberex.ncalayerservices.accessory\",";

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        Host.context.installBundle(Host.moduleJar("test.installed", "1.0.0").toURI().toString());
        Host.moduleJar("test.new", "1.0.0");
        Host.setUpdateFile(Host.module("test.installed", "1.0.0", "") + "," + Host.module("test.new", "1.0.0", ""));
    }

    @Test
    void getBundlesGivesSymbolicNamesAndVersions() {
        // The answer echoes the request's uuid and maps each bundle's symbolic name to its
        // version, the built bundle included.
        JSONObject answer = new JSONObject(Host.request(ACCESSORY + "\"method\":\"getBundles\",\"uuid\":\"u-1\"}"));
        assertEquals("1.0.0", answer.getString("kz.gov.quaberex.api.layer.services"));
        assertEquals("1.0.0", answer.getString("test.installed"));
        assertEquals("u-1", answer.getString("uuid"));
    }

    @Test
    void getServicesGivesModuleServices() {
        JSONObject answer = new JSONObject(Host.request(ACCESSORY + "\"method\":\"getServices\"}"));
        assertEquals(List.of("kz.gov.quaberex.ncalayerservices.accessory"), answer.getJSONArray("services").toList());
    }

    @Test
    void installBundleAnswersItsErrorCodes() throws Exception {
        // A blank name, an unknown name and an already installed name each give an error code, and
        // an unknown method still gets an answer carrying errorCode.
        assertEquals("SYMNAME_PARAMETER_IS_EMPTY", installBundle(" "));
        assertEquals("BUNDLE_NOT_FOUND_OR_ALREADY_INSTALLED", installBundle("test.unknown"));
        assertEquals("BUNDLE_NOT_FOUND_OR_ALREADY_INSTALLED", installBundle("test.installed"));
        assertTrue(new JSONObject(Host.request(ACCESSORY + "\"method\":\"nothing\"}")).has("errorCode"));

        // A valid name answers NONE. The install itself goes through the prompt that follows, and
        // the jar is checked in the bundles directory before the restart prompt is cancelled.
        assertEquals("NONE", installBundle("test.new"));
        Parent prompt = Host.window("Установить модуль Module test.new?");
        Host.press(prompt, "Установить");
        Parent restart = Host.window("Перезапустить NCALayer?");
        assertTrue(new File(Host.BUNDLES, "test.new.jar").isFile());
        Host.press(restart, "Отмена");
        Host.waitUntilClosed(restart);
    }

    private static String installBundle(String symname) {
        return new JSONObject(Host.request(ACCESSORY + "\"method\":\"installBundle\",\"symname\":\"" + symname + "\"}"))
                .getString("errorCode");
    }
}
