/*
 * Hosts the JavaFX application class plus static helpers for alerts, a restart confirmation and
 * window icons. The service constructor assigns readyLatch, launches this class on its own thread
 * and waits on the latch, which start releases once the toolkit runs. The alert helpers create
 * Alert windows, so callers on other threads reach them through Platform.runLater.
 */
package kz.gov.quaberex.api.layer.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FXApp extends Application {

	/**
	 * Must be assigned before Application.launch calls start, which counts it down once.
	 */
	public static CountDownLatch readyLatch;

	@Override
	public void start(Stage primaryStage) {
		setIcon(primaryStage);
		
		readyLatch.countDown();
	}

	public static void showError(Stage stage, String text) {
		showMsg(Alert.AlertType.ERROR, stage, text);
	}

	public static void showAlert(Stage stage, String text) {
		showMsg(Alert.AlertType.INFORMATION, stage, text);
	}

	private static void showMsg(Alert.AlertType alertType, Stage stage, String text) {
		boolean newStage = false;
		if(stage == null) {
			// a tiny transparent owner stage so the alert gets an icon and stays on top
			newStage = true;
			Scene scene = new Scene(new Group(), 10, 10);
	        scene.setFill(Color.TRANSPARENT);
			stage = new Stage();
			stage.setScene(scene);
			stage.setAlwaysOnTop(true);
			FXApp.setIcon(stage);
			stage.initStyle(StageStyle.TRANSPARENT);
			stage.show();
		}
		Alert alert = new Alert(alertType);
		alert.setTitle("Внимание");
		// A null header text removes the header area, leaving only the title and the content text.
		alert.setHeaderText(null);
		alert.setContentText(text);

		alert.initOwner(stage);
		// showAndWait blocks until the user dismisses the alert, so the temporary owner is closed
		// only afterwards.
		alert.showAndWait();
		if(newStage) {
			stage.close();
		}
	}

	/**
	 * Returns the alert unshown; the two buttons carry OK_DONE and CANCEL_CLOSE so the caller can
	 * tell them apart by ButtonData after showing it.
	 */
	public static Alert restartDialog(Stage stage) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("NCALayer. Управление модулями");
		alert.setHeaderText("Необходимо выполнить перезапуск программы");
		alert.setContentText("Перезапустить NCALayer?");

		alert.initOwner(stage);

		alert.getButtonTypes().clear();
		alert.getButtonTypes().add(new ButtonType("Перезапустить", ButtonBar.ButtonData.OK_DONE));
		alert.getButtonTypes().add(new ButtonType("Отмена", ButtonBar.ButtonData.CANCEL_CLOSE));
		return alert;
	}
	
	public static void setIcon(Stage stage) {
		try {
			URL url = FXApp.class.getResource("/icon.png");
			// A missing /icon.png resource leaves the stage's icons unchanged, and read errors are
			// printed rather than thrown.
			if(url != null) {
				try (InputStream is = url.openStream()) {
					stage.getIcons().add(new Image(is));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
