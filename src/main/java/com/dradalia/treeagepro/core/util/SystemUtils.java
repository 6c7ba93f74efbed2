/*
 * Runs an external command and returns everything it printed, with standard error merged into
 * standard output and the bytes decoded in the platform's default charset.
 */
package com.dradalia.treeagepro.core.util;

import java.io.IOException;

public final class SystemUtils {

	/** Runs the command and returns what it printed. */
	public static String runSimpleProcess(String[] command) throws IOException {
		// readAllBytes returns at end of stream, once the process closes its output.
		return new String(new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream().readAllBytes());
	}
}
