/*
 * Starts a framework with the built services jar and gives tests what they need to reach it:
 * request lines, the registered service, generated module jars and module list entries, and
 * helpers that read and press JavaFX controls. Every scene access goes through fx, which runs work
 * on the JavaFX thread and waits at most ten seconds for the result. window and waitUntilClosed
 * poll through fx from the test thread, while press fires its button separately so that a modal
 * dialog cannot hold the test. All files live in one temporary directory created when the class
 * loads.
 */
package kz.gov.quaberex.api.layer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import kz.gov.quaberex.osgi.layer.api.NCALayerJSON;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;
import kz.gov.quaberex.osgi.layer.host.Launcher;

import org.osgi.framework.BundleContext;

/**
 * The built bundle in a framework started the way the host stand-in starts it, one per test JVM,
 * and the means to drive its JavaFX windows.
 */
public class Host {

    /**
     * Created once per class load, so every test class in the same JVM shares this directory, its
     * bundles folder and its settings.json.
     */
    public static final File HOME = createHome();
    public static final File BUNDLES = new File(HOME, "bundles");
    public static final File SETTINGS = new File(HOME, "settings.json");
    public static BundleContext context;

    /**
     * Wraps the checked IOException so it can initialise a static final field; a failure here
     * makes the class fail to load.
     */
    private static File createHome() {
        try {
            return Files.createTempDirectory("ncalayer").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void start() throws Exception {
        // The services.jar system property must name the built bundle. Each call replaces context,
        // so later requests go to the newest framework.
        context = Launcher.start(new File(System.getProperty("services.jar")), HOME).getBundleContext();
    }

    public static String request(String line) {
        return Launcher.request(context, line);
    }

    public static NCALayerService service() {
        // Looks the service up afresh on every call rather than caching it.
        return context.getService(context.getServiceReference(NCALayerService.class));
    }

    public static void setUpdateFile(String bundles) {
        // Wraps the comma-joined entries from module() in a bundles array before handing them to
        // the service.
        service().setUpdateFile(new NCALayerJSON("{\"bundles\":[" + bundles + "]}"));
    }

    /**
     * more is spliced in raw before the closing brace, so it must be empty or start with a comma,
     * as in ,"required":true. Example: module("test.new", "1.0.0", "") gives name Module test.new
     * and a file URI to test.new-1.0.0.jar in HOME.
     */
    public static String module(String symname, String version, String more) {
        return String.format("{\"symname\":\"%s\",\"name\":\"Module %s\",\"version\":\"%s\",\"url\":\"%s\"%s}",
                symname, symname, version, new File(HOME, symname + "-" + version + ".jar").toURI(), more);
    }

    /** Writes a module jar HOME/symname-version.jar, the file that module() points its url at. */
    public static File moduleJar(String symname, String version) throws Exception {
        // The jar holds only a manifest with these headers, which is enough for the framework to
        // install it as a bundle with that symbolic name and version.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symname);
        attributes.putValue("Bundle-Version", version);
        File jar = new File(HOME, symname + "-" + version + ".jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any throwable from the callable goes into the future, so get rethrows it wrapped in
        // ExecutionException. A callable that never finishes makes get throw TimeoutException
        // after ten seconds.
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Waits for a showing window whose content holds a node with this text, and gives its root. */
    public static Parent window(String text) throws Exception {
        // Polls up to 100 times with 100 ms pauses, about ten seconds in all, before failing.
        for (int i = 0; i < 100; i++) {
            Parent root = fx(() -> {
                for (Window window : Window.getWindows()) {
                    Parent parent = window.getScene().getRoot();
                    // contains is a substring test, so the given text matches any window whose
                    // collected text includes it, and only showing windows count.
                    if (window.isShowing() && text(parent).contains(text)) {
                        return parent;
                    }
                }
                return null;
            });
            if (root != null) {
                return root;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window shows " + text);
    }

    private static String text(Parent parent) {
        // A dialog pane is read by its header and content text. Any other root is read by joining
        // the text of every node with the label style class, each followed by a space.
        if (parent instanceof DialogPane) {
            DialogPane pane = (DialogPane) parent;
            return pane.getHeaderText() + " " + pane.getContentText();
        }
        StringBuilder text = new StringBuilder();
        for (Node node : parent.lookupAll(".label")) {
            text.append(((Labeled) node).getText()).append(' ');
        }
        return text.toString();
    }

    /** Presses a button of a window without waiting, since it may open a modal dialog. */
    public static void press(Parent root, String text) throws Exception {
        // The lookup waits through fx, but firing is queued in its own runLater. A modal dialog
        // opened inside the callable would keep it from returning until the dialog closed.
        Button button = fx(() -> {
            if (root instanceof DialogPane) {
                // A dialog's buttons are matched by their ButtonType text first; otherwise any
                // node with the button style class and that text is taken.
                for (ButtonType type : ((DialogPane) root).getButtonTypes()) {
                    if (type.getText().equals(text)) {
                        return (Button) ((DialogPane) root).lookupButton(type);
                    }
                }
            }
            for (Node node : root.lookupAll(".button")) {
                if (((Button) node).getText().equals(text)) {
                    return (Button) node;
                }
            }
            // Thrown inside fx, so the caller sees it wrapped in ExecutionException.
            throw new AssertionError("No button " + text);
        });
        Platform.runLater(button::fire);
    }

    /**
     * Returns quietly after about ten seconds even if the window is still showing, which leaves
     * the following assertions to fail.
     */
    public static void waitUntilClosed(Parent root) throws Exception {
        // a closed dialog takes its pane out of the scene
        for (int i = 0; i < 100 && fx(() -> root.getScene() != null && root.getScene().getWindow().isShowing()); i++) {
            Thread.sleep(100);
        }
    }
}
