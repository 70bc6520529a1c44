/*
 * Gives each query-plan operator kind a fixed integer code, from 901009 (sort) to 901023
 * (parameter mapper), and maps each operator's class-style name, such as "QEPSort", to that code.
 * Plan node classes return these codes from getType, and getTypeByName turns a name back into a
 * code. The static initializer fills the lookup table once, before any lookup can run, and after
 * that the table is only read.
 */
package com.norbevia.xqe.ast.qep;

import java.util.HashMap;

public final class QEPNodeTypeEnum {

    /**
     * The codes are consecutive, so a new operator kind takes the next unused value and also needs
     * a matching entry in the name table below.
     */
    public static final int QEPSORT = 901009;
    public static final int QEPSTORE = 901010;
    public static final int QEPSCAN = 901011;
    public static final int QEPCROSSJOIN = 901012;
    public static final int QEPNESTEDLOOPSJOIN = 901013;
    public static final int QEPMERGEJOIN = 901014;
    public static final int QEPHASHJOIN = 901015;
    public static final int QEPCOLLECT = 901016;
    public static final int QEPDISTRIBUTE = 901017;
    public static final int QEPORDERING = 901018;
    public static final int QEPORDERITEM = 901019;
    public static final int QEPGROUPBY = 901020;
    public static final int QEPHASHGROUPBY = 901021;
    public static final int QEPSTITCHJOIN = 901022;
    public static final int QEPPARAMETERMAPPER = 901023;

    private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();

    static {
        NAME_TO_TYPE_MAP.put("QEPSort", QEPNodeTypeEnum.QEPSORT);
        NAME_TO_TYPE_MAP.put("QEPStore", QEPNodeTypeEnum.QEPSTORE);
        NAME_TO_TYPE_MAP.put("QEPScan", QEPNodeTypeEnum.QEPSCAN);
        NAME_TO_TYPE_MAP.put("QEPCrossJoin", QEPNodeTypeEnum.QEPCROSSJOIN);
        NAME_TO_TYPE_MAP.put("QEPNestedLoopsJoin", QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN);
        NAME_TO_TYPE_MAP.put("QEPMergeJoin", QEPNodeTypeEnum.QEPMERGEJOIN);
        NAME_TO_TYPE_MAP.put("QEPHashJoin", QEPNodeTypeEnum.QEPHASHJOIN);

        NAME_TO_TYPE_MAP.put("QEPOrdering", QEPNodeTypeEnum.QEPORDERING);
        NAME_TO_TYPE_MAP.put("QEPOrderItem", QEPNodeTypeEnum.QEPORDERITEM);

        NAME_TO_TYPE_MAP.put("QEPGroupBy", QEPNodeTypeEnum.QEPGROUPBY);
        NAME_TO_TYPE_MAP.put("QEPHashGroupBy", QEPNodeTypeEnum.QEPHASHGROUPBY);

        NAME_TO_TYPE_MAP.put("QEPCollect", QEPNodeTypeEnum.QEPCOLLECT);
        NAME_TO_TYPE_MAP.put("QEPDistribute", QEPNodeTypeEnum.QEPDISTRIBUTE);
        NAME_TO_TYPE_MAP.put("QEPStitchJoin", QEPNodeTypeEnum.QEPSTITCHJOIN);
        NAME_TO_TYPE_MAP.put("QEPParameterMapper", QEPNodeTypeEnum.QEPPARAMETERMAPPER);
    }

    /**
     * Matching is exact and case-sensitive, and an unknown name or null returns null rather than a
     * code, so callers that unbox the result must check it first.
     */
    public static Integer getTypeByName(String name) {
        return NAME_TO_TYPE_MAP.get(name);
    }

}
