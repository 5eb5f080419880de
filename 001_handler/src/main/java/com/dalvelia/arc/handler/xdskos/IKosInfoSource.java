/*
 * Declares a read-only settings source that code building KOS documents queries for directories,
 * document metadata, length limits, code-appending switches, cache-sync timing, cleaner filter
 * trees and nested lookup maps. Implementations supply every value, and the interface itself holds
 * no state and requires no call order. The nested XDSFlag pairs a name and slot name with a value
 * array that is kept sorted whenever it is set.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.utils.tree.SimpleTreeNode;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

public interface IKosInfoSource
{
  
  /**
   * The doCreate flag is passed through to the implementation, and callers must handle the
   * IOException that resolving the directory may raise.
   */
  public File getKOSCreationDirectoryPath(boolean doCreate) throws IOException;
  public boolean getFailOnStoreError();
  public KosAEExtension.PixFailureBehaviour getPixFailureBehaviour();
  public String getKosTitle();
  public String getKosDescription();
  public String getKosAuthor();
  public String getKosAuthorInstitution();
  public String getKosDocClass();
  public String getKosDocType();
  public String getKosDocFunction(); 
  public String getKosDocConfidentiality();
  public String getKosDocFacility();
  public String getKosAssigningAuthorityAccessionNumber();
  public boolean isKosAssigningAuthorityAccessionNumberOverride();
  public String[] getKosReferencedIds();
  public String getKosInfoQueryPolicy();
  public XDSFlag[] getKosXDSFlags();
  
  public String getUseKosRetrieveAET();
  public String getUseKosRetrieveLocUid();
  public KosAEExtension.MergingRule getKosMergingRule();
  public boolean isKosAppendAPPCCodes();
  public String getKosXDSSourceId();
  public String getKosAuthorRole();
  public String getKosObserverName();
  public String getKosLanguageCode();
  public boolean isKosElgaTitle();
  public String[] getKosModalityPriority();
  public Map<String, String> getKosFucoMapping();
  public boolean isKosAppendAcquisitionModalities();
  public boolean isKosAppendAnatomicRegions();
  public boolean isKosAppendStudyInstanceUID();
  public String getKosXDSDocumentUniqueIdOID();
  public EventCode[] getKosXDSEventCodes();
  /**
   * The three nested levels are indexed outer key, then middle key, then inner key to reach a
   * single string value.
   */
  public Map<String, Map<String, Map<String, String>>> getMultiMaps();
  public String[] getKosAppendAPPCCodeSchemeFilter();
  public boolean isKosLegacyQuery();
  public String getKosElgaTitleDelimiter();
  public boolean isKosAllowMultipleRefIdEntries();
  public String[] getKosAttributesCoercers();
  public boolean isKosDoCacheSync();
  public String getKosDoCacheSyncMoveAET();
  /**
   * The grace time is a long count of milliseconds, unlike the int retry step that follows.
   */
  public long getKosDoCacheSyncGraceTimeMillis();
  public int getKosDoCacheSyncRetryStep();
  public String[] getKosReplaceAttributes();
  public Map<String, Map<String, IHECode>> getAppcCodeMaps(); 
  public boolean isKosUseAppcCodeServer();
  public boolean isKosAllowIncompleteAppcCodes();
  public boolean isKosComplementAppcCodes();
  public boolean isKosEnableA2R2();
  public Map<String, Map<String, Map<String, String>>> getA2R2ValuesConfigs();
  public boolean isKosAppcLogicNew();
  public Map<String, String[]> getKosAdditionalQueryTags();
  public boolean isKosDeleteDocument();
  public boolean isKosAppcCodeServerIgnoreErrors();
  public boolean isKosAppcCodeServerQueryWithThreads();
  public boolean isKosAppendSetId();
  public String getKosSetIdEntry();
  public boolean isKosStudyPatReassignment();
  public boolean isKosStudyPatReassignmentCheckPatientIdTask();
  public String[] getKosAllowedInstitutionNamesToElga();
  /**
   * These limits are plain int counts, and how they are applied is left to the implementation.
   */
  public int getKosTitleLimit();
  public int getKosDescriptionLimit();
  public int getKosElgaTitleAppcLimit();
  public boolean isKosQuery();
  public Map<String, String[]> getKosAdditionalKosTags();
  public Map<String, String[]> getKosAppcDcmFields();
  
  public boolean isKosCleaner();
  public boolean isKosCleanerUseWhitelist();
  public boolean isKosCleanerUseBlacklist();
  /**
   * Both cleaner filters are trees whose nodes are keyed and valued by Integer.
   */
  public SimpleTreeNode<Integer, Integer> getKosCleanerWhitelist();
  public SimpleTreeNode<Integer, Integer> getKosCleanerBlacklist();

  
  /**
   * A mutable holder, since name and slotName are public fields that any caller may assign after
   * construction.
   */
  public static class XDSFlag
  {
    public String name;
    public String slotName;
    /**
     * Kept protected so that outside callers go through setValues, which sorts, while subclasses
     * and same-package code can still assign the array unsorted.
     */
    protected String[] values;
    
    public XDSFlag(String name)
    {
      this.name = name;
    }
    
    /**
     * Sorts the given array in place and keeps that same array, so the caller's array is reordered
     * too: {"b","a"} becomes {"a","b"}. A null argument is stored without sorting.
     */
    public void setValues(String[] vals)
    {
      this.values = vals;
      if(values != null) {Arrays.sort(values);}
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller alter this flag.
     */
    public String[] getValues()
    {
      return values;
    }
    
    @Override
    public String toString()
    {
      // Yields text such as XDSFlag:[class=...|name=x|slotName=s|values=[a, b]], and prints "null"
      // when no values are set.
      return MessageFormat.format("XDSFlag:[class={0}|name={1}|slotName={2}|values={3}]",
        getClass().getName(), name, slotName, values != null ? Arrays.toString(values) : "null");
    }
    
  }

}
