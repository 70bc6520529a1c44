package com.norbevia.xqe.transformation.v5exptomdxexp.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MetadatatoMDXMemberPropertyTranslator;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.provider.ProviderTransformation;

/**
 * Businesskey properties need to be added to the SAPBW provider's projected properties,
 * using the member unique name in their place.
 * 
 * BEFORE:
 * SELECT 
 * [Projects].[businesskey] 
 * DIMENSION PROPERTIES "number of projects_vb_", "businesskey" 
 * ON COLUMNS FROM [BW_QC2]
 * 
 * AFTER:
 * SELECT 
 * [Projects].[businesskey] 
 * DIMENSION PROPERTIES "number of projects_vb_", "memberUniqueName" 
 * ON COLUMNS FROM [BW_QC2]
 */
public class AddSAPBusinessKey extends ProviderTransformation
{

	/**
	 * Constructor
	 */
	public AddSAPBusinessKey()
	{
		// The SAP provider: "BW"
		super(new String[] { "BW" }); //$NON-NLS-1$
		mName = "Add Projected Member Properties to the Axi's DIMENSION PROPERTIES Clause."; //$NON-NLS-1$
		mPassNumbers = new int[] { 5 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY };
	}

	/**
	 * Every projected property after the first child is moved onto the enclosing edge, and then
	 * the node itself is removed.
	 */
	public void apply(IXQEQueryNode projNode, PlanningEnvironment environment)
	{
		// Translations for the business key properties need to be added to the axi's projected properties

		// We can count on the node being either an MDXAxis or an MDXProjectedSlicer
		MDXEdge edge = (MDXEdge) projNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

		// Get the properties from the projNode and add each one to the
		// edge's projected properties (MDXAxis or MDXProjectedSlicer)
		while (projNode.getNumberChildren() > 1)
		{
			String propertyName = null;
			BaseProperty baseProperty = (BaseProperty) projNode.detachChild(1);
			IQueryItem property = baseProperty.getPropertyMetadata();
			// Without metadata, the property's own name is used. A business-key check is only
			// possible when metadata is present.
			if (property == null)
			{
				propertyName = baseProperty.getPropertyName();
			}
			else
			{
				// Retrieve the QueryItem's UniqueName
				propertyName = property.getUniqueName();
				if (property.isBusinessKey())
				{
					// if it is a businesskey use the member unique name property
					propertyName = "memberUniqueName"; //$NON-NLS-1$
				}
			}
			// Add to the property strings list, translating the Metadata property name into
			// MDX known-property.
			propertyName = MetadatatoMDXMemberPropertyTranslator.translate(propertyName);
			// If there was no translation there is nothing to add.
			if (propertyName != null)
			{
				edge.addMemberProperty(propertyName);
			}
		}

		// Now extract the given node, the children have been detached and added 
		// to the edge (MDXAxis or MDXProjectedSlicer)
		projNode.extract();
	}

	public boolean passesQueryCondition(IXQEQueryNode projNode, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		// a part of this transform involves appending the projProperties to the axis, notably only
		// a MDXAxis or MDXProjectedSelctor node has this feature
		boolean status = false;
		// Only an edge ancestor (type 1006) can receive member properties.
		if (projNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) != null)
		{
			status = true;
			traceQueryCondition(status, "The TNodeProjProperty node is within a MDXEdge.", trace); //$NON-NLS-1$
		}
		else
		{
			traceQueryCondition(status, "The TNodeProjProperty node is not within a MDXEdge.", trace); //$NON-NLS-1$
		}
		return status;
	}

	public boolean passesNodeCondition(IXQEQueryNode projNode, PlanningEnvironment environment)
	{
		if (!super.passesNodeCondition(projNode, environment))
		{
			return false;
		}
		XQETrace trace = environment.getTrace();
		// Only run this transform when one of the projected properties is a business key
		int numChildren = projNode.getNumberChildren();
		// The first child is skipped; the remaining children are the projected properties
		if (numChildren > 1)
		{
			for (int i = 1; i < numChildren; i++)
			{
				// Each child from index 1 onward is cast to BaseProperty. Finding one business key
				// is enough for the condition to pass.
				BaseProperty baseProperty = (BaseProperty) projNode.getChild(i);
				if (baseProperty.getPropertyMetadata() != null)
				{
					IQueryItem property = baseProperty.getPropertyMetadata();
					if (property.isBusinessKey())
					{
						traceQueryCondition(true, "The TNodeProjProperty has a businesskey property, and is against SAPBW provider.", trace); //$NON-NLS-1$
						return true;
					}
				}
			}
		}
		traceQueryCondition(false, "The edge dose not project an SAP business key property.", trace); //$NON-NLS-1$
		return false;
	}
}
