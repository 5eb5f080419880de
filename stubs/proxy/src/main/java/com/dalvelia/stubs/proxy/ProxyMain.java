package com.dalvelia.stubs.proxy;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the DICOM proxy host program: sets up the proxy with the stand-ins, has the PACS send
 * a sample study through the KOS registration handler, runs the handler's schedule and prints the
 * success record and what the XDS registry holds. Argument (optional): the spool folder (default: a
 * new temporary folder).
 */
public class ProxyMain
{
	public static void main(String[] args) throws Exception
	{
		File spoolDir = (args.length > 0) ? new File(args[0]) : Files.createTempDirectory("kosproxy").toFile();
		try (ProxyEnvironment env = new ProxyEnvironment(spoolDir))
		{
			String styUid = "1.2.3.4.5.100.1";
			for (int s = 1; s <= 2; s++)
			{
				for (int i = 1; i <= 2; i++) env.pacs.store(ProxyEnvironment.instance("4711", styUid, styUid + "." + s, styUid + "." + s + "." + i));
			}
			System.out.println("Study " + styUid + " (2 series, 4 CT images) stored in the PACS stand-in; C-MOVE to CACHE through the proxy: status "
				+ Integer.toHexString(env.sendStudy(styUid).getInt(org.dcm4che3.data.Tag.Status, -1)));

			Thread.sleep(env.spoolDE.getScheduleGracetimeInSeconds() * 1000L + 500);
			env.schedule();

			File succ = env.spool.getSpoolSuccessDirectoryPath(false);
			File[] records = succ.listFiles();
			if (records != null)
			{
				for (File record : records)
				{
					System.out.println("\nSuccess record " + record + ":\n" + Files.readString(record.toPath(), StandardCharsets.UTF_8));
				}
			}
			System.out.println("\nXDS registry (" + env.xds.getUrl() + "):\n" + HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(env.xds.getUrl())).GET().build(), HttpResponse.BodyHandlers.ofString()).body());
		}
	}
}
