package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.Aggregation;
import com.ibm.cubeservices.metadata.api.Attribute;
import com.ibm.cubeservices.metadata.api.Column;
import com.ibm.cubeservices.metadata.api.CubeSlice;
import com.ibm.cubeservices.metadata.api.DataType;
import com.ibm.cubeservices.metadata.api.Hierarchy;
import com.ibm.cubeservices.metadata.api.Level;
import com.ibm.cubeservices.metadata.api.Measure;
import com.ibm.cubeservices.metadata.api.MetaObjectBase;
import com.ibm.cubeservices.metadata.api.MetadataException;
import com.ibm.cubeservices.metadata.api.SQLExpression;

import java.util.ArrayList;

/**
 * This class transforms a CubeQuery from a purely logical object into the data
 * structure that is closer to its physical representation (SQL statement).
 * The columns added in this process are the building blocks from which the generated SQL
 * is later composed. 
 */
public class QueryTransformer {

	/**
	 * Owned query that every step edits in place; the public no-argument constructor leaves it
	 * null, so the transform steps then fail with NullPointerException.
	 */
	private CubeQuery mCubeQuery ;
	/**
	 * Cap used to trim aliases; it is also the base for the shortening by three before a "_n"
	 * suffix.
	 */
	private int mMaxColNameLength ;
	
	
	/**
	 * Constructs a default query transformer instance.
	 */
	public QueryTransformer() {
	
	}
	
	
	/**
	 * Constructs query transformer instance for the given cube query object and 
	 * name generation parameters.
	 * 
	 * @param pCubeQuery		The cube query object on which to work on.
	 * @param maxNameLength		The maximum number of characters for name generated.
	 * 		
	 */
	public QueryTransformer( CubeQuery pCubeQuery , int maxNameLength  ) {
		
		mCubeQuery = pCubeQuery ;
		mMaxColNameLength = maxNameLength ;
	}

	/**
	 * Returns the cube query instance created and/or transformed by this object.
	 */
	public CubeQuery getCubeQuery() {	
		return mCubeQuery ;
	}
	
	/*
	 * Clears all columns used.
	 */
	private void ensureCleanStart() {
		
		// The steps below only append to these lists, so a second transform of the same query
		// would otherwise duplicate every column and alias.
		mCubeQuery.getGroupAttrCol().clear();
		mCubeQuery.getSelectAttrCol().clear();
		
		mCubeQuery.getSelectAttrAlias().clear();
		mCubeQuery.getMeasureAlias().clear();
	}
	
	/*
	 * Initializes the default attributes from a cube definition and
	 * a cube slice. These are the attributes under GROUP BY clause.
	 */
	void initializeGroupAttr() {
		
		CubeSlice aCubeSlice = mCubeQuery.getSlice();
		ArrayList<Attribute> groupAttrCol = mCubeQuery.getGroupAttrCol();
		
		// Walks the slice's levels in order; category 0 contributes its key attributes, 1
		// contributes nothing, 2 aborts.
		for (int lvlIdx=0;lvlIdx<aCubeSlice.getLevelCol().size();lvlIdx++) {
			Level aLevel = (Level)aCubeSlice.getLevelCol().get(lvlIdx);
			if (aLevel.getLevelCategory()==Level.REGULAR_CUBELEVEL) {
				for (int keyIdx=0;keyIdx<aLevel.getLevelKeyCol().size();keyIdx++) {
					groupAttrCol.add((Attribute)aLevel.getLevelKeyCol().get(keyIdx));
				}
			} else if (aLevel.getLevelCategory()==Level.ALL_CUBELEVEL) {
				// The ALL level adds no group-by attributes
			} else if (aLevel.getLevelCategory()==Level.ANY_CUBELEVEL) {
				// Don't care about "ANY" levels, messed up at some point if get one!
				throw new IllegalArgumentException("Found an ANY level at index:"+lvlIdx);
			}
		}	
	}


	
	/*
	 * Adds additional attribute columns for Grouping By several OLAP-specific logic sets.
	 * These are the attributes under GROUP BY clause.
	 */
	void buildGroupAttr() {
		
		// Only MQT queries get the expanded list; for other queries the list built by
		// initializeGroupAttr stays as is.
		if (mCubeQuery.isMQTQuery()) {
			
			// For each sliced level, collect the key attributes of every level of the
			// hierarchy from the top down to the sliced level. For ROLAP queries that
			// are not ROLLUP queries, the levels' default and related attributes
			// are collected as well.
	
			CubeSlice aCubeSlice = mCubeQuery.getSlice();
			ArrayList<Attribute> fullGroupAttrCol = new ArrayList<Attribute>();
			
			for (int lvlIdx=0;lvlIdx<aCubeSlice.getLevelCol().size();lvlIdx++) {
				
				Level sliceLevel = (Level)aCubeSlice.getLevelCol().get(lvlIdx);
				if (sliceLevel.getLevelCategory()==Level.REGULAR_CUBELEVEL) {
					
					// Assumes the slice holds one level per hierarchy, in the same order as the
					// cube's hierarchy list.
					Hierarchy currHier = (Hierarchy)mCubeQuery.getCube().getHierarchyCol().get(lvlIdx);
					int currIdx = 0;
					Level currLevel;
					
					// Runs from the top level of the hierarchy down to and including the sliced
					// level; if the sliced level is not in that hierarchy, get() runs past the end
					// and throws IndexOutOfBoundsException.
					do {
						currLevel = (Level)currHier.getLevelCol().get(currIdx++);
						// We may find the same attr here in several levels!
						for (int keyIdx=0;keyIdx<currLevel.getLevelKeyCol().size();keyIdx++) {
							// contains() skips duplicates, so an attribute shared by several
							// levels or hierarchies appears once, at its first position.
							if (!fullGroupAttrCol.contains((Attribute)currLevel.getLevelKeyCol().get(keyIdx))) {
								fullGroupAttrCol.add((Attribute)currLevel.getLevelKeyCol().get(keyIdx));
							}
						}
						if (mCubeQuery.isRolap() && !mCubeQuery.isRollup()) {
							// Only for ROLAP (and not ROLLUP) the default and related
							// attributes are added.
							
							if (currLevel.getDefaultAttribute()!=null) {
								if (!fullGroupAttrCol.contains(currLevel.getDefaultAttribute())) {
									fullGroupAttrCol.add(currLevel.getDefaultAttribute());
								}
							}
							for (int relIdx=0;relIdx<currLevel.getRelatedAttributeCol().size();relIdx++) {
								if (!fullGroupAttrCol.contains((Attribute)currLevel.getRelatedAttributeCol().get(relIdx))) {
									fullGroupAttrCol.add((Attribute)currLevel.getRelatedAttributeCol().get(relIdx));
								}
							}
						}
						
					} while (!sliceLevel.equals(currLevel));
				}
			}
			// Now we have it full. Replace the group attributes collected so far
			mCubeQuery.setGroupAttrCol(fullGroupAttrCol);
		}
	}

	/*
	 * Builds the list of select attributes from a given cube definition and
	 * a logical query object.
	 * These are the attributes directly under SELECT clause.
	 */
	void buildSelectAttr() {
		
		// Select attributes mirror the group attributes one for one and in the same order; non-MQT
		// queries get none here.
		if (mCubeQuery.isMQTQuery()) {
			
			for (int attrIdx=0;attrIdx<mCubeQuery.getGroupAttrCol().size();attrIdx++) {
				mCubeQuery.getSelectAttrCol().add(mCubeQuery.getGroupAttrCol().get(attrIdx));
			}
		}
	}

	/*
	 * Adds additional attribute columns for Grouping By several OLAP-specific logic sets.
	 * These are the attributes under SELECT Clause.
	 */
	void addExtraGroupingAttr() {
		
	    // Handle ROLLUP: for each nullable attr in select list, add an extra
	    // column based on grouping ( nullable attr)
	    // Each grouping column is inserted right after its attribute.

	    if (mCubeQuery.isRollup()) {
	        // The size is re-read each pass because the list grows inside the loop.
	        for (int attrIdx=0;attrIdx<mCubeQuery.getSelectAttrCol().size();attrIdx++) {
	        	Attribute aAttr = mCubeQuery.getSelectAttrCol().get(attrIdx);
	            if (aAttr.getDataType().getNullIndicator()) {
	        	    Attribute groupAttr = new Attribute(mCubeQuery.getCube().getSchema(), "GROUPING ("+aAttr.getName()+")");
        		    DataType aDT = new DataType();
        		    SQLExpression aSql = new SQLExpression();
        		    aSql.setTemplate("GROUPING({$$1})");
        		    // The GROUPING column reuses the attribute's parameters, so its template fills
        		    // in the same columns.
        		    aSql.getParameterCol().addAll(aAttr.getSQLExpression().getParameterCol()); 
        		    groupAttr.setDataType(aDT);
        		    groupAttr.setSQLExpression(aSql);
        		    aSql.setParent(groupAttr);
        		    aDT.setParent(groupAttr);
        		    // The pre-increment makes the loop skip the inserted column, so it is never
        		    // tested itself; e.g. [A,B] with A nullable becomes [A,GROUPING(A),B].
        		    mCubeQuery.getSelectAttrCol().add(++attrIdx, groupAttr);
	            }
	        }	    
	    }
	}

	
	/**
	 * Checks whether the given measure instance can contain null values. 
	 */
	boolean isMeasureNullable( Measure pMeasure )
	throws MetadataException {

	    // Options: Plain, to be determined by measure's type. If null indicator -> nullable 
	    if (pMeasure.getDataType().getNullIndicator()) {
	        return true;
	    }
	    // Nullable measure can either be column or attribute based
	    SQLExpression aSql = (SQLExpression)pMeasure.getSQLExpressionCol().get(0);
	    if (aSql.getParameterCol().get(0) instanceof Attribute) {
	        // Every parameter is cast to Attribute, so a mix of attributes and columns throws
	        // ClassCastException.
	        for (MetaObjectBase aParam:aSql.getParameterCol()) {
	        	Attribute aAttr = (Attribute)aParam;
	            if (aAttr.getDataType().getNullIndicator()) {
	                return true;
	            }
	        }
	    } else if (aSql.getParameterCol().get(0) instanceof Column) {
	        // Column-based measures are never reported nullable unless their own data type has the
	        // null indicator.
	        for (MetaObjectBase aParam:aSql.getParameterCol()) {
	        	Column aCol = (Column)aParam;
				// TODO: proper null check; column nullability is not checked yet
	        }
	    }
	    return false;
	}
	

	
	/**
	 * Checks whether the given count measure implied by the given measure 
	 * instance already exists.
	 * 
	 * @param pMeasure	The given instance of measures. 
	 * 
	 */
	boolean countMeasureAlreadyExists( Measure pMeasure ) 
	throws MetadataException  {
	    
	    for (Measure aMeasure:mCubeQuery.getMeasureCol()) {
	        // Only single-aggregation measures are candidates, so a COUNT inside a
	        // multi-aggregation measure does not count as existing.
	        if (aMeasure.getAggregationCol().size() == 1) {
	            // Don't care about cases when multiple aggrs per measure: it's FOR SUM-COUNT we search!
	        	Aggregation anAggregation = (Aggregation)aMeasure.getAggregationCol().get(0);
	            if (anAggregation.getFunctionName().equals("COUNT")) {
	                // Data types are not compared; matching SQL expressions are enough
	            	SQLExpression aSql = (SQLExpression)aMeasure.getSQLExpressionCol().get(0);
	            	String pTemplate = ((SQLExpression)pMeasure.getSQLExpressionCol().get(0)).getTemplate();
	                if (aSql.getTemplate().equals(pTemplate)) {
	                    // A match needs both the same template text and parameter lists equal in
	                    // order, as List.equals compares them.
	                    if (aSql.getParameterCol().equals(((SQLExpression)pMeasure.getSQLExpressionCol().get(0)).getParameterCol())) {
	                        return true;
	                    }
	                }
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * Adds additional measures with count aggregation
	 * for nullable SUM measures of an incremental query.
	 */
	void addCountForNullableSumMeasures() 
	throws MetadataException {

	    // The counter is shared across all measures, so generated names are COUNT_1 (X), COUNT_2
	    // (Y), and so on.
	    int nameID = 1;
	    
	    // The size is re-read each pass, so appended COUNT measures are visited too; they
	    // aggregate with COUNT, so the SUM test skips them.
	    for (int measIdx=0;measIdx<mCubeQuery.getMeasureCol().size();measIdx++) {
	        Measure aMeasure = mCubeQuery.getMeasureCol().get(measIdx);
	        if (aMeasure.getAggregationCol().size()==1) {
	        	Aggregation anAggregation = (Aggregation)aMeasure.getAggregationCol().get(0);
	            if (anAggregation.getFunctionName().equals("SUM")) {
	                if (isMeasureNullable(aMeasure)) {
	                    // Skips adding a second COUNT when an equivalent one already exists; the
	                    // check also sees COUNT measures added earlier in this loop.
	                    if (!countMeasureAlreadyExists(aMeasure)) {
	                        // Need to add a count measure, must make sure the name is unique
	                        String measName = "COUNT_"+(nameID++)+" ("+aMeasure.getName()+")";
	                        Measure countMeasure = new Measure(aMeasure.getSchema(), measName);
	                        SQLExpression aSql = new SQLExpression();
	                        aSql.setTemplate(((SQLExpression)aMeasure.getSQLExpressionCol().get(0)).getTemplate());
	                        aSql.getParameterCol().addAll(((SQLExpression)aMeasure.getSQLExpressionCol().get(0)).getParameterCol());
	                        countMeasure.addSQLExpression(aSql);
	                        aSql.setParent(countMeasure);
	                        Aggregation countAgg = new Aggregation();
	                        countAgg.setFunctionName("COUNT");
	                        countMeasure.addAggregation(countAgg);
	                        countAgg.setParent(countMeasure);
				                    
	                        // Data type copied from the summed measure
	                        DataType countDT = new DataType();
	                        DataType currDT = aMeasure.getDataType();
	                        countDT.setSchema(currDT.getSchema());
	                        countDT.setName(currDT.getName());
	                        countDT.setLength(currDT.getLength());
	                        countDT.setScale(currDT.getScale());
	                        countMeasure.setDataType(countDT);
	                        countDT.setParent(countMeasure);
	                        // Appended at the end, so existing measure positions and their aliases
	                        // are not shifted.
	                        mCubeQuery.getMeasureCol().add(countMeasure);
	                    }
	                }
	            }
	        }
	    }
	}



	
    /*
     * Checks an alias for limits, as those imposed on column names
     */
    private String checkCorrelationName( String input ) {
    	
    	String newName = input ;
	
		// Remove all double quotes
		while (newName.indexOf("\"")!=-1) {
			int indexOfQuote = newName.indexOf("\"");
			newName = newName.substring(0,indexOfQuote)+newName.substring(indexOfQuote+1, newName.length());
		}
		
		// A cap of 0 or less makes substring throw, or trims every name to nothing.
		if (newName.length()<=mMaxColNameLength) {
			return newName;
		} else {
			return newName.substring(0, mMaxColNameLength);
		}
	}



    /*
     * Assigns aliases names to all attributes and measures in the query,
     * using logical names, corrected for parsing in the generated SQL.
     */
    void assignNames() {
    	
    	// For attribute, just create as advertised: name+_# if there's an overlap
    	for (int attrIdx=0;attrIdx<mCubeQuery.getSelectAttrCol().size();attrIdx++) {
    		String attrName = mCubeQuery.getSelectAttrCol().get(attrIdx).getName();
    		attrName = checkCorrelationName(attrName);
    		// Aliases are appended in select-list order, so index i of the alias list belongs to
    		// select attribute i.
    		if (!mCubeQuery.getSelectAttrAlias().contains(attrName)) {
    			mCubeQuery.getSelectAttrAlias().add(attrName);
    		} else {
    			int i = 1;
    			// Shorten the name to leave room for the suffix
    			if (attrName.length()>=(mMaxColNameLength-3)) attrName=attrName.substring(0,mMaxColNameLength-3);
    			String alteredAttrName = attrName+"_"+i;
    			while (mCubeQuery.getSelectAttrAlias().contains(alteredAttrName)) {
    				i++;
    				alteredAttrName = attrName+"_"+i;
    			}
    			mCubeQuery.getSelectAttrAlias().add(alteredAttrName);
    		}
    	}
    	// For measures, just create as advertised: name+_# if there's an overlap
    	for (int measureIdx=0;measureIdx<mCubeQuery.getMeasureCol().size();measureIdx++) {
    		String measureName = mCubeQuery.getMeasureCol().get(measureIdx).getName();
    		measureName = checkCorrelationName(measureName);
    		// Measure aliases must also avoid attribute aliases, since both land in one select
    		// list; attributes are named first and keep priority.
    		if (mCubeQuery.getMeasureAlias().contains(measureName) || mCubeQuery.getSelectAttrAlias().contains(measureName)) {
    			int i = 1;
    			if (measureName.length()>=(mMaxColNameLength-3)) measureName=measureName.substring(0,mMaxColNameLength-3);
    			String alteredMeasureName = measureName+"_"+i;
    			while (mCubeQuery.getMeasureAlias().contains(alteredMeasureName) || mCubeQuery.getSelectAttrAlias().contains(alteredMeasureName)) {
    				i++;
    				alteredMeasureName = measureName+"_"+i;
    			}
    			mCubeQuery.getMeasureAlias().add(alteredMeasureName);
    		} else {
    			mCubeQuery.getMeasureAlias().add(measureName);
    		}
    	}
    }


    /**
     * Transforms the given logical CubeQuery object into a data structure suitable for
     * creating an SQL query.
     * 
     * This is a sequential application of several implementation-specific transformation methods.
     */
    public CubeQuery transformLogicalQuery() {
    	
    	// The order matters: group attributes feed the select list, GROUPING columns go after the
    	// select list is built, and names are assigned last so added columns and measures get
    	// aliases.
    	ensureCleanStart();
    	initializeGroupAttr();
    	buildGroupAttr();
        buildSelectAttr();
        addExtraGroupingAttr();
        
        // Count measures are only needed for incremental maintenance
        try {
            if (mCubeQuery.isIncremental()) {
                addCountForNullableSumMeasures();
            }
        } catch(MetadataException exc) {
        }
	    
        assignNames();
        return mCubeQuery ;
    }



}
