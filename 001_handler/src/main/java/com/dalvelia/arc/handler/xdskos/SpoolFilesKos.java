package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Spool file names of the KOS handler. Processing, success and failed files share one naming
 * scheme, so a failed file moved back into the KOS creation folder is picked up like a fragment.
 */
public class SpoolFilesKos
{
    public static final String PartSucc = "succ";
    public static final String PartFailed = "fail";

    /**
     * A new fragment file of the study in the KOS creation folder of the AE.
     */
    public static File createProcessing(String id, KosAEExtension kosAEE, IArcHandlerInfoSource rule, String styUid, String serUid) throws IOException
    {
        if (kosAEE == null) throw new IOException("No KOS creation folder: AE without KosAEExtension");
        return SpoolFiles.createFile(kosAEE.getKOSCreationDirectoryPath(true), id, rule.getCommonName(), styUid, serUid);
    }

    /**
     * Accepts the spool files of this handler id and rule only.
     */
    public static FilenameFilter createRuleFilter(final String id, final IArcHandlerInfoSource rule)
    {
        return (dir, name) -> parseProcessing(id, rule, new File(dir, name)) != null;
    }

    /**
     * Null when the file is not a spool file of this handler id and rule.
     */
    public static SpoolFiles.Info parseProcessing(String id, IArcHandlerInfoSource rule, File file)
    {
        SpoolFiles.Info inf = SpoolFiles.parse(id, file.getName());
        return ((inf != null) && inf.rule.equals(rule.getCommonName())) ? inf : null;
    }

    public static File createFileSucc(File folder, String id, IArcHandlerInfoSource rule, String styUid)
    {
        return SpoolFiles.createFile(folder, id, rule.getCommonName(), styUid, PartSucc);
    }

    public static File createFileFailed(File folder, String id, IArcHandlerInfoSource rule, String styUid)
    {
        return SpoolFiles.createFile(folder, id, rule.getCommonName(), styUid, PartFailed);
    }
}
