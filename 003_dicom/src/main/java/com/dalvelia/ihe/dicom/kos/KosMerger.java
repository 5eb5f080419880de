package com.dalvelia.ihe.dicom.kos;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * Merges a registered KOS into a new one, series by series, as a rule says.
 */
public class KosMerger {

	/**
	 * Decides which series references of the registered KOS the new KOS supersedes, and is told of
	 * every merge operation.
	 */
	public static abstract class Rule {
		/**
		 * True when the registered series reference is superseded by the new KOS; newSer is the new
		 * KOS's reference of that series, or null when it has none.
		 */
		public abstract boolean isReplaced(Attributes existingSer, Attributes newSer);

		/**
		 * Told of each operation: "add", "update", "remove" or "keep", with the series reference.
		 */
		public void operation(String op, Attributes refSer) {
		}
	}

	/**
	 * Merges the series references of existing that the rule keeps into kos (a kept series that kos
	 * also has gets the instances it lacks). Returns true when kos then references other instances
	 * than existing, or always with force.
	 */
	public static boolean mergeKos(Attributes kos, Attributes existing, Rule rule, boolean force, String ruleName) {
		List<Attributes> newSers = KosCreator.referencedSeries(kos);
		Set<String> existingUids = new HashSet<>();
		Sequence refSers = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence);

		for (Attributes exSer : KosCreator.referencedSeries(existing)) {
			String serUid = exSer.getString(Tag.SeriesInstanceUID);
			existingUids.add(serUid);
			Attributes newSer = find(newSers, serUid);
			if (rule.isReplaced(exSer, newSer)) {
				rule.operation((newSer != null) ? "update" : "remove", exSer);
			} else if (newSer == null) {
				refSers.add(new Attributes(exSer));
				rule.operation("keep", exSer);
			} else {
				Set<String> have = instanceUids(newSer);
				Sequence inss = newSer.getSequence(Tag.ReferencedSOPSequence);
				if (inss == null) {
					inss = newSer.newSequence(Tag.ReferencedSOPSequence, 1);
				}
				Sequence exInss = exSer.getSequence(Tag.ReferencedSOPSequence);
				if (exInss != null) {
					for (Attributes ins : exInss) {
						if (!have.contains(ins.getString(Tag.ReferencedSOPInstanceUID))) {
							inss.add(new Attributes(ins));
						}
					}
				}
				rule.operation("keep", exSer);
			}
		}
		for (Attributes newSer : newSers) {
			if (!existingUids.contains(newSer.getString(Tag.SeriesInstanceUID))) {
				rule.operation("add", newSer);
			}
		}
		return force || !references(kos).equals(references(existing));
	}

	private static Attributes find(List<Attributes> sers, String serUid) {
		for (Attributes ser : sers) {
			if (serUid.equals(ser.getString(Tag.SeriesInstanceUID))) {
				return ser;
			}
		}
		return null;
	}

	private static Set<String> instanceUids(Attributes refSer) {
		Set<String> uids = new HashSet<>();
		Sequence inss = refSer.getSequence(Tag.ReferencedSOPSequence);
		if (inss != null) {
			for (Attributes ins : inss) {
				uids.add(ins.getString(Tag.ReferencedSOPInstanceUID));
			}
		}
		return uids;
	}

	/** "series/instance" of every reference. */
	private static Set<String> references(Attributes kos) {
		Set<String> refs = new HashSet<>();
		for (Attributes refSer : KosCreator.referencedSeries(kos)) {
			for (String iuid : instanceUids(refSer)) {
				refs.add(refSer.getString(Tag.SeriesInstanceUID) + "/" + iuid);
			}
		}
		return refs;
	}
}
