package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.Governors;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Bound node for a member named by its external unique name, tied to an ILevel as its metadata.
 */
public class V5BoundMemberUniqueName extends V5BoundToMetadata
{
	public final static String NODE_TYPE_NAME = "V5BoundMemberUniqueName";
	public final static String PROP_STRING_PROVIDER_NAME = "providerName";
	public final static String PROP_STRING_EXTERNAL_MUN = "externalMun";
	public final static String PROP_OBJECT_LEVEL = "level";
	public final static String PROP_OBJECT_DATATYPE = "dataType";
	public  final static String PROP_STRING_LOGICAL = "logical";
	public final static String UPDATED_IN_DMR_MEMBER_FILTER = "updatedInDMRMemberFilter";
	
	public final static String PROP_DMREMPTY_MUN = "dmrEmptyMUN";
	
	/**
	 * Sets the provider name.
	 * 
	 * @param name
	 *            The name of the provider.
	 */
	public void setProviderName(String name)
	{
		setPropertyValue(PROP_STRING_PROVIDER_NAME, name);
	}

	/**
	 * Returns the name of the provider.
	 * 
	 * @return the name of the provider.
	 */
	public String getProviderName()
	{
		return (String) getPropertyValue(PROP_STRING_PROVIDER_NAME);
	}

	/**
	 * Sets the external member unique name.
	 * 
	 * @param name
	 *            The external member unique name.
	 */
	public void setExternalMemberUniqueName(String name)
	{
		setPropertyValue(PROP_STRING_EXTERNAL_MUN, name);
	}

	/**
	 * Returns the external member unique name.
	 * 
	 * @return the external member unique name.
	 */
	public String getExternalMemberUniqueName()
	{
		return (String) getPropertyValue(PROP_STRING_EXTERNAL_MUN);
	}

	/**
	 * Sets the level.
	 * 
	 * @param level
	 *            The level.
	 */
	public void setLevel(ILevel level)
	{
		setPropertyValue(PROP_OBJECT_LEVEL, level);
	}

	/**
	 * Returns the level.
	 * 
	 * @return the level.
	 */
	public ILevel getLevel()
	{
		return (ILevel)getPropertyValue(PROP_OBJECT_LEVEL);
	}

	/**
	 * Sets the logical name.
	 * 
	 * @param logical
	 *            The logical name.
	 */
	public void setLogical(String logical)
	{
		setPropertyValue(PROP_STRING_LOGICAL, logical);
	}

	/**
	 * Returns the logical name.
	 * 
	 * @return the logical name.
	 */
	public String getLogical()
	{
		return (String) getPropertyValue(PROP_STRING_LOGICAL);
	}
	
	/**
	 * Gets the hierarchy.
	 */
	public IHierarchy getHierarchy()
	{
		// Yields null when no level has been set.
		IHierarchy hierarchy = null;
		ILevel levelObj = getLevel();

		if ( levelObj != null )
		{
			hierarchy = levelObj.getHierarchy();
		}

		return hierarchy;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	@Override
	public boolean isOfCategory(int category)
	{
		if (category == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
		{
			return true;		
		}
		return super.isOfCategory(category);

	}	
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#getType()
	 */
	@Override
	public int getType()
	{
		return  V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#getNodeTypeName()
	 */
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getDataType()
	 */
	@Override
	public IDataType getDataType()
	{
		return MemberType.MEMBERTYPE;
	}
	
	
	/**
	 * @return the list of hierarchies for the source ref.
	 */
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		MDXHierInfo hierInfo = new MDXHierInfo();

		IHierarchy hierarchy = getHierarchy();
		if (hierarchy != null)
		{
			hierInfo.appendProjectedHierarchy(hierarchy);
		}
		return hierInfo;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isSameExpression(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      boolean)
	 */
	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
	{
		boolean status = false;

		// Two nodes match only when both external unique names are non-null and equal. A null name
		// on either side gives false, even when compared with itself. The cast is reached only
		// after the type check, so it applies only to nodes of the same type.
		if (this.getType() == node.getType()
				&& this.getExternalMemberUniqueName() != null
				&& ((V5BoundMemberUniqueName) node).getExternalMemberUniqueName() != null
				&& this.getExternalMemberUniqueName().equals(
						((V5BoundMemberUniqueName) node).getExternalMemberUniqueName()))
		{

			status = true;
		}
		return status;
	}
	
	/**
	 * Get metadata.
	 * @return metadata for the expression.
	 */
	@Override
	public IMetadata getMetadata()
	{
		return getLevel();
	}

	/**
	 * Accepts only LEVEL metadata and throws XQERuntimeException otherwise. A null argument fails
	 * on getObjectType.
	 */
	@Override
	public void setMetadata(IMetadata metadata)
	{
		if (metadata.getObjectType() != MetadataType.LEVEL)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Metadata must be a level.");
		}
		setLevel((ILevel)metadata);
	}
	
	
	/**
	 * Returns level info holding this node's level if its hierarchy is the first
	 * projected hierarchy of the given level info.
	 * @param hierarchy the level info to compare against.
	 * @param fncs list of functions.
	 * @return the level info for this node.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo hierarchy, List<V5SimpleNode> fncs) 
	{
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		// Compares against the first projected hierarchy of the given info. If this node has no
		// level, getHierarchy returns null and the returned info is empty, as it is when the
		// hierarchies differ.
		if (this.getHierarchy() != null && this.getHierarchy().equals(hierarchy.getHierarchyInfo().getProjectedHierarchy(0)))
		{
			levelInfo.addProjectedHierarchy(this.getLevel());
		}
		return levelInfo;
	}

	@Override
	public boolean isOLAPFunctionNotRelational()
	{
		return true;
	}
	
	/**
	 * Null when the property was never set.
	 */
	public Governors.DMREmptyMUNTreatment getDMREmptyMUNTreatment() 
	{
		return  (Governors.DMREmptyMUNTreatment)getPropertyValue(PROP_DMREMPTY_MUN);
	}
	
	/**
	 * Capture rejects any content: the first attribute or the first child element found makes it
	 * throw, so only an empty element is accepted.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
	throws V5InvalidAttributeException, V5InvalidElementException
	{
		// The results of these two calls are discarded; only their side effects, if any, take
		// place.
		env.isReadV5SpecFormat();
		env.getNodeFactory();

		// This node accepts no attributes and no child elements.
		int size = inputNode.attributeCount();
		for ( int i = 0; i < size; i ++)
		{
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			
				// The throw sits inside the loop without a condition, so only the first attribute
				// is ever reported.
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
		}


		
		// Child elements are checked only after attributes, so an element with both reports the
		// attribute.
		List<Element> children = inputNode.elements();
		if (children.size() > 0)
		{
			Element child = children.get(0);
			String childname = child.getName();
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
		}
	}
	
	
	
}
