/*
 * A repeatable transformation over bound model identifiers and bound member unique names. It swaps
 * a dimensional reference for its relational expression and stamps the enclosing V5 data item with
 * the original V5 unique name. passesNodeCondition rejects nodes not bound to metadata. It passes
 * non-convertible or already-relational nodes only when their data item still lacks the
 * "originalMetadataIdentifier" stamp, and measures without an expression only when wrapped. apply
 * re-derives the expression and exchanges the node for a parsed expression tree. For a wrapped
 * measure with no expression, it substitutes a new identifier bound to the wrapped measure. It
 * then writes the stamp and flags the resulting node with the dimension's metadata context.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.IMeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRBoundIdentifierWithExpression;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 *
 * This transformation resolve bound identifiers
 */
public class ReplaceDimensionalReferencesByRelationalReferences extends Transformation {
	/**
	 * The metadata property key that passesNodeCondition reads to tell whether a measure has an
	 * expression.
	 */
	String localExpression = "expression";

	public ReplaceDimensionalReferencesByRelationalReferences(int[] passNumbers) {
		mName = "ReplaceDimensionalReferencesByRelationalReferences";
		mPassNumbers = passNumbers;
		// Only these two node types are offered, and both are later cast to V5BoundToMetadata.
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME }; // V5_BOUND_MODEL_IDENTIFIER, V5_BOUND_MEMBER_UNIQUE_NAME
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// May be null when the identifier is not inside a data item, in which case no stamp is
		// written.
		V5DataItem dataItem = (V5DataItem) node.getAncestorOfType(V5NodeTypeEnum.DATAITEM); // V5_DATA_ITEM
		IXQEQueryNode theNode = node;
		// Stays null when there is no hierarchy, and is passed on that way to the metadata-context
		// flagging.
		IDimension dim = null;
		// We want to stamp the type of metadata object being used (dim, hier or hl)
		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
			IHierarchy hier = ((V5BoundModelIdentifier) node).getHierarchy();
			if (hier != null) {
				dim = hier.getDimension();
			}
		} else {
			IHierarchy hier = ((V5BoundMemberUniqueName) node).getHierarchy();
			if (hier != null) {
				dim = hier.getDimension();
			}
		}

		V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) node;
		IMetadata metadata = boundToMetadata.getMetadata();
		// Captured before any exchange, so the stamp records the dimensional name rather than the
		// replacement's name.
		String originalMetadataIdentifierValue = metadata.getV5UniqueName();
		String defaultRoleType = ReplaceDMRBoundIdentifierWithExpression.resolveRoleType(boundToMetadata);
		if (ReplaceDMRBoundIdentifierWithExpression.isConvertibleToRelational(metadata)) {
			String expression = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpression(environment,
					boundToMetadata, defaultRoleType);
			// A non-null expression is parsed into a value-expression tree carrying the wrapped
			// metadata, and that tree replaces the node. theNode follows the replacement so that
			// the flag lands on the node now in the tree.
			if (expression != null) {
				IXQEQueryNode tree = RQPUtilities.createV5ValueExpressionMetadata(expression, environment, null,
						DMRUtilities.getWrapped(metadata));
				node.exchange(tree);
				theNode = tree;
			}
			// Without an expression, only a measure wrapper is replaced, by a new bound identifier
			// that names the wrapped measure and is bound to it.
			if (expression == null) {
				// embedded measure
				if (metadata instanceof IMeasureWrapper) {
					MeasureWrapper mw = (MeasureWrapper) metadata;
					IMetadata wrapped = mw.getWrapped();
					IXQENodeFactory nodeFactory = environment.getNodeFactory();
					V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
					newNode.setIdentifier(wrapped.getV5UniqueName());
					newNode.setMetadata(wrapped);
					node.exchange(newNode);
					theNode = newNode;
				}
			}
		}

		// An existing stamp is kept, so the first identifier processed under a data item decides
		// its recorded name.
		if (dataItem != null && dataItem.getPropertyValue("originalMetadataIdentifier") == null) {
			dataItem.setPropertyValue("originalMetadataIdentifier", originalMetadataIdentifierValue);
		}
		MetadataContext.flagMetadataObjectIfRequired(dim, theNode);
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) node;
		IMetadata metadata = boundToMetadata.getMetadata();
		if (metadata == null) {
			traceNodeCondition(false, "Identifier is not bound to metadata.", trace);
			return false;
		}

		V5DataItem dataItem = (V5DataItem) node.getAncestorOfType(V5NodeTypeEnum.DATAITEM); // V5_DATA_ITEM

		// Non-convertible metadata is never rewritten; the node passes only so that apply can
		// write the missing stamp.
		if (!ReplaceDMRBoundIdentifierWithExpression.isConvertibleToRelational(metadata)) 
		{
			if (dataItem != null && dataItem.getPropertyValue("originalMetadataIdentifier") == null) 
			{
				traceNodeCondition(true, "Must stamp with identifier", trace);
				return true;
			}
			traceNodeCondition(false, "There is no need to replace such an item", trace);
			return false;
		}

		String defaultRoleType = ReplaceDMRBoundIdentifierWithExpression.resolveRoleType(boundToMetadata);
		String expression = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpression(environment,
				boundToMetadata, defaultRoleType);
		
		// An expression equal to the identifier means the reference is already relational. For
		// example, both could be "[Sales].[Revenue]", and replacing one with the other would
		// change nothing.
		if (expression != null && expression.equals(boundToMetadata.getIdentifier())) {

			// stamp the data item ancestor to indicate the original identifier
			if (dataItem != null && dataItem.getPropertyValue("originalMetadataIdentifier") == null) 
			{
				traceNodeCondition(true, "Must stamp with identifier.", trace);
				return true;
			}
			traceNodeCondition(false, "There is no need to replace such an item.", trace);
			return false;            
		}	
		
		// A wrapper with no expression of its own passes, so that apply can swap it for the
		// measure it wraps.
		if (metadata instanceof IMeasureWrapper && metadata.getProperty(localExpression) == null) 
		{
			traceNodeCondition(true, "Replace the MeasureWrapper by the measure", trace);
			return true;
		}		
		// If a measure does not have an expression it is not supposed to be replaced
		if (metadata instanceof IMeasure && metadata.getProperty(localExpression) == null) 
		{
			traceNodeCondition(false, "Do not replace null measures.", trace);
			return false;
		}
		
		traceNodeCondition(true, "Replace dimensional references by relational references.", trace);
		return true;
	}

}
