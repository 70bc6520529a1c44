package com.norbevia.xqe.query.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Every subclass is typed SUBQUERY, so NagCollector always adds it and may cast it back to this
 * class.
 */
public class NagSubquery extends Nag{

	//
	// Properties
	//
	public enum NagSubqueryType
	{
	 DMR,            // data comes from Dimensionally Modeled Relational (Dynamic Query Mode)
	 PARAMETERMAP,   // queryitem with source from parameter map
	 XTabRel,        // Cross Tab Report using Relational Source
	 FJO;			 // filter and join optimization
	}
	private NagSubqueryType subqueryType;
	
	private String reportQuery; 	// Top query in which this Nag was found
	private String actualQuery; 	// Actual query this Nag belongs. It can be same as reportQuery also
	
	private String norbeviaSQL;
	
	private List<String> nativeSQLs;
	
	public static final String NEWLINE = "\n";

	
	//
	// Constructors
	//
	public NagSubquery() {
		// Leaves the subquery type null until setNagSubQueryType is called; canSQLBeLogged is
		// false meanwhile.
		super(NagType.SUBQUERY);
	}

	public NagSubquery(NagSubqueryType subqueryType) {
		super(NagType.SUBQUERY);
		this.subqueryType = subqueryType;
	}
	
	public void setNagSubQueryType(NagSubqueryType subqueryType) {
		this.subqueryType = subqueryType;
	}

	//
	// Public methods
	//
	
	public NagSubqueryType getNagSubQueryType() {
		return this.subqueryType;
	}
	
	public void setActualQueryName(String actualQuery) {
		this.actualQuery = actualQuery;
	}

	public String getActualQueryName() {
		return this.actualQuery;
	}
	
	public void setReportQueryName(String reportQuery) {
		this.reportQuery = reportQuery;
	}

	public String getReportQueryName() {
		return this.reportQuery;
	}
	
	public void setNorbeviaSQL(String norbeviaSQL) {
		this.norbeviaSQL = norbeviaSQL;
	}
	
	public String getNorbeviaSQL() {
		return this.norbeviaSQL;
	}
	
	public void addNativeSQL(String nativeSQL) {
		// The list is created lazily, so getNativeSQLs returns null until the first add.
		if (nativeSQLs == null) {
			nativeSQLs = new ArrayList<String>();
		}
		
		nativeSQLs.add(nativeSQL);
	}
	
	public List<String> getNativeSQLs(){
		return this.nativeSQLs;
	}
	
	/**
	 * Joins statements with a blank line between them, e.g. "A" and "B" give "A\n\nB"; returns an
	 * empty string when none were added.
	 */
	public String getNativeSQL() {
		StringBuilder allNativeSQLs = new StringBuilder();
		
		if (nativeSQLs != null) {
			for (int i=0;i<nativeSQLs.size();i++) {
				if (i > 0) {
					allNativeSQLs.append(NEWLINE);
					allNativeSQLs.append(NEWLINE);
				}
				
				String nativeSQL = nativeSQLs.get(i);
				allNativeSQLs.append(nativeSQL);
			}

		}
		return allNativeSQLs.toString();
	}
	
	public boolean canSQLBeLogged() {
		// PARAMETERMAP and a null type are the cases that yield false.
		return getNagSubQueryType() == NagSubqueryType.DMR || getNagSubQueryType() == NagSubqueryType.XTabRel || getNagSubQueryType() == NagSubqueryType.FJO;
	}
}
