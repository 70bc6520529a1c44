package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class is used to represent a Member Unique Name in the query engine.
 * 
 */
public class V5MemberUniqueName extends V5SimpleNode {

	/**
	 * The string representing the NodeTypeName associated with the class
	 */
	public static final String NODE_TYPE_NAME = "V5MemberUniqueName";

    /**
     * The string identifying the "MODEL" property.
     */
	public static final String PROP_STRING_MODEL    = "model";
	
    /**
     * The string identifying the "LOGICAL" property.
     */
	public static final String PROP_STRING_LOGICAL  = "logical";
	
    /**
     * The string identifying the "PHYSICAL" property.
     */
	public static final String PROP_STRING_PHYSICAL = "physical";
    /**
     * The string identifying the "PROVIDERUNIQUENAME" property.
     */
	public static final String PROP_STRING_PROVIDER_UNIQUE_NAME = "providerUniqueName";

	public static final String PROP_OBJECT_METADATA  = "metadata";

	/**
	 * Sets the value of the V5MemberUniqueName model name.
	 * 
	 * @param model the model name
	 */
	public void setModel(String model) {
		setPropertyValue(PROP_STRING_MODEL, model);
	}

	/**
	 * Retrieves the name of the model.
	 * 
	 * @return string containing the model name.
	 */
	public String getModel() {
		return (String) getPropertyValue(PROP_STRING_MODEL);
	}

	/**
	 * Sets the value of the V5MemberUniqueName logical name.
	 * 
	 * @param logical the logical name
	 */
	public void setLogical(String logical) {
		setPropertyValue(PROP_STRING_LOGICAL, logical);
	}

	/**
	 * Gets the logical name.
	 * 
	 * @return String containing the logical name
	 */
	public String getLogical() {
		return (String) getPropertyValue(PROP_STRING_LOGICAL);
	}

	/**
	 * Sets the value of the V5MemberUniqueName physical name.
	 * 
	 * @param str the physical name
	 */
	public void setPhysical(String str) {
		setPropertyValue(PROP_STRING_PHYSICAL, str);
	}

	/**
	 * Gets the physical name.
	 * 
	 * @return String containing the physical name
	 */
	public String getPhysical() {
		String val = (String) getPropertyValue(PROP_STRING_PHYSICAL);
		return val;
	}

	/**
	 * Sets the value of the V5MemberUniqueName provider unique name.
	 * 
	 * @param name the provider unique name
	 */
	public void setProviderUniqueName(String name) {
		// Null removes the property so it reads as absent rather than holding a null entry.
		if (name == null) {
			removeProperty(PROP_STRING_PROVIDER_UNIQUE_NAME);
		} else {
			setPropertyValue(PROP_STRING_PROVIDER_UNIQUE_NAME, name);
		}
	}

	/**
	 * Gets the provider unique name.
	 * 
	 * @return String containing the provider unique name
	 */
	public String getProviderUniqueName() {
		String name = (String) getPropertyValue(PROP_STRING_PROVIDER_UNIQUE_NAME);
		return name;
	}

	@Override
	public int getType() {
		return EXP_V5_MEMBER_UNIQUE_NAME;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public String getNativeName() {
		String str;
		String physical = getPhysical();
		if (physical == null) {
			// The model name is always prefixed; a physical name, when present, follows a colon
			// instead of the logical name.
			str = getModel() + super.getNativeName() + getLogical();
		} else {
			str = getModel() + super.getNativeName() + ":" + physical;
		}
		return str;
	}

	/**
	 * The V5MemberUniqueName has a return type of type member.
	 * 
	 * @returns the datatype, which is member.
	 */
	@Override
	public IDataType getDataType() {
		return MemberType.MEMBERTYPE;
	}
	
	/**
	 * Set the metadata object for this node
	 * 
	 * @param metadata object
	 */
	public void setMetadata(IMetadata metadata) {
		setPropertyValue(PROP_OBJECT_METADATA, metadata);
	}
	
	/**
	 * Get the metadata object for this node
	 * 
	 * @return The metadata object for this node
	 */
	@Override
	public IMetadata getMetadata() {
		return (IMetadata)getPropertyValue(PROP_OBJECT_METADATA);
	}
	
	/**
	 * Get the hierarchy metadata object for this node if it exists
	 * 
	 * @return The hierarchy metadata object or null if it does not exist
	 */
	public IHierarchy getHierarchy() {
		IHierarchy hierarchy = null;
		IMetadata metadata = getMetadata();
		if(metadata != null) {
			// Hierarchy and level are derived from the stored metadata; without metadata both are
			// null.
			hierarchy = MetadataUtil.getHierarchy(metadata);
		}
		return hierarchy;
	}
	
	/**
	 * Get the level metadata object for this node if it exists
	 * 
	 * @return The level metadata object or null if it does not exist
	 */
	public ILevel getLevel() {
		ILevel level = null;
		IMetadata metadata = getMetadata();
		if(metadata != null) {
			level = MetadataUtil.getLevel(metadata);
		}
		return level;
	}

	@Override
	public MDXHierInfo getHierarchyInfo() {
		// Without a hierarchy the result is an empty hierarchy info, never null.
		MDXHierInfo hierInfo = new MDXHierInfo();
		IHierarchy hierarchy = getHierarchy();
		if(hierarchy != null) {
			hierInfo.appendProjectedHierarchy(hierarchy);
		}
		return hierInfo;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo hierarchy, List<V5SimpleNode> fncs) {
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		
		// Requires a hierarchy: with no metadata getHierarchy returns null and the level info stays empty.
		if (getHierarchy() != null && getHierarchy().equals(
				hierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
			// With no level known, the whole hierarchy is projected; otherwise only the level.
			if(getLevel() == null) {
				levelInfo.addProjectedHierarchy(getHierarchy());
			}
			else {
				levelInfo.addProjectedHierarchy(getLevel());
			}
		}
		
		return levelInfo;
	}
	
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {

        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        int size = inputNode.attributeCount();
    
        // handle the simple attributes one by one
        for (int i=0; i<size; i++) {      
            Attribute att = inputNode.attribute(i);
            String attname= att.getName();   
            
            // Only logical, model and nativeName are read; other attributes are rejected in spec
            // format and ignored otherwise.
            if (attname.equals("logical")) {
                setLogical(att.getValue());
            } 
            else if (attname.equals("model")) {
                setModel(att.getValue());
            }
            else if (attname.equals("nativeName")) {
                setNativeName(att.getValue());
            }
            else if (readV5SpecFormat) {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    
        // child elements are not allowed
        List<Element> children = inputNode.elements();
        size = children.size();
        // Any child element is rejected; the first one found is reported.
        for (int i=0; i<size; i++) {
            Element child = children.get(i);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
        
    }

}
