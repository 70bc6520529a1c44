/*
 * Registers the MDX planning transformations and names the three planning passes they belong to,
 * numbered 0 to 2. The constructor hands the first requested pass and the highest pass to the base
 * library, then labels each pass. buildTransformationLibrary creates each transformation class
 * reflectively through its no-argument constructor and appends it to the inherited list in the
 * order written. The engine is told this library allows unlimited iterations and walks the tree
 * top down.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.dmr.SuppressNullsWithPreAutoAggregationMeasureDetailFilter;
import com.norbevia.xqe.transformation.mdx.dmr.ReplaceSetFunctionWithExplicitMemberSet;
import com.norbevia.xqe.transformation.mdx.orderofmagnitude.ComputeDMROOM;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class MDXTransformationLibrary extends TransformationLibrary {
    public static final int GENERATE_DMR_TEMPORARY_CUBE_NUMBER = 0;
	public static final int GENERATE_RUNTREE_NODES_PASS_NUMBER = 1;
    public static final int ATTACH_RUNTREE_NODES_PASS_NUMBER = 2;
    
    
    // repetitive strings
    public static final String GENERATE_DMR_TEMPORARY_CUBE_NAME = "Generating temporary cube to for ROLAP execution";
    public static final String GENERATE_RUNTREE_NODES_PASS_NAME = "Generating MDX runtree nodes for local execution"; //$NON-NLS-1$
    public static final String ATTACH_RUNTREE_NODES_PASS_NAME = "Attaching leftover AST nodes to parent runtree nodes";
    
    
    
    /**
     * The base constructor takes this as the upper bound of passes. It has to follow whichever
     * pass constant is last, or a newly added later pass falls outside that bound.
     */
    public static final int HIGHEST_PASS_NUMBER = ATTACH_RUNTREE_NODES_PASS_NUMBER;
    
    public MDXTransformationLibrary(int firstPass)
    {
        super(firstPass, HIGHEST_PASS_NUMBER);
        assignPassName(GENERATE_DMR_TEMPORARY_CUBE_NUMBER, GENERATE_DMR_TEMPORARY_CUBE_NAME);
        assignPassName(GENERATE_RUNTREE_NODES_PASS_NUMBER, GENERATE_RUNTREE_NODES_PASS_NAME);
        assignPassName(ATTACH_RUNTREE_NODES_PASS_NUMBER, ATTACH_RUNTREE_NODES_PASS_NAME);
    }

    @Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
    {
        return QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    protected QTEAbstractTransformation.Mode getTransformationMode(){
        return QTEAbstractTransformation.Mode.TOP_DOWN;
    }
    
    /**
     * Reflective creation needs an accessible no-argument constructor. Either reflection failure
     * is wrapped in XQERuntimeException, which propagates out of buildTransformationLibrary.
     */
    private void addTransformation(Class clazz)
    {
        Transformation transformation = null;
        try {
            transformation = (Transformation) clazz.newInstance();
        }
        catch (InstantiationException e) {
            throw new XQERuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new XQERuntimeException(e);
        }
        transformations.add(transformation);
    }

    @Override
    protected void buildTransformationLibrary() {
    	
    	addTransformation(SuppressNullsWithPreAutoAggregationMeasureDetailFilter.class);    	
    	
        // Generating of nodes
        addTransformation(GenerateXMdxLocalNode.class);
        addTransformation(GenerateDimensionProperties.class);
        addTransformation(GenerateXMdxLocalRuntree.class);
        addTransformation(GenerateXMdxCalculatedMember.class);
        addTransformation(GenerateNamedSetAST.class);
        addTransformation(GenerateXMdxSelectNode.class);
        
        // Attaching mdx query node to parent nodes in runtree
        addTransformation(AttachMdxASTNodesToParent.class);
        
        addTransformation(RemoveSingleFormulaSpecification.class);
        addTransformation(FixXMdxSetSpecifications.class);
        
        // Although these two are registered last, each one declares pass 0, the temporary-cube
        // pass. Their own pass numbers place them, not their position in this list.
        addTransformation(ComputeDMROOM.class);
        
        addTransformation(ReplaceSetFunctionWithExplicitMemberSet.class);
        
    }


}
