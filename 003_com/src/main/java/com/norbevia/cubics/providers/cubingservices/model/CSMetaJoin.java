/*
 * Represents a join whose type and category attributes are cached before its node is cleared, and
 * whose attribute-join children can be listed.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;

public class CSMetaJoin extends CSMetaObject {

    private String type = null;
    private String category = null;

    public String getType() {
        if (type == null)
            type = this.captureAttribute("type");
        return type;
    }

    public String getCategory() {
        if (category == null)
            category = this.captureAttribute("category");
        return category;
    }

    @Override
    public void captureContents(boolean recurse) {
        super.captureContents(recurse);
        getType();
        getCategory();
        this.clearDOMNode();
    }

    /**
     * Nothing is cached here: each call scans the children afresh and returns a new array holding
     * the attribute joins in child order. With no such children the array is empty.
     */
    public CSMetaAttributeJoin[] getAttributeJoins() {
        ArrayList<CSMetaAttributeJoin> joins = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            CSMetaObject child = getChild(i);
            if (child instanceof CSMetaAttributeJoin)
                joins.add((CSMetaAttributeJoin) child);
        }
        CSMetaAttributeJoin[] resultJoins = new CSMetaAttributeJoin[joins.size()];
        for (int j = 0; j < joins.size(); j++) {
            resultJoins[j] = joins.get(j);
        }
        return resultJoins;
    }


}
