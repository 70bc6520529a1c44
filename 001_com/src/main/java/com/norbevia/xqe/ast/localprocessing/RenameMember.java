/*
 * Decoration node that reports the V5_POSITION_ROW type and category, requires at least one child,
 * and keeps a v5 name and a v5 caption as String properties in the node's property map under
 * PROPERTY_V5_NAME and PROPERTY_V5_CAPTION.
 */
package com.norbevia.xqe.ast.localprocessing;

public class RenameMember extends AbstractOLAPDecoration {
    public int getType() {
        return LocalProcessingNodeTypeEnum.V5_POSITION_ROW;
    }

    // supertype is not necessarily a category
    public boolean isOfCategory(int category) {
        if (category == LocalProcessingNodeTypeEnum.V5_POSITION_ROW) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * The getters cast the stored property back to String, so a value stored under the same key by
     * other means must be a String or the getter will fail.
     */
    public void setV5NameProperty(String value) {
        setPropertyValue(PROPERTY_V5_NAME, value);
    }

    public String getV5NameProperty() {
        return (String) getPropertyValue(PROPERTY_V5_NAME);
    }

    public void setV5CaptionProperty(String value) {
        setPropertyValue(PROPERTY_V5_CAPTION, value);
    }

    public String getV5CaptionProperty() {
        return (String) getPropertyValue(PROPERTY_V5_CAPTION);
    }

    public int getMinimumNumberChildren() {
        return 1;
    }

    public static final String PROPERTY_V5_NAME = "v5Name";
    public static final String PROPERTY_V5_CAPTION = "v5Caption";
}
