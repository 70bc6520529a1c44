/*
 * Replaces a bound reference to a calculated measure in a non-ROLAP query with the measure's model
 * expression, but only when every multipart identifier in that expression binds to a measure and
 * all of those measures share one dimension. The inserted expression is then bound and any nested
 * calculated measures in it are unwound recursively. A loop-detection chain is pushed before that
 * recursion and popped after it. The result is wrapped in a member function that carries the
 * measure's caption, unique name, measures hierarchy and format. When the expression cannot be
 * replaced, the node stays as it was and the fetched expression tree is removed from the index.
 */
package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.transformation.v5.binding.BindV5MemberUniqueName;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5.binding.ConvertV5MemberParameterToV5Parameter;
import com.norbevia.xqe.transformation.v5.binding.ExpandRolapNamedSetMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class SubstituteDMRMeasureWithModelExp extends Transformation
{
    /**
     * Property key that createV5MemberFunction sets to true on each member function it builds,
     * marking it as produced from a calculated measure.
     */
    public static final String CREATEDFROMDMRMEASURE = "createdFromDMRMEasure";

    public SubstituteDMRMeasureWithModelExp()
    {
        mName = "SubstituteDMRMeasureWithModelExp"; //$NON-NLS-1$
        mPassNumbers = new int[] { 4 }; 
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    public void apply (IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Each top-level call starts an empty chain, so loop detection only covers the nesting
        // reached from this one node.
        LoopDetectionChain ldc = new LoopDetectionChain();
        applyImplementation(node, environment, ldc);
    }

    protected void applyImplementation (IXQEQueryNode node, PlanningEnvironment environment, LoopDetectionChain ldc)
    {
        V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
        
        // A rejected push is treated as a cycle among nested model expressions and is reported
        // with the serialized chain instead of recursing further.
        if (!ldc.push(v5BoundID.getIdentifier())) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize()); //$NON-NLS-1$
        }

        MetadataConnection mc = environment.getMetadataConnection();

        // The measure's model expression as a node tree; it only enters the query through the
        // exchange below.
        IXQEQueryNode tree = v5BoundID.getV5ValueExpression(environment);
        
        DMRUtilities.isDMRExpressionHasSummaryFunction(environment, v5BoundID, tree);
        
        // If the model expression uses anything other than measures, or measures
        // from different dimensions, it can't be replaced.
        boolean exprCanBeReplaced = true;
        IDimension dimension = null;
        IXQEQueryNode[] allV5MultiPartIdNodes = tree.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
        for(IXQEQueryNode v5Node : allV5MultiPartIdNodes)
        {
            V5MultiPartIdentifier multiPartId = (V5MultiPartIdentifier) v5Node;
            String identifier = multiPartId.getIdentifier();
            // A null binding also fails the instanceof test, so an identifier that resolves to
            // nothing blocks replacement just like a level or member would.
            IMetadata metadata = mc.bindMetadataReference(identifier);
            IDimension tempDim = null;
            if(!(metadata instanceof IMeasure))
            {
                exprCanBeReplaced = false;
                break;
            }
            else
            {
                IMeasure measure = (IMeasure) metadata;
                tempDim = measure.getDimension();
            }
            
            // The first measure fixes the dimension and each later one must equal it; two measures
            // of one dimension keep the expression replaceable, while a third from another
            // dimension stops the scan. An expression with no identifiers at all never enters the
            // loop and stays replaceable.
            if (dimension != null)
            {
                if (!tempDim.equals(dimension))
                {
                    exprCanBeReplaced = false;
                    break;
                }
            }
            else
                {
                    dimension = tempDim;
                }
        }
        
        // If the model expression uses DMR measures, generate a warning message and unwind the expression
        if(exprCanBeReplaced)
        {
            IMetadata metadata = v5BoundID.getMetadata();
            // The warning names the measure by its V5 unique name, because its scope is ignored
            // once the expression is inlined.
            environment.getResponseMessageFolder().appendPlanningResponseMessageIfNotExist(
                    1, 
                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                    XQEMessageKeys.WRN_DMRIngoreScopeCalculatedMeasure,
                    metadata.getV5UniqueName());
            
            // bindAndUnwindExpression finds the expression through its parent and child position,
            // so the tree must sit in the query before that call.
            node.exchange(tree);
            // tree is reassigned because binding and nested unwinding may put a different node at
            // the expression's position.
            tree = bindAndUnwindExpression(tree, environment, ldc);
        }
        else
            tree.removeFromIndex(); //index cleanup

        // Popping only after nested unwinding means the chain holds just the current recursion
        // path, so a second, separate reference to the same measure elsewhere in the query is not
        // mistaken for a loop.
        ldc.pop();
        
        if(exprCanBeReplaced)
        {
            // v5BoundID has been exchanged out of the tree but still carries the measure metadata
            // used for the wrapper.
            IMetadata metadata = v5BoundID.getMetadata();
            // Nested unwinding can replace the expression itself; tree then holds the node now in
            // its place. A node left without a parent has nothing to wrap.
            if (tree.getParent() == null)
                return; // we got cut out potentially 
            createV5MemberFunction(tree, metadata.getCaption(), metadata.getV5UniqueName(), ((IMeasure)metadata).getFormat(), environment);
        }
        
    }

    /**
     * Builds the member function around the unwound expression, adds a new bound identifier for
     * the cube's measures hierarchy as its child, and sets the marker and optional format
     * properties.
     */
    private void createV5MemberFunction(IXQEQueryNode node, String caption, String v5MUN, String format, PlanningEnvironment environment)
    {
        // Wrap the unwound expression with a V5MemberFunction
        V5MemberFunction memberFunction = V5ToCogMDXUtilities.createV5MemberExpression(node, environment, v5MUN, caption );
        IHierarchy hierarchy = getMeasuresHierarchy(node, environment);
        IXQENodeFactory factory = environment.getNodeFactory();
        V5BoundModelIdentifier measureHierarchy = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        measureHierarchy.setMetadata(hierarchy);
        measureHierarchy.setIdentifier(hierarchy.getV5UniqueName());
        memberFunction.addChild(measureHierarchy);
        memberFunction.setPropertyValue(CREATEDFROMDMRMEASURE, true);
        if(format != null)
            memberFunction.setPropertyValue("format", format);
    }

    
    private IHierarchy getMeasuresHierarchy(IXQEQueryNode node, PlanningEnvironment environment)
    {
        CubeWrapper cube = DMRUtilities.findCubeWrapper(node, environment, true);
        return cube.getMeasuresHierarchy();
    }


    /**
     * The method transforms an unbound expression into a bound expression, as well as
     * unwinding all embedded model expressions within the unbound expression.
     * @param expression - the unbound expression 
     * @param environment - the planning environment
     * @param ldc - the LoopDetectionChain
     * @return the node now at the expression's position in its parent
     */
    protected IXQEQueryNode bindAndUnwindExpression(IXQEQueryNode expression, PlanningEnvironment environment, LoopDetectionChain ldc) 
    {
        // Parent and position are captured before any binding, because the binding steps can
        // exchange the expression node itself; later steps re-read the node through
        // parent.getChild(positionOfChild). The expression must already have a parent.
        IXQEQueryNode parent = expression.getParent();
        int positionOfChild = parent.getPositionOfChild(expression);
        
        // Pass number handed to the binding transformations run inline here.
        int[] pn = { 1 };

        // Binding steps run in this order: multipart identifiers bound to the model, ROLAP named
        // sets expanded among the resulting bound identifiers, member unique names bound, member
        // parameters converted. Each step gathers its node list before looping, so nodes it
        // creates are not revisited by that same step.
        Transformation transformation = new BindV5MultiPartIdentifierToModel(pn);
        IXQEQueryNode[] allV5NodesToBind = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : allV5NodesToBind) {
            if (transformation.passesQueryCondition(v5Node, environment)) {
                transformation.apply(v5Node, environment);
           }
         }
        
        
        transformation = new ExpandRolapNamedSetMultiPartIdentifier();
        allV5NodesToBind = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : allV5NodesToBind) {
            if (transformation.passesNodeCondition(v5Node, environment)) {
                transformation.apply(v5Node, environment);
           }
         }
        
        transformation = new BindV5MemberUniqueName(pn);
        allV5NodesToBind = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME, true);
        for (IXQEQueryNode v5Node : allV5NodesToBind) {
            if (transformation.passesQueryCondition(v5Node, environment)) {
                transformation.apply(v5Node, environment);
           }
        }
        
        transformation = new ConvertV5MemberParameterToV5Parameter();
        IXQEQueryNode[] allV5ExpMemberParameter = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_PARAMETER, true);
        for (IXQEQueryNode v5Node : allV5ExpMemberParameter) {
            if (transformation.passesQueryCondition(v5Node, environment)) {
                transformation.apply(v5Node, environment);
           }
        }
        
        // Descendants are read from whatever now sits at the saved position, not from expression,
        // which may already have been replaced. Each one that passes this transformation's
        // condition is unwound recursively with the same chain.
        IXQEQueryNode[] allV5BoundNodes = parent.getChild(positionOfChild).getDescendantsOfType(mTypes[0], true);
        for (IXQEQueryNode v5Node : allV5BoundNodes) 
        {
            if (passesNodeCondition(v5Node, environment)) {
                applyImplementation(v5Node, environment, ldc);
            }
        }

        // Returns the node now at the saved position, which applyImplementation then wraps.
        return parent.getChild(positionOfChild);
        
    }


    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();		
        
        // ROLAP queries are rejected here so that this transformation handles only the non-ROLAP
        // case.
        if (ROLAPUtilities.isQueryROLAP(node, environment)) 
        {
            traceNodeCondition(false, "The node does not represent a DMR measure.", xqeTrace); //$NON-NLS-1$	
            return false;
        }
        
        return checkIsMeasure(node, xqeTrace);
    }

    /**
     * Accepts only nodes whose metadata is a measure with a CALCULATED regular aggregate and a
     * model expression; null and empty expressions are both rejected.
     */
    protected boolean checkIsMeasure(IXQEQueryNode node, XQETrace xqeTrace) 
    {
        V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;

        IMetadata metadata = v5BoundID.getMetadata();

        if (!(metadata instanceof IMeasure))
        {
            traceNodeCondition(false, "The node is not a MFWMeasure.", xqeTrace); //$NON-NLS-1$
            return false;
        }

        // If the measure is not a calculated measure, skip the processing.
        if (((IMeasure) metadata).getRegularAggregate() != AggregateTypeEnum.CALCULATED)
        {
            traceNodeCondition(false, "It is not a calculated measure..", xqeTrace); //$NON-NLS-1$		
            return false;
        }

        //If there is no model expression, skip the processing.
        String modelExpression = v5BoundID.getExpression();
        if(modelExpression == null || modelExpression.length() == 0)
        {
            traceNodeCondition(false, "There is no model expression associated with the measure.", xqeTrace); //$NON-NLS-1$		
            return false;  
        }
        
        return true;
    }
}
