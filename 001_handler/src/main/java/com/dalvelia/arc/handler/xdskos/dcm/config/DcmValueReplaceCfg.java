package com.dalvelia.arc.handler.xdskos.dcm.config;

import com.dalvelia.thirdparty.dcm4che3.DcmUtils;

/**
 * One value replacement: "SRC:TagPath -> TGT:TagPath", where SRC and TGT each name a dataset (KOS,
 * STY for the study C-FIND result, SER for each series) and the tag path is "." separated keywords
 * or hex tags, for example "STY:StudyDescription -> KOS:StudyDescription".
 */
public class DcmValueReplaceCfg
{
    public static class Part
    {
        private final String dcmSelected;
        private final String tagPath;
        private final int[] tags;

        Part(String cfg)
        {
            int i = cfg.indexOf(':');
            if (i <= 0) throw new IllegalArgumentException("Expected <KOS|STY|SER>:<tag path> but was: '" + cfg + "'");
            this.dcmSelected = cfg.substring(0, i).trim().toUpperCase();
            this.tagPath = cfg.substring(i + 1).trim();
            this.tags = DcmUtils.parseTagPath(tagPath);
        }

        public String getDcmSelected() { return dcmSelected; }

        public int[] getTags() { return tags; }

        @Override
        public String toString() { return dcmSelected + ":" + tagPath; }
    }

    private final Part source;
    private final Part target;

    public DcmValueReplaceCfg(String cfg)
    {
        int i = cfg.indexOf("->");
        if (i < 0) throw new IllegalArgumentException("Expected <source> -> <target> but was: '" + cfg + "'");
        this.source = new Part(cfg.substring(0, i));
        this.target = new Part(cfg.substring(i + 2));
    }

    public Part getSource() { return source; }

    public Part getTarget() { return target; }

    @Override
    public String toString() { return "DcmValueReplaceCfg[" + source + " -> " + target + "]"; }
}
