package com.dalvelia.stubs.pacs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseHandler;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.service.DicomServiceException;

/**
 * Stand-in (not a real PACS product): a DICOM peer on the in-process network of the DICOM library
 * stand-in. It keeps the instances it is given or sent (C-STORE), answers Study Root C-FIND on the
 * levels STUDY, SERIES and IMAGE from them and, for a C-MOVE, sends the matching instances to the
 * destination AE with C-STORE and reports the sub-operations.
 */
public class PacsStandIn implements DimseHandler
{
	static final int NumberOfRemainingSuboperations = 0x00001020;
	static final int NumberOfFailedSuboperations = 0x00001022;
	static final int NumberOfWarningSuboperations = 0x00001023;
	static final int MoveDestinationUnknown = 0xA801;
	static final int SubOperationsFailed = 0xA702;
	static final int SubOperationsWithFailures = 0xB000;

	private final ApplicationEntity ae;
	private final Map<String, Attributes> instances = new LinkedHashMap<>();

	/** Listens on the in-process network as aet. */
	public PacsStandIn(String aet)
	{
		ae = new ApplicationEntity(aet);
		ae.setDimseHandler(this);
	}

	public ApplicationEntity getApplicationEntity() { return ae; }

	/** Keeps a copy of the instance (replacing one with the same SOP Instance UID). */
	public synchronized void store(Attributes ins)
	{
		instances.put(ins.getString(Tag.SOPInstanceUID), new Attributes(ins));
	}

	/** Forgets every instance of the study. */
	public synchronized void deleteStudy(String styUid)
	{
		instances.values().removeIf(ins -> styUid.equals(ins.getString(Tag.StudyInstanceUID)));
	}

	/** The SOP Instance UIDs kept for the study. */
	public synchronized Set<String> instancesOf(String styUid)
	{
		Set<String> uids = new LinkedHashSet<>();
		for (Attributes ins : instances.values()) if (styUid.equals(ins.getString(Tag.StudyInstanceUID))) uids.add(ins.getString(Tag.SOPInstanceUID));
		return uids;
	}

	@Override
	public void onDimseRQ(Association as, Attributes cmd, Attributes data, DimseRSPHandler rsp) throws Exception
	{
		int field = cmd.getInt(Tag.CommandField, 0);
		if (field == Dimse.C_STORE_RQ.commandField())
		{
			if (!cmd.getString(Tag.AffectedSOPClassUID).equals(data.getString(Tag.SOPClassUID))) throw new DicomServiceException(0xA900, "Data Set does not match SOP Class");
			store(data);
		}
		else if (field == Dimse.C_FIND_RQ.commandField()) for (Attributes match : find(data)) rsp.onDimseRSP(as, status(Status.Pending), match);
		else if (field == Dimse.C_MOVE_RQ.commandField()) move(as, cmd.getString(Tag.MoveDestination), data, rsp);
		else if (field != Dimse.N_CREATE_RQ.commandField()) throw new DicomServiceException(0x0211, "Unrecognized operation");
	}

	/** The matches of the keys on their level, with the values of the return keys. */
	synchronized List<Attributes> find(Attributes keys) throws DicomServiceException
	{
		List<Attributes> result = new ArrayList<>();
		for (Attributes entity : entities(keys.getString(Tag.QueryRetrieveLevel)).values())
		{
			if (!matches(keys, entity)) continue;
			Attributes match = new Attributes();
			for (int tag : keys.tags())
			{
				Object value = entity.getValue(tag);
				if (value != null) match.setValue(tag, entity.getVR(tag), value);
				else match.setNull(tag, keys.getVR(tag));
			}
			match.setString(Tag.QueryRetrieveLevel, VR.CS, keys.getString(Tag.QueryRetrieveLevel));
			result.add(match);
		}
		return result;
	}

	/**
	 * The entities of the level by their key: a study or series is represented by its first instance,
	 * a study also with the Modalities in Study of all its instances.
	 */
	private Map<String, Attributes> entities(String level) throws DicomServiceException
	{
		int keyTag = keyTag(level);
		Map<String, Attributes> entities = new LinkedHashMap<>();
		Map<String, Set<String>> modalities = new LinkedHashMap<>();
		for (Attributes ins : instances.values())
		{
			String key = ins.getString(keyTag);
			entities.putIfAbsent(key, new Attributes(ins));
			String modality = ins.getString(Tag.Modality);
			if (modality != null) modalities.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(modality);
		}
		if (keyTag == Tag.StudyInstanceUID)
		{
			for (Map.Entry<String, Set<String>> e : modalities.entrySet())
			{
				entities.get(e.getKey()).setString(Tag.ModalitiesInStudy, VR.CS, e.getValue().toArray(new String[0]));
			}
		}
		return entities;
	}

	/** The unique key of the level. */
	private static int keyTag(String level) throws DicomServiceException
	{
		int keyTag = "STUDY".equals(level) ? Tag.StudyInstanceUID : "SERIES".equals(level) ? Tag.SeriesInstanceUID
			: "IMAGE".equals(level) ? Tag.SOPInstanceUID : -1;
		if (keyTag == -1) throw new DicomServiceException(0xA900, "Unsupported Query/Retrieve Level: " + level);
		return keyTag;
	}

	/** Single value and list of UID matching, * and ? wildcards, universal matching for empty keys and sequences. */
	private static boolean matches(Attributes keys, Attributes entity)
	{
		for (int tag : keys.tags())
		{
			if ((tag == Tag.QueryRetrieveLevel) || (tag == Tag.SpecificCharacterSet) || (keys.getVR(tag) == VR.SQ) || !keys.containsValue(tag)) continue;
			String[] values = entity.getStrings(tag);
			if (values == null) return false;
			boolean any = false;
			for (String key : keys.getStrings(tag))
			{
				String regex = (keys.getVR(tag) == VR.UI) ? java.util.regex.Pattern.quote(key)
					: java.util.regex.Pattern.quote(key).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
				for (String value : values) any |= (value != null) && value.matches(regex);
			}
			if (!any) return false;
		}
		return true;
	}

	/** Sends every instance of the matching entities to the destination, one pending response per instance. */
	private void move(Association as, String dest, Attributes keys, DimseRSPHandler rsp) throws Exception
	{
		if (ApplicationEntity.findListening(dest) == null) throw new DicomServiceException(MoveDestinationUnknown, "Move destination unknown: " + dest);

		int keyTag = keyTag(keys.getString(Tag.QueryRetrieveLevel));
		Set<String> uids = new LinkedHashSet<>();
		for (Attributes match : find(keys)) uids.add(match.getString(keyTag));
		List<Attributes> toSend = new ArrayList<>();
		synchronized (this)
		{
			for (Attributes ins : instances.values()) if (uids.contains(ins.getString(keyTag))) toSend.add(new Attributes(ins));
		}

		int completed = 0, failed = 0;
		if (!toSend.isEmpty())
		{
			AAssociateRQ rq = new AAssociateRQ();
			for (Attributes ins : toSend) rq.addPresentationContextFor(ins.getString(Tag.SOPClassUID), UID.ImplicitVRLittleEndian);
			Association storeAs = ae.connect(new ApplicationEntity(dest), rq);
			try
			{
				for (Attributes ins : toSend)
				{
					Attributes storeCmd = new Attributes();
					storeCmd.setInt(Tag.CommandField, VR.US, Dimse.C_STORE_RQ.commandField());
					storeCmd.setString(Tag.AffectedSOPClassUID, VR.UI, ins.getString(Tag.SOPClassUID));
					storeCmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, ins.getString(Tag.SOPInstanceUID));
					DimseRSP storeRsp = new DimseRSP(storeAs.nextMessageID());
					storeAs.invoke(storeCmd, ins, storeRsp);
					while (storeRsp.next()) { }
					if (storeRsp.getCommand().getInt(Tag.Status, -1) == Status.Success) completed++;
					else failed++;
					if (completed + failed < toSend.size()) rsp.onDimseRSP(as, counts(Status.Pending, toSend.size() - completed - failed, completed, failed), null);
				}
			}
			finally
			{
				storeAs.release();
			}
		}
		rsp.onDimseRSP(as, counts((failed == 0) ? Status.Success : (completed == 0) ? SubOperationsFailed : SubOperationsWithFailures, 0, completed, failed), null);
	}

	private static Attributes status(int status)
	{
		Attributes cmd = new Attributes();
		cmd.setInt(Tag.Status, VR.US, status);
		return cmd;
	}

	private static Attributes counts(int status, int remaining, int completed, int failed)
	{
		Attributes cmd = status(status);
		if (Status.isPending(status)) cmd.setInt(NumberOfRemainingSuboperations, VR.US, remaining);
		cmd.setInt(Tag.NumberOfCompletedSuboperations, VR.US, completed);
		cmd.setInt(NumberOfFailedSuboperations, VR.US, failed);
		cmd.setInt(NumberOfWarningSuboperations, VR.US, 0);
		return cmd;
	}
}
