/*
 * Query tree node that refers to another query by its name parts and lazily derives two names from
 * them, caching each in the inherited property store. The identifier combines the referenced query
 * name with this node's own name, so name parts should be set before either getter is first
 * called.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.util.UniqueNameGenerator;

public class RMQueryItemRef extends RQPNode {

    RMQueryItemRef() {
        super();
    }

    @Override
    public int getType() {
        return RQPNodeTypeEnum.RMQUERYITEMREF;
    }

    public static final String PROP_REFRMQUERY = "refRMQuery";

    public static final String PROP_REFQUERYNAMEPARTS = "refQueryNameParts";

    // cached identifier name
    public static final String PROP_STRING_IDENTIFIER = "identifier";

    public String getRMQueryName() {
        String rmQueryName = (String) getPropertyValue(PROP_REFRMQUERY);
        // Computed from the name parts only on first call; later setQueryNameParts calls leave the
        // cached name unchanged.
        if (rmQueryName == null) {
            rmQueryName = UniqueNameGenerator.createUniqueName(getQueryNameParts());
            setPropertyValue(PROP_REFRMQUERY, rmQueryName);
        }
        return rmQueryName;
    }

    public String[] getQueryNameParts() {
        return (String[]) getPropertyValue(PROP_REFQUERYNAMEPARTS);
    }

    public void setQueryNameParts(String[] reffedQueryNameParts) {
        setPropertyValue(PROP_REFQUERYNAMEPARTS, reffedQueryNameParts);
    }

    // This is only called internally to cache the result
    private void setIdentifier(String identifier) {
        setPropertyValue(PROP_STRING_IDENTIFIER, identifier);
    }

    public String getIdentifier() {
        String identifier = (String) getPropertyValue(PROP_STRING_IDENTIFIER);
        // Cached after first use like the query name.
        if (identifier == null) {
            identifier = UniqueNameGenerator.createUniqueName(getRMQueryName(), getName());
            setIdentifier(identifier);
        }
        return identifier;
    }

}
