/*
 * Replaces a member summary function inside a tuple function with a member function built around
 * it, for DMR queries on a MoserMetadataConnection. needCoerce decides whether this applies. The
 * nearest non-paren parent must be a tuple function and the query must be DMR. The summary must
 * also project exactly one hierarchy that, once unwrapped, is a MoserHierarchy. apply then inserts
 * a planner member function above the summary and appends name, caption and hierarchy arguments to
 * it.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqemoser.MoserHierarchy;
import com.norbevia.xqemoser.MoserMetadataConnection;

/**
 * Convert a member summary function inside a tuple function to a member function.
 * 
 */
public final class CoerceMemberSummaryToMember extends Transformation {

    /**
     * Default constructor.
     */
    public CoerceMemberSummaryToMember() {

        mName = "Coerce Member Summary to Member";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN };
    }

    /**
     * @see com.norbevia.xqe.query.engine.IQueryTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv) {
        XQENodeFactory nodeFactory = inEnv.getNodeFactory();
        
        //Create member(name, caption, hierarchy)
		IXQEQueryNode v5Member = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
		((V5MemberFunction) v5Member).setPlannerV5MemberFn(true);
		// The summary becomes a child of the new member function, and the literals and identifier
		// below are appended after it.
		inNode.insertParent(v5Member);
		
		//create name and caption literals
        V5LiteralValue munV = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        // Name and caption share the fixed text "Coerced", so each literal is typed VARCHAR of the
        // text length, 7.
        String mun = "Coerced";
        munV.setDataType(DataTypeFactory.getVarcharType(mun.length()));
        munV.setValue(mun);
        v5Member.addChild(munV);

        V5LiteralValue capV = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        String caption = mun;
        capV.setDataType(DataTypeFactory.getVarcharType(caption.length()));
        capV.setValue(caption);
        v5Member.addChild(capV);
        
        //Create the hierarchy identifier
        MDXHierInfo hierInfo = ((V5MemberSummaryFunction) inNode).getSetHierarchyInfo(true);

        V5BoundModelIdentifier mIdentifier = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        // Index 0 is the single projected hierarchy that needCoerce required; the identifier keeps
        // the hierarchy as returned, without unwrapping a HierarchyWrapper.
        IHierarchy hier = hierInfo.getProjectedHierarchy(0);
        mIdentifier.setMetadata(hier);
        // The identifier text is taken from the same hierarchy object that was set as metadata.
        mIdentifier.setIdentifier(hier.getV5UniqueName());
        v5Member.addChild(mIdentifier);
    }

    /**
     * @see com.norbevia.xqe.query.engine.IQueryTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnv) {
    	
        XQETrace trace = inEnv.getTrace();

        boolean status  = needCoerce(inEnv, inNode);
		if(status){
			traceNodeCondition(status, "need to coerce to member.", trace);
		}else {
			traceNodeCondition(status, "no need.", trace);
		}
        return status;
    }
    
    /**
     * Returns true only when every condition holds; each failing check returns false at once.
     */
    protected boolean needCoerce(PlanningEnvironment inEnv, IXQEQueryNode inNode){
    	
    	//Only applied for Moser metadata connections.
		MetadataConnection mdConn = inEnv.getMetadataConnection();
		if (mdConn instanceof MoserMetadataConnection) {      
		}else {
            return false; 
		}
        boolean b;
    	IXQEQueryNode parentNode = inNode.getParent();
    	// Climbs past paren containers; if only containers lie above, parentNode ends as null and
    	// the result is false.
    	while(parentNode!=null){
    		if( parentNode.getType() == V5NodeTypeEnum.DATAITEM){
    			parentNode = parentNode.getParent();
    		}else{
    			break;
    		}
    	}
    	b = (parentNode!=null) && (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
    	if( b){
    		//Only applied for DMR queries
    		IXQEQueryNode q = inNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
    		// DMR is checked only after the tuple parent is confirmed; a node without a QUERY
    		// ancestor is left alone.
    		if( q!=null &&  ((V5Query)q).isDMR() ){			
    		}else{
    			return false;
    		}
    		MDXHierInfo hierInfo = ((V5MemberSummaryFunction) inNode).getSetHierarchyInfo(true);
    		// A summary that projects zero or several hierarchies is left alone, since apply fills
    		// only one hierarchy argument.
    		b = (hierInfo.getNumProjectedHierarchies() == 1);
            if( b){
            	IHierarchy hier = hierInfo.getProjectedHierarchy(0);
    	        // A wrapped hierarchy is unwrapped only for this type test.
    	        if (hier instanceof HierarchyWrapper) {
    	            hier = ((HierarchyWrapper)hier).getWrappedHierarchy();
    	        }
    	        return (hier instanceof MoserHierarchy);
            }    		
    	}
    	// Every path that gets here has b false, because a tuple parent always returns earlier.
    	return b;
    }


}
