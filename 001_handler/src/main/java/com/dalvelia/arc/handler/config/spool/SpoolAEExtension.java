package com.dalvelia.arc.handler.config.spool;

import java.io.File;
import java.io.IOException;

import org.dcm4che3.net.AEExtension;

/**
 * Spool settings of an AE: the root folder under which the handlers keep their files.
 */
public class SpoolAEExtension extends AEExtension {

	private String spoolDirectoryPath;

	public void setSpoolDirectoryPath(String spoolDirectoryPath) {
		this.spoolDirectoryPath = spoolDirectoryPath;
	}

	/**
	 * The absolute folder subDir under the spool root (a relative root is taken from the working
	 * directory); with create it is made when missing.
	 */
	public File assureAbsolutePath(boolean create, String subDir) throws IOException {
		File dir = new File(spoolDirectoryPath, subDir).getAbsoluteFile();
		if (create && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can't create spool directory " + dir);
		}
		return dir;
	}

	/**
	 * The folder of the records of the tasks that succeeded.
	 */
	public File getSpoolSuccessDirectoryPath(boolean create) throws IOException {
		return assureAbsolutePath(create, "success");
	}

	/**
	 * The folder of the records of the tasks that failed for good.
	 */
	public File getSpoolFailedDirectoryPath(boolean create) throws IOException {
		return assureAbsolutePath(create, "failed");
	}
}
