package com.dalvelia.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Copies the content of src to dst, replacing dst when it exists. Works across file systems,
	 * where File.renameTo fails.
	 */
	public static void copy(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
