/*
 * Builds and edits a spool record held in an org.json object: a patient block with PIX ids and the
 * PACS id, a data tree of study, series and instance UIDs mapped to class UIDs, a status with
 * error code and reason, per-instance reasons, DICOM connection and forward settings, and a task
 * timestamp. Every helper is static and changes the JSONObject passed in rather than returning a
 * copy. The data tree is made by create, and append and merge expect it to exist. merge folds one
 * record into another, keeping the more severe status. The shared date format is always used under
 * a lock on itself.
 */
package com.dalvelia.arc.handler.common;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpoolInfo {
	public static final String Pat = "pat";
	public static final String Dat = "dat";
	public static final String Sta = "sta";
	public static final String Rea = "rea";
	public static final String Dcm = "dcm";
	public static final String Ext = "ext";
	public static final String Ret = "ret";
	public static final String Res = "res";
	public static final String Tim = "tim";
	public static final String Err = "err";
	public static final String Ecd = "ecd";
	public static final String Req = "req";
	public static final String Det = "det";
	public static final String Fwd = "fwd";
	public static final String Usr = "usr";
	public static final String Des = "des";
	public static final String Mov = "mov";
	public static final String Act = "act";
	public static final String Use = "use";
	
	public static final String XdsPids = "xdsPids";
	public static final String XdsPid = "xdsPid";
	public static final String XdsDom = "xdsDom";
	public static final String OriPid = "oriPid";
	public static final String OldPids = "oldPids";
	public static final String OriDom = "oriDom";
	
	public static final String CalledAET = "calledAET";
	public static final String ServerHost = "srvHost";
	public static final String ServerPort = "srvPort";
	public static final String CallingAET = "callingAET";
	
	public static final String SourceAET = "srcAET";
	public static final String DestAETs = "dstAETs";

	public static final String CMove = "C-MOVE";
	public static final String CFind = "C-FIND";	
	
	/**
	 * One instance is shared by all threads, so getTaskTime and setTaskTime lock on it. The US
	 * locale keeps the day and month names fixed whatever the platform default is.
	 */
	protected static final SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

	/**
	 * Each PixPatientId becomes {xdsPid, xdsDom}, where xdsDom is the domain's id. The empty dat
	 * object is needed because append and merge read it with getJSONObject, which throws when the
	 * key is absent.
	 */
	public static JSONObject create(PixPatientId[] pixPatientIds, String oriPid, String oriDom) {
		JSONArray xdsPids = new JSONArray();
		for (int i = 0; i < pixPatientIds.length; i++) {
			JSONObject pid = new JSONObject();
			pid.put(SpoolInfo.XdsPid, pixPatientIds[i].getId());
			pid.put(SpoolInfo.XdsDom, pixPatientIds[i].getDomain().getId());
			xdsPids.put(pid);
		}
		JSONObject pat = new JSONObject();
		pat.put(SpoolInfo.XdsPids, xdsPids);
		pat.put(SpoolInfo.OriPid, oriPid);
		pat.put(SpoolInfo.OriDom, oriDom);
		
		JSONObject info = new JSONObject();
		info.put(SpoolInfo.Pat, pat);
		info.put(SpoolInfo.Dat, new JSONObject());
		info.put(SpoolInfo.Sta, SpoolStatus.Spool);
		return info;
	}
	
	/**
	 * Replaces any earlier dcm block rather than merging into it.
	 */
	public static void setDcm(JSONObject info, 
			String calledAET, String serverHost, int serverPort, String callingAET) {
		JSONObject dcm = new JSONObject();
		dcm.put(SpoolInfo.CalledAET, calledAET);
		dcm.put(SpoolInfo.ServerHost, serverHost);
		dcm.put(SpoolInfo.ServerPort, serverPort);
		dcm.put(SpoolInfo.CallingAET, callingAET);
		info.put(Dcm, dcm);
	}
	
	/**
	 * The first AET is the source and the rest are destinations, so [A, B, C] gives srcAET A and
	 * dstAETs [B, C]. An empty list throws IndexOutOfBoundsException from get(0).
	 */
	public static void setFwd(JSONObject info, List<String> aets) {
		JSONObject dcm = new JSONObject();
		dcm.put(SpoolInfo.SourceAET, aets.get(0));
		JSONArray dsts = new JSONArray();
		for (int i = 1; i < aets.size(); i++) {
			dsts.put(aets.get(i));
		}
		dcm.put(SpoolInfo.DestAETs, dsts);
		info.put(Fwd, dcm);		
	}
	
	/**
	 * Requires dat to be present. Missing study and series levels are created on demand, and a
	 * repeated instance UID overwrites its earlier class UID.
	 */
	public static void append(JSONObject info, String styUid, String serUid, String insUid, String clsUid) {
		JSONObject dat = info.getJSONObject(SpoolInfo.Dat);
		JSONObject sty = dat.optJSONObject(styUid);
		if (sty == null) {
			dat.put(styUid, sty = new JSONObject());
		}
		JSONObject ser = sty.optJSONObject(serUid);
		if (ser == null) {
			sty.put(serUid, ser = new JSONObject());
		}

		ser.put(insUid, clsUid);
	}
	
	public static void setError(JSONObject info, int status, 
									String reason, String insUid) {
		setError(info, status, reason, new String[] { insUid });
	}	

	public static void setError(JSONObject info, int status, 
			String reason, String[] insUids) {
		setStatus(info, SpoolStatus.Error, status, reason, insUids);
	}
	
	public static void setFailed(JSONObject info, int status, 
			String reason, String[] insUids) {
		setStatus(info, SpoolStatus.Failed, status, reason, insUids);
	}
	
	/**
	 * sta, ecd and rea are overwritten on each call. ext builds up across calls as instance UID
	 * mapped to reason, and a later reason replaces an earlier one for the same UID. An empty
	 * array still leaves an empty ext in place.
	 */
	public static void setStatus(JSONObject info, SpoolStatus sta, 
			int status, String reason, String[] insUids) {
		info.put(SpoolInfo.Sta, sta);
		info.put(SpoolInfo.Ecd, status);
		info.put(SpoolInfo.Rea, reason);	
		
		JSONObject ext = info.optJSONObject(SpoolInfo.Ext);
		if (ext == null) {
			info.put(SpoolInfo.Ext, ext = new JSONObject());
		}
		for (int i = 0; i < insUids.length; i++) {
			ext.put(insUids[i], reason);	
		}		
	}	

	public static void success(JSONObject info) {
		info.put(SpoolInfo.Sta, SpoolStatus.Success);
	}
	
	/**
	 * The threshold comparison is delegated to SpoolStatus.isEqualHigher. A record without sta
	 * passes null to fromString.
	 */
	public static boolean isFailed(JSONObject info) {
		SpoolStatus status = SpoolStatus.fromString(info.optString(Sta, null));
		if (SpoolStatus.Failed.isEqualHigher(status)) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Same as isFailed but with Severe as the threshold.
	 */
	public static boolean isCritical(JSONObject info) {
		SpoolStatus status = SpoolStatus.fromString(info.optString(Sta, null));
		if (SpoolStatus.Severe.isEqualHigher(status)) {
			return true;
		}
		return false;
	}
	
	// Merge Info
	public static void merge(JSONObject merged, JSONObject append) {
		// Merge Patient Information
		JSONObject mPat = merged.optJSONObject(Pat);
		// Patient, dcm and fwd blocks are first-wins: append's block is used only when merged has
		// none.
		if (mPat == null) {
			JSONObject aPat = append.optJSONObject(Pat);
			if (aPat != null) {
				merged.put(Pat, aPat);
			}
		}
		
		// Merge Data Information
		JSONObject mDat = merged.optJSONObject(Dat);
		if (mDat == null) {
			merged.put(Dat, mDat = new JSONObject());
		}
		// Throws JSONException if append has no dat. Every instance is re-added through append, so
		// an instance UID present in both records takes append's class UID.
		JSONObject aDat = append.getJSONObject(Dat);
		Iterator<String> styItr = aDat.keys();
		while(styItr.hasNext()) {
			String styUid = styItr.next();
			JSONObject styObj = aDat.getJSONObject(styUid);

			Iterator<String> serItr = styObj.keys();
			while(serItr.hasNext()) {
				String serUid = serItr.next();
				JSONObject serObj = styObj.getJSONObject(serUid);
		
				Iterator<String> insItr = serObj.keys();
				while(insItr.hasNext()) {
					String insUid = insItr.next();
					String clsUid = serObj.getString(insUid);
					SpoolInfo.append(merged, styUid, serUid, insUid, clsUid);
				}
			}
		}
		
		// Merge Status Information
		SpoolStatus mSta = SpoolStatus.fromString(merged.optString(Sta, null));
		// When merged has no recognised status, append's sta, rea and ret are taken as they are,
		// with ret defaulting to 0. ecd is never carried over here.
		if (mSta == null) {
			merged.put(Sta, append.optString(Sta));
			merged.put(Rea, append.optString(Rea));
			merged.put(Ret, append.optInt(Ret, 0));
		} else {
			SpoolStatus aSta = SpoolStatus.fromString(append.optString(Sta, null));
			boolean overwrite = false;
			// The ranking is Error, then Failed, then Warning, and ties keep merged's values. For
			// example, merged Warning and append Failed reaches the Failed == aSta branch and
			// overwrites, while merged Error is never overwritten.
			if (SpoolStatus.Error == mSta) {
				overwrite = false;
			} else if (SpoolStatus.Error == aSta) {
				overwrite = true;
			} else if (SpoolStatus.Failed == mSta) {
				overwrite = false;
			} else if (SpoolStatus.Failed == aSta) {
				overwrite = true;
			} else if (SpoolStatus.Warning == mSta) {
				overwrite = false;
			} else if (SpoolStatus.Warning == aSta) {
				overwrite = true;
			} else {		// Both Targets are Normal Status
				overwrite = false;
			}
			
			if (overwrite) {
				merged.put(Sta, append.optString(Sta));
				merged.put(Rea, append.optString(Rea));
				merged.put(Ret, append.optInt(Ret, 0));
			}
		}
		
		// Merge Extended Information
		JSONObject mExt = merged.optJSONObject(Ext);
		JSONObject aExt = append.optJSONObject(Ext);
		if (mExt == null) {
			if (aExt != null) {
				merged.put(Ext, aExt);
			}
		} else if (aExt != null) {
			// Entries with the same instance UID are replaced by append's reason.
			Iterator<String> aItr = aExt.keys();
			while(aItr.hasNext()) {
				String key = aItr.next();
				
				mExt.put(key, aExt.getString(key));
			}
		}
		
		// Merge Dicom Information
		JSONObject mDcm = merged.optJSONObject(Dcm);
		if (mDcm == null) {
			JSONObject aDcm = append.optJSONObject(Dcm);
			if (aDcm != null) {
				merged.put(Dcm, aDcm);
			}
		}
		
		// Merge Forward Information
		JSONObject mFwd = merged.optJSONObject(Fwd);
		if (mFwd == null) {
			JSONObject aFwd = append.optJSONObject(Fwd);
			if (aFwd != null) {
				merged.put(Fwd, aFwd);
			}
		}		
		
		// Merge Error Information
		JSONObject mErr = merged.optJSONObject(Err);
		JSONObject aErr = append.optJSONObject(Err);
		if (mErr == null) {
			if (aErr != null) {
				merged.put(Err, aErr);
			}
		} else if (aErr != null) {
			// Error counts are added per key, so {x:2} merged with {x:3, y:1} gives {x:5, y:1}.
			Iterator<String> aItr = aErr.keys();
			while(aItr.hasNext()) {
				String key = aItr.next();
				int aCnt = aErr.getInt(key);
				int mCnt = mErr.optInt(key, 0);
				mErr.put(key, mCnt + aCnt);
			}
		}
	}
	
	public static String getPacsPatId(JSONObject pat) {
		return pat.getString(OriPid);
	}
	
	public static String getOptPacsPatId(JSONObject pat) {
		return pat.optString(OriPid);
	}
	
	public static void replacePacsPatId(JSONObject pat, String newPacsPatId) {
		// Throws if oriPid is missing. The current id goes into oldPids unless it is already
		// listed, so repeated replacements keep a history without duplicates.
		String oldPacsPatId = pat.getString(OriPid);
		
		// Save Old ID
		JSONArray oldPids = pat.optJSONArray(OldPids);
		if (oldPids == null) {
			pat.put(OldPids, oldPids = new JSONArray());
		}
		if (!JSONUtil.contains(oldPids, oldPacsPatId)) {
			oldPids.put(oldPacsPatId);
		}
		
		// Set Origin PID Map To New ID
		pat.put(OriPid, newPacsPatId);
	}
	
	/**
	 * Reverses the layout written by create, resolving each stored domain id through
	 * PixDomain.get.
	 */
	public static PixPatientId[] getPixPatIds(JSONObject pat) {
		JSONArray xdsPids = pat.getJSONArray(XdsPids);
		
		PixPatientId[] patIds = new PixPatientId[xdsPids.length()];
		for (int i = 0; i < xdsPids.length(); i++) {
			JSONObject xdsPid = xdsPids.getJSONObject(i);
			PixPatientId patId = new PixPatientId(xdsPid.getString(XdsPid), 
										PixDomain.get(xdsPid.getString(XdsDom)));
			patIds[i] = patId;
		}
		return patIds;
	}
	
	public static String getStudyUid(JSONObject dat) {
		// Returns the first key of the data tree. An empty dat throws NoSuchElementException, and
		// with several studies the one returned depends on the object's key order.
		return dat.keys().next();
	}

	/**
	 * Throws JSONException when tim is missing and ParseException when the text does not match the
	 * shared format.
	 */
	public static Date getTaskTime(JSONObject spool) throws ParseException {
		Date date = null;
		synchronized (SpoolInfo.df) {
			date = SpoolInfo.df.parse(spool.getString(SpoolInfo.Tim));
		}
		return date;
	}
	
	/**
	 * Stamps the current time and returns that same Date to the caller.
	 */
	public static Date setTaskTime(JSONObject spool) {
		Date dateNow = new Date();
		setTaskTime(spool, dateNow);
		return dateNow;
	}
	
	public static void setTaskTime(JSONObject spool, Date date) {
		// SimpleDateFormat is not thread-safe
		String formatted;
		synchronized (SpoolInfo.df) {
			formatted = df.format(date);
		}
		spool.put(SpoolInfo.Tim, formatted);
	}
}
