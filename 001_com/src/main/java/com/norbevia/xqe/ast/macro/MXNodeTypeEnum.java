/*
 * Holds integer type codes for macro nodes and a name-to-code map used by
 * MXNodeFactory.createNodeByName. Codes run from 1001011 to 1001036 and lie inside the factory's
 * ID range. The map is filled once in the static initializer and only read afterwards.
 */
package com.norbevia.xqe.ast.macro;

import java.util.HashMap;

public final class MXNodeTypeEnum 
{
    public final static int MXARRAY = 1001011;
    public final static int MXARRAYLITERAL = 1001012;
    public final static int MXASSIGNMENT = 1001013;
    public final static int MXBLOCK = 1001014;
    public final static int MXBRACKETEDNAME = 1001015;
    public final static int MXCODEBLOCK = 1001016;
    public final static int MXCOPYASISPIECES = 1001017;
    public final static int MXDECLARATION = 1001018;
    public final static int MXEXPRESSION = 1001019;
    public final static int MXFUNCTION = 1001020;
    public final static int MXFUNCTIONARGUMENTS = 1001021;
    public final static int MXMACROLITERAL = 1001022;
    public final static int MXOBJECT = 1001023;
    public final static int MXOBJECTLITERAL = 1001024;
    public final static int MXPARAMETER = 1001025;
    public final static int MXPARAMETERARRAY = 1001026;
    public final static int MXVARIABLEARRAYENTRY = 1001027;
    public final static int MXPARAMETERMAPENTRY = 1001028;
    public final static int MXPARAMETERMAPENTRYARRAY = 1001029;
    public final static int MXPARAMETERMAPREF = 1001030;
    public final static int MXSTART = 1001031;
    public final static int MXSTATEMENT = 1001032;
    public final static int MXCONCAT = 1001032;
    public final static int MFFUNCTION = 1001033;
    public final static int MXSIMPLECASE = 1001034;
    public final static int MXSIMPLEWHEN = 1001035;
    public final static int MXVARIABLE= 1001036;
   		
    /**
     * Not every constant has a name here: MXEXPRESSION, MXFUNCTIONARGUMENTS, MXSTART, MXSTATEMENT
     * and MFFUNCTION have no entry, so those codes can only be used directly, never through a name
     * lookup.
     */
    private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();

    static 
    {
        NAME_TO_TYPE_MAP.put("MXArray",MXARRAY);
        NAME_TO_TYPE_MAP.put("MXArrayLiteral",MXARRAYLITERAL);
        NAME_TO_TYPE_MAP.put("MXAssignment",MXASSIGNMENT);
        NAME_TO_TYPE_MAP.put("MXBlock",MXBLOCK);
        NAME_TO_TYPE_MAP.put("MXCopyAsIsPieces",MXCOPYASISPIECES);
        NAME_TO_TYPE_MAP.put("MXConcat",MXCONCAT);
        NAME_TO_TYPE_MAP.put("MXCodeblock",MXCODEBLOCK);
        NAME_TO_TYPE_MAP.put("MXDeclaration",MXDECLARATION);
        NAME_TO_TYPE_MAP.put("MXFunction",MXFUNCTION);
        NAME_TO_TYPE_MAP.put("MXObject",MXOBJECT);
        NAME_TO_TYPE_MAP.put("MXMacroLiteral",MXMACROLITERAL);
        NAME_TO_TYPE_MAP.put("MXParameter",MXPARAMETER);
        NAME_TO_TYPE_MAP.put("MXParameterMapEntry",MXPARAMETERMAPENTRY);
        NAME_TO_TYPE_MAP.put("MXBracketedName",MXBRACKETEDNAME);
        NAME_TO_TYPE_MAP.put("MXObjectLiteral",MXOBJECTLITERAL);
        NAME_TO_TYPE_MAP.put("MXParameterMapRef",MXPARAMETERMAPREF);
        NAME_TO_TYPE_MAP.put("MXParameterArray",MXPARAMETERARRAY);
        NAME_TO_TYPE_MAP.put("MXParameterMapEntryArray",MXPARAMETERMAPENTRYARRAY);
        NAME_TO_TYPE_MAP.put("MXSimpleCase",MXSIMPLECASE);
        NAME_TO_TYPE_MAP.put("MXSimpleWhen",MXSIMPLEWHEN);
        NAME_TO_TYPE_MAP.put("MXVariableArrayEntry",MXVARIABLEARRAYENTRY);
        NAME_TO_TYPE_MAP.put("MXVariable",MXVARIABLE);
    }
    
    /**
     * Lookup is an exact, case-sensitive match on the key as spelled in the map; an unknown or
     * null name returns null.
     */
    public static Integer getTypeByName(String name)
    {
        return NAME_TO_TYPE_MAP.get(name);
    }
  
}
