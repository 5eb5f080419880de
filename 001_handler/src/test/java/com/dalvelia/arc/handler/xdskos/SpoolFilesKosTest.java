/*
 * Checks that a failed task file's name, made by SpoolFilesKos, is read back by
 * SpoolFiles.parseRuleName, SpoolFilesKos.parseProcessing and the rule filter. The rules KOS_A and
 * KOS have one common name as a prefix of the other, and the file must match only its own rule.
 */
package com.dalvelia.arc.handler.xdskos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.common.SpoolFiles;
import com.dalvelia.arc.handler.config.arc.ArcHandlerExtension;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A failed task file goes to a retry folder and back into the KOS creation folder under its name,
 * so every reader of spool file names must read it.
 */
class SpoolFilesKosTest
{
    @TempDir
    File dir;

    /**
     * A rule that carries only the common name that spool file names use.
     */
    static ArcHandlerExtension rule(String name)
    {
        ArcHandlerExtension rule = new ArcHandlerExtension();
        rule.setCommonName(name);
        return rule;
    }

    @Test
    void failedFileNameIsReadBackByEveryReader() throws Exception
    {
        File failed = SpoolFilesKos.createFileFailed(dir, "NOEBIS", rule("KOS_A"), "1.2.3");
        assertTrue(failed.createNewFile());

        assertEquals("KOS_A", SpoolFiles.parseRuleName("NOEBIS", failed));
        assertEquals("1.2.3", SpoolFilesKos.parseProcessing("NOEBIS", rule("KOS_A"), failed).styUid);

        FilenameFilter filter = SpoolFilesKos.createRuleFilter("NOEBIS", rule("KOS_A"));
        assertTrue(filter.accept(dir, failed.getName()));
        assertFalse(SpoolFilesKos.createRuleFilter("NOEBIS", rule("KOS")).accept(dir, failed.getName()));
        assertNull(SpoolFilesKos.parseProcessing("NOEBIS", rule("KOS"), failed));

        // A second failed file for the same rule and study gets a different name.
        File second = SpoolFilesKos.createFileFailed(dir, "NOEBIS", rule("KOS_A"), "1.2.3");
        assertFalse(second.equals(failed));
        // A similar hand-written name, or another prefix than NOEBIS, yields no rule name.
        assertNull(SpoolFiles.parseRuleName("NOEBIS", new File("NOEBIS_KOS_1.2.3_fail_x.json")));
        assertNull(SpoolFiles.parseRuleName("OTHER", failed));
    }
}
