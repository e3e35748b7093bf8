/*
 * Shows a JavaFX window that lists modules (OSGi bundles) and lets the user install, remove or
 * update them, plus a confirmation prompt for installing one module on request. The table is built
 * from the list given to showFXBundleManager, and each button acts on that table's rows. Downloads
 * run on a one-off background thread, and their outcome returns to the FX thread through
 * Platform.runLater, which shows an error or a restart prompt and then closes the window. The
 * shared moduleInfos list must be set through setModuleInfos before any install, update, delete or
 * install request, because each of these iterates it and updates its installed flags or versions.
 */
package kz.gov.quaberex.api.layer.fx.dialog;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import kz.gov.quaberex.api.layer.fx.FXApp;
import kz.gov.quaberex.api.layer.model.ModuleInfo;
import kz.gov.quaberex.api.layer.service.BundleLog;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Holds the open windows and the shared module list across calls, so one instance should serve all
 * requests that must see each other's windows.
 */
public class BundleListDialog {

    /**
     * Recreated on each showFXBundleManager call; checked so that a second manager window is not
     * opened while one is showing.
     */
    private Stage bundleManagerStage;
    /**
     * Hidden owner of the install confirmation; also checked to keep at most one such prompt on
     * screen.
     */
    private Stage installRequestStage;
    /**
     * Directory handed to every downloadJar call.
     */
    private String updateDir;
    /**
     * Catalog whose entries are matched by symbolic name after an install, update or delete to
     * record the new state.
     */
    private List<ModuleInfo> moduleInfos;
    private BundleContext context;
    private RestartUtil restartUtil;

    public BundleListDialog(BundleContext context, RestartUtil restartUtil) {
        this.context = context;
        this.restartUtil = restartUtil;
        // BundleContext.getProperty returns null when the property is not set, and that null is
        // then passed to downloadJar as is.
        updateDir = context.getProperty("ncalayer.bundlesdir");
    }

    public void setModuleInfos(List<ModuleInfo> moduleInfos) {
        this.moduleInfos = moduleInfos;
    }

    /**
     * With forUpdate the window offers one button that downloads every listed module; otherwise it
     * offers add and delete buttons that act on the selected row.
     */
    public void showFXBundleManager(List<ModuleInfo> modules, boolean forUpdate) {
        if (bundleManagerStage != null && bundleManagerStage.isShowing()) {
            return;
        }
        final ObservableList<ModuleInfo> allData = FXCollections.observableArrayList();
        // The table shows this copy, so later changes to the caller's list do not add or remove
        // rows.
        allData.addAll(modules.toArray(new ModuleInfo[0]));

        final TableView<ModuleInfo> table = getTable(allData);

        bundleManagerStage = new Stage();
        bundleManagerStage.setAlwaysOnTop(true);

        final HBox hb = new HBox();
        hb.setSpacing(10);
        if (forUpdate) {
            Button updateButton = getUpdateButton(bundleManagerStage, hb, allData);
            hb.getChildren().addAll(updateButton);
        } else {
            final Button addButton = getAddButton(bundleManagerStage, table, hb);
            final Button delButton = getDelButton(bundleManagerStage, table, hb);
            hb.getChildren().addAll(addButton, delButton);

            // Required modules can be neither added nor removed; otherwise delete is enabled only
            // for installed modules and add only for missing ones. For example, an installed
            // optional module gets delete enabled and add disabled.
            table.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
                if (newSelection != null) {
                    delButton.setDisable(newSelection.isRequired() || !newSelection.isInstalled());
                    addButton.setDisable(newSelection.isRequired() || newSelection.isInstalled());
                }
            });

            // Table rows are reused for different items, so the style is reset to empty for empty
            // and non-required rows; otherwise a gray shade would carry over.
            table.setRowFactory(tableView -> {
                return new TableRow<ModuleInfo>() {
                    @Override
                    public void updateItem(ModuleInfo item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null) {
                            setStyle("");
                        } else if (item.isRequired()) {
                            setStyle("-fx-background-color: darkgray;");
                        } else {
                            setStyle("");
                        }
                    }
                };
            });

        }

        // Selecting the first row fires the listener above, which gives the add and delete buttons
        // their initial enabled state.
        table.getSelectionModel().select(0);

        getModuleListStage(bundleManagerStage, table, hb, forUpdate).show();
    }

    private TableView<ModuleInfo> getTable(final ObservableList<ModuleInfo> data) {
        final TableView<ModuleInfo> table = new TableView<>();
        table.setEditable(false);
        // Raw column types are used, so the cell value factories are not type checked against
        // ModuleInfo.
        TableColumn moduleName = new TableColumn("Модуль");
        moduleName.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn moduleAvailability = new TableColumn("Установлен");
        moduleAvailability.setCellValueFactory(new PropertyValueFactory<ModuleInfo, String>("installed") {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ModuleInfo, String> param) {
                // The underlying value is read through the installed property and compared by its
                // text, so a true value shows as "Да" and any other value shows as "Нет".
                Object res = super.call(param).getValue();
                if (res.toString().equals("true")) {
                    res = "Да";
                } else {
                    res = "Нет";
                }
                return new ReadOnlyObjectWrapper<String>(res.toString());
            }
        });

        TableColumn moduleActualVersion = new TableColumn("Доступная версия");
        moduleActualVersion.setCellValueFactory(new PropertyValueFactory("actualVersion"));

        TableColumn moduleLocalVersion = new TableColumn("Установленная версия");
        moduleLocalVersion.setCellValueFactory(new PropertyValueFactory("localVersion"));

        table.getColumns().addAll(moduleName, moduleAvailability, moduleActualVersion, moduleLocalVersion);
        table.setItems(data);
        return table;
    }

    private Button getAddButton(final Stage stage, final TableView table, final HBox hb) {
        final Button addButton = new Button("Установить модуль");
        addButton.setOnAction(event -> {
            final ModuleInfo module = (ModuleInfo) table.getSelectionModel().getSelectedItem();
            // Locking the table and the button keeps the selection fixed and stops a second
            // install while the download runs.
            table.setDisable(true);
            addButton.setDisable(true);

            final ProgressIndicator pb = new ProgressIndicator();
            pb.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
            hb.getChildren().add(pb);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(installBundleButtonSubmit(stage, module));
            // Shutdown lets the submitted task finish and then ends the thread; the executor
            // accepts no further work.
            executor.shutdown();
        });
        return addButton;
    }

    /**
     * Shared by the add button and installBundleRequest; whichever stage it is given is closed
     * once the user has answered the result dialog.
     */
    private Runnable installBundleButtonSubmit(Stage stage, ModuleInfo module) {
        return () -> {
            boolean iserror = false;
            try {
                module.downloadJar(updateDir);
                // Only the first catalog entry with the same symbolic name is marked installed
                // because of the break.
                for (final ModuleInfo moduleInfo : moduleInfos) {
                    if (moduleInfo.getSymbolicName().equals(module.getSymbolicName())) {
                        moduleInfo.setInstalled(true);
                        break;
                    }
                }
            } catch (Exception e1) {
                BundleLog.LOG.error(e1.getMessage(), e1);
                iserror = true;
            }
            // Copied into an effectively final local so that the FX-thread lambda can read it.
            final boolean is_error = iserror;
            Platform.runLater(() -> {
                if (is_error) {
                    FXApp.showError(stage, "Не удалось скачать модуль.");
                } else {
                    final Alert dialog = FXApp.restartDialog(stage);
                    dialog.showAndWait().ifPresent(res -> {
                        if (res.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                            // Choosing OK restarts the application; any other answer leaves it
                            // running, and the stage is still closed below.
                            restartUtil.restartApplication(null);
                        }
                    });
                }
                stage.close();
            });
        };
    }

    private Button getUpdateButton(final Stage stage, final HBox hb, final ObservableList<ModuleInfo> allData) {
        final Button updButton = new Button("Скачать обновления");
        updButton.setOnAction(event -> {
            final ProgressIndicator pb = new ProgressIndicator();
            pb.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
            hb.getChildren().add(pb);

            updButton.setDisable(true);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                boolean iserror = false;
                try {
                    // Downloads run in table order, and the first failure skips the rest and also
                    // skips the version copy below.
                    for (final ModuleInfo module : allData) {
                        module.downloadJar(updateDir);
                    }
                    // Every catalog entry copies its actual version into the local version of each
                    // table row with the same symbolic name; for example, an entry whose actual
                    // version is 2.1 sets matching rows' local version to 2.1.
                    moduleInfos.stream().forEach(b -> {
                        for (final ModuleInfo moduleInfo : allData) {
                            if (moduleInfo.getSymbolicName().equals(b.getSymbolicName())) {
                                moduleInfo.setLocalVersion(b.getActualVersion());
                            }
                        }
                    });
                } catch (Exception e1) {
                    BundleLog.LOG.error(e1.getMessage(), e1);
                    iserror = true;
                }
                final boolean is_error = iserror;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (is_error) {
                            FXApp.showError(stage, "Не удалось скачать обновления.");
                        } else {
                            final Alert dialog = FXApp.restartDialog(stage);
                            dialog.showAndWait().ifPresent(res -> {
                                if (res.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                                    restartUtil.restartApplication(null);
                                }
                            });
                        }

                        // Runs after showAndWait returns, so the window closes only once the error
                        // or restart dialog has been dismissed.
                        stage.close();
                    }
                });
            });
            executor.shutdown();
        });
        return updButton;
    }

    /**
     * Unlike install and update, removal runs directly on the FX thread, so the window is blocked
     * while the bundle uninstalls.
     */
    private Button getDelButton(final Stage stage, final TableView table, final HBox hb) {
        final Button delButton = new Button("Удалить модуль");
        delButton.setOnAction(event -> {
            final ProgressIndicator pb = new ProgressIndicator();
            pb.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
            hb.getChildren().add(pb);

            delButton.setDisable(true);

            final ModuleInfo module = (ModuleInfo) table.getSelectionModel().getSelectedItem();
            boolean is_success = false;

            // Only the first installed bundle whose symbolic name matches is uninstalled; if none
            // matches, or uninstall throws, the result stays false and an error is shown.
            for (final Bundle bundle : context.getBundles()) {
                if (bundle.getSymbolicName().equals(module.getSymbolicName())) {
                    try {
                        bundle.uninstall();
                        is_success = true;
                    } catch (BundleException e1) {
                        BundleLog.LOG.error(e1.getMessage(), e1);
                    }
                    break;
                }
            }
            if (is_success) {
                // Without a break, every catalog entry with the same symbolic name is marked as
                // not installed.
                for (final ModuleInfo moduleInfo : moduleInfos) {
                    if (moduleInfo.getSymbolicName().equals(module.getSymbolicName())) {
                        moduleInfo.setInstalled(false);
                    }
                }
            }
            final boolean success = is_success;
            // Deferred with runLater, so the handler returns before the message dialog appears and
            // the window closes.
            Platform.runLater(() -> {
                if (success) {
                    FXApp.showAlert(stage, "Модуль успешно удален.");
                } else {
                    FXApp.showError(stage, "Не удалось удалить модуль.");
                }
                stage.close();
            });
        });
        return delButton;
    }

    /**
     * Arranges the label, table and button bar vertically and places them in a resizable 500 by
     * 350 scene on the given stage.
     */
    private Stage getModuleListStage(final Stage stage, TableView table, final HBox hb, boolean update) {
        Label label = new Label("Список модулей");
        if (update) {
            label.setText("Список модулей, требующих обновления");
        }
        label.setFont(new Font("Arial", 20));
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(0, 0, 0, 0));
        vbox.getChildren().addAll(label, table, hb);
        FXApp.setIcon(stage);
        stage.setTitle("NCALayer. Управление модулями");
        Group root = new Group();
        BorderPane borderPane = new BorderPane();
        BorderPane.setMargin(vbox, new Insets(20, 5, 15, 5));
        borderPane.setCenter(vbox);
        Scene scene = new Scene(root, 500, 350);
        // The empty Group only satisfies the Scene constructor; the border pane becomes the actual
        // root.
        scene.setRoot(borderPane);
        stage.setScene(scene);
        stage.setResizable(true);

        return stage;
    }

    /**
     * Returns true as soon as a matching module that is not installed is found, before the user
     * has answered; returns false when no uninstalled module has that symbolic name.
     */
    public boolean installBundleRequest(String symname, final String source) {
        for (final ModuleInfo moduleInfo : moduleInfos) {
            if (moduleInfo.getSymbolicName().equals(symname) && !moduleInfo.isInstalled()) {

                Platform.runLater(() -> {
                    // If a prompt is already showing, the new request is dropped, even though the
                    // caller has already received true.
                    if (installRequestStage != null && installRequestStage.isShowing()) {
                        return;
                    }
                    // A tiny transparent always-on-top stage serves as the alert's owner, so the
                    // confirmation appears above other windows.
                    Scene scene = new Scene(new Group(), 10, 10);
                    scene.setFill(Color.TRANSPARENT);
                    installRequestStage = new Stage();
                    installRequestStage.setAlwaysOnTop(true);
                    installRequestStage.setScene(scene);
                    FXApp.setIcon(installRequestStage);
                    installRequestStage.initStyle(StageStyle.TRANSPARENT);
                    installRequestStage.show();

                    final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("NCALayer. Управление модулями");
                    alert.setHeaderText("Для работы с ресурсом " + source + " требуется дополнительный модуль");
                    alert.setContentText("Установить модуль " + moduleInfo.getName() + "?");
                    alert.initOwner(installRequestStage);

                    // The default confirmation buttons are replaced, so OK_DONE comes only from
                    // the install button.
                    alert.getButtonTypes().clear();
                    alert.getButtonTypes().add(new ButtonType("Установить", ButtonBar.ButtonData.OK_DONE));
                    alert.getButtonTypes().add(new ButtonType("Отмена", ButtonBar.ButtonData.CANCEL_CLOSE));

                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        // The install task closes installRequestStage itself after its result
                        // dialog; on cancel the stage is closed right here instead.
                        executor.submit(installBundleButtonSubmit(installRequestStage, moduleInfo));
                        executor.shutdown();
                    } else {
                        installRequestStage.close();
                    }
                });
                return true;
            }
        }
        return false;
    }

}
