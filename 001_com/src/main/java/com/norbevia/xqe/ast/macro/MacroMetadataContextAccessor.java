/*
 * Resolves macro pieces such as "_this.item" or "_this.parent.idForExpression" to text, with a
 * query-tree node or a metadata object as context. evaluate strips the "_this." prefix, then
 * either returns a fixed word, returns the nearest named ancestor, or hands off to
 * getContextValue. getContextValue first checks the node's context map, then finds the relevant
 * data item, detail filter or metadata object, and removes one "parent." prefix per recursive
 * call. Unresolved pieces give null, except split references, which throwIfNotFound turns into an
 * exception.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserFilter;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.MoserQueryItem;

import java.util.Map;

public class MacroMetadataContextAccessor {

    /**
     * Every piece that evaluate handles must start with "_this.", and each "parent." moves
     * getContextValue one parent up; "contextMap" names the node property that holds overrides.
     */
    public static final String STR_PARENT = "parent.";
    public static final String STR_ID_FOR_EXPR = "idForExpression";
    public static final String STR_SPLIT_REF = "split.ref";
    public static final String STR_THIS = "_this.";
    public static final String STR_CTX_MAP = "contextMap";

    /**
     * Returns null when there is no context object or the piece lacks "_this."; otherwise the rest
     * picks the resolver, so "_this.split.ref" becomes "split.ref" and goes to getContextValue.
     */
    public static String evaluate(Object contextObject, String piece) {

        String value = null;

        if (contextObject != null && piece.startsWith(STR_THIS)) {

            piece = piece.substring(STR_THIS.length());

            if ("item".equals(piece)) {
                value = getContextItem(contextObject);
            } else if ("query".equals(piece)) {
                value = getContextQuery(contextObject);
            } else if ("model".equals(piece)) {
                value = getContextModel(contextObject);
            } else {
                value = getContextValue(contextObject, piece);
            }
        }

        return value;
    }

    /**
     * Finds the nearest ancestor whose category is query item, data item or bound model identifier
     * and returns its "name" property; null when the context is not a query node or no such
     * ancestor exists.
     */
    public static String getContextItem(Object contextObject) {

        String value = null;

        int[] types = {
            V5NodeTypeEnum.QUERYITEM,
            V5NodeTypeEnum.DATAITEM,
            V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER
        };

        if (contextObject instanceof IXQEQueryNode) {
            IXQEQueryNode node = (IXQEQueryNode) contextObject;
            node = node.getAncestorOfCategories(types);
            if (node != null) {
                    value = (String)node.getPropertyValue("name");
            }
        }

        return value;
    }

    /**
     * Both return a fixed word and ignore the context object.
     */
    public static String getContextQuery(Object contextObject) {
        return "query";
    }

    public static String getContextModel(Object contextObject) {
        return "model";
    }

    /**
     * Order matters: a hit in the node's context map returns at once, skipping the split-ref
     * check; the type branches below are exclusive, so a query node never reaches the metadata
     * branches.
     */
    public static String getContextValue(Object contextObject, String piece) {

        String value = null;

        if (contextObject instanceof XQEQueryNode) {
            XQEQueryNode node = (XQEQueryNode) contextObject;
            @SuppressWarnings("unchecked")
            final Map<String, String> ctxMap = (Map<String, String>) node.getPropertyValue(STR_CTX_MAP);

            if (ctxMap != null) {
                final String tmpValue = ctxMap.get(piece);
                if (tmpValue != null) {
                    return tmpValue;
                }
            }
        }

        // A bound identifier with query-item metadata is resolved through that metadata by the
        // branches below; any other bound identifier returns its identifier text, whatever the
        // piece.
        if (contextObject instanceof V5BoundModelIdentifier) {

            V5BoundModelIdentifier v5bmi = (V5BoundModelIdentifier) contextObject;
            IMetadata obj = v5bmi.getMetadata();

            if (obj instanceof IQueryItem) {
                //Reset the contextObject to the metadata object
                contextObject = obj;
            } else {
                //Return the identifier text as is.
                value = v5bmi.getIdentifier();
                return value;
            }
        }

        //If we are in the context of a node then go to the query item part
        if (contextObject instanceof IXQEQueryNode) {

            IXQEQueryNode node = (IXQEQueryNode) contextObject;

            int[] types = {V5NodeTypeEnum.QUERYITEM, V5NodeTypeEnum.DATAITEM,
                         V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5NodeTypeEnum.DETAILFILTER};

            // Unlike getContextItem, this search by type also stops at detail filters; with no
            // such ancestor the value stays null.
            node = node.getAncestorOfTypes(types);

            if (node instanceof V5DataItem) {
                V5DataItem v5di = (V5DataItem) node;

                if (STR_ID_FOR_EXPR.equals(piece)) {
                    value = v5di.getFullName();
                } else if (piece.startsWith(STR_PARENT)) {

                    // Assumes the data item sits in a selection inside a query, or these casts
                    // throw; only "parent.idForExpression" is answered here, with a name part
                    // built from the query name.
                    V5Selection sel = (V5Selection) v5di.getParent();
                    V5Query q = (V5Query) sel.getParent();
                    piece = piece.substring(STR_PARENT.length());
                    if (STR_ID_FOR_EXPR.equals(piece)) {
                        value = UniqueNameGenerator.createSingleNamePart( q.getV5QueryName());
                    }
                }

            } else if (node instanceof V5DetailFilter) {
                // A detail filter defers to its context metadata only when that is a Moser filter;
                // otherwise the value stays null.
                IMetadata m = (IMetadata) node.getPropertyValue("contextMetadata");

                if (m instanceof MoserFilter) {
                    return getContextValue(m, piece);
                }
            }

            //If we are in the context of a Calculation then get the relevant
            //Property from the metadata object.
        } else if (contextObject instanceof MoserCalculation) {

            MoserCalculation mCalc = (MoserCalculation) contextObject;

            // Strips one "parent." per call, so "parent.parent.idForExpression" reaches the
            // grandparent; with a parent of another type the piece keeps its prefix, matches no
            // key below and yields null.
            if (piece.startsWith(STR_PARENT)) {
                IMetadata parent = mCalc.getParentObject();
                String key = piece.substring(STR_PARENT.length());
                if (parent instanceof MoserQueryItem || parent instanceof MoserCalculation) {
                    return getContextValue(parent, key);
                }
            }
            if (STR_ID_FOR_EXPR.equals(piece)) {
                value = MoserModuleUtil.getNormalizedUniqueId(mCalc.getUniqueID());
            }

        } else if (contextObject instanceof MoserFilter) {

            MoserFilter mFlt = (MoserFilter) contextObject;

            if (piece.startsWith(STR_PARENT)) {
                IMetadata parent = mFlt.getParentObject();
                String key = piece.substring(STR_PARENT.length());
                // A filter delegates only to a query-item parent, and returns its own id without
                // normalizing it.
                if (parent instanceof MoserQueryItem) {
                    return getContextValue(parent, key);
                }
            }
            if (STR_ID_FOR_EXPR.equals(piece)) {
                value = mFlt.getUniqueID();
            }

        } else if (contextObject instanceof MoserQueryItem) {

            MoserQueryItem mqi = (MoserQueryItem) contextObject;

            if (piece.startsWith(STR_PARENT)) {
                IMetadata parent = mqi.getParentObject();
                String key = piece.substring(STR_PARENT.length());
                if (parent instanceof MoserQueryItem) {
                    return getContextValue(parent, key);
                }
            }
            if (STR_ID_FOR_EXPR.equals(piece)) {

                value = mqi.getIdForExpressionAlt ();
                value = UniqueNameGenerator.createEscapedUniqueNameFromDottedId (value);

            } else if (STR_SPLIT_REF.equals(piece)) {

                value = mqi.getSplitRef();

            }

        } else if (contextObject instanceof IQueryItem) {
            IQueryItem qi = (IQueryItem) contextObject;

            if (STR_ID_FOR_EXPR.equals(piece)) {
                value = qi.getV5UniqueName();
            }
        }

        throwIfNotFound(contextObject, value, piece);

        return value;
    }

    /**
     * Only a null value for a piece ending in "split.ref" throws; other misses return null. The
     * message names the context only when the piece is exactly "parent.split.ref" on a metadata
     * object, e.g. a Moser query item whose parent is not a query item; a miss inside the
     * recursive call sees "split.ref" and gets the generic message.
     */
    protected static void throwIfNotFound(Object contextObject, String value, String piece) {
        if (value == null && piece.endsWith(STR_SPLIT_REF)) {
            if (contextObject instanceof IMetadata && piece.equals(STR_PARENT + STR_SPLIT_REF)) {
                throw new XQERuntimeException(XQEMessageKeys.MSR_ParentSplitRefNotFound,
                    ((IMetadata) contextObject).getName());
            } else {
                throw new XQERuntimeException(XQEMessageKeys.MSR_SplitRefNotFound);
            }
        }
    }

}
