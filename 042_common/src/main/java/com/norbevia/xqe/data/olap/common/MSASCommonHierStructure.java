/*
 * Translates an OLEDB hierarchy structure code into the balanced and ragged flags of a
 * HierarchyRecord. The method sets both flags in place and returns nothing.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.metadata.record.HierarchyRecord;

public final class MSASCommonHierStructure
{
    private final static int MD_STRUCTURE_FULLYBALANCED = 0; // Corresponds to MDSTRUCTURE_FULLYBALANCED - Balanced, not ragged
    private final static int MD_STRUCTURE_RAGGEDBALANCED = 1;// Corresponds to MDSTRUCTURE_RAGGEDBALANCED - Both balanced and ragged
    private final static int MD_STRUCTURE_UNBALANCED = 2;    // Corresponds to MDSTRUCTURE_UNBALANCED - Ragged
    private final static int MD_STRUCTURE_NETWORK = 3;       // Corresponds to MDSTRUCTURE_NETWORK - A variable-length network

    private MSASCommonHierStructure()
    {
    }

    public static void convertHierarchyStructure(HierarchyRecord hierarchy,
            int structure)
    {
        switch (structure)
        {
        // Only an unbalanced hierarchy is ragged without being balanced; a ragged-balanced one
        // sets both flags.
        case MD_STRUCTURE_UNBALANCED:
            hierarchy.setBalanced(false);
            hierarchy.setRagged(true);
            break;
        case MD_STRUCTURE_RAGGEDBALANCED:
            hierarchy.setBalanced(true);
            hierarchy.setRagged(true);
            break;
        case MD_STRUCTURE_FULLYBALANCED:
            hierarchy.setBalanced(true);
            hierarchy.setRagged(false);
            break;
        // A network structure clears both flags.
        case MD_STRUCTURE_NETWORK:
            hierarchy.setBalanced(false);
            hierarchy.setRagged(false);
            break;
        // Any unrecognised code is treated like a fully balanced hierarchy: balanced true, ragged
        // false.
        default:
            hierarchy.setBalanced(true);
            hierarchy.setRagged(false);
            break;
        }
    }

}
