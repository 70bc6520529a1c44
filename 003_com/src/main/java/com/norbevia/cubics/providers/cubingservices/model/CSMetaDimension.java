/*
 * Represents a dimension: its business name and type are read lazily, its joins are filtered from
 * its children, its public or private category comes from the owning cube model, and it carries a
 * degenerate flag. determineIfDegenerate must run before isDegenerate, which only reads the stored
 * flag. A dimension is degenerate when its dimension info has no dimension-to-fact join. It is
 * also degenerate when the first attribute join of the first such join finds the fact table among
 * the dimension attribute's tables.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;
import java.util.Iterator;

public class CSMetaDimension extends CSMetaObject 
{
	public static final String DIM_CATEGORY_PUBLIC = "public";
	public static final String DIM_CATEGORY_PRIVATE = "private";
	
	/**
	 * Stays null until determineIfDegenerate sets it, after which it never changes.
	 */
	private Boolean isDegenerate = null;
	ArrayList<CSMetaJoin> joins = null;
	private String businessName = null;   
	private boolean businessNameCaptured = false;
	private String type = null;

	public String getBusinessName() {
		if(businessName == null && !businessNameCaptured) {
			businessName = this.captureAttribute("businessName");			
			businessNameCaptured = true;
		}
		return businessName;
	}

	public String getType() {
		if (type == null) {
			type = this.captureAttribute("type");
		}
		return type;
	}

	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getBusinessName();	
		this.getType();
		clearDOMNode();
	}
	
	/**
	 * Built once from the children that are CSMetaJoin; joins added later are not included.
	 */
	public ArrayList<CSMetaJoin> getJoins() {

		if (this.joins==null) {
			this.joins = new ArrayList<CSMetaJoin>();
			Iterator it = this.children.iterator();
			while(it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof CSMetaJoin)
				{
					this.joins.add((CSMetaJoin)obj);
				}
			}
		}
		return this.joins; 
	}
	
	/**
	 * Gives public only when the parent cube model's schema is MDX and its name is common, both
	 * ignoring case. For example, schema "mdx" with name "Common" gives public and any other pair
	 * gives private. The parent must be a CSMetaCubeModel.
	 */
	public String getCategory() {
		CSMetaCubeModel dimParent = (CSMetaCubeModel) this.getParent();
		if(dimParent.getSchema().toUpperCase().equals("MDX") && dimParent.getName().toLowerCase().equals("common")) {
			return DIM_CATEGORY_PUBLIC;
		}
		return DIM_CATEGORY_PRIVATE;
	}
	
	/**
	 * Scans each cube model in mdSchema for dimension infos whose reference resolves to a
	 * dimension equal to this one. A match that does not mark the dimension degenerate does not
	 * end the search, so later dimension infos are still checked.
	 */
	public void determineIfDegenerate(CSMetaMdSchema mdSchema) {
		
		// only check on first call
		if (isDegenerate != null)
			return;
		
 		// determine the cube model for the dimension
        for (int h=0; h<mdSchema.getChildCount(); h++) {
            
        	CSMetaObject mdChild = mdSchema.getChild(h);
        	if (mdChild instanceof CSMetaCubeModel){
        		
        		
        		CSMetaCubeModel cubeModel = (CSMetaCubeModel)mdChild;
        		
        		for (int i=0; i<cubeModel.getChildCount(); i++) {
        			
        			CSMetaObject cubeModelChild = cubeModel.getChild(i);
        			if (cubeModelChild instanceof CSMetaDimensionInfo) {	
        				CSMetaDimensionInfo dimInfo = (CSMetaDimensionInfo)cubeModelChild;
        				CSMetaDimensionRef dimRef = dimInfo.getDimensionRef();

        				if (dimRef.getDimension().equals(this)) {
        					CSMetaJoin dimFactJoins[] = dimInfo.getDimensionToFactJoins();
        					if (dimFactJoins.length == 0) {
        						// no dimension to fact join: treated as degenerate
        						isDegenerate =  new Boolean(true);
        						return;
        					}
        					
        					// only the first attribute join is compared
        					CSMetaAttributeJoin attribJoins[] = dimFactJoins[0].getAttributeJoins();
        					CSMetaAttribute attribs[] = attribJoins[0].getJoinOperands();
        					
        					// In a d:f join the left operand is the dimension attribute and the
        					// right is the facts attribute; in any other category the order is
        					// swapped. Only the first table of the facts attribute is compared
        					// against every table of the dimension attribute. For example, a fact
        					// table "S"."SALES" that also appears among the dimension's tables
        					// makes the dimension degenerate.
        					if (dimFactJoins[0].getCategory().equalsIgnoreCase("d:f")){
                        	 	
	        					String factTable = (attribs[1].getSQLTableExpressions())[0];
	        					String[] dimTables = attribs[0].getSQLTableExpressions();
	        							        					
	        					for(String dimTab : dimTables) {
	        						if (dimTab.equals(factTable)) {
	        							isDegenerate =  new Boolean(true);
	        							return;
	        						}
	        					}
	
        					} else {
        						String factTable = (attribs[0].getSQLTableExpressions())[0];
	        					String[] dimTables = attribs[1].getSQLTableExpressions();
	        					
	        					for(String dimTab : dimTables) {
	        						if (dimTab.equals(factTable)) {
	        							isDegenerate =  new Boolean(true);
	        							return;
	        						}
	        					}
        					}        					
        				}
        			}
        		}
        	}
        }
        
        // Reached when no dimension info referring to this dimension marked it degenerate,
        // including when none refers to it at all.
        isDegenerate =  new Boolean(false);
        return;
	}
	
	public boolean isDegenerate(){
		return isDegenerate;
	}	

}
