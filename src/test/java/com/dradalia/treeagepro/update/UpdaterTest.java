/*
 * Integration tests that lay out product builds on disk, start the stub update server and a real
 * Eclipse workbench, and then drive the update plug-in's startup check, its check command and its
 * Update button. The InWorkbench runner prepares all of this once, in its constructor. It then
 * invokes each test by reflection on the copy of this class loaded through the plug-in's bundle,
 * so the test bodies run inside the framework. The tests run in name order and share state: the
 * stored preference, the builds folder and the installer folders in the temp directory carry over,
 * and e_ ends with the workbench closed.
 */
package com.dradalia.treeagepro.update;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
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

/** The jobs in a running workbench, against the update server stand-in. */
@RunWith(UpdaterTest.InWorkbench.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdaterTest {

	/**
	 * Follows UpdateServer's layout, builds/<product>/<os>/<arch>/<version>, for linux and this
	 * JVM's arch; the checks show a folder 25.2.0 being shown as 2025 R2.0.
	 */
	private static final Path BUILDS = Path.of("target/it/builds/dradaliapro/linux", System.getProperty("os.arch")).toAbsolutePath();

	/** Starts the server and the workbench, with the tests as a fragment of the plug-in, to run each test there. */
	public static final class InWorkbench extends BlockJUnit4ClassRunner {

		/**
		 * Set once the update bundle is installed; methodInvoker loads the test class through it.
		 */
		private static Bundle plugin;

		public InWorkbench(Class<?> test) throws Exception {
			super(test);
			// Starts from an empty target/it, so builds, workspace and files left by an earlier
			// run can't affect results.
			execute("rm", "-rf", "target/it");
			// Test a expects this newer build to be offered with an Update button.
			execute("bash", "stubs/make-build.sh", BUILDS.resolve("25.2.0").toString());
			// 25.1.0 is an empty folder, older than 25.2.0, matching the 2025 R1.0 that the popups
			// report as current.
			Files.createDirectories(BUILDS.resolve("25.1.0"));
			int port;
			// Binding port 0 and then closing the socket yields a free port number for the server.
			try (var socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// The server runs in its own JVM through single-file source launch, and its output
			// goes to this console.
			var server = new ProcessBuilder("java", "stubs/UpdateServer.java", "target/it/builds", "" + port).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Connecting throws until the server listens, which waitFor treats as not yet.
			waitFor(() -> new Socket("localhost", port).isConnected());
			System.setProperty("com.dradalia.allowLSLocationOverride", "true");
			// Set in this JVM, which the embedded framework started below shares, so the plug-in
			// inside can read them.
			System.setProperty("com.dradalia.LSLocation", "http://localhost:" + port);
			var config = new ProcessBuilder("bash", "run.sh", "--config");
			// PLUGIN lists the main and test class folders, space-separated, for run.sh to
			// configure.
			config.environment().put("PLUGIN", new File("target/classes").getAbsolutePath() + " " + new File("target/test-classes").getAbsolutePath());
			// Waiting here makes sure the configuration exists before the framework starts from
			// target/run/config.
			config.start().waitFor();
			// EclipseStarter.run blocks until the workbench exits, so it gets its own thread.
			new Thread(() -> {
				try {
					EclipseStarter.run(new String[] {"-configuration", "target/run/config", "-data", "target/it/workspace", "-consoleLog", "-clean"}, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			// Until the framework is up, the bundle context is missing and this throws, which
			// counts as not yet.
			plugin = waitFor(() -> Stream.of(EclipseStarter.getSystemBundleContext().getBundles()).filter(b -> "com.dradalia.treeagepro.update".equals(b.getSymbolicName())).findFirst().orElse(null));
			// PlatformUI is loaded through the bundle, because the runner's own copy is not the
			// one inside the framework; waitFor waits for the returned Boolean to become true.
			waitFor(() -> plugin.loadClass(PlatformUI.class.getName()).getMethod("isWorkbenchRunning").invoke(null));
		}

		@Override
		protected Statement methodInvoker(FrameworkMethod method, Object test) {
			return new Statement() {
				@Override
				public void evaluate() throws Throwable {
					// The fragment's copy of this class uses the framework's PlatformUI and
					// Platform, unlike the runner's copy.
					var inWorkbench = plugin.loadClass(UpdaterTest.class.getName());
					try {
						// Looked up with no parameter types, which fits JUnit's no-arg test
						// methods.
						inWorkbench.getMethod(method.getName()).invoke(inWorkbench.getConstructor().newInstance());
					} catch (InvocationTargetException e) {
						// Unwrapping lets a failure show the test's own AssertionError.
						throw e.getCause();
					}
				}
			};
		}
	}

	@Test
	public void a_startupCheckShowsNewerBuildReadyToInstall() throws Exception {
		// Relies on the startup check that the plug-in runs by itself when the workbench is up.
		var text = texts(waitForShell("Update Available"));
		check(text, text.contains("ready for installation") && text.contains("Current version: 2025 R1.0\nNew version: 2025 R2.0") && text.contains("[Update]"));
		var silentXml = Files.readString(installer().resolve("silent.xml"));
		check(silentXml, silentXml.contains("<installPath>" + new File(Platform.getInstallLocation().getURL().getPath()).getAbsolutePath() + "<") && silentXml.contains("<useTpnls>false<"));
		// Test b relies on this stored value to keep the startup check silent.
		check("last found version", PlatformUI.getPreferenceStore().getString("com.dradalia.treeagepro.update.lastFoundVersion").equals("25.2.0"));
		close("Update Available");
	}

	@Test
	public void b_versionFoundWithinWeekSilencesOnlyStartupCheck() throws Exception {
		// Runs the plug-in's startup extension again by hand, as a fresh start would.
		var startup = Stream.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.filter(e -> e.getContributor().getName().equals("com.dradalia.treeagepro.update")).findFirst().get();
		((IStartup) startup.createExecutableExtension("class")).earlyStartup();
		// Waiting for the check job to finish ensures the missing popup isn't just a popup that
		// hasn't appeared yet.
		waitFor(() -> Stream.of(Job.getJobManager().find(null)).noneMatch(job -> job.getName().startsWith("Checking for DradaLia Pro")));
		check("silent", openShell("Update Available") == null);
		checkForUpdates();
		close("New version: 2025 R2.0");
	}

	@Test
	public void c_buildWithoutSilentXmlOrWithMessageGivesNoticeWithoutUpdateButton() throws Exception {
		// An empty 25.3.0 has no silent.xml and no message.txt, so it is offered without an Update
		// button and with a pointer to the manual installer.
		var build = Files.createDirectories(BUILDS.resolve("25.3.0"));
		checkForUpdates();
		var text = texts(waitForShell("New version: 2025 R3.0"));
		check(text, text.contains("installer from <a>https://www.vendor.example/install</a>") && !text.contains("[Update]"));
		close("New version: 2025 R3.0");
		// With message.txt present, its text replaces the installer pointer.
		Files.writeString(build.resolve("message.txt"), "Call us for 2025 R3.0.");
		checkForUpdates();
		text = texts(waitForShell("Call us for 2025 R3.0."));
		check(text, !text.contains("installer from") && !text.contains("[Update]"));
		close("Call us");
		// Removing the build makes 25.2.0 the newest again for the later tests.
		execute("rm", "-r", build.toString());
	}

	@Test
	public void d_checkForUpdatesWithNothingNewer() throws Exception {
		// resolveSibling moves 25.2.0 up into the linux folder, which leaves only the current
		// 25.1.0 to be found; it is moved back afterwards.
		Files.move(BUILDS.resolve("25.2.0"), BUILDS.resolveSibling("25.2.0"));
		checkForUpdates();
		close("No updates available");
		Files.move(BUILDS.resolveSibling("25.2.0"), BUILDS.resolve("25.2.0"));
	}

	@Test
	public void e_updateClosesWorkbenchAndStartsInstaller() throws Exception {
		checkForUpdates();
		var popup = waitForShell("New version: 2025 R2.0");
		// Taken before the click, so it names the folder prepared for this popup.
		var installer = installer();
		// notifyListeners on the UI thread runs the button's listener as a click would, closing
		// the popup and starting the update.
		popup.getDisplay().syncExec(() -> controls(popup).filter(c -> c instanceof Button b && b.getText().equals("Update")).findFirst().get().notifyListeners(SWT.Selection, null));
		// waitFor retries while installed.txt doesn't exist yet.
		var installed = waitFor(() -> Files.readString(installer.resolve("installed.txt")));
		check(installed, installed.equals("-cp installer.jar com.dradalia.treeagepro.updater.Updater silent.xml\n" + Files.readString(installer.resolve("silent.xml"))) && !PlatformUI.isWorkbenchRunning());
	}

	private static void checkForUpdates() throws Exception {
		// syncCall runs the command on the UI thread and passes any exception back to the test.
		PlatformUI.getWorkbench().getDisplay().syncCall(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.dradalia.treeagepro.update.check", null));
	}

	/** The newest installer folder that the plug-in prepared. */
	private static Path installer() throws Exception {
		try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			// The newest modification time wins, because earlier checks and runs leave their
			// folders behind; get throws when there is none.
			return files.filter(f -> f.getFileName().toString().startsWith("tpInstaller")).max(Comparator.comparing(f -> f.toFile().lastModified())).get();
		}
	}

	private static Shell openShell(String text) {
		var display = PlatformUI.getWorkbench().getDisplay();
		// A substring match on the shell's text, so close("Call us") finds the popup whose message
		// begins with those words.
		return display.syncCall(() -> Stream.of(display.getShells()).filter(s -> s.isVisible() && texts(s).contains(text)).findFirst().orElse(null));
	}

	private static Shell waitForShell(String text) throws Exception {
		return waitFor(() -> openShell(text));
	}

	private static void close(String text) throws Exception {
		// Waiting first means close also fails after the timeout if the shell never shows.
		var shell = waitForShell(text);
		shell.getDisplay().syncExec(shell::close);
	}

	/** What the shell shows, a control a line, buttons in brackets. */
	private static String texts(Shell shell) {
		// Example: a title label, a message link and an Update button give
		// "title\nmessage\n[Update]"; other controls, such as composites, add empty lines.
		return shell.getDisplay().syncCall(() -> controls(shell)
				.map(c -> c instanceof Button b ? "[" + b.getText() + "]" : c instanceof Label l ? l.getText() : c instanceof Link k ? k.getText() : "")
				.collect(Collectors.joining("\n")));
	}

	private static Stream<Control> controls(Control control) {
		// Depth-first, with each control before its children.
		return Stream.concat(Stream.of(control), control instanceof Composite c ? Stream.of(c.getChildren()).flatMap(UpdaterTest::controls) : Stream.empty());
	}

	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// Polls every 200 ms for up to 60 s.
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try {
				var result = condition.call();
				// Both null and Boolean.FALSE mean not yet, so a condition can return either a
				// value to hand back or a boolean.
				if (result != null && !Boolean.FALSE.equals(result))
					return result;
			} catch (Exception e) { // not yet
			}
		}
		throw new AssertionError("timed out");
	}

	/** The fragment sees no JUnit. */
	private static void check(String what, boolean ok) {
		// The text of the failure is the text that was checked, so it shows what the shell or file
		// actually held.
		if (!ok)
			throw new AssertionError(what);
	}

	private static void execute(String... command) throws Exception {
		// Waits for the command to end but ignores its exit code.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
