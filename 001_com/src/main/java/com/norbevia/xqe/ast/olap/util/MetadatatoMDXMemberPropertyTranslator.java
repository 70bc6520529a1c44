package com.norbevia.xqe.ast.olap.util;

/**
 *
 * Translate from CQE Metadata properties to MDX Member Property names. 
 */
public final class MetadatatoMDXMemberPropertyTranslator {
    
    /**
     * Constructor.
     */
    private MetadatatoMDXMemberPropertyTranslator() {
        // utility class, do not instantiate.
    }


    /**
     * Either converts the name of the Metadata property to an MDX property
     * name or returns the property defined by the string.
     * 
     * @param memberPropertyName the name of the Member Property 
     * @return the translated name
     */
    public static String translate(String memberPropertyName) {
        // A null input throws NullPointerException on the first equals call.
        String mdxPropertyName = null;
        
        // It is safe to use equals - this is a set of fixed strings.
        // memberCaption, description, memberUniqueName, levelUniqueName,
        // levelLabel, levelNumber, parentUniqueName, dimensionUniqueName, hierarchyUniqueName
        if (memberPropertyName.equals("memberCaption")) {
            mdxPropertyName = "MEMBER_CAPTION";
        } else if (memberPropertyName.equals("description")) {
            mdxPropertyName = "DESCRIPTION";
        } else if (memberPropertyName.equals("memberUniqueName")) {
            mdxPropertyName = "MEMBER_UNIQUE_NAME";
        } else if (memberPropertyName.equals("levelUniqueName")) {
            mdxPropertyName = "LEVEL_UNIQUE_NAME";
        } else if (memberPropertyName.equals("levelLabel")) {
            // levelLabel is the only known name that maps to null, so callers must handle a null
            // result.
            mdxPropertyName = null; // Not translated.
        } else if (memberPropertyName.equals("levelNumber")) {
            mdxPropertyName = "LEVEL_NUMBER";
        } else if (memberPropertyName.equals("parentUniqueName")) {
            mdxPropertyName = "PARENT_UNIQUE_NAME";
        } else if (memberPropertyName.equals("dimensionUniqueName")) {
            mdxPropertyName = "DIMENSION_UNIQUE_NAME";
        } else if (memberPropertyName.equals("hierarchyUniqueName")) {
            mdxPropertyName = "HIERARCHY_UNIQUE_NAME";
        } else {
            // Assume the property name is already an MDX property name.
            mdxPropertyName = memberPropertyName;
        }
        return mdxPropertyName;
    }
}
