package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.MarkerType;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * A marker names a UI action to be timed. The type is stored as the MarkerType ordinal, so
 * reordering MarkerType changes the meaning of serialized markers.
 */
public class Marker implements Serializable {
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final long serialVersionUID = 3309770511240678039L;

    private static final char APOSTROPHE = '\'';
    private static final char DOUBLE_QUOTE = '"';
    private static final char SEMICOLON = ';';
    private static final char EQUALS = '=';

    private int type;
    private String gesture;
    private String name;
    private String fullName;

    /**
     * Transient variables should be used only when parsing the marker object
     */
    private transient String attributeName;
    /**
     * Position of the '=' that ends attributeName. It is shared state between the find methods, so
     * they must run in the order parseAttributes calls them.
     */
    private transient int equalsPos;

    /**
     * Default constructor to set type to MarkerType.None
     */
    public Marker() {
        this(MarkerType.NONE, null, null);
    }

    /**
     * Create a new marker
     *
     * @param type of marker - see MarkerType
     * @param name comes from selected UI element
     * @param fullName comes from selected UI element
     */
    public Marker(MarkerType type, String name, String fullName) {
        this(type, null, name, fullName);
    }

    /**
     * Create a new marker
     *
     * @param type of marker - see MarkerType
     * @param gesture captured from UI
     * @param name comes from selected UI element
     * @param fullName comes from selected UI element
     */
    public Marker(MarkerType type, String gesture, String name, String fullName) {
        this.type = type.ordinal();
        this.gesture = gesture;
        this.name = name;
        this.fullName = fullName;
    }

    /**
     * Parses action and objectpath
     *
     * @param action the marker action
     * @param objectPath the attributes of the marker
     */
    public Marker(String action, String objectPath) {
        // On any parse failure the type falls back to NONE. Fields that were already parsed keep
        // their values.
        try {
            parseType(action);
            parseAttributes(objectPath);
        } catch (Exception e) {
            log.info("Failed to parse [action] or [object path]: [" + action
                            + "], [" + objectPath + "]", e);
            type = MarkerType.NONE.ordinal();
        }
    }

    /**
     * @param action to be checked
     * @return true if the action matches the marker pattern; false otherwise
     */
    public static boolean isMarkerAction(String action) {
        return action != null && action.startsWith("marker=");
    }

    private void parseType(String action) {
        int pos = action.indexOf(EQUALS);
        // With no '=' in the action, pos is -1 and the whole action string is passed to
        // safeValueOf.
        type = MarkerType.safeValueOf(StringUtils.substring(action, pos + 1))
                        .ordinal();
    }

    /**
     * Attributes are read left to right in the fixed order gesture, name, fullname. Each step
     * advances attributeName, so an attribute that appears out of that order is skipped.
     */
    private void parseAttributes(String objectPath) {
        findFirstAttributeName(objectPath);

        if ("gesture".equals(attributeName)) {
            findGesture(objectPath);
        }

        if ("name".equals(attributeName)) {
            findName(objectPath);
        }

        if ("fullname".equals(attributeName)) {
            findFullname(objectPath);
        }
    }

    private void findFirstAttributeName(String objectPath) {
        // When there is no '=', equalsPos is -1 and substring(0, -1) gives an empty name, so
        // nothing matches. A null objectPath gives a null name.
        equalsPos = StringUtils.indexOf(objectPath, EQUALS);
        attributeName = StringUtils.substring(objectPath, 0, equalsPos);
    }

    private void findGesture(String objectPath) {
        // Only the first ';' is used, so the gesture value must not contain one.
        int semicolonPos = objectPath.indexOf(SEMICOLON);
        gesture = getAttributeValue(objectPath, equalsPos + 1,
                        semicolonPos, semicolonPos + 1);
    }

    private String getAttributeValue(String objectPath, int valueStart,
                    int valueEnd, int nextNameStart) {
        // When valueEnd is -1, StringUtils counts it from the end of the string, so the last
        // character is dropped.
        String attributeValue = StringUtils.substring(objectPath, valueStart,
                        valueEnd);
        // This moves the cursor to the next "name=" pair, which starts just after the separator.
        findNextAttributeName(objectPath, nextNameStart);
        return attributeValue;
    }

    private void findNextAttributeName(String objectPath, int nameStart) {
        equalsPos = StringUtils.indexOf(objectPath, EQUALS, nameStart);
        attributeName = StringUtils.substring(objectPath, nameStart, equalsPos);
    }

    private void findName(String objectPath) {
        // The name may be quoted. For example, with name='a;b';fullname=x the name is a;b. The
        // offset of 2 skips both the closing quote and the ';' that follows it.
        char quote = objectPath.charAt(equalsPos + 1);
        if (quote == APOSTROPHE || quote == DOUBLE_QUOTE) {
            findName(objectPath, quote, 2);
        } else {
            findName(objectPath, SEMICOLON, 1);
        }
    }

    /**
     * offset is 1 for a bare value and 2 for a quoted one. The value starts offset characters
     * after '=', and the next name starts offset characters after the separator.
     */
    protected void findName(String objectPath, char separator, int offset) {
        int separatorPos = StringUtils.indexOf(objectPath, separator,
                        equalsPos + offset);
        name = getAttributeValue(objectPath, equalsPos + offset,
                        separatorPos, separatorPos + offset);
    }

    /**
     * fullname is always taken as the last attribute, and it runs to the end of the path.
     */
    private void findFullname(String objectPath) {
        fullName = StringUtils.substring(objectPath, equalsPos + 1,
                        objectPath.length());
    }

    /**
     * @return the type of the marker
     */
    public MarkerType getType() {
        // This converts the stored ordinal back into a MarkerType.
        return MarkerType.valueOf(type);
    }

    /**
     * @return the passed in gesture
     */
    public String getGesture() {
        return gesture;
    }

    /**
     * @return the passed in name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the passed in fullName
     */
    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        return "Marker(type=" + getType() + ", gesture=" + gesture + ", name="
                        + name + ", fullName=" + fullName + ")";
    }
}
