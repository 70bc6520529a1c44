/*
 * Lists the variable prompt styles, each with an FM name and a second name returned by
 * getFaultPromptType. A static map, filled once when the class loads, turns FM names into
 * constants. Ordinals resolve through valueOf(int), which throws on a bad code.
 */
package com.norbevia.xqe.metadata;

import java.util.EnumSet;
import java.util.HashMap;

public enum VariablePromptTypeEnum {
    TYPEIN("typeIn", "editBox"), 
    PICKLIST("pickList", "selectValue"), 
    CALENDAR("calendar", "selectDateTime"),
    HIERARCHY_PICKLIST("hierarchyPickList", "selectWithTree");
    
    private String fmPromptType;
    private String faultPromptType;
    private static final HashMap<String, VariablePromptTypeEnum> FM_TO_ENUM_MAP;
    
    static {
        FM_TO_ENUM_MAP = new HashMap<String, VariablePromptTypeEnum>();
        // The map is keyed by FM name only. If two constants shared a name, put would keep the one
        // declared later.
        for (VariablePromptTypeEnum s : EnumSet.allOf(VariablePromptTypeEnum.class))
            FM_TO_ENUM_MAP.put(s.getFMPromptType(), s);
    }
    
    VariablePromptTypeEnum(String theFMPromptType,String theFaultPromptType) {
        fmPromptType = theFMPromptType;
        faultPromptType = theFaultPromptType;
    }
    
    public String getFMPromptType() {
        return fmPromptType;
    }
    
    public String getFaultPromptType() {
        return faultPromptType;
    }
    
    /**
     * Returns the VariablePromptTypeEnum for the specified fm prompt type
     * @param fmPromptType the fm prompt type
     * @return the VariablePromptTypeEnum for the fm prompt type
     */
    public static VariablePromptTypeEnum get(String fmPromptType) {
        // A null argument is a legal HashMap key and finds no entry, so it also ends up as TYPEIN.
        // For example, get("calendar") gives CALENDAR, but get("Calendar") gives TYPEIN.
        VariablePromptTypeEnum promptType = FM_TO_ENUM_MAP.get(fmPromptType);
        if (promptType == null) {
            // Unknown prompt types fall back to type-in.
            promptType = TYPEIN;
        }
        return promptType;
    }
    
    public static VariablePromptTypeEnum valueOf(int ordinal) {
        for (VariablePromptTypeEnum e : VariablePromptTypeEnum.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        StringBuilder buffer = new StringBuilder("Invalid variable prompt type code (");
        buffer.append(ordinal).append(")");
        throw new IllegalArgumentException(buffer.toString());
    }
}
