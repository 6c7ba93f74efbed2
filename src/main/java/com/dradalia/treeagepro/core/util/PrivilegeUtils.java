/*
 * Starts a program with administrator rights on Windows by having PowerShell run Start-Process
 * with the RunAs verb.
 */
package com.dradalia.treeagepro.core.util;

import java.io.IOException;
import java.util.List;

public final class PrivilegeUtils {

	/** Starts the program with the arguments elevated (after the UAC prompt) on Windows. */
	public static void runAsAdminOnWindows(String program, List<String> arguments) throws IOException {
		// Each value sits inside a single-quoted PowerShell string, so its quotes are doubled; the
		// arguments are joined with single spaces into one ArgumentList string, and start()
		// returns once PowerShell is launched, without waiting.
		new ProcessBuilder("powershell", "-NoProfile", "-Command", "Start-Process -Verb RunAs -FilePath '%s' -ArgumentList '%s'"
				.formatted(program.replace("'", "''"), String.join(" ", arguments).replace("'", "''"))).start();
	}
}
