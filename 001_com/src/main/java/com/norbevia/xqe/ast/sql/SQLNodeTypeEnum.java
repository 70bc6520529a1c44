/*
 * Defines integer codes for each SQL parse-tree node kind, plus two lookups over them: one from a
 * class-style name such as "SQLCast" to its code, and one from a code to a short display name.
 * Both lookups are fixed tables built when the class loads. The first is a HashMap filled in a
 * static block; the second is a switch. Neither is the inverse of the other, and neither covers
 * every code, so callers must handle a null result from either. The class is final with a private
 * constructor and holds only static members.
 */
package com.norbevia.xqe.ast.sql;

import java.util.HashMap;

public final class SQLNodeTypeEnum {
    
    /**
     * These two values bracket the node codes. Every code declared below lies from 301003 to
     * 301097, well inside this range, and the next free value after SQLFORMAT is 301098.
     */
    public static final int SQL_NODE_START = 301003;
    public static final int SQL_NODE_END = 401003;
    
    /**
     * SQLNODE shares 301003 with SQL_NODE_START, and each later code climbs by one. Every code
     * must stay a compile-time constant whose value is unique among the case labels, because
     * getNodeTypeName switches on them and two labels with one value would not compile. That is
     * also why only SQLNODE, not SQL_NODE_START, can appear as a case.
     */
    public static final int SQLNODE = 301003;
    /**
     * SQLQUERYBLOCK has a map entry but no case in getNodeTypeName, so it resolves from a name but
     * has no display name.
     */
    public static final int SQLQUERYBLOCK = 301004;
    public static final int SQLCOLUMN = 301005;
    public static final int SQLCOLUMNSTAR = 301006;
    public static final int SQLRANGEVAR = 301007;
    public static final int SQLDISTINCT = 301008;
    public static final int SQLFILTER = 301009;
    public static final int SQLGROUPBY = 301010;
    public static final int SQLJOIN = 301011;
    public static final int SQLNATIVESQL = 301012;
    public static final int SQLNATIVESQLVALUEEXPRESSION = 301013;
    public static final int SQLPRODUCT = 301014;
    public static final int SQLPROJECT = 301015;
    public static final int SQLRELATION = 301016;
    public static final int SQLROWLIMIT = 301017;
    public static final int SQLSETOPERATOR = 301018;
    public static final int SQLSORT = 301019;
    public static final int SQLSORTKEY = 301020;
    public static final int SQLSORTKEYLIST = 301021;
    public static final int SQLWITH = 301022;
    public static final int SQLSELECT = 301023;
    public static final int SQLISNULL = 301024;
    public static final int SQLVALUEEXPRESSION = 301025;
    public static final int SQLCOMPARISON = 301026;
    public static final int SQLLOGICAL = 301027;
    public static final int SQLALIAS = 301028;
    public static final int SQLGROUPBYLIST = 301029;
    public static final int SQLVALUELIST = 301030;
    public static final int SQLLITERAL = 301031;
    public static final int SQLFID = 301032;
    public static final int SQLFUNCTION = 301033;
    public static final int SQLAGGREGATE = 301034;
    public static final int SQLSIMILAR = 301035;
    public static final int SQLMULTISETVALUECONSTRUCTOR = 301036;
    public static final int SQLDATATYPE = 301037;
    public static final int SQLTABLEFUNCTION = 301038;
    public static final int SQLTABLEVALUECONSTRUCTOR = 301039;
    public static final int SQLROWVALUECONSTRUCTOR = 301040;
    public static final int SQLWINDOW = 301041;
    public static final int SQLPARTITION = 301042;
    public static final int SQLFROMCLAUSE = 301043;
    public static final int SQLLIKE = 301044;
    public static final int SQLBETWEEN = 301045;
    public static final int SQLELEMENTREF = 301046;
    public static final int SQLCAST = 301047;
    public static final int SQLWHEN = 301048;
    public static final int SQLHAVING = 301049;
    public static final int SQLNULL = 301050;
    public static final int SQLPARAMETER = 301051;
    public static final int SQLFLATTEN = 301052;
    public static final int SQLSUMMARYFILTER = 301053;
    public static final int SQLEXISTS = 301054;
    public static final int SQLQUANTIFIER = 301055;
    public static final int SQLROLLUP = 301056;
    public static final int SQLCUBE = 301057;
    public static final int SQLGROUPINGSETS = 301058;
    public static final int SQLSUBQUERY = 301059;
    public static final int SQLTOP = 301060;
    public static final int SQLCALL = 301061;
    public static final int SQLCOMPUTEBREAK = 301062;
    public static final int SQLEXTRACT = 301063;
    public static final int SQLTRIM = 301064;
    public static final int SQLWINDOWLIST = 301065;
    public static final int SQLORDINAL = 301066;
    public static final int SQLIDENTIFIER = 301067;
    public static final int SQLOPTION = 301068;
    public static final int SQLUSER = 301069;
    public static final int SQLNULLARGUMENT = 301070;
    public static final int SQLNULLIF = 301071;
    public static final int SQLCOALESCE = 301072;
    public static final int SQLSIMPLECASE = 301073;
    public static final int SQLSEARCHEDCASE = 301074;
    public static final int SQLISDISTINCTFROM = 301075;
    public static final int SQLIN = 301076;
    public static final int SQLOVERLAPS = 301077;
    public static final int SQLARRAYVALUECONSTRUCTOR = 301078;
    public static final int SQLPERIODVALUECONSTRUCTOR = 301079;
    public static final int SQLLATERAL = 301080;
    public static final int SQLORDINALDECORATION = 301081;
    public static final int SQLXID = 301082;
    public static final int SQLINSERT = 301083;
    public static final int SQLUPDATE = 301084;
    public static final int SQLDELETE = 301085;
    public static final int SQLMERGE = 301086;
    /**
     * SQLQUERY, SQLQUERYCONTEXT and SQLDATAFLOW have neither a map entry nor a switch case, so
     * both lookups return null for them.
     */
    public static final int SQLQUERY = 301087;
    public static final int SQLQUERYCONTEXT = 301088;
    public static final int SQLDATAFLOW = 301089;
    public static final int SQLFIELDREF = 301090;
    public static final int SQLSPARQLQUERY = 301091;
    public static final int SQLTABLESAMPLE = 301092;
    public static final int SQLSET = 301093;
    public static final int SQLPARAMETERMAPPER = 301094;
    public static final int SQLPERIODPREDICATE = 301095;
    public static final int SQLFORSYSTEMTIME = 301096;
    public static final int SQLFORMAT = 301097;
    
    /**
     * Keyed by the exact, case-sensitive class-style name. Spellings vary between entries (for
     * example "SQLNativeSql" but "SQLNativeSQLValueExpression"), so callers must match each key
     * exactly as written. This class fills the map only in the static block below and never
     * changes it afterwards.
     */
    private static final HashMap<String,Integer> NAME_TO_TYPE_MAP = new HashMap<String,Integer>();
    
    static {
    	// Every declared code except SQLNODE, SQLQUERY, SQLQUERYCONTEXT and SQLDATAFLOW gets an
    	// entry. The entries are not in code order, which has no effect on a hash lookup.
    	NAME_TO_TYPE_MAP.put("SQLQueryBlock", SQLQUERYBLOCK);
    	NAME_TO_TYPE_MAP.put("SQLColumn", SQLCOLUMN);
    	NAME_TO_TYPE_MAP.put("SQLColumnStar", SQLCOLUMNSTAR);
    	NAME_TO_TYPE_MAP.put("SQLRangeVar", SQLRANGEVAR);
    	NAME_TO_TYPE_MAP.put("SQLDistinct", SQLDISTINCT);
    	NAME_TO_TYPE_MAP.put("SQLFilter", SQLFILTER);
    	NAME_TO_TYPE_MAP.put("SQLGroupBy", SQLGROUPBY);
    	NAME_TO_TYPE_MAP.put("SQLJoin", SQLJOIN);
    	NAME_TO_TYPE_MAP.put("SQLNativeSql", SQLNATIVESQL);
    	NAME_TO_TYPE_MAP.put("SQLNativeSQLValueExpression", SQLNATIVESQLVALUEEXPRESSION);
    	NAME_TO_TYPE_MAP.put("SQLProduct", SQLPRODUCT);
    	NAME_TO_TYPE_MAP.put("SQLProject", SQLPROJECT);
    	NAME_TO_TYPE_MAP.put("SQLRelation", SQLRELATION);
    	NAME_TO_TYPE_MAP.put("SQLRowLimit", SQLROWLIMIT);
    	NAME_TO_TYPE_MAP.put("SQLSetOperator", SQLSETOPERATOR);
    	NAME_TO_TYPE_MAP.put("SQLSort", SQLSORT);
    	NAME_TO_TYPE_MAP.put("SQLSortKey", SQLSORTKEY);
    	NAME_TO_TYPE_MAP.put("SQLSortKeyList", SQLSORTKEYLIST);
    	NAME_TO_TYPE_MAP.put("SQLWith", SQLWITH);
    	NAME_TO_TYPE_MAP.put("SQLSelect", SQLSELECT);
    	NAME_TO_TYPE_MAP.put("SQLIsNull", SQLISNULL);
    	NAME_TO_TYPE_MAP.put("SQLValueExpression", SQLVALUEEXPRESSION);
    	NAME_TO_TYPE_MAP.put("SQLComparison", SQLCOMPARISON);
    	NAME_TO_TYPE_MAP.put("SQLLogical", SQLLOGICAL);
    	NAME_TO_TYPE_MAP.put("SQLAlias", SQLALIAS);
    	NAME_TO_TYPE_MAP.put("SQLGroupByList", SQLGROUPBYLIST);
    	NAME_TO_TYPE_MAP.put("SQLValueList", SQLVALUELIST);
    	NAME_TO_TYPE_MAP.put("SQLLiteral", SQLLITERAL);
    	NAME_TO_TYPE_MAP.put("SQLFid", SQLFID);
    	NAME_TO_TYPE_MAP.put("SQLXid", SQLXID);
    	NAME_TO_TYPE_MAP.put("SQLFunction", SQLFUNCTION);
    	NAME_TO_TYPE_MAP.put("SQLAggregate", SQLAGGREGATE);
    	NAME_TO_TYPE_MAP.put("SQLTableFunction", SQLTABLEFUNCTION);
    	NAME_TO_TYPE_MAP.put("SQLTableValueConstructor", SQLTABLEVALUECONSTRUCTOR);
    	NAME_TO_TYPE_MAP.put("SQLRowValueConstructor", SQLROWVALUECONSTRUCTOR);
    	NAME_TO_TYPE_MAP.put("SQLWindow", SQLWINDOW);
    	NAME_TO_TYPE_MAP.put("SQLWindowList", SQLWINDOWLIST);
    	NAME_TO_TYPE_MAP.put("SQLPartition", SQLPARTITION);
    	NAME_TO_TYPE_MAP.put("SQLFromClause", SQLFROMCLAUSE);
    	NAME_TO_TYPE_MAP.put("SQLLike", SQLLIKE);
    	NAME_TO_TYPE_MAP.put("SQLBetween", SQLBETWEEN);
    	NAME_TO_TYPE_MAP.put("SQLIn", SQLIN);
    	NAME_TO_TYPE_MAP.put("SQLOverlaps", SQLOVERLAPS);    	
    	NAME_TO_TYPE_MAP.put("SQLCast", SQLCAST);
    	NAME_TO_TYPE_MAP.put("SQLWhen", SQLWHEN);
    	NAME_TO_TYPE_MAP.put("SQLHaving", SQLHAVING);
    	NAME_TO_TYPE_MAP.put("SQLNull", SQLNULL);
    	NAME_TO_TYPE_MAP.put("SQLParameter", SQLPARAMETER);
    	NAME_TO_TYPE_MAP.put("SQLFlatten", SQLFLATTEN);
    	NAME_TO_TYPE_MAP.put("SQLSummaryFilter", SQLSUMMARYFILTER);
    	NAME_TO_TYPE_MAP.put("SQLExists", SQLEXISTS);
    	NAME_TO_TYPE_MAP.put("SQLQuantifier", SQLQUANTIFIER);
    	NAME_TO_TYPE_MAP.put("SQLRollup", SQLROLLUP);
    	NAME_TO_TYPE_MAP.put("SQLCube", SQLCUBE);
    	NAME_TO_TYPE_MAP.put("SQLGroupingSets", SQLGROUPINGSETS);
    	NAME_TO_TYPE_MAP.put("SQLSubQuery", SQLSUBQUERY);
    	NAME_TO_TYPE_MAP.put("SQLTop", SQLTOP);
    	NAME_TO_TYPE_MAP.put("SQLCall", SQLCALL);
    	NAME_TO_TYPE_MAP.put("SQLComputeBreak", SQLCOMPUTEBREAK);
    	NAME_TO_TYPE_MAP.put("SQLExtract", SQLEXTRACT);
    	NAME_TO_TYPE_MAP.put("SQLTrim", SQLTRIM);
    	NAME_TO_TYPE_MAP.put("SQLOrdinal", SQLORDINAL);
    	NAME_TO_TYPE_MAP.put("SQLIdentifier", SQLIDENTIFIER);
    	NAME_TO_TYPE_MAP.put("SQLOption", SQLOPTION);
    	NAME_TO_TYPE_MAP.put("SQLUser", SQLUSER);
    	NAME_TO_TYPE_MAP.put("SQLNullArgument", SQLNULLARGUMENT);
    	NAME_TO_TYPE_MAP.put("SQLNullIf", SQLNULLIF);
    	NAME_TO_TYPE_MAP.put("SQLCoalesce", SQLCOALESCE);
    	NAME_TO_TYPE_MAP.put("SQLSimpleCase", SQLSIMPLECASE);
    	NAME_TO_TYPE_MAP.put("SQLSearchedCase", SQLSEARCHEDCASE);
    	NAME_TO_TYPE_MAP.put("SQLIsDistinctFrom", SQLISDISTINCTFROM);

    	NAME_TO_TYPE_MAP.put("SQLDataType", SQLDATATYPE);
    	NAME_TO_TYPE_MAP.put("SQLSimilar", SQLSIMILAR);
    	NAME_TO_TYPE_MAP.put("SQLElementRef", SQLELEMENTREF);
    	
    	NAME_TO_TYPE_MAP.put("SQLArrayValueConstructor", SQLARRAYVALUECONSTRUCTOR);
    	NAME_TO_TYPE_MAP.put("SQLPeriodValueConstructor", SQLPERIODVALUECONSTRUCTOR);
    	NAME_TO_TYPE_MAP.put("SQLLateral", SQLLATERAL);
    	NAME_TO_TYPE_MAP.put("SQLMultisetValueConstructor", SQLMULTISETVALUECONSTRUCTOR);
    	
    	NAME_TO_TYPE_MAP.put("SQLOrdinalDecoration", SQLORDINALDECORATION);
    	
    	NAME_TO_TYPE_MAP.put("SQLInsert", SQLINSERT);
    	NAME_TO_TYPE_MAP.put("SQLUpdate", SQLUPDATE);
    	NAME_TO_TYPE_MAP.put("SQLDelete", SQLDELETE);
    	NAME_TO_TYPE_MAP.put("SQLMerge", SQLMERGE);
    	
    	NAME_TO_TYPE_MAP.put("SQLFieldRef", SQLFIELDREF);
    	NAME_TO_TYPE_MAP.put("SQLSparqlQuery", SQLSPARQLQUERY);
    	
    	NAME_TO_TYPE_MAP.put("SQLTableSample", SQLTABLESAMPLE);
    	NAME_TO_TYPE_MAP.put("SQLSet", SQLSET);
      	NAME_TO_TYPE_MAP.put("SQLParameterMapper", SQLPARAMETERMAPPER);
    	NAME_TO_TYPE_MAP.put("SQLPeriodPredicate", SQLPERIODPREDICATE);
    	NAME_TO_TYPE_MAP.put("SQLForSystemTime", SQLFORSYSTEMTIME);
    	// A new node kind needs a put here as well as a constant. A repeated key would silently
    	// replace the earlier code rather than fail at class load.
    	NAME_TO_TYPE_MAP.put("SQLFormat", SQLFORMAT);
    }
    
    /**
     * Returns the boxed code, or null when the name has no entry. That includes a null name, since
     * no null key is ever stored. Unboxing the result straight into an int would throw
     * NullPointerException. Example: "SQLCast" gives 301047, while "sqlcast" gives null.
     */
    public static Integer getTypeByName(String name) {
    	return NAME_TO_TYPE_MAP.get(name);
    }
	
	/**
	 * Maps a code to a lower-camel display name through the switch, leaving name null when no case
	 * matches. Many codes have no case, for example SQLNULL (301050), SQLCAST and SQLLITERAL, so
	 * they yield null, as does any value outside the declared codes. Some names differ from their
	 * constant: SQLRANGEVAR gives "correlationName", SQLGROUPBY gives "group" and SQLFIELDREF
	 * gives "field". These names are not map keys, so getTypeByName(getNodeTypeName(x)) never
	 * finds a code.
	 */
	public static String getNodeTypeName(int nodeType) {
		String name = null;
		switch (nodeType) {
            // SQLNODE has a display name even though it has no map entry.
            case SQLNODE: {
                name = "sqlNode";
                break;
            }
            case SQLCOLUMN: {
                name = "column";
                break;
            }
            case SQLCOLUMNSTAR: {
                name = "columnstar";
                break;
            }
            case SQLRANGEVAR: {
                name = "correlationName";
                break;
            }
            case SQLDISTINCT: {
                name = "distinct";
                break;
            }
            case SQLFILTER: {
                name = "filter";
                break;
            }
            case SQLGROUPBY: {
                name = "group";
                break;
            }
            case SQLJOIN: {
                name = "join";
                break;
            }
            case SQLNATIVESQL: {
                name = "nativeSQL";
                break;
            }
            case SQLNATIVESQLVALUEEXPRESSION: {
                name = "nativeSQLValueExpression";
                break;
            }
            case SQLPRODUCT: {
                name = "product";
                break;
            }
            case SQLPROJECT: {
                name = "project";
                break;
            }
            case SQLRELATION: {
                name = "relation";
                break;
            }
            case SQLROWLIMIT: {
                name = "rowLimit";
                break;
            }
            case SQLSETOPERATOR: {
                name = "setOperator";
                break;
            }
            case SQLSORT: {
                name = "sort";
                break;
            }
            case SQLSORTKEY: {
                name = "sortKey";
                break;
            }
              // SQLSORTKEYLIST (301021) falls between SQLSORTKEY and SQLWITH in code order but has
              // no case, so it yields null.
              case SQLWITH: {
                name = "with";
                break;
            }
              
            // From here the cases no longer follow code order. Order inside this switch has no
            // effect, since each block breaks before the next.
            case SQLAGGREGATE: {
                name = "aggregate";
                break;
            }
              
            case SQLSIMILAR: {
                name = "similar";
                break;
            
            }
              
            case SQLDATATYPE: {
            	name = "dataType";
            	break;
            }
            case SQLPARAMETER: {
            	name = "parameter";
            	break;
            }	
            case SQLEXISTS: {
            	name = "exists";
            	break;
            }
	    	case SQLTOP: {
	    		name = "top";
	    		break;
	    	}
	    	case SQLQUANTIFIER: {
	        	name = "quantifier";
	        	break;
	    	}
	    	case SQLROLLUP: {
	        	name = "rollup";
	        	break;
	    	}
	    	case SQLCUBE: {
	        	name = "cube";
	        	break;
	    	}
	    	case SQLGROUPINGSETS: {
	        	name = "groupingsets";
	        	break;
	    	}
	    	case SQLSUBQUERY: {
	        	name = "subquery";
	        	break;
	    	}
	    	case SQLCALL: {
	    		name = "call";
	    		break;
	    	}
	    	case SQLCOMPUTEBREAK: {
	    		name = "computebreak";
	    		break;
	    	}
	    	case SQLEXTRACT: {
	    		name = "extract";
	    		break;
	    	}
	    	case SQLTRIM: {
	    		name = "trim";
	    		break;
	    	}
	    	
	    	case SQLORDINAL: {
	    		name = "ordinal";
	    		break;
	    	}
	    	
	    	case SQLIDENTIFIER: {
	    		name = "identifier";
	    		break;
	    	}
	    	case SQLOPTION: {
	    		name = "option";
	    		break;
	    	}
	    	case SQLUSER: {
	    		name = "user";
	    		break;
	    	}
	    	case SQLNULLARGUMENT: {
	    		name = "nullArgument";
	    		break;
	    	}
	    	case SQLNULLIF: {
	    		name = "nullIf";
	    		break;
	    	}
	    	case SQLCOALESCE: {
	    		name = "coalesce";
	    		break;
	    	}
	    	case SQLSIMPLECASE: {
	    		name = "simpleCase";
	    		break;
	    	}
	    	case SQLSEARCHEDCASE: {
	    		name = "searchedCase";
	    		break;
	    	}
	    	case SQLISDISTINCTFROM: {
	    		name = "isDistinctFrom";
	    		break;
	    	}
	    	// SQLXID has a display name, while SQLFID, registered beside it in the map, has none.
	    	case SQLXID: {
	    		name = "xid";
	    		break;
	    	}
	    	case SQLINSERT: {
	    		name = "insert";
	    		break;
	    	}
	    	case SQLUPDATE: {
	    		name = "update";
	    		break;
	    	}
	    	case SQLDELETE: {
	    		name = "delete";
	    		break;
	    	}
	    	case SQLMERGE: {
	    		name = "merge";
	    		break;
	    	}
	    	case SQLFIELDREF: {
	    		name = "field";
	    		break;
	    	}
	    	
	    	case SQLSPARQLQUERY: {
	    		name = "sparqlQuery";
	    		break;
	    	}
	    	case SQLTABLESAMPLE: {
	    		name = "tableSample";
	    		break;
	    	}
	    	case SQLSET: {
	    		name = "set";
	    		break;
	    	}
	    	case SQLPARAMETERMAPPER: {
	    		name = "parameterMapper";
	    		break;
	    	}
	    	case SQLFORSYSTEMTIME: {
	    		name = "forSystemTime";
	    		break;
	    	}
	    	// SQLFORMAT, the highest code, gives "sqlFormat" rather than "format".
	    	case SQLFORMAT: {
	    		name = "sqlFormat";
	    		break;
	    	}
	    }
		
		// Reached for matched and unmatched codes alike; null here means the code has no display
		// name.
		return name;
	}

	/**
	 * Private, so the class cannot be instantiated; together with final, only the static constants
	 * and lookups are usable.
	 */
	private SQLNodeTypeEnum() {

	}

}
