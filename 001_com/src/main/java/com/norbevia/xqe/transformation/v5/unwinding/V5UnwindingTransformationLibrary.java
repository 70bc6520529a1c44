/*
 * Names the seven unwinding passes, builds the transformations that run in them, and limits where
 * they may act. The constructor labels pass numbers 0 through 6, each an offset from
 * LOWEST_PASS_NUMBER. buildTransformationLibrary fills the inherited transformations list.
 * passesCondition then lets every transformation except CreateV5UnwindNode act only on nodes
 * inside a V5Unwind subtree. So the V5Unwind node has to exist before the other transformations
 * can touch anything, and creating it is named as pass 0.
 */
package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.dmr.InitializeDMRQuery;
import com.norbevia.xqe.transformation.rolap.InitializeROLAPQuery;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqe.transformation.v5.binding.BindV5MemberUniqueName;
import com.norbevia.xqe.transformation.v5.validate.ValidateV5ConstructForROLAPCalculatedMember;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/*
 * Transformations to unwind a V5Query
 *
 */
public class V5UnwindingTransformationLibrary extends TransformationLibrary{
	
    protected static final int LOWEST_PASS_NUMBER = 0;
    
	/**
	 * Each pass number is an offset from LOWEST_PASS_NUMBER, so with that base at 0 the passes are
	 * numbered 0 to 6, and changing the base shifts every constant together.
	 */
	public final static int V5UNWINDING_CREATE_V5UNWIND_PASS_NUMBER = LOWEST_PASS_NUMBER + 0;
	public final static String V5UNWINDING_CREATE_V5UNWIND_PASS_NAME = "Create V5Unwind node";
	
	public final static int V5UNWINDING_EXPAND_DATAITEM_REF_PASS_NUMBER = LOWEST_PASS_NUMBER + 1;
	public final static String V5UNWINDING_EXPAND_DATAITEM_REF_PASS_NAME = "Expand data item references";

	/**
	 * Bound model identifier unwinding is numbered 2, between data item expansion at 1 and member
	 * unique name binding at 3.
	 */
	public final static int V5UNWINDING_UNWIND_V5BOUNDMODELID_PASS_NUMBER = LOWEST_PASS_NUMBER + 2;
	public final static String V5UNWINDING_UNWIND_V5BOUNDMODELID_PASS_NAME = "Unwind V5BoundModelIdentifier";
	
	public final static int V5UNWINDING_BIND_V5MUN_PASS_NUMBER = LOWEST_PASS_NUMBER + 3;
	public final static String V5UNWINDING_BIND_V5MUN_PASS_NAME = "Bind V5MemberUniqueName";
	
	public final static int V5UNWINDING_SUBSTITUE_DMRMEASURE_WITH_MODELEXP_PASS_NUMBER = LOWEST_PASS_NUMBER + 4;
	public final static String V5UNWINDING_SUBSTITUE_DMRMEASURE_WITH_MODELEXP_PASS_NAME = "Substitute DMRMeasure with model expression";
	
	public final static int V5UNWINDING_INITIALIZE_DMR_QUERY_PASS_NUMBER = LOWEST_PASS_NUMBER + 5;
	public final static String V5UNWINDING_INITIALIZE_DMR_QUERY_PASS_NAME = "Initialize DMR query";
	
	public final static int V5UNWINDING_REPLACE_V5QUERY_PASS_NUMBER = LOWEST_PASS_NUMBER + 6;
	public final static String V5UNWINDING_REPLACE_V5QUERY_PASS_NAME = "Replace V5Query with unwound V5Query";

    /**
     * Kept equal to the last named pass, 6, and handed to the base class with the starting pass
     * number, so a new pass above 6 needs this constant moved as well.
     */
    public final static int HIGHEST_PASS_NUMBER = V5UNWINDING_REPLACE_V5QUERY_PASS_NUMBER;

       
    public V5UnwindingTransformationLibrary(int startingPassNumber) {
        super(startingPassNumber, HIGHEST_PASS_NUMBER);

        // reserve some pass numbers
        assignPassName(V5UNWINDING_CREATE_V5UNWIND_PASS_NUMBER , V5UNWINDING_CREATE_V5UNWIND_PASS_NAME);
        assignPassName(V5UNWINDING_EXPAND_DATAITEM_REF_PASS_NUMBER , V5UNWINDING_EXPAND_DATAITEM_REF_PASS_NAME);
        assignPassName(V5UNWINDING_UNWIND_V5BOUNDMODELID_PASS_NUMBER, V5UNWINDING_UNWIND_V5BOUNDMODELID_PASS_NAME);
        assignPassName(V5UNWINDING_BIND_V5MUN_PASS_NUMBER, V5UNWINDING_BIND_V5MUN_PASS_NAME);
        assignPassName(V5UNWINDING_SUBSTITUE_DMRMEASURE_WITH_MODELEXP_PASS_NUMBER, V5UNWINDING_SUBSTITUE_DMRMEASURE_WITH_MODELEXP_PASS_NAME);
        assignPassName(V5UNWINDING_INITIALIZE_DMR_QUERY_PASS_NUMBER, V5UNWINDING_INITIALIZE_DMR_QUERY_PASS_NAME);
        assignPassName(V5UNWINDING_REPLACE_V5QUERY_PASS_NUMBER, V5UNWINDING_REPLACE_V5QUERY_PASS_NAME);
        
      }
	
	@Override
	protected void buildTransformationLibrary() {
		
		Transformation transformation;
	
	    // Constructed without a pass number array here, unlike the transformations below that
	    // receive one explicitly.
	    transformation = new CreateV5UnwindNode();
		transformations.add(transformation);

	    int[] passNumbersExpandDataItemRef ={V5UNWINDING_EXPAND_DATAITEM_REF_PASS_NUMBER};
	    transformation = new ExpandDataItemReferences(passNumbersExpandDataItemRef);
		transformations.add(transformation);
		
		// UnwindV5BoundModelId stores this array as its pass numbers, so it takes part only in
		// pass 2.
		int[] passNumbersUnwindV5BoundModelId ={V5UNWINDING_UNWIND_V5BOUNDMODELID_PASS_NUMBER};
	    transformation = new UnwindV5BoundModelId(passNumbersUnwindV5BoundModelId);
		transformations.add(transformation);
		
		int[] passNumbersBindingV5MUN ={V5UNWINDING_BIND_V5MUN_PASS_NUMBER};
		transformation = new BindV5MemberUniqueName(passNumbersBindingV5MUN);
		transformations.add(transformation);
		
		transformation = new SubstituteDMRMeasureWithModelExp();
		transformations.add(transformation);

	    transformation = new SubstituteROLAPCalculatedMemberWithModelExp();
		transformations.add(transformation);

	    transformation = new SubstituteROLAPCalculatedMeasureWithModelExp();
		transformations.add(transformation);
		
	    transformation = new ExpandChildrenROLAPCalculatedMember();
		transformations.add(transformation);
		
	    transformation = new ValidateV5ConstructForROLAPCalculatedMember();
		transformations.add(transformation);
					
	    int[] passNumbersInitializeDMRQuery ={V5UNWINDING_INITIALIZE_DMR_QUERY_PASS_NUMBER};
		transformation = new InitializeDMRQuery(passNumbersInitializeDMRQuery);
		transformations.add(transformation);

	    // Given pass 1 as a literal rather than a named constant; with LOWEST_PASS_NUMBER at 0
	    // this is the same number as the data item expansion pass.
	    transformation =  new InitializeROLAPQuery(new int[] {1});
		transformations.add(transformation);
		
	    transformation = new ReplaceV5QueryWithUnwoundV5Query();
		transformations.add(transformation);
	}
	
	/* 
	 * Unwinding transformations only apply below a V5Unwind node,
	 * except CreateV5UnwindNode which creates it.
	 */
	@Override
	public boolean passesCondition(IXQEQueryNode node, IPlanningEnvironment environment,
	        QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transformation){
		
		// The node must have a V5Unwind ancestor before
		// we allow it to pass through any of the transformations
		// other than CreateV5UnwindNode
		if(transformation.getName().equals("V5UnwindingTransformationLibrary:CreateV5UnwindNode")){
		    // The name is matched as an exact string that includes the library prefix. This lets
		    // CreateV5UnwindNode run on any node and create the V5Unwind ancestor the other
		    // transformations require.
		    return true;
	    }	
	    else {
	        // getAncestorOfType looks through all ancestors, not only the parent, so a node passes
	        // at any depth below a V5Unwind. For example, a V5BoundModelIdentifier inside a
	        // V5Query whose parent is a V5Unwind qualifies.
	        IXQEQueryNode  v5Unwind  = node.getAncestorOfType(V5NodeTypeEnum.V5UNWIND);
	        if(v5Unwind != null){
	            return true;
	        }
	    }
	    // Any node with no V5Unwind ancestor is rejected for every transformation in this library
	    // other than CreateV5UnwindNode.
	    return false;
	}
}
