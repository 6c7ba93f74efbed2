/*
 * Extracts a zip file entry by entry into a folder, creating folders as it goes.
 */
package com.dradalia.treeagepro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IOUtils {

	/** Unpacks the zip into the folder. */
	public static void unzip(File zip, File dir) throws IOException {
		try (var in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				var file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made for files too, because a zip need not hold directory
					// entries; the zips UpdateServer sends hold only regular files.
					file.getParentFile().mkdirs();
					// Reads only the current entry from the stream, and throws
					// FileAlreadyExistsException if the file exists, since no replace option is
					// given.
					Files.copy(in, file.toPath());
				}
			}
		}
	}
}
