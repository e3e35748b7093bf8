/*
 * Serves as the UI-side service: the constructor starts the JavaFX runtime on a daemon thread,
 * installs a security provider and builds the bundle-list and proxy dialogs around one shared
 * RestartUtil. setUpdateFile turns an update description into moduleInfos, which showBundleManager
 * and the update prompt both read. Until a non-null update file with a visible entry arrives, both
 * only show a "not loaded yet" alert.
 */
package kz.gov.quaberex.api.layer.fx;

import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;

import kz.gov.quaberex.api.layer.fx.dialog.BundleListDialog;
import kz.gov.quaberex.api.layer.fx.dialog.ProxySettingsDialog;
import kz.gov.quaberex.api.layer.fx.dialog.RestartUtil;
import kz.gov.quaberex.api.layer.model.ModuleInfo;
import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;
import kz.gov.quaberex.osgi.layer.api.NCALayerJSON;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class NCALayerServiceImpl implements NCALayerService {

    private Provider provider;
    private List<ModuleInfo> moduleInfos;
    private Version coreVersion;
    /**
     * Taken from the bundle that loaded this class; as a field initializer it is set before the
     * constructor body reads ncalayer.version from it.
     */
    private BundleContext context = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
    private ProxySettingsDialog proxySettingsDialog;

    BundleListDialog bundleListDialog;

    public NCALayerServiceImpl() throws Exception {
        coreVersion = Version.parseVersion(context.getProperty("ncalayer.version"));
        // Without this, JavaFX would shut down when its last window closes, such as an alert's
        // temporary owner stage, and later runLater dialogs would not appear.
        Platform.setImplicitExit(false);
        FXApp.readyLatch = new CountDownLatch(1);
        // Application.launch blocks until the application exits, so it runs on its own thread; as
        // a daemon, that thread does not keep the JVM alive.
        Thread fx = new Thread(() -> {
            try {
                Application.launch(FXApp.class);
            } catch (Exception e) {
                BundleLog.LOG.error(e.getMessage(), e);
            }
        });
        fx.setDaemon(true);
        fx.start();
        // wait for the JavaFX toolkit to start, but no longer than 10 seconds; the result is
        // ignored, so setup goes on even if JavaFX is not ready by then
        FXApp.readyLatch.await(10, TimeUnit.SECONDS);

        provider = new KalkanProvider();
		// Security.addProvider returns -1 when a provider of that name is already installed, so
		// any earlier copy is removed first; XML security is loaded only when the add reports a
		// position.
		Security.removeProvider(provider.getName());
		if(Security.addProvider(provider)>-1){
			KncaXS.loadXMLSecurity();
		}
		RestartUtil restartUtil = new RestartUtil(context);
		
		bundleListDialog = new BundleListDialog(context, restartUtil);
		proxySettingsDialog = new ProxySettingsDialog(restartUtil);
    }

    public Provider getProvider() {
        return provider;
    }

    @Override
    public void showBundleManager() {
        if(!checkModuleInfos()) return;
        openBundleList(moduleInfos, false);
    }

    @Override
    public void setUpdateFile(NCALayerJSON updateFile) {
        // A null update file keeps the previously built list.
        if(updateFile != null) {
            actualizeModuleInfos(updateFile);
        }
        if(!checkModuleInfos()) return;

        bundleListDialog.setModuleInfos(moduleInfos);

        // modules whose available version is newer than the installed one
        List<ModuleInfo> updBundles = moduleInfos.stream().filter(b -> {

            // A module with no installed bundle of the same symbolic name is left out; available
            // 1.2.0 against installed 1.1.5 compares greater and is kept, while equal versions are
            // dropped.
            for(Bundle cachedBundle : getBundles()) {
                if(b.getSymbolicName().equals(cachedBundle.getSymbolicName())) {
                    Version b_version = Version.parseVersion(b.getActualVersion());
                    if(b_version.compareTo(cachedBundle.getVersion()) > 0) return true;
                    else return false;
                }
            }
            return false;
        }).collect(Collectors.toList());

        if(updBundles != null && updBundles.size() > 0) {
            openBundleList(updBundles, true);
        }

    }

    @Override
    public void showProxySettings() {
        proxySettingsDialog.showSettings();
    }

    @Override
    public boolean installBundleRequest(String symname, String source){
        return bundleListDialog.installBundleRequest(symname, source);
    }

    private boolean checkModuleInfos() {
        if(moduleInfos == null || moduleInfos.size() == 0 ) {
            // A null stage makes showAlert create its own small owner window on the JavaFX thread.
            Platform.runLater(() -> {
                FXApp.showAlert(null, "Список доступных модулей ещё не подгрузился. Повторите запрос позже.");
            });
            return false;
        }
        return true;
    }

    private void actualizeModuleInfos(NCALayerJSON updateFile) {

        // Rebuilds the list from scratch: hidden entries are dropped, and each remaining entry is
        // marked installed with the version of the first bundle whose symbolic name matches.
        moduleInfos = updateFile.getBundles().stream()
            .filter(bJson -> !bJson.getHidden())
            .map(bJson -> {
                ModuleInfo moduleInfo = new ModuleInfo(bJson);
                for (Bundle bundle : getBundles()) {
                    if(bundle.getSymbolicName().equals(bJson.getSymname())) {
                        moduleInfo.setInstalled(true);
                        moduleInfo.setLocalVersion(bundle.getVersion().toString());
                        break;
                    }
                }
                return moduleInfo;
            }).collect(Collectors.toList());
    }

    private Bundle[] getBundles() {
        return context.getBundles();
    }

    private void openBundleList(List<ModuleInfo> modules, boolean forUpdate) {
        // Callers such as tray menu listeners run off the JavaFX thread, so the dialog is queued
        // onto it.
        Platform.runLater(() -> {
            bundleListDialog.showFXBundleManager(modules, forUpdate);
        });
    }
}
