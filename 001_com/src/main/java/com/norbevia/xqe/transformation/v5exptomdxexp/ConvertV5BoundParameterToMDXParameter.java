package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXParameterBooleanValue;
import com.norbevia.xqe.ast.olap.MDXParameterDateTimeValue;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXParameterNumericValue;
import com.norbevia.xqe.ast.olap.MDXParameterStringValue;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ParameterUtil;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.data.types.NumericType;
import com.norbevia.xqe.data.types.TextType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation converts a V5 bound parameter into an MDX parameter node.
 */
public class ConvertV5BoundParameterToMDXParameter extends AbstractV5ToCogMDXTransformation
{
    /** Constructor. */
    public ConvertV5BoundParameterToMDXParameter()
    {
        // The transformation only runs in pass 3 and only on nodes of type 201127; mName is the
        // text written to the trace.
        mName = "Converts V5 parameter node into MDX Parameter node.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER };
    }

    public void apply (IXQEQueryNode multidimNode, PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        IXQEQueryNode targetNode = null;

        // The cast relies on mTypes, so apply is only reached for V5BoundParameter nodes.
        V5BoundParameter pmtr = (V5BoundParameter) multidimNode;

        // LITERAL
        if (pmtr.isLiteral ()) {
            IDataType dType = pmtr.getDataType();
            // Numeric and interval literals both map to the numeric parameter value node; a new
            // literal data type needs its own branch here, or it falls through to the internal
            // error.
            if  (dType instanceof NumericType || dType instanceof IntervalType) {
                MDXParameterNumericValue lit = (MDXParameterNumericValue) factory.createNode (OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE);
                lit.setName(pmtr.getParameterName());
                lit.setIdentifier (pmtr.getIdentifier());
                targetNode = lit;
            }
            else if (dType instanceof TextType) {
                MDXParameterStringValue lit = (MDXParameterStringValue) factory.createNode (OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE);
                lit.setName(pmtr.getParameterName());
                lit.setIdentifier (pmtr.getIdentifier());
                targetNode = lit;
            }
            else if (dType instanceof BooleanType) {
                MDXParameterBooleanValue lit = (MDXParameterBooleanValue) factory.createNode (OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE);
                lit.setName(pmtr.getParameterName());
                lit.setIdentifier (pmtr.getIdentifier());
                targetNode = lit;
            }
            else if (dType instanceof DateType || dType instanceof TimeType || dType instanceof TimestampType) {
                MDXParameterDateTimeValue lit = (MDXParameterDateTimeValue) factory.createNode (OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE);
                lit.setName(pmtr.getParameterName());
                lit.setIdentifier (pmtr.getIdentifier());
                targetNode = lit;
            }
            else {
                // throwInternalError is expected to abort the method; if it returned, a null
                // targetNode would be registered with the query and exchanged into the tree.
                multidimNode.throwInternalError("Literal V5BoundParameter node has an unsupported data type");
            }
        }
        // MEMBER
        else if ((targetNode = convertToMdxMember (factory, pmtr, env)) == null) {
            // anything that does not satisfy the atomic and member cases gets bailed
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "ConvertV5BoundParameterToMDXParameter requires metadata");
        }

        // Add the MDXParameter to the MDXQuery so that the MDXQuery can access them after creating the Compound Node
        MDXQuery mdxq = (MDXQuery) multidimNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Outside an MDXQuery the parameter is not registered, but the node is still swapped into
        // the tree below.
        if (null != mdxq) {
            mdxq.addMDXParameter(targetNode);
        }

        // The swap comes last so that getAncestorOfType above still walks up from the original
        // node while it is in the tree.
        multidimNode.getParent().exchangeChildNode (multidimNode, targetNode, false);
    }

	/**
	 * Converts a V5 bound parameter into an MDX parameter member.
	 * 
	 * @param factory Node factory used to create the new nodes
	 * @param param V5 bound parameter
	 * @param env planning environment
	 * @return Returns the MDX parameter member representing the parameter member, or null if the
	 *         parameter has no levels.
	 */
	public static MDXParameterMember convertToMdxMember(
			IXQENodeFactory factory, V5BoundParameter param, PlanningEnvironment env) {
		// An empty level list means there is no metadata to bind a member to, so the caller treats
		// null as unsupported and throws.
		List<ILevel> levelP = V5ParameterUtil.getLevels(param);
		if (levelP.size() == 0) {
		    return null;
		}

		// 
		// Create the new parameter member node with the same names as the V5 bound parameter.
		//
		MDXParameterMember pmtrMember = (MDXParameterMember) factory.createNode(OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER);
		pmtrMember.setName (param.getParameterName());
		pmtrMember.setIdentifier (param.getIdentifier());
		// The external values are read from the newly created node, not from the V5 parameter;
		// only the first value is bound, and any others are ignored.
		if (!pmtrMember.getExternalValues().isEmpty()) {
			String externalValue = pmtrMember.getExternalValues().get(0);
		    pmtrMember.bindExternalName(externalValue);
		}

		//
		// Multi-level master-detail parameters outside a multidimensional subquery get a replacement member
		//
		V5QuerySet qsParent = (V5QuerySet)param.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		// A replacement member is only built for multi-level master-detail parameters that are
		// outside any query set, or in one that is not a multidimensional subquery.
		if (levelP.size() > 1 && param.isMasterDetailParameter() && (qsParent == null || !qsParent.isMultidimensionalSubquery())) {
            MultiRequestContext mrctx = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
            
            RequestParameters rp = mrctx.getRequestParameters();
            // The lookup is by parameter name; if the request has no such parameter, no
            // replacement is set and the member keeps only its levels.
            Parameter p = rp.getParameters().getParameter(param.getParameterName());
            
            if (p != null) {
				if (p.isResolved()) {
					ParameterValues pValues = rp.getParameterValueItems(p);

					// Only a single bound value that is a member unique name yields a replacement;
					// multi-valued or other bound values leave the member without one.
					if (pValues != null
                            && pValues.size() == 1
                            && pValues.get(0) != null
                            && pValues.get(0).getBoundValue() != null
                            && (pValues.get(0).getBoundValue() instanceof V5BoundMemberUniqueName)) {
				        // The parameter has been bound - get the bound value and construct a BaseMember
				        // which contains the EMUN of the parameter
                        V5BoundMemberUniqueName mun = (V5BoundMemberUniqueName) pValues.get(0).getBoundValue();
                        
                        BaseMember axisMdxMember = (BaseMember)factory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
                        axisMdxMember.bindLevel(mun.getLevel());
                        // The BaseMember takes its level, external and logical names, and rollup
                        // aggregate from the bound member unique name.
                        axisMdxMember.bindExternalName(mun.getExternalMemberUniqueName());
                        axisMdxMember.bindLogicalName(mun.getLogical ());
                        axisMdxMember.setRollupAggregate(mun.getRollupAggregate());
                        
                        pmtrMember.setReplacementMDXMember(axisMdxMember);
                    }
				} else {
				    // Unresolved parameter: use a second parameter member bound to the same levels as replacement
				    MDXParameterMember pmtrMember2 = (MDXParameterMember) factory.createNode(OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER);
			        pmtrMember2.setName (param.getParameterName());
			        pmtrMember2.setIdentifier (param.getIdentifier());
			        
    			    // A copy of the level list is bound, so the replacement and the main member do
    			    // not share one list instance.
    			    List<ILevel> lvls = new ArrayList<ILevel>();
    			    lvls.addAll(levelP);

                    pmtrMember2.bindLevels(lvls);
                    pmtrMember.setReplacementMDXMember(pmtrMember2);
				}
            }
		}

		// Levels are bound after the replacement logic, so this happens on every path, including
		// when no replacement was set.
		pmtrMember.bindLevels(levelP);
        if (param.couldBeEmpty()) {
            pmtrMember.setCouldBeEmpty(true);
        }
		return pmtrMember;
	}   
	
    /** 
     * We need to look at the parameter for which we're trying to do a conversion.  A
     * non-literal prompt needs metadata if we're going to convert the bound parameter into
     * an mdx parameter member.  If we have a literal prompt here, there is no need for metadata.
     * In both cases the prompt value must not be required before planning.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        boolean status = false;
        XQETrace trace = env.getTrace();

        // passesNodeCondition returns true only when planning does not need the prompt value
        // first; a member prompt also needs metadata, while a literal does not.
        V5BoundParameter prompt = (V5BoundParameter) node;
        // literal is ok but a member requires metadata
        if (prompt.isLiteral() || prompt.isMetadataAvailable()) {
            MultiRequestContext multiRequestContext = env.getExecutionEnvironment().getMultiRequestContext();

            StringBuilder traceSB = new StringBuilder();
            // The StringBuilder gathers the reason planning needs the value, and that reason
            // becomes the trace message on failure.
            if (!prompt.isPromptValueRequiredBeforePlanning(traceSB, multiRequestContext, env)) {
                status = true;
                if (prompt.isLiteral())
                    traceNodeCondition(status, "The prompt node is a single value selection prompt that can be converted to MDXParameterValue.", trace);
                else
                    traceNodeCondition(status, "The prompt node can be converted to MDXParameterMember because it has valid metadata.", trace);
            }
            else {
                traceNodeCondition(status, traceSB.toString (), trace);
            }
        }
        else {
            traceNodeCondition(status, "Metadata of V5BoundParameter node is not available.", trace);
        }
        return status;
    }
}
