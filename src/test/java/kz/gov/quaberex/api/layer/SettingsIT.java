/*
 * Tests the proxy settings dialog end to end in one method. It checks that the dialog opens with
 * the system proxy option chosen, switches to the manual option, fills in host and port, saves,
 * and reads settings.json while the restart prompt is up. It starts its own framework within the
 * test.
 */
package kz.gov.quaberex.api.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The settings dialog from the tray's "Настройки". */
class SettingsIT {

    @Test
    void savesTheChosenProxy() throws Exception {
        Host.start();
        Host.service().showProxySettings();
        Parent dialog = Host.window("Адрес:");
        assertTrue(Host.fx(() -> {
            boolean systemSelected = radio(dialog, "Использовать системные настройки прокси").isSelected();
            radio(dialog, "Ручная настройка сервиса прокси").fire();
            // Relies on the host and port fields being the first two text fields in scene order
            // once the manual option is chosen.
            Node[] fields = dialog.lookupAll(".text-field").toArray(new Node[0]);
            ((TextField) fields[0]).setText("proxy.test");
            ((TextField) fields[1]).setText("3128");
            return systemSelected;
        }));

        Host.press(dialog, "Сохранить");
        Parent restart = Host.window("Перезапустить NCALayer?");
        JSONObject settings = new JSONObject(Files.readString(Host.SETTINGS.toPath())).getJSONObject("settings");
        assertTrue(settings.getBoolean("useproxy"));
        JSONObject proxy = settings.getJSONObject("proxy");
        // The test never sets the type, so http is the value the dialog saves for a manual proxy
        // when none is chosen.
        assertEquals("http", proxy.getString("type"));
        assertEquals("proxy.test", proxy.getString("host"));
        assertEquals(3128, proxy.getInt("port"));
        // The file is read before the prompt is cancelled, so it is already written by the time
        // the restart prompt shows.
        Host.press(restart, "Отмена");
        Host.waitUntilClosed(dialog);
    }

    private static RadioButton radio(Parent dialog, String text) {
        return (RadioButton) dialog.lookupAll(".radio-button").stream()
                .filter(r -> ((RadioButton) r).getText().equals(text)).findFirst().get();
    }
}
