/*
 * Starts and stops the bundle that provides the desktop interface. start attaches a log listener,
 * applies stored proxy settings as JVM system properties, creates the UI service (which launches
 * JavaFX) and adds a system tray menu. It then registers four services, each tagged with a
 * "module" property: the UI service, an accessory module service, and two string-to-string
 * Function services that read and replace the recently used key list kept in Settings. stop
 * removes the tray icon and shuts JavaFX down explicitly, since the UI service disables implicit
 * exit.
 */
package kz.gov.quaberex.api.layer.fx;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;

import kz.gov.quaberex.api.layer.fx.services.AccessoryService;
import kz.gov.quaberex.api.layer.model.KeyInfo;
import kz.gov.quaberex.api.layer.model.ProxyServer;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.api.layer.service.LogWriter;
import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

public class NCALayerServicesActivator implements BundleActivator {

    private BundleContext context;
    private TrayIcon trayIcon;
	/**
	 * Upper bound on how many key entries the setKeyInfo function stores.
	 */
	private int keyInfosMaxLength = 20;
    
    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        // Attaching the listener first lets the LogWriter receive messages from the rest of start,
        // and entries already held by the log service are replayed to it.
        addLogListener(new LogWriter());
        BundleLog.LOG.discoverLogService();
        
        // Proxy properties are set before the service and dialogs are created, so they are in
        // place for any connection opened afterwards.
        loadSettings();

        try {
            NCALayerServiceImpl ncaLayerService = new NCALayerServiceImpl();
            createSystemTray(ncaLayerService);
            // Consumers find each registration by its "module" property, here module=FXService.
            context.registerService(NCALayerService.class.getName(), ncaLayerService, getModuleProperty("FXService"));
            context.registerService(ModuleService.class.getName(), new AccessoryService(ncaLayerService, context), getModuleProperty("kz.gov.quaberex.ncalayerservices.accessory"));

			// получение списка недавно выбранных сертификатов
			context.registerService(Function.class.getName(), (Function<String, String>) t -> {
				JSONObject obj = new JSONObject();
				Settings settings = new Settings();
				obj.put("keyInfos", settings.getRecentList());
				return obj.toString();
			}, getModuleProperty("kz.gov.quaberex.ncalayerservices.getKeyInfo"));

			// изменение текущих данных в базе сертификатов(сам файл)
			context.registerService(Function.class.getName(), (Function<String, String>) t -> {
				try {
					Settings settings = new Settings();
					JSONObject jsonObject = new JSONObject(t);
					JSONArray keyInfos = jsonObject.getJSONArray("keyInfos");
					List<KeyInfo> keyInfoList = new LinkedList<>();
					// Keeps at most keyInfosMaxLength entries from the front: 25 incoming entries
					// give lastIdx 20 and indices 0 to 19, while 5 entries are all kept.
					int lastIdx = keyInfos.length();
					if (keyInfos.length() >= keyInfosMaxLength) {
						lastIdx = keyInfosMaxLength;
					}
					for (int i = 0; i < lastIdx; i++) {
						keyInfoList.add(new KeyInfo(keyInfos.get(i).toString()));
					}
					// The stored list is replaced outright, not merged, before save is called.
					settings.setRecentList(keyInfoList);
					settings.save();
				}catch(JSONException je) {
					BundleLog.LOG.error("Could not read JSON for keyinfo", je);
					return "500";
				}
				return "200";
			}, getModuleProperty("kz.gov.quaberex.ncalayerservices.setKeyInfo"));
			
        } catch (Exception e) {
            // Any startup failure is logged with its cause and rethrown as a plain exception, so
            // the framework treats the bundle start as failed.
            BundleLog.LOG.error(e.getMessage(), e);
            throw  new Exception("Can not start bundle NCALayerServices!");
        }
    }

    private void createSystemTray(NCALayerServiceImpl ncaLayerService) throws AWTException {
        String version = context.getProperty("ncalayer.version");
        // Without tray support the bundle still registers its services, only without a menu.
        if (SystemTray.isSupported()) {
            
            SystemTray systemTray = SystemTray.getSystemTray();

            Image image = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/icon.png"));

            trayIcon = new TrayIcon(image);
            trayIcon.setToolTip("NCALayer (pki.gov.kz)");

            PopupMenu popupMenu = new PopupMenu();
            // This first entry has no listener and only shows the version.
            popupMenu.add("NCALayer " + version);
            popupMenu.addSeparator();

            MenuItem menuItemBundles = new MenuItem("Управление модулями");
            popupMenu.add(menuItemBundles);
            // Menu listeners run on the AWT event thread; showBundleManager queues its own dialog
            // onto JavaFX, and any exception here is shown in a Swing error box and logged.
            menuItemBundles.addActionListener( (e) -> {
                try {
                    ncaLayerService.showBundleManager();
                } catch (Exception ex) {
                    javax.swing.JOptionPane.showMessageDialog(null, "Произошла внутренняя ошибка!", "Ошибка!", javax.swing.JOptionPane.ERROR_MESSAGE);
                    BundleLog.LOG.error(ex.getMessage(), ex);
                }
            });

            MenuItem menuItemProxy = new MenuItem("Настройки");
            popupMenu.add(menuItemProxy);
            menuItemProxy.addActionListener(e -> {
                try {
                    ncaLayerService.showProxySettings();
                } catch(Exception ex) {
                    javax.swing.JOptionPane.showMessageDialog(null, "Произошла внутренняя ошибка!", "Ошибка!", javax.swing.JOptionPane.ERROR_MESSAGE);
                    BundleLog.LOG.error(ex.getMessage(), ex);
                }
            });

            popupMenu.addSeparator();

            MenuItem menuItemQuit = new MenuItem("Выход");
            popupMenu.add(menuItemQuit);
            menuItemQuit.addActionListener((e) -> {
                BundleLog.LOG.info("Closing the application.");
                // Ends the whole JVM directly with status 0.
                System.exit(0);
            });

            trayIcon.setPopupMenu(popupMenu);
            systemTray.add(trayIcon);
        } else {
            BundleLog.LOG.info("Tray is not supported!");
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        // Needed because implicit exit is disabled, so JavaFX would otherwise stay up after the
        // tray icon is gone.
        Platform.exit();
    }

    private void addLogListener(LogListener logListener) throws InvalidSyntaxException {
        // LDAP-style filter matching services registered under the LogReaderService class name;
        // the fallback service listener below uses the same filter.
        String filter = "(objectClass=" + LogReaderService.class.getName() + ")";
        ServiceTracker<LogReaderService, LogReaderService> logReader_tracker =
                new ServiceTracker<>(context, context.createFilter(filter), null);
        logReader_tracker.open();
        // Returns one tracked log reader, or null when none is registered yet.
        LogReaderService logReaderService = logReader_tracker.getService();
        if (logReaderService != null) {
            addLogListener(logReaderService, logListener);
        } else {
            // attach the listener once a log reader service gets registered
            context.addServiceListener((e) -> {
                if (e.getType() == ServiceEvent.REGISTERED) {
                    LogReaderService logReader = logReader_tracker.getService(
                            (ServiceReference<LogReaderService>) e.getServiceReference());
                    addLogListener(logReader, logListener);
                }

            }, filter);
        }

    }

    /**
     * Synchronized so that attachments from start and from framework service events do not
     * interleave their replays.
     */
    private synchronized void addLogListener(LogReaderService logReaderService, LogListener logListener) {
        logReaderService.addLogListener(logListener);

        // replay entries logged before the listener was attached
        Enumeration log = logReaderService.getLog();
        while (log.hasMoreElements()) {
            LogEntry logEntry = (LogEntry) log.nextElement();
            logListener.logged(logEntry);
        }
    }

    /**
     * A new table per registration, holding the single key "module".
     */
    private Hashtable<String, String> getModuleProperty(String module) {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("module", module);
        return props;
    }
    
    private void loadSettings() {
        Settings settings = new Settings();
        // Nothing is changed unless the stored settings enable a proxy.
        if (settings.isUseProxy()) {
            loadProxySettings(settings.getProxy());
        }
    }

    private void loadProxySettings(ProxyServer proxy) {
    	if (proxy != null) {
    		// Type "system" hands proxy choice to the operating system settings; any other type is
    		// treated as a manual host and port.
    		if (proxy.getType().equals("system")) {
    			System.setProperty("java.net.useSystemProxies", "true");
    			BundleLog.LOG.info("Using system proxy settings");
    		} else {
    			String host = proxy.getHost();
    			int port = proxy.getPort();
    			// Manual settings apply only with a non-empty host and a non-zero port; port 3128,
    			// for example, becomes "3128" for both the http and https properties.
    			if (!host.isEmpty() && port != 0) {
    				String nonproxy = proxy.getNonproxy();
    				System.setProperty("http.proxyHost", host);
    				System.setProperty("http.proxyPort", String.valueOf(port));
    				System.setProperty("https.proxyHost", host);
    				System.setProperty("https.proxyPort", String.valueOf(port));
    				
    			    // The JVM's HTTPS handler also reads http.nonProxyHosts, so this single
    			    // property covers both schemes.
    			    if (!nonproxy.isEmpty())
    			        System.setProperty("http.nonProxyHosts", nonproxy);
    			    
    				BundleLog.LOG.info(String.format("Using proxy %s:%d", host, port));
    				BundleLog.LOG.info(String.format("nonProxyHosts: %s", nonproxy));
    				
    				// Credentials are installed only when authentication is enabled and both
    				// values are non-empty; the anonymous Authenticator below captures them.
    				String username = proxy.getUsername();
    	            String password = proxy.getPassword();
    				
    	            // The Authenticator is JVM-wide, so it gives these credentials to proxy
    	            // authentication requests alone and none to the servers contacted.
    	            if (proxy.isUseAuth() && !username.isEmpty() && !password.isEmpty()) {
    	                BundleLog.LOG.info("Using proxy-authorization");
    	                Authenticator.setDefault(new Authenticator() {
    	                    @Override
    	                    protected PasswordAuthentication getPasswordAuthentication() {
    	                        if (getRequestorType() != RequestorType.PROXY) {
    	                            return null;
    	                        }
    	                        return new PasswordAuthentication(username, password.toCharArray());
    	                    }
    	                });
    	            }
    			}

    		}
        }
    }
}
