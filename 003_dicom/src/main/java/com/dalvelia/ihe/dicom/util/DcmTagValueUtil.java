/*
 * Walks and edits dcm4che3 Attributes along tag paths, where a path is an int[] whose earlier
 * entries name sequences nested inside one another. DcmUtils turns text paths into int arrays, and
 * SimpleTreeNodeCreator builds a tree keyed by tag from one or more paths. The collect and remove
 * methods follow a single path through every item, or only the first item, of each sequence. The
 * whitelist and blacklist cleaners walk a whole tree against the dataset and delete tags in place.
 * The private main* routines build a small test dataset and print each operation's state before
 * and after.
 */
package com.dalvelia.ihe.dicom.util;

import com.dalvelia.thirdparty.dcm4che3.DcmUtils;
import com.dalvelia.utils.tree.SimpleTreeNode;
import com.dalvelia.utils.tree.SimpleTreeNodeCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * Holds no state: every member except the nested node class is static, so calls can be made in any
 * order.
 */
public class DcmTagValueUtil {

    /**
     * Delegates to DcmUtils; every path-taking method here reads the result by depth, with index 0
     * naming a tag of the top-level dataset.
     */
    public static int[] parseTagPath(String tagPath) {
        return DcmUtils.parseTagPath(tagPath);
    }

    /**
     * Array form used where several paths are handled at once, as the main routines do after
     * splitting text on commas.
     */
    public static int[][] parseTagPath(String[] tagPaths) {
        return DcmUtils.parseTagPath(tagPaths);
    }

    /**
     * Starts a fresh list, so the caller gets back only the items this search found.
     */
    protected static List<Attributes> collectSequencesAttributesCore(Attributes dcm, int[] tags, boolean multiple,
            int maxDepth, int depth) {
        return collectSequencesAttributesCore(new ArrayList<Attributes>(0), dcm, tags, multiple, maxDepth, depth);
    }

    /**
     * Looks up tags[depth] as a sequence in dcm. Once depth reaches maxDepth it adds that
     * sequence's items to result; above that depth it recurses into each item with depth + 1. A
     * missing or empty sequence ends the branch silently, so result may come back unchanged.
     * maxDepth must stay below tags.length, or tags[depth] is read out of range. Example: path
     * [RequestAttributesSequence, RequestedProcedureCodeSequence, CodeValue] with maxDepth 1 on
     * the test dataset yields 3 × 4 = 12 code items.
     */
    protected static List<Attributes> collectSequencesAttributesCore(List<Attributes> result, Attributes dcm, int[] tags, boolean multiple,
            int maxDepth, int depth) {
        int currentTag = tags[depth];

        Sequence foundSeq = dcm.getSequence(currentTag);
        if (foundSeq == null || foundSeq.isEmpty()) {
            // no hit or empty -> end
            return result;
        } else {
            boolean stop = false;
            // maxDepth < 0 -> follow the whole path
            if (maxDepth < 0) {
                // A negative maxDepth is replaced by the last index, so items are collected only
                // from a sequence found under the final tag of the path.
                maxDepth = tags.length - 1; // deepest allowed value
            }

            // Depth starts at 0 and grows by exactly one per call, so equality is the only stop
            // test needed while maxDepth is in range.
            if (depth == maxDepth) {
                // search ends here, because the requested depth is reached
                stop = true;
            }

            // one or more members
            for (int i = 0; i < foundSeq.size(); i++) {
                Attributes current = foundSeq.get(i);

                if (stop) {
                    result.add(current);
                } else {
                    // Every branch appends to the same result list, depth first and item by item,
                    // so the order follows the sequences' item order.
                    collectSequencesAttributesCore(result, current, tags, multiple, maxDepth, depth+1);
                }

                // With multiple false only item 0 is followed, even when it yields nothing, and
                // later items are never tried. Nested calls also stop after their first item, so
                // the list gains at most one item.
                if (!multiple) {
                    // stop the search here, because we only want the first matching occurrence
                    return result;
                }
            }

            return result;
        }
    }

    /**
     * Collects the items of the sequences found along the given tag path, down to the last tag of the path.
     *
     * @param result list the found items are added to
     * @param dcm
     * @param tags
     * @param multiple if false, only the first item of each sequence is followed
     * @return the given result list
     */
    public static List<Attributes> collectSequencesAttributes(List<Attributes> result, Attributes dcm, int[] tags, boolean multiple) {
        // maxDepth -1 selects the full path, and depth 0 starts at the top-level dataset.
        return collectSequencesAttributesCore(result, dcm, tags, multiple, -1, 0);
    }

    public static List<Attributes> collectSequencesAttributes(Attributes dcm, int[] tags, boolean multiple) {
        return collectSequencesAttributes(new ArrayList<Attributes>(0), dcm, tags, multiple);
    }

    /**
     * maxDepth counts from 0: with value k the items of the sequence named by tags[k] are
     * collected, and tags after k are ignored.
     */
    public static List<Attributes> collectSequencesAttributes(List<Attributes> result, Attributes dcm, int[] tags, boolean multiple, int maxDepth) {
        return collectSequencesAttributesCore(result, dcm, tags, multiple, maxDepth, 0);
    }

    public static List<Attributes> collectSequencesAttributes(Attributes dcm, int[] tags, boolean multiple, int maxDepth) {
        return collectSequencesAttributes(new ArrayList<Attributes>(0), dcm, tags, multiple, maxDepth);
    }

    /**
     * Returns null, not an empty map, when the input is null or empty. Otherwise each key is kept
     * as is, and all its string paths are parsed together into one int[][].
     */
    public static Map<String, int[][]> convertDcmPathsMapStringArrayToMapIntArray(Map<String, String[]> dcmTagPaths) {
        Map<String, int[][]> result = null;

        if (dcmTagPaths != null && !dcmTagPaths.isEmpty()) {
            result = new HashMap<String, int[][]>(dcmTagPaths.size());

            for (Map.Entry<String, String[]> currentEntry : dcmTagPaths.entrySet()) {
                String level = currentEntry.getKey();
                String[] tagPaths = currentEntry.getValue();

                int[][] convertedTagPaths = parseTagPath(tagPaths);
                result.put(level, convertedTagPaths);
            }
        }

        return result;
    }

    /**
     * Returns true only if some tag was actually removed. A one-entry path removes that tag from
     * dcm itself. A longer path hands the top-level sequence to the Sequence overload at depth 1,
     * which returns false if that sequence is absent or empty.
     */
    public static boolean removeDcmTag(Attributes dcm, int[] dcmTagPath) {
        boolean removed = false;

        if (dcm != null && dcmTagPath != null && dcmTagPath.length > 0) {
            if (dcmTagPath.length == 1) {
                // this is the tag itself -> remove it
                Object removedTag = dcm.remove(dcmTagPath[0]);
                if (removedTag != null) {
                    removed = true;
                }
            } else if (dcmTagPath.length > 1) {
                // not the end level -> next level needed
                Sequence seq = dcm.getSequence(dcmTagPath[0]);
                removed = removeDcmTag(seq, dcmTagPath, 1);
            }
        }

        return removed;
    }

    /**
     * currentDepth indexes dcmTagPath for the items of seq. At the last index the tag is removed
     * from every item; earlier indexes name the nested sequence to descend into. Example with the
     * three-tag code path: depth 1 fetches RequestedProcedureCodeSequence from each of the 3
     * request items, and depth 2 removes CodeValue from each of their 4 code items, 12 removals in
     * all, returning true.
     */
    public static boolean removeDcmTag(Sequence seq, int[] dcmTagPath, int currentDepth) {
        boolean removed = false;

        if (seq != null && !seq.isEmpty() && dcmTagPath != null && dcmTagPath.length > 0) {
            // A depth at or past the path length cannot name a tag, so the call fails at once
            // instead of reading out of range.
            if (currentDepth >= dcmTagPath.length) {
                throw new IllegalArgumentException("Given Tag-Path-Depth '" + currentDepth + "' exceeds actual Tag-Path-Length '" + dcmTagPath.length + "'");
            }

            // we are on a sequence
            if (currentDepth + 1 == dcmTagPath.length) {
                // this is the tag itself -> remove it

                for (Attributes child : seq) {
                    // Every item is visited, not only the first, so all occurrences of the tag at
                    // this level are removed.
                    Object removedTag = child.remove(dcmTagPath[currentDepth]);
                    if (removedTag != null) {
                        removed = true;
                    }
                }
            } else if (currentDepth + 1 < dcmTagPath.length) {
                // not the end level -> next level needed (sub sequences)

                for (Attributes child : seq) {
                    Sequence childSeq = child.getSequence(dcmTagPath[currentDepth]);
                    // The recursive call sits before || so it runs for every child even after
                    // removed is already true; swapping the operands would skip the remaining
                    // children.
                    removed = removeDcmTag(childSeq, dcmTagPath, currentDepth + 1) || removed;
                }
            }
        }

        return removed;
    }

    /**
     * Parses the text path and hands it to SimpleTreeNodeCreator; the returned tree is the kind of
     * value the clean methods below walk.
     */
    public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(String dcmTagPath) {
        int[] dcmTagPathInt = parseTagPath(dcmTagPath);
        return SimpleTreeNodeCreator.createFromPath(dcmTagPathInt);
    }

    /**
     * Several text paths go into one tree, the form that the whitelist and blacklist cleaners
     * take.
     */
    public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(String[] dcmTagPaths) {
        int[][] dcmTagPathsInt = parseTagPath(dcmTagPaths);
        return SimpleTreeNodeCreator.createFromPath(dcmTagPathsInt);
    }

    /**
     * The int variants skip parsing, for callers that already hold parsed paths.
     */
    public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(int[] dcmTagPath) {
        return SimpleTreeNodeCreator.createFromPath(dcmTagPath);
    }

    public static SimpleTreeNode<Integer, Integer> createDcmTagPathTree(int[][] dcmTagPaths) {
        return SimpleTreeNodeCreator.createFromPath(dcmTagPaths);
    }

    /**
     * Debug dump to standard output that changes nothing; this overload starts at depth 0.
     */
    public static void iterateDcm(Attributes dcm) { iterateDcm(dcm, 0); }
    /**
     * Prints one line per tag as [keyword]: value, indented depth + 1 spaces. For a sequence value
     * it prints "Sequence" and then recurses into each item one level deeper. keywordOf is given a
     * null private creator, so only standard keywords are looked up. An item with no tags prints
     * "Empty".
     */
    public static void iterateDcm(Attributes dcm, int depth) {
        int[] containingTags = dcm.tags();
        if (containingTags == null || containingTags.length == 0) {
            System.out.println("Empty");
        } else {
            String indent = " ";
            for (int i = 0; i < depth; i++) {
                indent = indent + " ";
            }

            for (int currentTag : containingTags) {
                Object tagValue = dcm.getValue(currentTag);
                if (tagValue instanceof Sequence) {
                    System.out.println(indent + "[" + ElementDictionary.keywordOf(currentTag, null) + "]: " + "Sequence");
                    Sequence sequence = (Sequence) tagValue;
                    for (Attributes currentChild : sequence) {
                        iterateDcm(currentChild, depth + 1);
                    }
                } else {
                    System.out.println(indent + "[" + ElementDictionary.keywordOf(currentTag, null) + "]: " + tagValue);
                }
            }
        }
    }

    /**
     * Keeps only the tags reachable in the whitelist tree and removes the rest in place, logging
     * each decision to standard output. The root node stands for the top-level dataset: its
     * children are the allowed top-level tags.
     */
    public static void cleanDcmWhitelist(Attributes dcm, SimpleTreeNode<Integer, Integer> whiteList) { cleanDcmWhitelist(dcm, whiteList, 0); }
    /**
     * At each level a tag survives only if whiteListEntry has a child with its number. A leaf
     * child keeps the tag with all its nested content. A non-leaf child over a sequence filters
     * each item against that child's own children, and a non-leaf child over a plain value keeps
     * the value as is. Example: if the root has child RequestAttributesSequence with leaves
     * RequestedProcedureCodeSequence and StudyInstanceUID, nothing in the test dataset is removed.
     */
    protected static void cleanDcmWhitelist(Attributes dcm, SimpleTreeNode<Integer, Integer> whiteListEntry, int depth) {
        int[] containingTags = dcm.tags();
        if (containingTags == null || containingTags.length == 0) {
            System.out.println("Empty");
        } else {
            String indent = " ";
            for (int i = 0; i < depth; i++) {
                indent = indent + " ";
            }

            for (int currentTag : containingTags) {
                String currentTagName = ElementDictionary.keywordOf(currentTag, null);
                System.out.println(indent + "Current Tag: [" + currentTag + "]-[" + currentTagName + "]");

                // The lookup is by tag number only, so the same tag is judged differently at each
                // depth, depending on the node reached.
                SimpleTreeNode<Integer, Integer> whitelisted = whiteListEntry.getChild(currentTag);

                // tag found
                if (whitelisted != null) {
                    if (!whitelisted.isLeaf()) {
                        System.out.println(indent + "IsNoLeaf");

                        // tag contains something -> search (sequence? -> attributes -> searchAttributes)
                        Object tagValue = dcm.getValue(currentTag);
                        if (tagValue instanceof Sequence) {
                            System.out.println(indent + "Is Sequence");

                            System.out.println(indent + "[" + currentTagName + "]: " + "Sequence");
                            Sequence sequence = (Sequence) tagValue;
                            for (Attributes currentChild : sequence) {
                                cleanDcmWhitelist(currentChild, whitelisted, depth + 1);
                            }
                        } else {
                            System.out.println(indent + "Is not a Sequence");

                            System.out.println(indent + "[" + currentTagName + "]: " + tagValue);
                            // nothing todo
                        }
                    } else {
                        System.out.println(indent + "IsLeaf");
                        // tag is leaf -> nothing more to be checked -> keep it
                    }
                } else {
                    // tag not found -> delete it
                    System.out.println(indent + "REMOVE: " + currentTagName);
                    // A tag missing from this level of the tree is removed even when it holds a
                    // sequence. A whitelisted tag deeper down is therefore lost unless every
                    // sequence on its path is whitelisted too.
                    dcm.remove(currentTag);
                }
            }
        }
    }

    /**
     * Removes the tags named by the blacklist tree's leaves and leaves everything else; logs
     * progress to standard output.
     */
    public static void cleanDcmBlacklist(Attributes dcm, SimpleTreeNode<Integer, Integer> blacklist) { cleanDcmBlacklist(dcm, blacklist, 0); }
    /**
     * A leaf blacklistEntry removes its own key from dcm. Otherwise each child is handled at this
     * level: a leaf child removes its tag from dcm, and a non-leaf child descends into every item
     * of the sequence with that tag. Recursive calls only ever receive non-leaf nodes, so the leaf
     * branch runs only when the initial call gets a leaf.
     */
    protected static void cleanDcmBlacklist(Attributes dcm, SimpleTreeNode<Integer, Integer> blacklistEntry, int depth) {
        System.out.println("cleanDcmBlacklist: " + blacklistEntry.getKey());
        if (blacklistEntry.isLeaf()) {
            // leaf -> remove the tag on this level
            int tag = blacklistEntry.getKey();
            // Here the node's own key is treated as a tag of dcm itself.
            dcm.remove(tag);
        } else {
            // tag contains something -> search (sequence? -> attributes -> searchAttributes)
            Map<Integer, SimpleTreeNode<Integer, Integer>> blacklistedChildren = blacklistEntry.getChildren();
            if (blacklistedChildren == null || blacklistedChildren.isEmpty()) {
                // there should be no case that there are no children
                //  -> this situation should have been covered by the "leaf" condition before

                // nothing to do here
            } else {
                for (SimpleTreeNode<Integer, Integer> currentBlacklistChild : blacklistedChildren.values()) {
                    int currentTag = currentBlacklistChild.getKey();
                    System.out.println("cleanDcmBlacklist-child: " + currentTag);

                    if (currentBlacklistChild.isLeaf()) {
                        // only deleting without further search

                        dcm.remove(currentTag);
                    } else {
                        // Intermediate nodes are looked up as sequences; a missing or empty one
                        // means nothing below it exists, so the branch is skipped.
                        Sequence sequence = dcm.getSequence(currentTag);

                        if (sequence == null || sequence.isEmpty()) {
                            // tag doesn't exist on this level -> no further search needed

                            // nothing to do here
                        } else {
                            // is a sequence with member attributes
                            // -> recursive search
                            for (Attributes currentSeqEntry : sequence) {
                                // Each item is cleaned against the same child node, so removal
                                // reaches every occurrence. Example: the chain
                                // RequestAttributesSequence → RequestedProcedureCodeSequence →
                                // leaves CodeValue and CodingSchemeDesignator leaves each of the
                                // test dataset's 12 code items with only CodeMeaning.
                                cleanDcmBlacklist(currentSeqEntry, currentBlacklistChild, depth + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tree node with a String key and value; the one-argument constructor uses the same text for
     * both.
     */
    public static class SimpleDcmTagPathNode extends SimpleTreeNode<String, String> {
        public SimpleDcmTagPathNode(String keyValue) {
            super(keyValue, keyValue);
        }

        public SimpleDcmTagPathNode(String key, String value) {
            super(key, value);
        }
    }

    /**
     * Runs the blacklist demonstration.
     */
    public static void main(String[] args) {
        mainCleanDcmBlacklist(args);
    }


    private static void mainCollectSequences(String[] args) {
        Attributes dcm = mainCreateTestDcm();

        String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue";
        System.out.println("Config: '" + config + "'");

        // split(",") turns a single path into a one-element array, so the same loop handles one
        // path or many.
        String[] tagPaths = config.split(",");
        System.out.println(Arrays.toString(tagPaths));
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        // Arrays.toString on an int[][] prints only the inner arrays' identity strings, which is
        // why each path is printed again element by element.
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));

        List<Attributes> result = new ArrayList<Attributes>();
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
            // current.length - 2 stops one level above the last tag. CodeValue holds a string, so
            // the deepest sequence is RequestedProcedureCodeSequence, and its 12 items are
            // printed.
            collectSequencesAttributes(result, dcm, current, true, current.length-2);
        }

        for (Attributes current : result) {
            System.out.println(current);
        }


    }

    private static void mainRemoveTags(String[] args) {
        Attributes dcm = mainCreateTestDcm();

        String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue";
        System.out.println("Config: '" + config + "'");

        String[] tagPaths = config.split(",");
        System.out.println(Arrays.toString(tagPaths));
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
        }

        System.out.println("Before remove:");
        // Integer.MAX_VALUE as the limit keeps nested items from being cut from the dump; 500
        // bounds the width of each line.
        System.out.println(dcm.toString(Integer.MAX_VALUE, 500));

        for (int[] current : parsedTagPaths) {
            System.out.println("remove tag: " + Arrays.toString(current));
            // For the three-tag path this strips CodeValue from all 12 code items and prints true;
            // running it again on the same dataset would print false.
            boolean removed = DcmTagValueUtil.removeDcmTag(dcm, current);
            System.out.println("removed: " + removed);
        }

        System.out.println("After remove:");
        System.out.println(dcm.toString(Integer.MAX_VALUE, 500));

    }

    private static void mainParseTagPath(String[] args) {
        String config = "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.Modality";
        System.out.println("Config: '" + config + "'");

        String[] tagPaths = config.split(",");
        // Parsing only, with no dataset involved; it shows the tag numbers a three-part keyword
        // path turns into.
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
        }
    }

    /**
     * Builds one RequestAttributesSequence of 3 items. Each holds StudyInstanceUID "STDYUID_i" and
     * a RequestedProcedureCodeSequence of 4 items with CodeValue, CodeMeaning and
     * CodingSchemeDesignator suffixed "_i_x", 12 code items in all.
     */
    private static Attributes mainCreateTestDcm() {
        Attributes dcm = new Attributes();
        Sequence rqAttrSeq = dcm.newSequence(Tag.RequestAttributesSequence, 0);
        for (int i = 0; i < 3; i++) {
            Attributes rqAttrSeqAttrs = new Attributes();
            // vrOf supplies the dictionary VR for the tag, so each value is stored with its
            // standard type.
            rqAttrSeqAttrs.setString(Tag.StudyInstanceUID, ElementDictionary.vrOf(Tag.StudyInstanceUID, null), "STDYUID_" + i);
            // The item is added before its nested sequence is filled; it is the same object, so
            // the later additions still appear in the dataset.
            rqAttrSeq.add(rqAttrSeqAttrs);

            Sequence rqProcCodeSeq = rqAttrSeqAttrs.newSequence(Tag.RequestedProcedureCodeSequence, 0);
            for (int x = 0; x < 4; x++) {
                Attributes rqProcCodeSeqAttrs = new Attributes();
                rqProcCodeSeqAttrs.setString(Tag.CodeValue, ElementDictionary.vrOf(Tag.CodeValue, null), "CodeValue_" + i + "_"+ x);
                rqProcCodeSeqAttrs.setString(Tag.CodeMeaning, ElementDictionary.vrOf(Tag.CodeMeaning, null), "CodeMeaning_"+ i + "_"+ x);
                rqProcCodeSeqAttrs.setString(Tag.CodingSchemeDesignator, ElementDictionary.vrOf(Tag.CodingSchemeDesignator, null), "CodingSchemeDesignator_"+ i + "_"+ x);
                rqProcCodeSeq.add(rqProcCodeSeqAttrs);
            }
        }

        return dcm;
    }

    private static void mainIterate(String[] args) {
        Attributes dcm = mainCreateTestDcm();

        String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue";
        System.out.println("Config: '" + config + "'");

        String[] tagPaths = config.split(",");
        System.out.println(Arrays.toString(tagPaths));
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
        }

        // Prints the whole test dataset; the parsed paths above are only printed and do not affect
        // the dump.
        iterateDcm(dcm);
    }

    private static void mainCreateDcmTagPathTree(String[] args) {
        // Seven paths: six share CurrentRequestedProcedureEvidenceSequence and five also share
        // ReferencedSeriesSequence, which shows how shared prefixes appear in the printed tree.
        String config = "ProcedureCodeSequence,"
                + "CurrentRequestedProcedureEvidenceSequence.StudyDescription,"
                + "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.Modality,"
                + "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.SeriesDescription,"
                + "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.SeriesNumber,"
                + "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.RequestAttributesSequence,"
                + "CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.PerformedProtocolCodeSequence";
        System.out.println("Config: '" + config + "'");

        String[] tagPaths = config.split(",");
        System.out.println(Arrays.toString(tagPaths));
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
        }

        // The string array is passed here, so the paths are parsed a second time inside
        // createDcmTagPathTree.
        SimpleTreeNode<Integer, Integer> tree = createDcmTagPathTree(tagPaths);
        System.out.println(tree);
    }

    private static void mainCleanDcmWhitelist(String[] args) {
        Attributes dcm = mainCreateTestDcm();

        // Whitelists RequestedProcedureCodeSequence and StudyInstanceUID under
        // RequestAttributesSequence, so the dumps before and after can be compared.
        String config = "RequestAttributesSequence.RequestedProcedureCodeSequence,RequestAttributesSequence.StudyInstanceUID";
        System.out.println("Config: '" + config + "'");

        String[] tagPaths = config.split(",");
        System.out.println(Arrays.toString(tagPaths));
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
        }

        SimpleTreeNode<Integer, Integer> tree = createDcmTagPathTree(parsedTagPaths);
        System.out.println(tree);


        System.out.println("Before remove:");
        System.out.println(dcm.toString(Integer.MAX_VALUE, 500));

        // Cleaning changes dcm in place, so the "After remove" dump shows the result directly.
        cleanDcmWhitelist(dcm, tree);

        System.out.println("After remove:");
        System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
    }

    private static void mainCleanDcmBlacklist(String[] args) {
        Attributes dcm = mainCreateTestDcm();

        // Blacklists CodeValue and CodingSchemeDesignator inside every requested procedure code
        // item, so only CodeMeaning remains there.
        String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue,RequestAttributesSequence.RequestedProcedureCodeSequence.CodingSchemeDesignator";
        System.out.println("Config: '" + config + "'");

        String[] tagPaths = config.split(",");
        System.out.println(Arrays.toString(tagPaths));
        int[][] parsedTagPaths = DcmTagValueUtil.parseTagPath(tagPaths);
        System.out.println("Provided Tags: " + Arrays.toString(parsedTagPaths));
        for (int[] current : parsedTagPaths) {
            System.out.println(Arrays.toString(current));
        }

        SimpleTreeNode<Integer, Integer> tree = createDcmTagPathTree(parsedTagPaths);
        System.out.println(tree);


        System.out.println("Before remove:");
        System.out.println(dcm.toString(Integer.MAX_VALUE, 500));

        // Starts at the tree root, which is not a leaf here, so the children loop rather than the
        // root-leaf branch does the work.
        cleanDcmBlacklist(dcm, tree);

        System.out.println("After remove:");
        System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
    }


}
