package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeProjProperty;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MetadatatoMDXMemberPropertyTranslator;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * Moves the projected member properties into the DIMENSION PROPERTIES clause of the enclosing edge.
 *
 */
public final class AddAxisDimensionProperties extends Transformation {
    /**
     * Property key under which flagAncestorCogMDX stores the projected node's level info on the
     * enclosing set or V5 node.
     */
    public static final String PROJECTED_PROPERTY_ORIGINAL_LEVELINFO = "ProjectedPropertyOrgLevelInfo";
    
    // provider codes identifying Microsoft Analysis Services data sources
    private static final String[] PROVIDER_TYPES = new String[] {"YK","M8","M12","M14","M16","M17", "M19", "MAZ", "XO", "X8", "XI", "RO", "X5"}; 
    /**
     * Properties that these providers return without being asked, so listing them again in
     * DIMENSION PROPERTIES is skipped.
     */
    private static final String[] MSAS_ATTR_REQUESTED_BYDEFAULT = new String[] {"MEMBER_CAPTION", "MEMBER_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "LEVEL_NUMBER" };    

    // dimension properties allowed for Cubing Services and ROLAP data sources
    private static final String[] CS_ATTR_ALLOWED = new String[] {"CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "LEVEL_NUMBER", "MEMBER_KEY", "KEY", "MEMBER_UNIQUE_NAME", "MEMBER_NAME", "MEMBER_TYPE", "MEMBER_GUID", "MEMBER_ORDINAL", "CHILDREN_CARDINALITY", "PARENT_LEVEL", "PARENT_UNIQUE_NAME", "PARENT_COUNT" };

    public AddAxisDimensionProperties() {
        super();

        mName = "Add Projected Member Properties to the Axi's DIMENSION PROPERTIES Clause.";
        mPassNumbers = new int[] {5};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        MDXEdge edge = (MDXEdge) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        TNodeProjProperty tNode = (TNodeProjProperty) node;
        
        // Runs before the property children are detached, so the level info is recorded while the
        // node is still in place.
        flagAncestorCogMDX(tNode);

        // Child 0 is the set expression; each pass removes child 1, so the loop ends once only the
        // set remains.
        while (node.getNumberChildren() > 1) {
        	IQueryItem queryItemProperty = null;
            String propertyName = null;

            // detach the BaseProperty now
            BaseProperty baseProperty = (BaseProperty) node.detachChild(1);        	
        	
            // get name
            if (baseProperty.getPropertyMetadata() != null) {
                queryItemProperty = baseProperty.getPropertyMetadata();
                // A translated name equal to the unique name means a custom member property; a
                // null or different translation, or PPDS_KEY, is added by name instead.
                propertyName = MetadatatoMDXMemberPropertyTranslator.translate(queryItemProperty.getUniqueName()); 
            	if (propertyName == null) {
                    propertyName = queryItemProperty.getUniqueName();
            		queryItemProperty = null;    // will be added to edge.addMemberProperty(propertyName);
            	} else if (propertyName.equals("PPDS_KEY") || !queryItemProperty.getUniqueName().equals(propertyName)) {
                    queryItemProperty = null;   // will be added to edge.addMemberProperty(propertyName);            		
            	} else
                    propertyName = null;    // will be added to edge.addCustomMemberProperty(queryItemProperty);
            } else if (baseProperty.getPropertyName() != null) {
                propertyName = baseProperty.getPropertyName();
            }
            
            if (propertyName != null) {
            	boolean isMSASDataSource = false;
            	// For Essbase the flag is forced back to true below, so the MSAS exclusion does
            	// not apply there.
            	boolean addToDimensionPropertyList = true;  // added unless one of the rules below excludes it

            	MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            	String dataSource = mdxQuery.getDataSourceType();
            	for (int i=0; i < PROVIDER_TYPES.length; i++) {
            		// Data source codes are compared exactly and case-sensitively; there is no
            		// early exit, but the result is the same.
            		if (dataSource.equals(PROVIDER_TYPES[i])) {
            			isMSASDataSource = true;
            		}
            	}
            	
            	// properties requested by default by MSAS are not added to the list
            	if (isMSASDataSource) {
            		for (int i=0; i < MSAS_ATTR_REQUESTED_BYDEFAULT.length; i++) {
            			if (propertyName.compareTo(MSAS_ATTR_REQUESTED_BYDEFAULT[i]) == 0) {
            				addToDimensionPropertyList = false;  // don't want this defined as requested by default
            			}
            		}
            	}

                if (DataSourceTypeEnum.isEssbase(dataSource))  { 
               	 	boolean isLOLAP = false;
           	    	IXQEQueryNode cogMDXQueryNode = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
               	    if (cogMDXQueryNode != null) {
               	        IDataSourceCapabilities capabilities = ((MDXQuery)cogMDXQueryNode).getCapabilities();
               	        if (capabilities.isSupported("v5.useLocalOLAP")) {
               	            isLOLAP = true;
               	        }
               	    }
               	    if (!isLOLAP) {
               	        // outside local OLAP, DESCRIPTION is projected as COMMENTS
               	        if (propertyName.equalsIgnoreCase("DESCRIPTION")) {                	    
               	           propertyName = "COMMENTS";
               	        }                	
               	    }
                    // Essbase adds every named property, including DESCRIPTION renamed to COMMENTS
                    // outside local OLAP.
                    addToDimensionPropertyList = true;
                }

                // Only applies to properties added by name; custom query-item properties keep
                // their own path.
                boolean add_CubingServicesOverhead = (DataSourceTypeEnum.isCubingServices(dataSource) || DataSourceTypeEnum.isROLAP(dataSource)) && queryItemProperty == null;
                if (add_CubingServicesOverhead) {
                	// For Cubing Services and ROLAP anything outside the renamed pair and
                	// CS_ATTR_ALLOWED is dropped silently, with no error.
                	addToDimensionPropertyList = false; // false until proven true
                	// map levelLabel to MEMBER_NAME
                	if (propertyName.equalsIgnoreCase("levelLabel")) {
                		propertyName = "MEMBER_NAME";
                		addToDimensionPropertyList = true;
                	}
                    else if (propertyName.equalsIgnoreCase("MEMBER_CAPTION")) {
                        propertyName = "CAPTION";
                        addToDimensionPropertyList = true;
                    } else { // other properties are added only if found in the list of allowed attributes
	                	for (int i=0; i < CS_ATTR_ALLOWED.length; i++) {
	                		if (propertyName.equalsIgnoreCase(CS_ATTR_ALLOWED[i])) {
	                			addToDimensionPropertyList = true;
	                			break;
	                		}
	                	}
                    }
                }
                
                
                if (addToDimensionPropertyList) {
                     // add the property name to the edge
                      edge.addMemberProperty(propertyName);
                }
            }
            else if (queryItemProperty != null) {
                edge.addCustomMemberProperty(queryItemProperty);
            }
            else {
                // Reached when the property has neither metadata nor a name; PPDS_KEY-style
                // reassignments never land here since they set propertyName.
                node.throwInternalError("Unable get name of property, TNode id=" + node.getId());
            }
        }
        
        // With its properties moved to the edge, the projection node is removed, leaving its set
        // expression in its place.
        node.extract();
    }

    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
        boolean status = false;
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) != null) {
            status = true;
            traceQueryCondition(status, "The TNodeProjProperty node is within a MDXEdge.", trace);
        } else {
            traceQueryCondition(status, "The TNodeProjProperty node is not within a MDXEdge.", trace);
        }
        return status;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		// if the parent is a Group/Nest, wait until HandleRowsProjectingDuplicatedSets
		// no longer applies to any Group/Nest below it.
		int [] setTypes = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
		// Applying this now would move properties out before the duplicate-set rewrite below has
		// finished, so it waits until no Group/Nest underneath still qualifies.
		if(node.getParent().isOfTypes(setTypes)){
			IXQEQueryNode[] groupsAndsNests = node.getParent().getDescendantsOfTypes(setTypes, true);
			for (IXQEQueryNode gORn: groupsAndsNests) {
				if (HandleRowsProjectingDuplicatedSets.nodeCondition(gORn, environment, null) )
					{
					traceQueryCondition(false, "Wait for HandleRowsProjectingDuplicatedSets to be applied first.", trace);                
					return false;
				}
			}
		}
       

        // Child 0 is the set expression and the remaining children
        // are the properties to project.
        int numChildren = node.getNumberChildren();

        if (numChildren > 1)  {
        	MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        	String dataSource = mdxQuery.getDataSourceType();
        	// find out if there is a business key attached to the edge
        	if (dataSource.equals("BW")) {
                for (int i=1; i < numChildren; ++i) {
                    BaseProperty baseProperty = (BaseProperty)node.getChild(i);

                    // check if this is a property from metadata
                    if (baseProperty.getPropertyMetadata() != null) {
                        IQueryItem property = baseProperty.getPropertyMetadata();
                        if (property.isBusinessKey()) {
                			traceQueryCondition(false, "The TNodeProjProperty has a businesskey property, and is against SAPBW provider. AddSAPBusinessKey should be applied.", trace);                
                			return false;
                        }
                    }
                }        		
        	}
        }

		// Also reached with no property children, in which case apply only extracts the node.
		traceQueryCondition(true, "The edge dose not project an SAP business key property.", trace);
		return true;
    }
    
    //set the TNodeProjProperty's ancestor MDX set to contain the TNodeProjProperty levelinfo, if it does not already have one.
    private void flagAncestorCogMDX (TNodeProjProperty tNode) {
    	int[] cogMDXTypes = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };
        AbstractMDXSet cogMDX = (AbstractMDXSet)tNode.getAncestorOfTypes(cogMDXTypes);
    	if (cogMDX != null) {
    		//do this check only if the immediate child of the set is the projProp or is buried under a projProp.
    		if ((cogMDX.getChild(0) == tNode) || ((AbstractMDXSet)cogMDX.getChild(0)).isProjectedDescendant(tNode)) {
        		// The first level info recorded wins; later projections under the same set do not
        		// overwrite it.
        		if (cogMDX.getPropertyValue(PROJECTED_PROPERTY_ORIGINAL_LEVELINFO) == null) {
        			MDXLevelInfo levelInfo = tNode.getLevelInfo();
        			cogMDX.setPropertyValue(PROJECTED_PROPERTY_ORIGINAL_LEVELINFO, levelInfo);
        		} 
    		}
    	} else {
        	//with no enclosing set, store the level info on the containing V5 query node
        	int[] v5Types = { V5NodeTypeEnum.VALUESET, V5NodeTypeEnum.DATAITEMREF };      
        	V5QueryNode v5Node = (V5QueryNode)tNode.getAncestorOfTypes(v5Types);
    		if (v5Node != null) {
    			MDXLevelInfo levelInfo = tNode.getLevelInfo();
    			// Unlike the set branch, this overwrites any value already stored on the V5 node.
    			v5Node.setPropertyValue(PROJECTED_PROPERTY_ORIGINAL_LEVELINFO, levelInfo);
    		}    		
    	}
    }

}
