/*
 * Expands text templates whose ${dtag:...} variables are filled from two DICOM datasets (kos and
 * qry), from constants or from registered named functions, giving either one filled string or a
 * sorted set of distinct results across series. A template splits on {OR} into entries tried in
 * order, and within one variable the alternatives split by | are tried until one yields a value.
 * fill drives the entries, doFill walks the variables of one entry, resolve reads tag values with
 * optional index selection, and resolveWithFunction dispatches to the static function registry. A
 * VarFillerResultInfo, shared by these calls for one template, collects unresolved variables and
 * per-entry results, which the series variant merges at the end.
 */
package com.dalvelia.arc.handler.common;

import com.dalvelia.arc.handler.common.varfiller.function.VarFillerFunction;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAdmissionIdLogic1;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAdmissionIdLogic2;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAllInstitutionNames;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionElgaXdsKosAuthor;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionValueChanger;
import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;
import com.dalvelia.thirdparty.dcm4che3.DcmUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarFiller {

	protected static final Logger Log = LoggerFactory.getLogger(VarFiller.class);

	/**
	 * Variables open with this prefix. Its second character '{' is also the opener that
	 * getIndexOfClosingVar balances against TokenVarEnd, so braces nested inside a variable are
	 * skipped.
	 */
	public static final String TokenVarStart = "${dtag:";
	public static final int TokenVarStartLength = TokenVarStart.length();
	public static final String TokenVarEnd = "}";
	public static final int TokenVarEndLength = TokenVarEnd.length();
	/**
	 * Escaped because String.split reads it as a regular expression. It separates the alternative
	 * entries of a whole template, e.g. "${dtag:Dcm.00100010}{OR}${dtag:Qry.00100010}" gives two
	 * entries.
	 */
	public static final String TokenOr = "\\{OR\\}";
	/**
	 * Index selector for Dcm and Qry parameters only: "Dcm.00080060[1]" picks the second value,
	 * and "[x]" picks the first non-blank one.
	 */
	public static final String TokenTagValueIndexStart = "[";
	public static final int TokenTagValueIndexStartLength = TokenTagValueIndexStart.length();
	public static final String TokenTagValueIndexEnd = "]";
	public static final int TokenTagValueIndexEndLength = TokenTagValueIndexEnd.length();
	/**
	 * Function parameters follow the name in parentheses, separated by DelimiterFuncParams, e.g.
	 * "Name(a;b)".
	 */
	public static final String TokenFuncStart = "(";
	public static final int TokenFuncStartLength = TokenFuncStart.length();
	public static final String TokenFuncEnd = ")";
	public static final int TokenFuncEndLength = TokenFuncEnd.length();
	public static final String DelimiterFuncParams = ";";

	/**
	 * The part of a variable before its first '.' must be one of these four. Qry reads the qry
	 * dataset, Dcm reads kos, Con yields the rest as literal text, and Func calls a registered
	 * function.
	 */
	public static final String CmdQuery = "Qry";
	public static final String CmdDicom = "Dcm";
	public static final String CmdConstant = "Con";
	public static final String CmdFunction = "Func";

	/**
	 * Joins several values into one string when multiple is set; parseMultiValue and isMultiValue
	 * read strings built with it. It holds no regex metacharacters, so split treats it literally.
	 */
	public static final String DelimiterSingleLineMultiValue = "#,#";

	/**
	 * -1 means no selector. A selector of x (either case) maps to 999, so a literal [999] also
	 * means the first non-blank value rather than index 999.
	 */
	public static final int IndexSelectorNone = -1;
	public static final int IndexSelectorFirstValid = 999;
	public static final String IndexSelectorValueFirstValid = "x";

	/**
	 * Registry keyed by each function's getId(), filled by the static block and by
	 * registerVarFillerFunction, and read when a Func command runs.
	 */
	protected static final Map<String, VarFillerFunction> VarFillerFunctions = new HashMap<String, VarFillerFunction>(0);

	/**
	 * Values dropped when resolve joins a multi-valued tag that has no index selector.
	 */
	public static final Set<String> ignore = new HashSet<String>();

	static {
		// Order matters only when two functions share an id, since the later registration replaces
		// the earlier.
		registerVarFillerFunction(new VarFillerFunctionElgaXdsKosAuthor());
		registerVarFillerFunction(new VarFillerFunctionAdmissionIdLogic1());
		registerVarFillerFunction(new VarFillerFunctionAdmissionIdLogic2());
		registerVarFillerFunction(new VarFillerFunctionValueChanger());
		registerVarFillerFunction(new VarFillerFunctionAllInstitutionNames());

		ignore.add("KO");
		ignore.add("SR");
		ignore.add("PR");
	}

	/**
	 * Fills the patterns with DICOM value.
	 * 
	 * By default the value of the first tag available is used.
	 * 
	 * @param val
	 *            value with pattern possibly containing one or more
	 *            {@code ${...}} parts
	 * @return the pattern with resolved DICOM tags
	 * @throws ConfigurationException
	 */
	public static String fill(String val, Attributes kos, Attributes qry) throws ConfigurationException {
		// Defaults: an empty variable is appended as empty text (nullIfEmpty false), and only the
		// first value of a tag is used (multiple false).
		return fill(val, kos, qry, false, false);
	}

	/**
	 * Fills the patterns with DICOM value.
	 * 
	 * By default the value of the first tag available is used.
	 * 
	 * @param val
	 *            value with pattern possibly containing one or more
	 *            {@code ${...}} parts
	 * @return the sorted distinct resolved values
	 * @throws ConfigurationException
	 */
	public static String[] fill(String val, Attributes kos, Attributes qry, List<Attributes> sers) throws ConfigurationException {
		// Uses multiple false, so each variable contributes only its first resolved value.
		return fill(val, kos, qry, sers, false);
	}

	/**
	 * Fills the patterns with DICOM value.
	 * 
	 * By default the value of the first tag available is used.
	 * 
	 * @param val
	 *            value with pattern possibly containing one or more
	 *            {@code ${...}} parts
	 * @return the sorted distinct resolved values
	 * @throws ConfigurationException
	 */
	public static String[] fill(String val, Attributes kos, Attributes qry, List<Attributes> sers, boolean multiple) throws ConfigurationException {
		// The series variants always set nullIfEmpty, so an entry with an empty variable yields
		// null and records no result.
		return fill(val, kos, qry, sers, true, multiple);
	}

	/**
	 * Fills the patterns with DICOM value.
	 * 
	 * By default the value of the first tag available is used.
	 * 
	 * @param val
	 *            value with pattern possibly containing one or more
	 *            {@code ${...}} parts
	 * @return the sorted distinct resolved values
	 * @throws ConfigurationException
	 */
	public static String[] fill(String val, Attributes kos, Attributes qry, List<Attributes> sers, boolean nullIfEmpty, boolean multiple) throws ConfigurationException {
		if (Log.isTraceEnabled()) {
			Log.trace("Fill");
		}

		// Removes duplicates from the merged results before sorting.
		Set<String> results = new HashSet<String>();
		String[] resultInfoResults = null;

		VarFillerResultInfo resultInfo = new VarFillerResultInfo();

		boolean entryPrioritization = false;

		if ((sers != null) && (sers.size() > 0)) {
			if (Log.isTraceEnabled()) {
				Log.trace("Fill including series (" + sers.size() + ")");
			}

			// Each series is filled separately but into the same resultInfo, so the results of all
			// series are stored by the {OR} entry index that produced them.
			entryPrioritization = true;

			for (int i = 0; i < sers.size(); i++) {
				if (Log.isTraceEnabled()) {
					Log.trace("Series-" + i);
				}

				// Works on a copy of qry so that merging one series does not carry over into qry
				// or into the next series; Qry variables then see the series values merged over
				// the query values.
				Attributes ser = new Attributes(qry);

				// DcmUtils.transcode gets the copy as its second argument, and its result is
				// merged into the copy with addAll.
				ser.addAll(DcmUtils.transcode(sers.get(i), ser));

				// The returned string is only logged; what counts is the value fill records in
				// resultInfo.
				String result = fill(val, kos, ser, nullIfEmpty, multiple, resultInfo);

				if (Log.isTraceEnabled()) {
					Log.trace("Series-" + i + "-result: '" + result + "'");
				}
			}
		}
		else {
			if (Log.isTraceEnabled()) {
				Log.trace("Fill without series");
			}

			entryPrioritization = false;

			if (Log.isTraceEnabled()) {
				Log.trace("Study/Qry");
			}

			String result = fill(val, kos, qry, nullIfEmpty, multiple, resultInfo);

			if (Log.isTraceEnabled()) {
				Log.trace("Study/Qry-result: '" + result + "'");
			}
		}

		// Example: series 1 resolved by entry 0 to "A" and series 2 only by entry 1 to "B" gives
		// entry results [[A],[B]]. With prioritization only [A] comes back; without it both [A, B]
		// do.
		resultInfoResults = resultInfo.getResults(entryPrioritization);

		if (Log.isTraceEnabled()) {
			Log.trace("ResultInfoResults: '" + Arrays.toString(resultInfoResults) + "'");
		}

		// getResults returns null rather than an empty array when nothing was recorded, and this
		// guard turns that case into an empty result below.
		if ((resultInfoResults != null) && (resultInfoResults.length > 0)) {
			for (String currentResult : resultInfoResults) {
				if (currentResult != null) {
					if (Log.isTraceEnabled()) {
						Log.trace("Adding result '" + currentResult + "'");
					}

					results.add(currentResult);
				}
			}
		}

		// Sorted in natural String order. The returned array may be empty but is never null.
		List<String> sorted = new ArrayList<String>(results);

		Collections.sort(sorted);

		return sorted.toArray(new String[sorted.size()]);
	}

	/**
	 * Fills the patterns with DICOM value.
	 * 
	 * By default the value of the first tag available is used.
	 * 
	 * @param val
	 *            value with pattern possibly containing one or more
	 *            {@code ${...}} parts
	 * @return the pattern with resolved DICOM tags
	 * @throws ConfigurationException
	 */
	public static String fill(String val, Attributes kos, Attributes qry, boolean nullIfEmpty, boolean multiple) throws ConfigurationException {
		// A null resultInfo makes the next overload create its own, so callers of this form get
		// only the returned string.
		return fill(val, kos, qry, nullIfEmpty, multiple, null);
	}

	/**
	 * Fills the patterns with DICOM value.
	 * 
	 * By default the value of the first tag available is used.
	 * 
	 * @param val
	 *            value with pattern possibly containing one or more
	 *            {@code ${...}} parts
	 * @return the pattern with resolved DICOM tags
	 * @throws ConfigurationException
	 */
	public static String fill(String val, Attributes kos, Attributes qry, boolean nullIfEmpty, boolean multiple, VarFillerResultInfo resultInfo) throws ConfigurationException {
		String finalValue = null;

		if (Log.isTraceEnabled()) {
			Log.trace("Val: '" + val + "'");
		}

		// A null template returns null without recording anything in resultInfo.
		if (val == null) {
			return null;
		}

		VarFillerResultInfo resultInfoToUse = null;

		if (resultInfo != null) {
			resultInfoToUse = resultInfo;
		}
		else {
			resultInfoToUse = new VarFillerResultInfo();
		}

		// Text without the variable prefix is returned unchanged and recorded as entry 0; {OR} is
		// not split in this case.
		if (val.contains(TokenVarStart)) {
			if (Log.isTraceEnabled()) {
				Log.trace("Has Dtag-Var");
			}

			String[] entries = val.split(TokenOr);

			if (Log.isTraceEnabled()) {
				Log.trace("Handle multiple entries");
				Log.trace("Entries-Size: '" + entries.length + "'");
				Log.trace("Entries: '" + Arrays.toString(entries) + "'");
			}

			for (int x = 0; x < entries.length; x++) {
				String currentEntry = entries[x];

				if (Log.isTraceEnabled()) {
					Log.trace("Current Entry-" + x + ": '" + currentEntry + "'");
				}

				// doFill clears the unresolved list before each variable and adds a variable only
				// when all of its alternatives failed, so the check below sees the state left by
				// the entry's last evaluated variable.
				finalValue = doFill(currentEntry, kos, qry, nullIfEmpty, multiple, resultInfoToUse);

				if (Log.isTraceEnabled()) {
					Log.trace("Resolved Entry: '" + finalValue + "'");
				}

				// The first entry with no unresolved variable ends the loop, and its value is
				// stored under its entry index x.
				if (!resultInfoToUse.hasVarsUnresolved()) {
					if (Log.isTraceEnabled()) {
						Log.trace("Found valid value -> use it as final value");
					}

					resultInfoToUse.addResult(x, finalValue);
					break;
				}
				else {
					if (Log.isTraceEnabled()) {
						Log.trace("At least 1 var has not been resolved -> try next entry if available");
					}

					boolean moreEntriesAvailable = x < (entries.length - 1);

					if (Log.isTraceEnabled()) {
						Log.trace("MoreEntriesAvailable: '" + moreEntriesAvailable + "'");
					}

					if (moreEntriesAvailable) {
						if (Log.isTraceEnabled()) {
							Log.trace("Trying next entry");
						}
					}
					else {
						if (Log.isTraceEnabled()) {
							Log.trace("No more entries available -> use current value as final value");
						}

						// The last entry is stored even if unresolved, so its value may hold empty
						// text where a variable failed. A null value, from nullIfEmpty, is ignored
						// by addResult.
						resultInfoToUse.addResult(x, finalValue);
					}
				}
			}
		}
		else {
			if (Log.isTraceEnabled()) {
				Log.trace("Has no Dtag-Var");
			}

			finalValue = val;

			resultInfoToUse.addResult(finalValue);
		}

		if (Log.isTraceEnabled()) {
			Log.trace("Final value: '" + finalValue + "'");
		}

		return finalValue;
	}

	/**
	 * Fills every ${dtag:...} variable of one entry from left to right, copying the literal text
	 * between variables into buf. Throws ConfigurationException for an unbalanced variable, a part
	 * without '.', an unknown command or an unparsable tag path. Returns null as soon as a
	 * variable yields blank text while nullIfEmpty is set.
	 */
	protected static String doFill(String val, Attributes kos, Attributes qry, boolean nullIfEmpty, boolean multiple, VarFillerResultInfo resultInfo) throws ConfigurationException {
		if (Log.isTraceEnabled()) {
			Log.trace("Val: '" + val + "'");
		}

		if (val == null) {
			return null;
		}

		int idxVar = val.indexOf(TokenVarStart);
		if (idxVar < 0)
			return val;

		StringBuilder buf = new StringBuilder();
		buf.append(val.substring(0, idxVar));

		while (idxVar >= 0) {
			// Uses a balanced brace search, so a '}' inside nested braces does not end the
			// variable early.
			int idxEnd = getIndexOfClosingVar(val, idxVar);

			if (idxEnd < 0) {
				throw new ConfigurationException("Malformed pattern specified: " + val);
			}

			String var = val.substring(idxVar + TokenVarStartLength, idxEnd);

			if (Log.isTraceEnabled()) {
				Log.trace("Var: '" + var + "'");
			}

			// Alternatives within one variable: "Dcm.00100020|Qry.00100020" tries kos first, then
			// qry.
			String[] varParts = var.split("\\|");

			if (Log.isTraceEnabled()) {
				Log.trace("VarParts: '" + Arrays.toString(varParts) + "'");
			}

			String[] tagVal = null;

			if (resultInfo != null) {
				resultInfo.getVarsUnresolved().clear();
			}

			for (int y = 0; y < varParts.length; y++) {
				String currentVar = varParts[y];

				if (Log.isTraceEnabled()) {
					Log.trace("CurrentVar: '" + currentVar + "'");
				}

				// Only the first '.' separates the command, so parameters such as Con text may
				// contain further dots.
				int idxCmd = currentVar.indexOf('.');

				if (idxCmd < 0) {
					throw new ConfigurationException("Malformed variable specified: " + currentVar + " in pattern " + val);
				}

				String cmd = currentVar.substring(0, idxCmd);

				if (Log.isTraceEnabled()) {
					Log.trace("Cmd: '" + cmd + "'");
				}

				String par = currentVar.substring(idxCmd + 1);

				if (Log.isTraceEnabled()) {
					Log.trace("Par: '" + par + "'");
				}

				int indexSelected = IndexSelectorNone;

				if (CmdDicom.equals(cmd) || CmdQuery.equals(cmd)) {
					// Check index-selector only if cmd is dicom or query
					int idxIndexSelectorStart = par.indexOf(TokenTagValueIndexStart);

					if (idxIndexSelectorStart >= 0) {
						int idxIndexSelectorEnd = getIndexOfClosingValueIndex(par, idxIndexSelectorStart);

						if (idxIndexSelectorEnd < 0) {
							throw new ConfigurationException("Malformed IndexSelector-Pattern specified: " + par);
						}

						// The text between the brackets is either "x", which maps to
						// IndexSelectorFirstValid, or goes through Integer.valueOf, which throws
						// NumberFormatException for non-numbers. For example, "00080060[1]" gives
						// index 1 and par "00080060".
						String indexSelectedValue = par.substring(idxIndexSelectorStart + TokenTagValueIndexStartLength, idxIndexSelectorEnd);

						if (Log.isTraceEnabled()) {
							Log.trace("IndexSelectedValue: '" + indexSelectedValue + "'");
						}

						if (IndexSelectorValueFirstValid.equalsIgnoreCase(indexSelectedValue)) {
							indexSelected = IndexSelectorFirstValid;
						}
						else {
							indexSelected = Integer.valueOf(indexSelectedValue);
						}

						if (Log.isTraceEnabled()) {
							Log.trace("IndexSelected: '" + indexSelected + "'");
						}

						// Set the par value without the index-selector-pattern
						// part
						par = par.substring(0, idxIndexSelectorStart);
					}
				}

				if (Log.isTraceEnabled()) {
					Log.trace("Final Par: '" + par + "'");
				}

				int[] tags = null;

				try {
					// Con and Func parameters are not tag paths, so tags stays null for them.
					if (shouldParseTagPath(cmd)) {
						tags = TagUtils.parseTagPath(par);
					}
				}
				catch (IllegalArgumentException ia) {
					throw new ConfigurationException("Invalid DICOM tag specified: " + par + " in pattern " + currentVar);
				}

				if (CmdDicom.equals(cmd)) {
					tagVal = resolve(kos, tags, indexSelected, multiple);
				}
				else if (CmdQuery.equals(cmd)) {
					tagVal = resolve(qry, tags, indexSelected, multiple);
				}
				else if (CmdConstant.equals(cmd)) {
					// A constant always yields one value, even when its text is empty, so it ends
					// the alternatives.
					tagVal = new String[] { par };
				}
				else if (CmdFunction.equals(cmd)) {
					tagVal = resolveWithFunction(par, val, kos, qry);
				}
				else {
					throw new ConfigurationException("Invalid DICOM source specified: " + cmd + " in pattern " + currentVar);
				}

				if (Log.isTraceEnabled()) {
					Log.trace("Resolved Tag-Value: '" + Arrays.toString(tagVal) + "'");
				}

				// The first alternative with at least one value wins. An array holding only blank
				// strings, which Con or Func can produce, still counts.
				if ((tagVal != null) && (tagVal.length > 0)) {
					if (Log.isTraceEnabled()) {
						Log.trace("Valid Tag-Value");

						if (varParts.length > 1) {
							Log.trace("Ignore other alternative Vars and leave now");
						}
					}

					break;
				}
				else {
					// Records the variable only when its last alternative fails, and only if a
					// resultInfo is present.
					if (resultInfo != null) {
						if (Log.isTraceEnabled()) {
							Log.trace("The Tag '" + currentVar + "' has not been resolved");
						}

						int alternativesLeft = (varParts.length - (y + 1));

						if (alternativesLeft > 0) {
							if (Log.isTraceEnabled()) {
								Log.trace("Still " + alternativesLeft + " alternative(s) left -> try them");
							}
						}
						else {
							if (Log.isTraceEnabled()) {
								Log.trace("No alternatives left -> add it to the list of unresolved vars");
							}

							resultInfo.addVarUnresolved(currentVar);
						}
					}
				}
			}

			// tagVal holds whatever the last tried alternative gave, so an unresolved variable
			// contributes empty text.
			String valueToAppend = "";

			if ((tagVal != null) && (tagVal.length > 0)) {
				// Joins only non-blank values: ["A"," ","B"] becomes "A#,#B".
				if (multiple) {
					boolean first = true;

					for (int i = 0; i < tagVal.length; i++) {
						String currentTagVal = tagVal[i];

						if ((currentTagVal != null) && !currentTagVal.trim().isEmpty()) {
							if (first) {
								first = false;
							}
							else {
								valueToAppend += DelimiterSingleLineMultiValue;
							}

							valueToAppend += currentTagVal;
						}
					}
				}
				else {
					// Takes only the first entry, one per dataset from resolve, where each
					// multi-valued tag has already been joined with commas.
					valueToAppend = tagVal[0];
				}
			}

			if (Log.isTraceEnabled()) {
				Log.trace("Value to append: '" + valueToAppend + "'");
			}

			if (Log.isTraceEnabled()) {
				Log.trace("NullIfEmpty: '" + nullIfEmpty + "'");
			}

			if (nullIfEmpty && ((valueToAppend == null) || valueToAppend.trim().isEmpty())) {
				return null;
			}

			buf.append(valueToAppend);

			// The search resumes after the closing brace, so any index found is positive. The > 0
			// test therefore separates "another variable follows" from "none left" (-1).
			idxVar = val.indexOf(TokenVarStart, idxEnd + TokenVarEndLength);

			if (idxVar > 0) {
				// The ${...} pattern has not been the last part
				buf.append(val.substring(idxEnd + TokenVarEndLength, idxVar));
			}
			else {
				// The ${...} pattern has been the last part
				buf.append(val.substring(idxEnd + TokenVarEndLength, val.length()));
			}
		}

		String resolvedValue = buf.toString();

		if (Log.isTraceEnabled()) {
			Log.trace("Resolved: '" + resolvedValue + "'");
		}

		return resolvedValue;
	}

	/**
	 * Returns null when dcm is null; otherwise returns one non-blank string per dataset holding
	 * the last tag of the path, which may be an empty array. A path of several tags is handed to
	 * DcmTagValueUtil.collectSequencesAttributes with multiple and tags.length - 2, and the last
	 * tag is read from each dataset it adds. A single tag is read from dcm itself. tags must be
	 * non-null, which Dcm and Qry guarantee by parsing a path first.
	 */
	protected static String[] resolve(Attributes dcm, int[] tags, int indexSelected, boolean multiple) {
		String[] resolvedValues = null;

		if (dcm == null) {
			return resolvedValues;
		}

		if (Log.isTraceEnabled()) {
			Log.trace("Resolve tags: ");

			for (int currentTag : tags) {
				Log.trace("Tag: " + currentTag);
			}
		}

		List<Attributes> datasets = new ArrayList<Attributes>(0);

		if (tags.length > 1) {
			DcmTagValueUtil.collectSequencesAttributes(datasets, dcm, tags, multiple, (tags.length - 2));
		}
		else {
			datasets.add(dcm);
		}

		if ((datasets != null) && !datasets.isEmpty()) {
			List<String> resolvedValueList = new ArrayList<String>(0);

			for (Attributes currentDataset : datasets) {
				dcm = currentDataset;

				int tag = tags[tags.length - 1];

				if (Log.isTraceEnabled()) {
					Log.trace("Getting tag '" + tag + "' from Dicom");
				}

				// A tag missing from this dataset adds nothing for it.
				String[] vals = dcm.getStrings(tag);

				if (Log.isTraceEnabled()) {
					Log.trace("Found Vals '" + Arrays.toString(vals) + "'");
				}

				if ((vals != null) && (vals.length > 0)) {
					String resolved = null;

					if (Log.isTraceEnabled()) {
						Log.trace("Selected Index '" + indexSelected + "'");
					}

					// Selection order: first non-blank for 999, then an explicit index, then the
					// only value, otherwise a comma join.
					if (indexSelected >= 0) {
						if (indexSelected == IndexSelectorFirstValid) {
							if (Log.isTraceEnabled()) {
								Log.trace("'" + IndexSelectorFirstValid + "' -> look for first valid");
							}

							for (int i = 0; i < vals.length; i++) {
								String currentVal = vals[i];

								if (Log.isTraceEnabled()) {
									Log.trace("FirstValid CurrentValue-" + i + ": '" + currentVal + "'");
								}

								if ((currentVal != null) && !currentVal.trim().isEmpty()) {
									if (Log.isTraceEnabled()) {
										Log.trace("Found first valid value");
									}

									resolved = currentVal;
									break;
								}
								else {
									if (Log.isTraceEnabled()) {
										Log.trace("Not a valid value");
									}
								}
							}
						}
						else if (indexSelected < vals.length) {
							resolved = vals[indexSelected];
						}
						else {
							// This unchecked exception is not caught in this class, so an index
							// past the value count ends the whole fill.
							throw new IllegalArgumentException("IndexSelector '" + indexSelected + "' exceeds Value-Size '" + vals.length + "'");
						}
					}
					else if (vals.length == 1) {
						resolved = vals[0];
					}
					else {
						// Example: ["CT","SR","MR"] gives "CT,MR". If every value is ignored, as
						// in ["SR","KO"], the first value "SR" is used.
						StringBuilder buf = new StringBuilder();
						boolean first = true;

						for (int i = 0; i < vals.length; i++) {
							if (!ignore.contains(vals[i])) {
								if (first) {
									first = false;
								}
								else {
									buf.append(',');
								}

								buf.append(vals[i]);
							}
						}

						if (first) {
							buf.append(vals[0]);
						}

						resolved = buf.toString();
					}

					if (Log.isTraceEnabled()) {
						Log.trace("Resolved value: '" + resolved + "'");
					}

					// Blank results are dropped, so this dataset then adds nothing.
					if ((resolved != null) && !resolved.trim().isEmpty()) {
						if (Log.isTraceEnabled()) {
							Log.trace("Resolved value is valid");
						}

						resolvedValueList.add(resolved);
					}
					else if (Log.isTraceEnabled()) {
						Log.trace("Resolved value is not valid");
					}
				}
			}

			resolvedValues = resolvedValueList.toArray(new String[resolvedValueList.size()]);
		}

		return resolvedValues;
	}

	/**
	 * Checks if a string has been resolved or not. A {@code ${...}} left means as
	 * much it has not been fully resolved
	 * 
	 * @param val
	 *            the string
	 * @return if the string has been still not resolved because of leftover
	 *         variables or not
	 */
	public static boolean isResolved(String val) {
		if (Log.isTraceEnabled()) {
			Log.trace("Check if value has been resolved: '" + val + "'");
		}

		// A null value counts as resolved.
		boolean resolved = true;

		if (val != null) {
			if (val.indexOf(TokenVarStart) >= 0) {
				resolved = false;
			}
		}

		if (Log.isTraceEnabled()) {
			Log.trace("IsResolved: " + resolved);
		}

		return resolved;
	}

	/**
	 * Splits text built with DelimiterSingleLineMultiValue; a string without it gives a
	 * one-element array, and null input throws NullPointerException.
	 */
	public static String[] parseMultiValue(String multiValueString) {
		return multiValueString.split(DelimiterSingleLineMultiValue);
	}

	/**
	 * Only the first element is split and later ones are ignored; null or empty input gives null.
	 */
	public static String[] parseMultiValue(String[] multiValueStringArray) {
		String[] parsedMultiValue = null;

		if ((multiValueStringArray != null) && (multiValueStringArray.length > 0)) {
			parsedMultiValue = parseMultiValue(multiValueStringArray[0]);
		}

		return parsedMultiValue;
	}

	public static boolean isMultiValue(String multiValueString) {
		boolean isMultiValue = false;

		// Null or blank input never counts as multi-valued.
		if ((multiValueString != null) && !multiValueString.trim().isEmpty()) {
			if (multiValueString.contains(DelimiterSingleLineMultiValue)) {
				isMultiValue = true;
			}
		}

		return isMultiValue;
	}

	/**
	 * Parses "Name" or "Name(p1;p2)" and calls the registered function's fill with kos, qry and
	 * the parameters split on ';'. Blank funcInfo gives null. An unbalanced parenthesis throws
	 * ConfigurationException, and an unknown name throws IllegalArgumentException. Empty or blank
	 * parentheses pass null parameters.
	 */
	protected static String[] resolveWithFunction(String funcInfo, String val, Attributes kos, Attributes qry) throws ConfigurationException {
		String[] resolvedValues = null;

		if (Log.isDebugEnabled()) {
			Log.debug("ResolveWithFunction-FunctionInfo: '" + funcInfo + "'");
		}

		if ((funcInfo != null) && !funcInfo.trim().isEmpty()) {
			String funcName = funcInfo;
			String funcParamsInfo = null;
			String[] funcParams = null;

			int indexParametersStart = funcInfo.indexOf(TokenFuncStart);

			if (indexParametersStart >= 0) {
				int indexParametersEnd = getIndexOfClosingFunc(funcInfo, indexParametersStart);

				if (indexParametersEnd >= 0) {
					// Anything after the closing parenthesis is dropped.
					funcName = funcInfo.substring(0, indexParametersStart);
					// Extract parameters from function info
					funcParamsInfo = funcInfo.substring(indexParametersStart + TokenFuncStartLength, indexParametersEnd);
				}
				else {
					throw new ConfigurationException("Malformed FunctionInfo specified: '" + funcInfo + "'");
				}
			}

			if (Log.isDebugEnabled()) {
				Log.debug("ResolveWithFunction-FunctionName: '" + funcName + "'");
				Log.debug("ResolveWithFunction-FunctionParametersInfo: '" + funcParamsInfo + "'");
			}

			VarFillerFunction func = getVarFillerFunction(funcName);

			if (func != null) {
				if ((funcParamsInfo != null) && !funcParamsInfo.trim().isEmpty()) {
					funcParams = funcParamsInfo.split(DelimiterFuncParams);
				}

				if (Log.isDebugEnabled()) {
					Log.debug("ResolveWithFunction-FunctionParameters: '" + Arrays.toString(funcParams) + "'");
				}

				resolvedValues = func.fill(kos, qry, funcParams);
			}
			else {
				throw new IllegalArgumentException("No VarFiller-Function found for '" + funcName + "'");
			}
		}

		return resolvedValues;
	}

	/**
	 * A null function is skipped, and an existing id is overwritten.
	 */
	public static void registerVarFillerFunction(VarFillerFunction varFillerFunction) {
		if (varFillerFunction != null) {
			VarFillerFunctions.put(varFillerFunction.getId(), varFillerFunction);
		}
	}

	public static VarFillerFunction getVarFillerFunction(String id) {
		return VarFillerFunctions.get(id);
	}

	/**
	 * True for every command except Con and Func, unknown ones included, so an unknown command
	 * with an invalid path fails on the tag path before the command check.
	 */
	protected static boolean shouldParseTagPath(String cmd) {
		if (!CmdConstant.equals(cmd) && !CmdFunction.equals(cmd)) {
			return true;
		}

		return false;
	}

	/**
	 * Counts openers from indexStart and returns the index of the closer that brings the count
	 * back to zero, or -1 when indexStart is negative or the brackets never balance. Closers
	 * before the first opener are ignored. For example, "a[b[1]]" scanned from 1 gives 6.
	 */
	public static int getIndexOfClosingBracket(char charOpen, char charClosed, String string, int indexStart) {
		int indexOfClosingBracket = -1;

		int openingBracketCount = 0;

		if (indexStart >= 0) {
			for (int i = indexStart; i < string.length(); i++) {
				if (string.charAt(i) == charOpen) {
					openingBracketCount++;
				}
				else if ((openingBracketCount > 0) && (string.charAt(i) == charClosed)) {
					if (openingBracketCount == 1) {
						indexOfClosingBracket = i;
						break;
					}

					openingBracketCount--;
				}
			}
		}

		return indexOfClosingBracket;
	}

	public static int getIndexOfClosingVar(String string, int indexStart) {
		// The opener is the '{' of the prefix, so a scan started at '$' counts that brace first.
		return getIndexOfClosingBracket(TokenVarStart.charAt(1), TokenVarEnd.charAt(0), string, indexStart);
	}

	public static int getIndexOfClosingValueIndex(String string, int indexStart) {
		return getIndexOfClosingBracket(TokenTagValueIndexStart.charAt(0), TokenTagValueIndexEnd.charAt(0), string, indexStart);
	}

	public static int getIndexOfClosingFunc(String string, int indexStart) {
		return getIndexOfClosingBracket(TokenFuncStart.charAt(0), TokenFuncEnd.charAt(0), string, indexStart);
	}

	/**
	 * Per-template state shared by fill and doFill: the variables whose alternatives all failed,
	 * and the results recorded under each {OR} entry index.
	 */
	protected static class VarFillerResultInfo {

		protected List<String> varsUnresolved;
		protected ArrayList<List<String>> entryResults;

		public VarFillerResultInfo() {
			varsUnresolved = new ArrayList<String>(0);
			entryResults = new ArrayList<List<String>>(0);
		}

		public void addVarUnresolved(String var) {
			varsUnresolved.add(var);
		}

		public List<String> getVarsUnresolved() {
			return varsUnresolved;
		}

		public boolean hasVarsUnresolved() {
			boolean vars = false;

			if ((varsUnresolved != null) && !varsUnresolved.isEmpty()) {
				vars = true;
			}

			return vars;
		}

		/**
		 * Pads entryResults with null slots up to entryIndex, so addResult(2, "X") on an empty
		 * list gives [null, null, [X]]. Null results are ignored.
		 */
		public void addResult(int entryIndex, String result) {
			if (Log.isTraceEnabled()) {
				Log.trace("AddResult");
				Log.trace("EntryIndex: '" + entryIndex + "'");
				Log.trace("Result: '" + result + "'");
			}

			if (result != null) {
				int requiredSize = entryIndex + 1;

				if (requiredSize > entryResults.size()) {
					do {
						entryResults.add(null);
					}
					while (requiredSize > entryResults.size());
				}

				List<String> found = entryResults.get(entryIndex);

				if (found == null) {
					found = new ArrayList<String>(1);
					entryResults.set(entryIndex, found);
				}

				found.add(result);
			}
		}

		public void addResult(String result) {
			addResult(0, result);
		}

		/**
		 * Walks the entries in index order and collects their results, stopping after the first
		 * non-empty entry when entryPrioritization is set. Returns null, not an empty array, when
		 * nothing was collected.
		 */
		public String[] getResults(boolean entryPrioritization) {
			if (Log.isTraceEnabled()) {
				Log.trace("GetResults");
				Log.trace("EntryPrioritization: '" + entryPrioritization + "'");
			}

			String[] results = null;
			List<String> resultList = null;

			if ((entryResults != null) && (entryResults.size() > 0)) {
				if (Log.isTraceEnabled()) {
					Log.trace("EntryResults-size: '" + entryResults.size() + "'");
				}

				resultList = new ArrayList<String>(0);

				for (int i = 0; i < entryResults.size(); i++) {
					if (Log.isTraceEnabled()) {
						Log.trace("ResultEntry: '" + i + "'");
					}

					List<String> currentResults = entryResults.get(i);

					if (Log.isTraceEnabled()) {
						Log.trace("CurrentEntryResult: '" + currentResults + "'");
					}

					if ((currentResults != null) && (currentResults.size() > 0)) {
						if (Log.isTraceEnabled()) {
							Log.trace("Adding to ResultList");
						}

						resultList.addAll(currentResults);

						if (entryPrioritization) {
							break;
						}
					}
				}
			}
			else if (Log.isTraceEnabled()) {
				Log.trace("No EntryResults available");
			}

			if ((resultList != null) && (resultList.size() > 0)) {
				results = resultList.toArray(new String[resultList.size()]);
			}

			if (Log.isTraceEnabled()) {
				Log.trace("Results: '" + Arrays.toString(results) + "'");
			}

			return results;
		}

		/**
		 * Without prioritization, the results of every entry are returned.
		 */
		public String[] getResults() {
			return getResults(false);
		}

	}

}
