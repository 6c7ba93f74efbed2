package com.dradalia.treeagepro.update;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.osgi.framework.Bundle;

/**
 * The plug-in's jobs in a running workbench, against the update server stand-in with its builds in target/it.
 */
@RunWith(UpdaterTest.InWorkbench.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdaterTest {

	private static final Path BUILDS = Path.of("target/it/builds/dradaliapro/linux", System.getProperty("os.arch")).toAbsolutePath();

	/** Starts the server and the workbench (with the test classes as a fragment of the plug-in), and runs each test there. */
	public static final class InWorkbench extends BlockJUnit4ClassRunner {

		private static Bundle plugin;

		public InWorkbench(Class<?> test) throws Exception {
			super(test);
			delete(Path.of("target/it"));
			Files.createDirectories(BUILDS.resolve("25.1.0"));
			new ProcessBuilder("bash", "stubs/make-build.sh", BUILDS.resolve("25.2.0").toString()).inheritIO().start().waitFor();
			int port;
			try (var socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			var server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "target/it/builds", "" + port).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			waitFor(() -> {
				new Socket("localhost", port).close();
				return true;
			});
			System.setProperty("com.dradalia.allowLSLocationOverride", "true");
			System.setProperty("com.dradalia.LSLocation", "http://localhost:" + port);
			String bundles;
			try (var jars = Files.list(Path.of("target/bundles"))) {
				bundles = Stream.concat(jars, Stream.of(Path.of("target/classes"), Path.of("target/test-classes")))
						.map(jar -> jar.toAbsolutePath().toString())
						.filter(jar -> !jar.contains("org.eclipse.osgi-"))
						.map(jar -> "reference:file:" + jar + (jar.matches(".*(equinox\\.common|felix\\.scr|equinox\\.event)-.*") ? "@2:start" : jar.contains("core.runtime-") ? "@start" : ""))
						.collect(Collectors.joining(","));
			}
			EclipseStarter.setInitialProperties(Map.of("osgi.bundles", bundles, "osgi.bundles.defaultStartLevel", "4",
					"eclipse.product", "com.dradalia.treeagepro.update.product"));
			new Thread(() -> {
				try {
					EclipseStarter.run(new String[] {"-configuration", "target/it/config", "-data", "target/it/workspace", "-consoleLog"}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			plugin = waitFor(() -> Stream.of(EclipseStarter.getSystemBundleContext().getBundles()).filter(b -> "com.dradalia.treeagepro.update".equals(b.getSymbolicName())).findFirst().orElse(null));
			waitFor(() -> plugin.loadClass(PlatformUI.class.getName()).getMethod("isWorkbenchRunning").invoke(null));
		}

		/** Runs the test in this class as the plug-in loads it. */
		@Override
		protected Statement methodInvoker(FrameworkMethod method, Object test) {
			return new Statement() {
				@Override
				public void evaluate() throws Throwable {
					var inWorkbench = plugin.loadClass(UpdaterTest.class.getName());
					try {
						inWorkbench.getMethod(method.getName()).invoke(inWorkbench.getConstructor().newInstance());
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
			};
		}
	}

	@Test
	public void a_startupCheckShowsNewerBuildReadyToInstall() throws Exception {
		var popup = waitForShell("Update Available");
		var text = texts(popup);
		check(text, text.contains("ready for installation") && text.contains("Current version: 2025 R1.0\nNew version: 2025 R2.0") && text.contains("[Update]"));
		var silentXml = Files.readString(installer().resolve("silent.xml"));
		check(silentXml, silentXml.contains("<installPath>" + new File(Platform.getInstallLocation().getURL().getPath()).getAbsolutePath() + "<") && silentXml.contains("<useTpnls>false<"));
		check("last found version", PlatformUI.getPreferenceStore().getString("com.dradalia.treeagepro.update.lastFoundVersion").equals("25.2.0"));
		close(popup);
	}

	@Test
	public void b_versionFoundWithinWeekSilencesOnlyStartupCheck() throws Exception {
		var startup = Stream.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.filter(e -> e.getContributor().getName().equals("com.dradalia.treeagepro.update")).findFirst().get();
		((IStartup) startup.createExecutableExtension("class")).earlyStartup();
		waitFor(() -> Stream.of(Job.getJobManager().find(null)).noneMatch(job -> job.getName().startsWith("Checking for DradaLia Pro")));
		check("silent", openShell("Update Available") == null);
		checkForUpdates();
		close(waitForShell("New version: 2025 R2.0"));
	}

	@Test
	public void c_buildWithoutSilentXmlOrWithMessageGivesNoticeWithoutUpdateButton() throws Exception {
		var build = Files.createDirectories(BUILDS.resolve("25.3.0"));
		checkForUpdates();
		var notice = waitForShell("New version: 2025 R3.0");
		var text = texts(notice);
		check(text, text.contains("download the appropriate installer from <a>https://www.vendor.example/install</a>") && !text.contains("[Update]"));
		close(notice);
		Files.writeString(build.resolve("message.txt"), "Call us for 2025 R3.0.");
		checkForUpdates();
		var message = waitForShell("Call us for 2025 R3.0.");
		text = texts(message);
		check(text, !text.contains("download") && !text.contains("[Update]"));
		close(message);
		delete(build);
	}

	@Test
	public void d_checkForUpdatesWithNothingNewer() throws Exception {
		Files.move(BUILDS.resolve("25.2.0"), BUILDS.resolveSibling("25.2.0"));
		checkForUpdates();
		close(waitForShell("No updates available"));
		Files.move(BUILDS.resolveSibling("25.2.0"), BUILDS.resolve("25.2.0"));
	}

	@Test
	public void e_updateClosesWorkbenchAndStartsInstaller() throws Exception {
		checkForUpdates();
		var popup = waitForShell("New version: 2025 R2.0");
		var installer = installer();
		display().syncExec(() -> controls(popup).filter(c -> c instanceof Button b && b.getText().equals("Update")).findFirst().get().notifyListeners(SWT.Selection, new Event()));
		var installed = waitFor(() -> Files.readString(installer.resolve("installed.txt")));
		check(installed, installed.equals("-cp installer.jar com.dradalia.treeagepro.updater.Updater silent.xml\n" + Files.readString(installer.resolve("silent.xml"))) && !PlatformUI.isWorkbenchRunning());
	}

	private static void checkForUpdates() throws Exception {
		display().syncCall(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.dradalia.treeagepro.update.check", null));
	}

	/** The newest installer folder that the plug-in prepared. */
	private static Path installer() throws IOException {
		try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return files.filter(f -> f.getFileName().toString().startsWith("tpInstaller")).max(Comparator.comparing(f -> f.toFile().lastModified())).get();
		}
	}

	private static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	private static Shell openShell(String text) {
		return display().syncCall(() -> Stream.of(display().getShells()).filter(s -> s.isVisible() && texts(s).contains(text)).findFirst().orElse(null));
	}

	private static Shell waitForShell(String text) throws Exception {
		return waitFor(() -> openShell(text));
	}

	private static void close(Shell shell) {
		display().syncExec(shell::close);
	}

	/** What the shell shows, a control a line, buttons in brackets. */
	private static String texts(Shell shell) {
		return display().syncCall(() -> controls(shell)
				.map(c -> c instanceof Button b ? "[" + b.getText() + "]" : c instanceof Label l ? l.getText() : c instanceof Link k ? k.getText() : "")
				.collect(Collectors.joining("\n")));
	}

	private static Stream<Control> controls(Control control) {
		return Stream.concat(Stream.of(control), control instanceof Composite c ? Stream.of(c.getChildren()).flatMap(UpdaterTest::controls) : Stream.empty());
	}

	private static <T> T waitFor(Callable<T> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try {
				var result = condition.call();
				if (result != null && !Boolean.FALSE.equals(result))
					return result;
			} catch (Exception e) { // not yet
			}
		}
		throw new AssertionError("timed out");
	}

	/** The test fragment sees no JUnit. */
	private static void check(String what, boolean ok) {
		if (!ok)
			throw new AssertionError(what);
	}

	private static void delete(Path path) throws IOException {
		if (Files.exists(path))
			try (var files = Files.walk(path)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}
}
