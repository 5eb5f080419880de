package com.dalvelia.stubs.ihe;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the five IHE stand-ins (PIX manager, PDQ supplier, XDS registry + repository, APPC code
 * server, A2R2 receiver) on loopback and prints their URLs.
 * Arguments (all optional): {@code pix=PORT pdq=PORT xds=PORT appc=PORT a2r2=PORT patients=FILE codes=FILE
 * repository=OID}; a port of 0 or none takes a free one, the tables default to the samples of this module.
 */
public class IheStandIns
{
	public static void main(String[] args) throws Exception
	{
		PatientTable patients = new PatientTable(lines(arg(args, "patients", null), "patients.txt"));
		List<String> codes = lines(arg(args, "codes", null), "appc-codes.txt");
		StandInServer[] servers = {
			new PixManagerStandIn(patients),
			new PdqSupplierStandIn(patients),
			new XdsRegistryRepositoryStandIn(arg(args, "repository", "1.2.3.4.5.1")),
			new AppcCodeServerStandIn(codes),
			new A2R2ReceiverStandIn()};
		String[] names = {"pix", "pdq", "xds", "appc", "a2r2"};
		String[] titles = {"PIX manager", "PDQ supplier", "XDS registry + repository", "APPC code server", "A2R2 receiver"};
		for (int i = 0; i < servers.length; i++)
		{
			String url = servers[i].start(Integer.parseInt(arg(args, names[i], "0")));
			System.out.printf("%-26s %s%n", titles[i] + ":", url);
		}
		System.out.println("Running; Ctrl-C stops. A GET on a URL shows what that stand-in holds.");
		Thread.currentThread().join();
	}

	private static String arg(String[] args, String name, String def)
	{
		return Arrays.stream(args).filter(a -> a.startsWith(name + "=")).map(a -> a.substring(name.length() + 1)).findFirst().orElse(def);
	}

	/** The lines of the file, or of this module's sample table resource when file is null. */
	public static List<String> lines(String file, String resource) throws Exception
	{
		if (file != null) return Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
		try (InputStream in = IheStandIns.class.getResourceAsStream(resource))
		{
			return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R"));
		}
	}
}
