package com.dalvelia.arc.handler.xdskos;

/**
 * Helpers over the settings of a KOS rule.
 */
public class KosInfoSourceUtil
{
    /**
     * The first modality of the rule's priority list that the study has; without a match (or
     * without a list) the first of the given modalities. Null when none are given.
     */
    public static String getHighestPriorityModality(String[] modalities, IKosInfoSource rule)
    {
        if ((modalities == null) || (modalities.length == 0)) return null;

        String[] priorities = rule.getKosModalityPriority();
        if (priorities != null)
        {
            for (String priority : priorities)
            {
                for (String modality : modalities)
                {
                    if (priority.equalsIgnoreCase(modality)) return modality;
                }
            }
        }
        return modalities[0];
    }
}
