/*
 * Checks a license server for newer builds of the product, downloads and prepares their
 * installers, and offers them in a notification popup. At workbench startup, or when the check
 * command runs, runUpdateJob schedules a job that calls checkUpdates. That method asks findUpdate
 * for the build matching the running architecture and, when an Intel build runs under translation
 * on a Mac, also for the Apple Silicon build. For installable updates, downloadInstaller fetches
 * and unzips the installer and fills in its silent.xml. displayUpdatesFound shows the result with
 * buttons that call installNewVersion, and the last found version and check time are kept in the
 * workbench preference store.
 */
package com.dradalia.treeagepro.update;

import com.google.common.base.StandardSystemProperty;
import com.dradalia.treeagepro.core.util.LoggingUtil;
import com.dradalia.treeagepro.core.util.PrivilegeUtils;
import com.dradalia.treeagepro.core.util.ProductType;
import com.dradalia.treeagepro.core.util.SystemUtils;
import com.dradalia.treeagepro.license.LicenseManager;
import com.dradalia.treeagepro.license.PluginActivator;
import com.dradalia.treeagepro.ui.dialogs.NotificationPopup;
import com.dradalia.treeagepro.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;
import org.w3c.dom.Document;

/**
 * Process that downloads and installs updates.
 */
public final class Updater implements IStartup {

	/**
	 * Preference keys read by findUpdate to hold back repeated startup notifications; both are
	 * written only when at least one update was found.
	 */
	private static final String LAST_DATE_PREF = "com.dradalia.treeagepro.update.lastDate";
	private static final String LAST_FOUND_VERSION_PREF = "com.dradalia.treeagepro.update.lastFoundVersion";

	private static final String SILENT_XML = "silent.xml";

	/**
	 * One offered build; installerDir is non-null only when update is true, because only then is
	 * the installer downloaded and prepared.
	 */
	private static record UpdateVersion(
			Version version,
			String message,
			String url,
			boolean intelToAppleSilicon,
			boolean update,
			File installerDir
			) {}


	/**
	 * When the boolean system property is set, the server address comes from the second property
	 * instead of the fixed address.
	 */
	private static final String getServerAddress() {
		// System property allows for overriding the location
		return Boolean.getBoolean("com.dradalia.allowLSLocationOverride") ? System.getProperty("com.dradalia.LSLocation") : "https://server.vendor.example";
	}

	@Override
	public void earlyStartup() {
		runUpdateJob(false);
	}

	static void runUpdateJob(boolean isUserInvoked) {
		// The check runs in a worker job, so every UI step after it must be posted to the display
		// thread.
		var job = Job.create("Checking for DradaLia Pro updates...", (IProgressMonitor m) -> checkUpdates(m, isUserInvoked));
		// A user-invoked check is shown with progress to the user, while the startup check stays
		// in the background.
		job.setUser(isUserInvoked);
		job.schedule();
	}


	/**
	 * Maps "version.flag" keys, such as "24.1.2.true", to prepared installer folders, so repeated
	 * checks in one session reuse a download. It is a concurrent map because a startup job and a
	 * user-invoked job can run at the same time.
	 */
	private static final Map<String, File> DOWNLOADED_INSTALLERS = new ConcurrentHashMap<>();

	/**
	 * Always returns OK_STATUS: any failure, including network or XML errors, is only logged, so a
	 * failed check never shows a job error.
	 */
	private static IStatus checkUpdates(IProgressMonitor monitor, boolean isUserInvoked) {
		try {
			Version currentVersion = getCurrentVersion();

			var updates = new ArrayList<UpdateVersion>();

			UpdateVersion update = findUpdate(currentVersion, monitor, false, isUserInvoked);
			if (update != null)
				updates.add(update);

			// The second query only happens when the process runs translated; on native builds or
			// other systems at most one update is offered.
			if (isIntelOnAppleSilicon()) {
				update = findUpdate(currentVersion, monitor, true, isUserInvoked);
				if (update != null)
					updates.add(update);
			}

			if (!updates.isEmpty()) {
				LoggingUtil.getLog().info("DradaLia Pro updates found: {}", updates);
				// displayUpdatesFound sorts the list in place, so updates.get(0) below is the
				// first entry as displayed, not necessarily the native-architecture one.
				displayUpdatesFound(currentVersion, updates);
				PlatformUI.getPreferenceStore().setValue(LAST_DATE_PREF, System.currentTimeMillis());
				PlatformUI.getPreferenceStore().setValue(LAST_FOUND_VERSION_PREF, updates.get(0).version.toString());
			} else {
				// A silent startup check with nothing new shows nothing; only a user-invoked check
				// reports that no updates were found.
				if (isUserInvoked)
					displayNoUpdatesFound();
			}
		} catch (Exception e) {
			LoggingUtil.getLog().error("", e);
		}
		return Status.OK_STATUS;
	}

	private static UpdateVersion findUpdate(Version current, IProgressMonitor monitor, boolean intelToAppleSilicon, boolean isUserInvoked) throws Exception {
		// The Apple Silicon query overrides the architecture with "aarch64"; otherwise the running
		// JVM's os.arch is sent.
		String arch = intelToAppleSilicon ? "aarch64" : System.getProperty(StandardSystemProperty.OS_ARCH.key());
		String xml = doHttpRequest(arch);
		var factory = DocumentBuilderFactory.newInstance();
		// Any reply containing a DOCTYPE declaration makes the parse throw, which aborts the whole
		// check through checkUpdates' catch.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		var document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));

		String newVersion = getElementValue(document, "version");
		// A missing version element yields "", which Version parses as 0.0.0, so such a reply
		// never counts as newer.
		Version newVersionObj = new Version(newVersion);

		// If this version was previously discovered and the last check was within the last week,
		// don't do anything (unless user initiated the check).
		if (!isUserInvoked &&
				newVersionObj.equals(getLastFoundVersion()) &&
				getLastCheckDate() > System.currentTimeMillis() - 604800000L)
			return null;

		// Precedence reads (intelToAppleSilicon && comp >= 0) || comp > 0. With current 24.1.0 and
		// server 24.1.0, comp is 0, so only the Apple Silicon query offers it, since switching
		// architecture is worthwhile even at the same version.
		int comp = newVersionObj.compareTo(current);
		// Include equality comparison when checking for the Apple Silicon build.
		if (intelToAppleSilicon && comp >= 0 || comp > 0) {
			String msg = getElementValue(document, "message");
			String url = getElementValue(document, "url");
			// An update is installable only when the reply has a non-empty url and an update
			// element equal to "true"; otherwise the popup points to the manual download page.
			boolean isUpdate = !url.isEmpty() && Boolean.parseBoolean(getElementValue(document, "update"));
			File installerDir = isUpdate ? downloadInstaller(newVersionObj, intelToAppleSilicon, url, monitor) : null;
			return new UpdateVersion(newVersionObj, msg, url, intelToAppleSilicon, isUpdate, installerDir);
		}
		return null;
	}

	private static Version getCurrentVersion() {
		Version current = Platform.getProduct().getDefiningBundle().getVersion();
		// Without dropping the qualifier, an installed build such as 24.1.2 with a qualifier would
		// compare greater than the published 24.1.2 and hide equal-version results.
		return new Version(current.getMajor(), current.getMinor(), current.getMicro()); // Drop the qualifier
	}

	private static boolean isIntelOnAppleSilicon() {
		try {
			if (Platform.getOS().equals("macosx")) {
				// sysctl.proc_translated prints 1 when the process runs under Rosetta translation;
				// any error, such as the key being absent, falls through to false.
				if ("1".equals(SystemUtils.runSimpleProcess(new String[] {"sysctl", "-in", "sysctl.proc_translated"}).strip())) {
					return true;
				}
			}
			return false;
		} catch (@SuppressWarnings("unused") Exception e) {
			return false;
		}
	}

	private static long getLastCheckDate() {
		try {
			// The date is stored as a long but read back as a string; a missing preference gives
			// "", which fails to parse and yields 0, so the one-week window is treated as expired.
			return Long.parseLong(PlatformUI.getPreferenceStore().getString(LAST_DATE_PREF));
		} catch (@SuppressWarnings("unused") Exception e) {
			return 0;
		}
	}

	private static Version getLastFoundVersion() {
		try {
			return new Version(PlatformUI.getPreferenceStore().getString(LAST_FOUND_VERSION_PREF));
		} catch (@SuppressWarnings("unused") Exception e) {
			// A missing or malformed stored version falls back to 0.0.0, which no real server
			// version equals.
			return new Version(0, 0, 0);
		}
	}

	private static String doHttpRequest(String arch) throws Exception {
		StringBuilder url = new StringBuilder(getServerAddress()).append("/_licensemgr/getBuild?product=" + ProductType.get().getName().toLowerCase());
		// The os parameter is sent only for Windows and macOS; other systems send just product and
		// arch.
		if (Util.isWindows()) {
			url.append("&os=windows");
		} else if (Util.isMac()) {
			url.append("&os=macos");
		}
		url.append("&arch=").append(arch);
		// The expDate parameter is added only when the first LicenseManager value is false, and it
		// carries the second value as text.
		if (!((Boolean) LicenseManager.get(107055336, new Object[0])))
			url.append("&expDate=" + String.valueOf((Object) LicenseManager.get(677095571, new Object[0])));
		var request = HttpRequest.newBuilder(URI.create(url.toString())).build();
		// The body is returned regardless of HTTP status; a non-XML reply fails later in the
		// parser.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	private static File downloadInstaller(Version version, boolean intelToAppleSilicon, String url, IProgressMonitor monitor) throws Exception {

		String key = version + "." + intelToAppleSilicon;
		var dir = DOWNLOADED_INSTALLERS.get(key);
		if (dir != null) {
			// Installer already downloaded
			return dir;
		}

		// Three work units: download, unzip and the silent.xml rewrite.
		monitor.beginTask("New version of DradaLia Pro found. Downloading...", 3);

		// Download update file
		var request = HttpRequest.newBuilder(URI.create(url)).build();
		// The zip goes to the system temp folder, and the unzip target is created beside it with a
		// millisecond suffix.
		var zip = File.createTempFile("tpInstaller", ".zip");
		HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofFile(zip.toPath()));
		monitor.worked(1);

		// Unzip contents
		dir = new File(zip.getParentFile(), "tpInstaller" + System.currentTimeMillis());
		try {
			IOUtils.unzip(zip, dir);
			monitor.worked(1);
			LoggingUtil.getLog().debug("TP installer unzipped to: {}", dir.getAbsolutePath());
		} finally {
			// The zip is removed whether or not unzipping succeeded.
			zip.delete();
		}

		// Automated updates operate in silent mode so modify the silent.xml to contain absolute paths.
		processSilentXml(dir);
		monitor.worked(1);

		// The folder is cached only after all three steps succeed, so a failed attempt is
		// downloaded again on the next check.
		DOWNLOADED_INSTALLERS.put(key, dir);

		return dir;
	}

	private static void processSilentXml(File installerDir) throws IOException {
		File tpDir = new File(Platform.getInstallLocation().getURL().getPath());
		if (Util.isMac()) {
			// On macOS the path is taken two levels up from the platform install location,
			// skipping Contents/Eclipse.
			tpDir = tpDir.getParentFile().getParentFile(); // install location = [tp install dir]/DradaLiaPro.app/Contents/Eclipse
		}
		String tpDirAbsPath = tpDir.getAbsolutePath();

		String hostName = Objects.requireNonNullElse(PluginActivator.getTpnlsHostName(), "");
		// An empty host name, including a null from PluginActivator, writes false for @USE_TPNLS@.
		boolean useRegistrationServer = !hostName.isEmpty();
		Path silentXml = installerDir.toPath().resolve(SILENT_XML);
		String xml = Files.readString(silentXml);
		// The Excel add-in flag is true unless the named system property is set to true.
		boolean installExcelAddinOnStartup = !Boolean.getBoolean("disableExcelAddInInstallationOnStartup");
		// The file is rewritten in place; because the folder is cached, each prepared folder is
		// rewritten only once.
		Files.writeString(
				silentXml,
				xml
					.replace("@INSTALL_PATH@", tpDirAbsPath)
					.replace("@TPNLS_HOST_NAME@", hostName)
					.replace("@USE_TPNLS@", Boolean.toString(useRegistrationServer))
					.replace("@INSTALL_EXCEL_ADDIN_ON_STARTUP@", Boolean.toString(installExcelAddinOnStartup))
		);
	}

	/**
	 * Takes the text of the first element with that name anywhere in the document; a missing
	 * element or an empty element yields "".
	 */
	private static String getElementValue(Document document, String elementName) {
		var nodes = document.getElementsByTagName(elementName);
		if (nodes.getLength() == 0)
			return "";
		var node = nodes.item(0);
		if (node.getFirstChild() == null) // might be a <tag></tag> with no value inside
			return "";
		return node.getFirstChild().getNodeValue();
	}

	private static void displayUpdatesFound(Version current, List<UpdateVersion> updates) {

		// Updates without a custom message are listed first; within each group,
		// Apple Silicon updates come before Intel ones.
		updates.sort(
				Comparator.comparing((UpdateVersion u) -> !u.message.isEmpty())
				.thenComparing(u -> !u.intelToAppleSilicon));

		// A LinkedHashSet keeps insertion order and drops repeats, so two updates without custom
		// messages add the shared default sentence only once.
		LinkedHashSet<String> message = new LinkedHashSet<>();

		for (UpdateVersion update : updates) {

			// If the update has a custom message, use it, otherwise use default message.
			if (update.message.isEmpty()) {
				if (update.update) {
					message.add("A new version of DradaLia Pro is available and ready for installation. Click to update.");
				} else {
					message.add(
							"A new version of DradaLia Pro is available. Please download the appropriate installer from <a>https://www.vendor.example/install</a>. "
							+ "You can install the software directly over your current installation provided you have sufficient privileges to install software on your computer. "
							+ "If in doubt, please contact a system administrator at your organization.");
				}
				if (update.intelToAppleSilicon) {
					message.add("You are running an Intel TP version on an Apple Silicon machine. We recommend you update to the Apple Silicon TP version which will run faster.");
				}
			} else {
				message.add(update.message);
			}
		}

		// The empty entry becomes a blank line between the messages and the version lines after
		// the join with newlines.
		message.add("");

		boolean architecturesExist = updates.stream().anyMatch(u -> u.intelToAppleSilicon);

		// Versions are shown as year and release: 24.1.2 becomes "2024 R1.2". The architecture
		// labels appear only when an Apple Silicon update is in the list.
		message.add("Current version: 20%d R%d.%d%s".formatted(current.getMajor(), current.getMinor(), current.getMicro(), architecturesExist ? " (Intel)" : ""));
		for (UpdateVersion update : updates) {
			message.add("New version: 20%d R%d.%d%s".formatted(update.version.getMajor(), update.version.getMinor(), update.version.getMicro(), architecturesExist ? (update.intelToAppleSilicon ? " (Apple Silicon)" : " (Intel)") : ""));
		}

		var buttonLabels = new ArrayList<String>();
		var buttonActions = new ArrayList<Runnable>();

		// Add buttons for updatable installers
		for (UpdateVersion update : updates) {
			// No install buttons in development mode; installable updates there still appear in
			// the text, followed by a note.
			if (update.update && !Platform.inDevelopmentMode()) {
				String label = "Update";
				if (architecturesExist) {
					label += " to " + (update.intelToAppleSilicon ? "Apple Silicon" : "Intel");
				}
				buttonLabels.add(label);
				// The button defers installNewVersion to a later UI event, so the workbench is not
				// closed from inside the popup's own handler.
				buttonActions.add(() -> Display.getDefault().asyncExec(() -> installNewVersion(update.installerDir)));
			}
		}

		String title = "Update Available";
		String msg = String.join("\n", message);
		if (Platform.inDevelopmentMode()) {
			NotificationPopup.show(title, msg + "\n\n(Cannot update in development mode)");
		} else {
			NotificationPopup.show(title, msg, List.copyOf(buttonLabels), List.copyOf(buttonActions), null);
		}
	}

	private static void displayNoUpdatesFound() {
		// Posted to the UI thread because this runs in the job's worker thread; the dialog falls
		// back to the active shell when no workbench window is active.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			var wb = PlatformUI.getWorkbench();
			var ww = wb.getActiveWorkbenchWindow();
			MessageDialog.openInformation(
					ww == null ? wb.getDisplay().getActiveShell() : ww.getShell(),
					"DradaLia Pro Update",
					"No updates available");
		});
	}

	private static void installNewVersion(File tmpDir) {
		try {
			// The workbench is closed before the installer starts so the installer can replace the
			// running files.
			PlatformUI.getWorkbench().close();
			if (Util.isWindows()) {
				var installer = new File(tmpDir, "installer.exe").getAbsolutePath();
				var silentPath = new File(tmpDir, SILENT_XML).getAbsolutePath();

				// The installer runs elevated and reads the prepared silent.xml passed through
				// /silentpath.
				PrivilegeUtils.runAsAdminOnWindows(installer, List.of("/silentpath=\"" + silentPath + "\""));
			} else {
				// Other platforms launch the installer with the bundled JRE,
				// so first unpack the JRE and then launch the installer.
				var untar = new ProcessBuilder("tar", "zxf", "jre.tar.gz");
				LoggingUtil.getLog().info("{}", String.join(" ", untar.command()));
				untar.directory(tmpDir);
				var proc = untar.start();
				// Waits for tar so the bundled JRE exists before it is launched; the installer
				// itself is started without waiting.
				int code = proc.waitFor();
				if (code == 0) {
					var installer = new ProcessBuilder(
							"./jre/bin/java",
							"-cp",
							"installer.jar",
							"com.dradalia.treeagepro.updater.Updater",
							SILENT_XML);
					LoggingUtil.getLog().info("{}", String.join(" ", installer.command()));
					installer.directory(tmpDir);
					installer.start();
				} else {
					// On a non-zero exit the installer is not launched and tar's error output is
					// logged.
					LoggingUtil.getLog().error("tar returned {}: {}", code, new String(proc.getErrorStream().readAllBytes()));
				}
			}
		} catch (Exception e) {
			LoggingUtil.getLog().error("", e);
		}
	}
}
