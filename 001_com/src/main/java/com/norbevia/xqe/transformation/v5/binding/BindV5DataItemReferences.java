/*
 * Binds every multi-part identifier under a V5 query to the item it names, in one pass over the
 * whole query. passesQueryCondition admits a query only when it has the isParsed property, lacks
 * isBound, and its source does not start with an SQL query. apply sets isBound first, so later
 * iterations skip the query. Each identifier is resolved through one V5NameBinding built from the
 * root query set and this query. A match replaces the identifier in the tree, and a miss marks it
 * as attempted.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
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
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class BindV5DataItemReferences extends Transformation 
{
    public BindV5DataItemReferences()
    {
        // set general info
        super();

        mName = "Bind V5 multi-part identifier to a data item.";
        mPassNumbers = new int[] {20};
        mTypes = new int[] {V5NodeTypeEnum.QUERY};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        node.setPropertyValue("isBound", "true");

        // The descendant array is collected before any exchange, so the loop visits exactly the
        // identifiers present at the start.
        IXQEQueryNode[] identifiers = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);

        V5Query currentQuery = (V5Query)node;
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, currentQuery);
        
        V5NameBinding nameBinding = new V5NameBinding(environment, rootQuerySet,
                currentQuery, null);
        
        for (IXQEQueryNode identifier : identifiers) {
            if (identifier.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME) {
                // identifiers that are sub-parts of a MUN are left alone
                continue;
            }
            
            V5MultiPartIdentifier multiPartIdentifier 
                = (V5MultiPartIdentifier) identifier;
            
            IXQEQueryNode boundNode 
                =  nameBinding.bindMultiPartIdentifier(multiPartIdentifier);
            // A null result leaves the identifier in place but flagged, and BindV5ItemReferences
            // checks that flag so it does not retry it.
            if (boundNode == null ) {
                multiPartIdentifier.setAttemptedBindToV5Item();
            }
            else {
                multiPartIdentifier.exchange(boundNode, false);
            }
        }
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5Query query = (V5Query)node;
        
        // Unparsed query, cannot apply
        if (query.getPropertyValue("isParsed") == null) {
            return false;
        }
        
        if (query.getPropertyValue("isBound") != null) {
            return false;
        }

        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);

        // A query with no source child is an internal error, not a skip.
        if (null == source)
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
                                          "BindV5SQLQueryItemReference requires source");

        // Queries whose source begins with an SQL query are left to BindV5ItemReferences, which
        // accepts exactly that case.
        if (source.getNumberChildren() > 0 &&
            source.getChild(0).getType() == V5NodeTypeEnum.SQLQUERY)
            return false;


        return true;
    }
}
