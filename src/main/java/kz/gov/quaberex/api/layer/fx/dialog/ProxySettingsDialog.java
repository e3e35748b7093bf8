/*
 * Shows a JavaFX window for editing stored settings: whether recent storage paths are kept and how
 * network traffic uses a proxy. showSettings queues the build on the FX application thread. There,
 * showSettingsStage loads a Settings object, fills the controls from it, and wires listeners that
 * enable or disable fields as the proxy choice and the authorization box change. On Save the
 * control values are written back into that same Settings object and saved, and a restart prompt
 * follows; confirming it calls the restart helper before the window closes.
 */
package kz.gov.quaberex.api.layer.fx.dialog;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.gov.quaberex.api.layer.fx.FXApp;
import kz.gov.quaberex.api.layer.model.ProxyServer;
import kz.gov.quaberex.api.layer.model.Settings;

public class ProxySettingsDialog {

	/**
	 * Keeps the last window built so that a repeated call while it is still showing can be
	 * ignored.
	 */
	private Stage proxyStngStage;
	private RestartUtil restartUtil;
	
	/**
	 * The first three values are stored as user data on the radio buttons and compared in the
	 * listeners. "http" is the type written on save for any choice but system, so any stored type
	 * other than "system" reopens as manual.
	 */
	private static final String TYPE_PROXY_NONE = "none";
	private static final String TYPE_PROXY_SYSTEM = "system";
	private static final String TYPE_PROXY_MANUAL = "manual";
	private static final String TYPE_PROXY_MANUAL_HTTP = "http";
	
	
	public ProxySettingsDialog(RestartUtil restartUtil) {
		this.restartUtil = restartUtil;
	}
	
	public void showSettings() {
		// Stages and controls must be created on the JavaFX application thread, so the build is
		// queued there and this method returns at once.
		Platform.runLater(() -> showSettingsStage());
	}

	private void showSettingsStage() {
		if(proxyStngStage != null && proxyStngStage.isShowing())
			return;
		
		Settings settings = new Settings();
		// With no stored proxy, the dialog opens as if the system proxy were in use, with a server
		// holding only the type "system".
		if(settings.getProxy() == null) {
			settings.setUseProxy(true);
			settings.setProxy(new ProxyServer("{\"type\":\""+TYPE_PROXY_SYSTEM+"\"}"));
		}

		proxyStngStage = new Stage();
		proxyStngStage.setAlwaysOnTop(true);

		GridPane grid_settings = getGridPane();
		CheckBox savePaths = new CheckBox("Сохранять пути к файловым хранилищам");
		savePaths.setSelected(settings.canSaveRecent());
		grid_settings.add(savePaths, 0, 0, 2, 1); 
		
		GridPane grid_proxy = getGridPane();
		ToggleGroup proxyGroup = new ToggleGroup();
		RadioButton rbNoProxy = new RadioButton("Без прокси");
		rbNoProxy.setToggleGroup(proxyGroup);
		rbNoProxy.setUserData(TYPE_PROXY_NONE);
		
		RadioButton rbSystemProxy = new RadioButton("Использовать системные настройки прокси");
		rbSystemProxy.setToggleGroup(proxyGroup);
		rbSystemProxy.setUserData(TYPE_PROXY_SYSTEM);
		
		RadioButton rbManualProxy = new RadioButton("Ручная настройка сервиса прокси");
		rbManualProxy.setToggleGroup(proxyGroup);
		rbManualProxy.setUserData(TYPE_PROXY_MANUAL);
		
		VBox proxyTypesBox = new VBox(10, rbNoProxy, rbSystemProxy, rbManualProxy);
		grid_proxy.add(proxyTypesBox, 0, 0, 2, 1);
		
		Label hostLbl = new Label("Адрес:");
		grid_proxy.add(hostLbl, 0, 1);
		TextField hostTxt = new TextField();
		hostTxt.setText(settings.getProxy().getHost());
		grid_proxy.add(hostTxt, 1, 1);
		
		Label portLbl = new Label("Порт:");
		grid_proxy.add(portLbl, 0, 2);
		TextField portTxt = new TextField();
		String p = String.valueOf(settings.getProxy().getPort());
		// A port of 0 shows as an empty field. For example, a stored 8080 shows "8080" and a
		// stored 0 shows "".
		portTxt.setText(p.equals("0") ? "" : p);
		grid_proxy.add(portTxt, 1, 2);
		
		Label nonProxyLbl = new Label("Не использовать прокси для (разделитель |)");
		grid_proxy.add(nonProxyLbl, 0, 3, 2, 1);
		TextArea nonProxyTxt = new TextArea();
		nonProxyTxt.setPrefRowCount(2);
		nonProxyTxt.setText(settings.getProxy().getNonproxy());
		grid_proxy.add(nonProxyTxt, 0, 4, 2, 1);
		
		CheckBox authChb = new CheckBox("Прокси-сервер требует авторизации");
		authChb.setSelected(true);
		grid_proxy.add(authChb, 0, 5, 2, 1);
		
		Label usernameLbl = new Label("Логин:");
		grid_proxy.add(usernameLbl, 0, 6);
		TextField usernameTxt = new TextField(settings.getProxy().getUsername());
		grid_proxy.add(usernameTxt, 1, 6);
		
		Label passwordLbl = new Label("Пароль:");
		grid_proxy.add(passwordLbl, 0, 7);
		PasswordField passwordTxt = new PasswordField();
		passwordTxt.setText(settings.getProxy().getPassword());
		grid_proxy.add(passwordTxt, 1, 7);
		
		// Besides toggling the login fields, this writes the flag into the shared settings at
		// once, before any save.
		authChb.selectedProperty().addListener((observable, oldValue, newValue) -> {
			boolean useAuth = authChb.isSelected();
			settings.getProxy().setUseAuth(useAuth);
			usernameTxt.setDisable(!useAuth);
			passwordTxt.setDisable(!useAuth);
		});
		// Registered before this call, so the listener sets the field states. The box is
		// preselected above, so a stored false fires a change and disables login and password. A
		// stored true fires nothing and leaves them enabled.
		authChb.setSelected(settings.getProxy().isUseAuth());
		
		// Only the manual choice enables the connection fields, and login and password also need
		// the auth box. This sets useProxy true only for manual. Save recomputes it, so picking
		// system gives false here and true once saved.
		proxyGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			Toggle selectedType = proxyGroup.getSelectedToggle();
			if(selectedType != null) {
				boolean useProxy = selectedType.getUserData().equals(TYPE_PROXY_MANUAL);
				settings.setUseProxy(useProxy);
				hostTxt.setDisable(!useProxy);
				portTxt.setDisable(!useProxy);
				nonProxyTxt.setDisable(!useProxy);
				authChb.setDisable(!useProxy);
				usernameTxt.setDisable(!useProxy || !authChb.isSelected());
				passwordTxt.setDisable(!useProxy || !authChb.isSelected());
			}
		});
		
		// The listener above is already registered, so this first selection also sets the field
		// states. For example, stored useProxy true with type "http" selects manual and enables
		// the host and port fields.
		String proxyType = settings.getProxy().getType();
		if(settings.isUseProxy()) {
			if(proxyType.equals(TYPE_PROXY_SYSTEM))
				proxyGroup.selectToggle(rbSystemProxy);
			else 
				proxyGroup.selectToggle(rbManualProxy);
		} else {
			proxyGroup.selectToggle(rbNoProxy);
		}
		
		Button saveBtn = new Button("Сохранить");
		HBox hbBtn = new HBox(10);
        hbBtn.setPadding(new Insets(0, 0, 25, 25));
        hbBtn.setAlignment(Pos.BOTTOM_RIGHT);
        hbBtn.getChildren().add(saveBtn);
        saveBtn.setOnAction((event) -> {
        	// The chosen button's user data is read back as one of the type strings.
        	String selectedTypeData = (String) proxyGroup.getSelectedToggle().getUserData();
        	boolean isSystemProxy = selectedTypeData.equals(TYPE_PROXY_SYSTEM);
        	boolean isManualProxy = selectedTypeData.equals(TYPE_PROXY_MANUAL);
        	boolean useProxy = isSystemProxy || isManualProxy;
        	settings.setSaveRecent(savePaths.isSelected());
    		settings.setUseProxy(useProxy);
    		// Choosing no proxy still stores type "http", with useProxy false.
    		settings.getProxy().setType(isSystemProxy ? TYPE_PROXY_SYSTEM : TYPE_PROXY_MANUAL_HTTP);
    		settings.getProxy().setHost(hostTxt.getText());
    		// Integer.valueOf throws on empty or non-numeric text, such as "" or "80a". The
    		// exception is dropped, and the port keeps its previous value.
    		try {
    			settings.getProxy().setPort(Integer.valueOf(portTxt.getText()));
    		} catch(Exception e) {}
    		settings.getProxy().setNonproxy(nonProxyTxt.getText());
    		settings.getProxy().setUseAuth(authChb.isSelected());
    		// Login and password are stored whatever the auth box says, even while their fields
    		// are disabled.
    		settings.getProxy().setUsername(usernameTxt.getText());
    		settings.getProxy().setPassword(passwordTxt.getText());
    		settings.save();
    		// showAndWait blocks until the prompt is answered. Only the button whose data is
    		// OK_DONE leads to a restart.
    		Alert dialog = FXApp.restartDialog(proxyStngStage);
    		dialog.showAndWait().ifPresent(res -> {
    			if(res.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
    				// Having "Restart" pressed
    				restartUtil.restartApplication(null);
    			}
    		});
    		// Runs after the prompt returns, whatever the answer was.
    		proxyStngStage.close();
        });
        
        FXApp.setIcon(proxyStngStage);
		proxyStngStage.setTitle("NCALayer. Настройки");
		proxyStngStage.setResizable(false);
		
		TitledPane proxySettingsPane = getTitledPane(grid_proxy, "Настройки прокси-сервера");
		// A null title leaves this section without heading text.
		TitledPane commonSettingsPane = getTitledPane(grid_settings, null);
		
		VBox vb = new VBox(5, commonSettingsPane, proxySettingsPane, hbBtn);
        vb.setPrefSize(500, 500);
        vb.setPadding(new Insets(5, 10, 5, 10));
        Scene scene = new Scene(vb, 500, 500);
        
		proxyStngStage.setScene(scene);
		proxyStngStage.show();
	}
	
	/**
	 * Builds a pane that cannot be collapsed around the grid. The heading is set only when a title
	 * is given.
	 */
	private TitledPane getTitledPane(GridPane grid, String title) {
		TitledPane pane = new TitledPane();
		pane.setCollapsible(false);
		if(title != null)
			pane.setText(title);
		pane.setContent(grid);
		return pane;
	}
	
	/**
	 * Gives both sections the same left alignment, 10-pixel gaps and padding.
	 */
	private GridPane getGridPane() {
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER_LEFT);
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(10, 25, 10, 25));
		return grid;
	}
	
}
