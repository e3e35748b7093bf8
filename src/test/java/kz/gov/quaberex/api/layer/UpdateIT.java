/*
 * Tests that a module list carrying a newer version opens the update window by itself, and that
 * its download button fetches the jar. Two bundles are installed at 1.0.0. The list offers
 * test.update at 1.1.0, test.hidden at 2.0.0 marked hidden, and test.other, which is not
 * installed, so only test.update is expected in the window.
 */
package kz.gov.quaberex.api.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import javafx.scene.Parent;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** The module list from the host opens the update window, and its updates are downloaded. */
class UpdateIT {

    @Test
    void listWithNewerVersionsOpensUpdateWindowAndDownloadsThem() throws Exception {
        Host.start();
        Host.context.installBundle(Host.moduleJar("test.update", "1.0.0").toURI().toString());
        Host.context.installBundle(Host.moduleJar("test.hidden", "1.0.0").toURI().toString());
        // The 1.1.0 jar is the file that the list's url for test.update points at.
        Host.moduleJar("test.update", "1.1.0");
        Host.setUpdateFile(String.join(",", Host.module("test.update", "1.1.0", ""),
                Host.module("test.hidden", "2.0.0", ",\"hidden\":true"), Host.module("test.other", "1.0.0", "")));

        Parent window = Host.window("Список модулей, требующих обновления");
        // Reads the first column, the module name, for each row, to show that hidden and
        // not-installed modules are left out.
        assertEquals(List.of("Module test.update"), Host.fx(() -> {
            TableView<?> table = (TableView<?>) window.lookup(".table-view");
            return IntStream.range(0, table.getItems().size())
                    .mapToObj(i -> table.getColumns().get(0).getCellObservableValue(i).getValue()).toList();
        }));

        Host.press(window, "Скачать обновления");
        Parent restart = Host.window("Перезапустить NCALayer?");
        // The jar lands in the bundles directory under its symbolic name alone, without the
        // version.
        assertTrue(new File(Host.BUNDLES, "test.update.jar").isFile());
        Host.press(restart, "Отмена");
        Host.waitUntilClosed(window);
    }
}
