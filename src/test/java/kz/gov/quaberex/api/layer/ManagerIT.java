/*
 * Tests the module manager window opened through the service, in a fixed order because all the
 * tests share one framework and one installed bundle. The first test opens it before any module
 * list exists and expects only an alert. The second supplies a list of four modules and checks
 * table contents, row styling and which buttons each selection enables. The rest each reopen the
 * window with one row selected and press a button, to follow install, failed download and delete
 * through their dialogs. Delete runs last since it uninstalls test.installed, which the earlier
 * rows rely on.
 */
package kz.gov.quaberex.api.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;

/** The module manager, install and delete, from the tray's "Управление модулями". */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerIT {

    /**
     * Kept so the last test can check the bundle's state after it is deleted through the manager.
     */
    private static Bundle installed;

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        installed = Host.context.installBundle(Host.moduleJar("test.installed", "1.0.0").toURI().toString());
        Host.moduleJar("test.new", "1.0.0");
    }

    @Test
    @Order(1)
    void alertsBeforeAnyList() throws Exception {
        Host.service().showBundleManager();
        // No setUpdateFile has been called in this framework yet, and the manager answers with
        // this alert.
        Parent alert = Host.window("Список доступных модулей ещё не подгрузился");
        Host.press(alert, ButtonType.OK.getText());
        Host.waitUntilClosed(alert);
    }

    @Test
    @Order(2)
    void showsModulesAndEnablesButtonsBySelection() throws Exception {
        // test.bad's url names a jar that is never written
        Host.setUpdateFile(String.join(",", Host.module("test.required", "1.0.0", ",\"required\":true"),
                Host.module("test.installed", "1.0.0", ""), Host.module("test.new", "1.0.0", ""),
                Host.module("test.bad", "1.0.0", "")));
        // Rows follow the list order: 0 test.required, 1 test.installed, 2 test.new, 3 test.bad.
        // Later tests select rows by these indexes.
        Parent manager = openManager(0);
        // Columns read as name, installed flag, available version and installed version;
        // test.installed shows yes with 1.0.0 twice.
        assertEquals(List.of("Module test.installed", "Да", "1.0.0", "1.0.0"), Host.fx(() -> row(manager, 1)));
        assertEquals("Нет", Host.fx(() -> row(manager, 2).get(1)));
        // Row cells are reused, so each cell is matched by its current index. Row 0, the required
        // module, is shaded dark gray, and row 1 has no style.
        assertEquals(List.of("-fx-background-color: darkgray;", ""), Host.fx(() -> {
            String[] styles = new String[2];
            for (Node node : manager.lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) node;
                if (row.getIndex() >= 0 && row.getIndex() < 2) {
                    styles[row.getIndex()] = row.getStyle();
                }
            }
            return List.of(styles);
        }));
        // add and delete disabled: required, installed, not installed
        assertEquals(List.of(true, true, true, false, false, true), Host.fx(() -> {
            List<Boolean> disabled = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                table(manager).getSelectionModel().select(i);
                disabled.add(button(manager, "Установить модуль").isDisabled());
                disabled.add(button(manager, "Удалить модуль").isDisabled());
            }
            return disabled;
        }));
        Host.fx(() -> {
            // Hidden so that the next window lookup cannot match this one.
            manager.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    @Order(3)
    void installDownloadsTheJarAndAsksToRestart() throws Exception {
        // Row 2 is test.new, whose jar exists, so the download succeeds and the restart prompt
        // follows.
        Parent manager = openManager(2);
        Host.press(manager, "Установить модуль");
        Parent restart = Host.window("Перезапустить NCALayer?");
        assertTrue(new File(Host.BUNDLES, "test.new.jar").isFile());
        Host.press(restart, "Отмена");
        // Waits on the manager rather than the prompt before the next test opens a new one.
        Host.waitUntilClosed(manager);
    }

    @Test
    @Order(4)
    void failedDownloadShowsError() throws Exception {
        // Row 3 is test.bad, so the download fails and the error alert has to be dismissed.
        Parent manager = openManager(3);
        Host.press(manager, "Установить модуль");
        Host.press(Host.window("Не удалось скачать модуль."), ButtonType.OK.getText());
        Host.waitUntilClosed(manager);
    }

    @Test
    @Order(5)
    void deleteUninstallsTheBundle() throws Exception {
        // Row 1 is test.installed. Deleting it ends with a success alert, after which the bundle
        // object saved in setup reports UNINSTALLED.
        Parent manager = openManager(1);
        Host.press(manager, "Удалить модуль");
        Host.press(Host.window("Модуль успешно удален."), ButtonType.OK.getText());
        Host.waitUntilClosed(manager);
        assertEquals(Bundle.UNINSTALLED, installed.getState());
    }

    /**
     * Waits for the window whose labels include the list title, then selects the given row on the
     * JavaFX thread. If an alert opens instead, the wait fails.
     */
    private static Parent openManager(int selected) throws Exception {
        Host.service().showBundleManager();
        Parent manager = Host.window("Список модулей");
        Host.fx(() -> {
            table(manager).getSelectionModel().select(selected);
            return null;
        });
        return manager;
    }

    private static TableView<?> table(Parent manager) {
        return (TableView<?>) manager.lookup(".table-view");
    }

    private static Button button(Parent manager, String text) {
        return (Button) manager.lookupAll(".button").stream()
                .filter(b -> ((Button) b).getText().equals(text)).findFirst().get();
    }

    /**
     * Reads each column's value for the row from the item data, not from rendered cells, so the
     * row need not be on screen.
     */
    private static List<Object> row(Parent manager, int index) {
        List<Object> cells = new ArrayList<>();
        for (TableColumn<?, ?> column : table(manager).getColumns()) {
            cells.add(column.getCellObservableValue(index).getValue());
        }
        return cells;
    }
}
