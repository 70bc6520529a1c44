/*
 * Holds the int type codes for the RQP and RM node kinds, plus a table from a node's type name to
 * its code. The codes run without gaps from 801008 to 801051, inside the band from RQPDATAITEM up
 * to 100000 above it that RQPNodeFactory reports. The node classes return one of these from
 * getType(), and the factory switches on them to build instances. The name table is filled once in
 * the static initializer and is only read afterward, through getTypeByName.
 */
package com.norbevia.xqe.ast.rqp;

import java.util.HashMap;

/**
 * The codes are compile-time int constants, so they can serve as case labels in int switches such
 * as RQPNodeFactory.componentCreateNode and RQPNode.isRQPQuery.
 */
public final class RQPNodeTypeEnum {
	/**
	 * First code of the family; RQPNodeFactory returns it as its low node id, so no code may go
	 * below it. A new code needs an entry in the name table below and a case in the factory before
	 * it can be created by name.
	 */
	public static final int RQPDATAITEM = 801008;
	public static final int RQPDATAITEMREF = 801009;
	public static final int RQPDATAITEMSELFREF = 801010;
	public static final int RQPDETAILFILTERLIST = 801011;
	public static final int RQPFOOTERQUERY = 801012;
	public static final int RQPGROUPBYLIST = 801013;
	public static final int RQPJOINLIST = 801014;
	public static final int RQPNODE = 801015;
	public static final int RQPPROJECTIONLIST = 801016;
	/**
	 * RQPNode.isRQPQuery counts this code, RQPTABULARQUERY, RQPSUMMARYQUERY, RQPFOOTERQUERY,
	 * RQPFACTQUERY and RQPBRIDGETABULARQUERY as query nodes when it climbs the tree. RQPSQLQUERY,
	 * RQPZIPPERQUERY and RQPBRIDGEQUERY are not among them.
	 */
	public static final int RQPQUERY = 801017;
	public static final int RQPQUERYOPERATION = 801018;
	public static final int RQPSORTITEM = 801019;
	public static final int RQPSORTLIST = 801020;
	public static final int RQPSQLQUERY = 801021;
	public static final int RQPSUBQUERYLIST = 801022;
	public static final int RQPSUMMARYFILTERLIST = 801023;
	public static final int RQPSUMMARYQUERY = 801024;
	public static final int RQPTABULARQUERY = 801025;
	public static final int RMQUERY = 801026;
	public static final int RMSQLCALCFILTER = 801027;
	public static final int RMSQLASVIEW = 801028;
	public static final int RMMODELQUERYASVIEW = 801029;
	public static final int RMQUERYSTOREDPROCEDURE = 801030;
	public static final int RMQUERYOPERATION = 801031;
	/**
	 * RQPNode.isUnderRMQuery returns true as soon as it meets an ancestor with this code, unless
	 * it reaches a query node first.
	 */
	public static final int RMQUERYLIST = 801032;
	public static final int RMQUERYITEM = 801033;
	public static final int RMQUERYITEMLIST = 801034;
	public static final int RMEMBEDDEDFILTER = 801035;
	/**
	 * RQPNode.getOrCreateEmbeddedFilterList looks for direct children with this code, one per
	 * query subject, before it builds a new one.
	 */
	public static final int RMEMBEDDEDFILTERLIST = 801036;
	public static final int RMEMBEDDEDSQLFILTER = 801037;
	public static final int RMSQLVALUELIST = 801038;
	public static final int RQPJOINPATH = 801039;
	public static final int RQPINNERJOINGROUP = 801040;
	public static final int RQPSQL = 801041;
	public static final int RQPFACTMANAGER = 801042;
	public static final int RQPTNODE = 801043;
	public static final int RQPFACTQUERY = 801044;
	public static final int RQPZIPPERQUERY = 801045;
	public static final int RQPJOININFO = 801046;
	public static final int RMQUERYITEMREF = 801047;
	public static final int RQPPREPLAN = 801048;
	public static final int RQPQUERYREF = 801049;
	public static final int RQPBRIDGEQUERY = 801050;
	public static final int RQPBRIDGETABULARQUERY = 801051;

	/**
	 * Keys are spelled like the class names the factory builds, so "RQPTabularQuery" gives 801025.
	 * HashMap lookups are case-sensitive, and a missing key gives null.
	 */
	private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();

	static {
		// Each of the 44 constants gets exactly one entry. The entries do not follow numeric
		// order, so check the whole block when adding a type.
		NAME_TO_TYPE_MAP.put("RQPDataItem", Integer.valueOf(RQPDATAITEM));
		NAME_TO_TYPE_MAP.put("RQPDataItemRef", Integer.valueOf(RQPDATAITEMREF));
		NAME_TO_TYPE_MAP.put("RQPDataItemSelfRef", Integer.valueOf(RQPDATAITEMSELFREF));
		NAME_TO_TYPE_MAP.put("RQPDetailFilterList", Integer.valueOf(RQPDETAILFILTERLIST));
		NAME_TO_TYPE_MAP.put("RQPFooterQuery", Integer.valueOf(RQPFOOTERQUERY));
		NAME_TO_TYPE_MAP.put("RQPGroupByList", Integer.valueOf(RQPGROUPBYLIST));
		NAME_TO_TYPE_MAP.put("RQPJoinList", Integer.valueOf(RQPJOINLIST));
		NAME_TO_TYPE_MAP.put("RMQuery", Integer.valueOf(RMQUERY));
		NAME_TO_TYPE_MAP.put("RMQueryList", Integer.valueOf(RMQUERYLIST));
		NAME_TO_TYPE_MAP.put("RMSqlAsView", Integer.valueOf(RMSQLASVIEW));
		NAME_TO_TYPE_MAP.put("RMSqlCalcFilter", Integer.valueOf(RMSQLCALCFILTER));
		NAME_TO_TYPE_MAP.put("RMModelQueryAsView", Integer.valueOf(RMMODELQUERYASVIEW));
		NAME_TO_TYPE_MAP.put("RMQueryStoredProcedure", Integer.valueOf(RMQUERYSTOREDPROCEDURE));
		NAME_TO_TYPE_MAP.put("RMQueryOperation", Integer.valueOf(RMQUERYOPERATION));
		NAME_TO_TYPE_MAP.put("RMEmbeddedFilterList", Integer.valueOf(RMEMBEDDEDFILTERLIST));
		NAME_TO_TYPE_MAP.put("RMEmbeddedFilter", Integer.valueOf(RMEMBEDDEDFILTER));
		NAME_TO_TYPE_MAP.put("RMEmbeddedSqlFilter", Integer.valueOf(RMEMBEDDEDSQLFILTER));
		NAME_TO_TYPE_MAP.put("RMSqlValueList", Integer.valueOf(RMSQLVALUELIST));
		NAME_TO_TYPE_MAP.put("RMQueryItemList", Integer.valueOf(RMQUERYITEMLIST));
		NAME_TO_TYPE_MAP.put("RMQueryItem", Integer.valueOf(RMQUERYITEM));
		NAME_TO_TYPE_MAP.put("RQPNode", Integer.valueOf(RQPNODE));
		NAME_TO_TYPE_MAP.put("RQPProjectionList", Integer.valueOf(RQPPROJECTIONLIST));
		NAME_TO_TYPE_MAP.put("RQPQuery", Integer.valueOf(RQPQUERY));
		NAME_TO_TYPE_MAP.put("RQPQueryOperation", Integer.valueOf(RQPQUERYOPERATION));
		NAME_TO_TYPE_MAP.put("RQPSortItem", Integer.valueOf(RQPSORTITEM));
		NAME_TO_TYPE_MAP.put("RQPSortList", Integer.valueOf(RQPSORTLIST));
		NAME_TO_TYPE_MAP.put("RQPSQLQuery", Integer.valueOf(RQPSQLQUERY));
		NAME_TO_TYPE_MAP.put("RQPSubqueryList", Integer.valueOf(RQPSUBQUERYLIST));
		NAME_TO_TYPE_MAP.put("RQPSummaryFilterList", Integer.valueOf(RQPSUMMARYFILTERLIST));
		NAME_TO_TYPE_MAP.put("RQPSummaryQuery", Integer.valueOf(RQPSUMMARYQUERY));
		NAME_TO_TYPE_MAP.put("RQPTabularQuery", Integer.valueOf(RQPTABULARQUERY));
		NAME_TO_TYPE_MAP.put("RQPJoinPath", Integer.valueOf(RQPJOINPATH));
		NAME_TO_TYPE_MAP.put("RQPInnerJoinGroup", Integer.valueOf(RQPINNERJOINGROUP));

		NAME_TO_TYPE_MAP.put("RQPSql", Integer.valueOf(RQPSQL));
		NAME_TO_TYPE_MAP.put("RQPFactManager", Integer.valueOf(RQPFACTMANAGER));
		// From here on the values are autoboxed instead of wrapped by hand; autoboxing calls
		// Integer.valueOf, so the stored Integers are the same as above.
		NAME_TO_TYPE_MAP.put("RQPTNode", RQPTNODE);
		NAME_TO_TYPE_MAP.put("RQPFactQuery", RQPFACTQUERY);
		NAME_TO_TYPE_MAP.put("RQPZipperQuery", RQPZIPPERQUERY);
		NAME_TO_TYPE_MAP.put("RQPJoinInfo", RQPJOININFO);
		NAME_TO_TYPE_MAP.put("RMQueryItemRef", RMQUERYITEMREF);
		NAME_TO_TYPE_MAP.put("RQPPrePlan", RQPPREPLAN);
		NAME_TO_TYPE_MAP.put("RQPQueryRef", RQPQUERYREF);
		NAME_TO_TYPE_MAP.put("RQPBridgeQuery", RQPBRIDGEQUERY);
		NAME_TO_TYPE_MAP.put("RQPBridgeTabularQuery", RQPBRIDGETABULARQUERY);
	}

	/**
	 * Returns null for an unknown name, and for null, since HashMap allows a null key; that is why
	 * the result is Integer and not int. Unboxing it without a null check would throw
	 * NullPointerException. For example, "RQPSql" gives 801041.
	 */
	public static Integer getTypeByName(String name) {
		return NAME_TO_TYPE_MAP.get(name);
	}
}
