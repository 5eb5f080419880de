package com.dalvelia.stubs.proxy;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the DICOM proxy host program: sets up the proxy with the stand-ins, has the PACS send
 * a sample study through the KOS registration handler and runs the handler's schedule; then a third
 * series arrives and a second run replaces the registered entry. It prints the success record of each
 * run and what the XDS registry holds. Argument (optional): the spool folder (default: a new
 * temporary folder).
 */
public class ProxyMain
{
	public static void main(String[] args) throws Exception
	{
		File spoolDir = (args.length > 0) ? new File(args[0]) : Files.createTempDirectory("kosproxy").toFile();
		try (ProxyEnvironment env = new ProxyEnvironment(spoolDir))
		{
			String styUid = "1.2.3.4.5.100.1";
			for (int run = 1; run <= 2; run++)
			{
				// run 1: series 1 and 2; run 2: series 3 arrives
				for (int s = (run == 1) ? 1 : 3; s <= run + 1; s++)
				{
					for (int i = 1; i <= 2; i++) env.pacs.store(ProxyEnvironment.instance("4711", styUid, styUid + "." + s, styUid + "." + s + "." + i));
				}
				System.out.println("\nRun " + run + ": study " + styUid + " (" + env.pacs.instancesOf(styUid).size()
					+ " CT images) in the PACS stand-in; C-MOVE to CACHE through the proxy: status "
					+ Integer.toHexString(env.sendStudy(styUid).getInt(org.dcm4che3.data.Tag.Status, -1)));

				Thread.sleep(env.spoolDE.getScheduleGracetimeInSeconds() * 1000L + 500);
				env.schedule();

				File[] records = env.spool.getSpoolSuccessDirectoryPath(false).listFiles();
				if ((records != null) && (records.length > 0))
				{
					Arrays.sort(records);
					File record = records[records.length - 1];
					System.out.println("Success record " + record + ":\n" + Files.readString(record.toPath(), StandardCharsets.UTF_8));
				}
			}
			System.out.println("\nXDS registry (" + env.xds.getUrl() + "):\n" + HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(env.xds.getUrl())).GET().build(), HttpResponse.BodyHandlers.ofString()).body());
		}
	}
}
