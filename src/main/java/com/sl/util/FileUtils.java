/*
 * Helper that copies one file onto another through java.nio.
 */
package com.sl.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Copies a file, replacing the target if it exists.
	 */
	public static void copyFile(File from, File to) throws IOException {
		// REPLACE_EXISTING overwrites a target that already exists. Without it, Files.copy throws
		// FileAlreadyExistsException.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
