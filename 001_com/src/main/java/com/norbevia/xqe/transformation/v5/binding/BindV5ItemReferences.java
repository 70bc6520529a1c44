/*
 * Binds one multi-part identifier per application, for queries whose source is empty or begins
 * with an SQL query. It is the per-node counterpart of BindV5DataItemReferences.
 * passesQueryCondition rejects identifiers inside an MDX query, identifiers already tried,
 * identifiers whose query is marked isBound, and sub-parts of a member unique name. apply resolves
 * the identifier through a V5NameBinding over the root query set and the enclosing query. Success
 * exchanges the identifier for the bound node, and failure sets the attempted flag so later
 * iterations skip it.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class BindV5ItemReferences extends Transformation 
{
    /**
     * Pass numbers come from the caller, unlike BindV5DataItemReferences, which fixes its own.
     */
    public BindV5ItemReferences(int[] passNumbers)
    {
        // set general info
        super();

        mName = "Bind V5 multi-part identifier to a data item.";
        mPassNumbers = passNumbers;
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5MultiPartIdentifier multiPartIdentifier 
            = (V5MultiPartIdentifier) node;
        V5Query currentQuery = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);

        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, node);
                
        
        V5NameBinding nameBinding = new V5NameBinding(environment, rootQuerySet,
                currentQuery, null);
        
        IXQEQueryNode boundNode 
                =  nameBinding.bindMultiPartIdentifier(multiPartIdentifier);
        
        if (boundNode == null) {
            multiPartIdentifier.setAttemptedBindToV5Item();
        }
        else {
            multiPartIdentifier.exchange(boundNode, false);
        }
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        
        // This check comes first, so an identifier under an MDX query is never bound here,
        // whatever its other state.
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null) {
            status = false;
            traceQueryCondition(status, 
                    "This identifier is within a MDX Query, do not touch it." 
                    , trace);
            return status;
        }
        V5MultiPartIdentifier multiPartIdentifier = (V5MultiPartIdentifier) node;  
        
        // apply sets this flag when binding returns null, so a failed identifier is tried only
        // once.
        if (multiPartIdentifier.attemptedBindToV5Item()) {
            status = false;
            traceQueryCondition(status, 
                    "An attempt was already made to bind this identifier to a V5 item." 
                    , trace);
            return status;
        }
        
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // BindV5DataItemReferences sets isBound when it processes the whole query, so identifiers
        // under that query need no second attempt here.
        if( query.getPropertyValue("isBound") != null)   {
            return false;
        }
        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);

        if (null == source)
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
                                          "BindV5SQLQueryItemReference requires source");
        // An empty source passes, and a non-empty one must start with an SQL query, which is the
        // case BindV5DataItemReferences declines.
        if (source.getNumberChildren() > 0 &&
            source.getChild(0).getType() != V5NodeTypeEnum.SQLQUERY) {
            return false;
        }

        
        // This is to prevent multiple times attempt to bind the sub parts of MUN
        if (node.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME) {
            status = true;
            traceQueryCondition(status, "This identifier is one to resolve." , trace);
        }
        else {
            traceQueryCondition(status, "This identifier is sub-part of a MUN, do nothing." , trace);
        }
        
        
        return status;
    }
}
