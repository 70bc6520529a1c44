/*
 * Static helpers for command specs built as dom4j elements. They read named settings, turn a JSON
 * connection spec into an XML connection element stored on the execution environment, and pull the
 * first result text out of a response element. They also convert between string lists and JSON
 * array text. getNamedValue is the shared lookup that getPrettyPrint, getMetadataConnection and
 * getExpressionsToExpand read their settings through. getConnectionValue writes the same JSON
 * shape that convertToDOM reads: a "connections" array of objects with datasource, connection and
 * signon keys.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.xml.XMLUtils;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public final class MoserCommandUtil {
    /**
     * Used only by logMoserCommandSpec, which checks isOn before serializing the spec.
     */
    public static final XQELogger INFO_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MoserCommand", LogLevel.INFO); //$NON-NLS-1$
    public static final String NAME = "name"; //$NON-NLS-1$
    public static final String VALUE = "value"; //$NON-NLS-1$
    public static final String ITEM = "item"; //$NON-NLS-1$
    public static final String DATATYPECATEGORY = "datatypeCategory"; //$NON-NLS-1$
    public static final String HIGHLEVELDATATYPE = "highlevelDatatype"; //$NON-NLS-1$
    public static final String OFFSET ="offset"; //$NON-NLS-1$
    public static final String DEFAULT_OFFSET = "0"; //$NON-NLS-1$
    public static final String LIMIT ="limit"; //$NON-NLS-1$
    public static final String UNRESOLVEDPARAM_RESPONSE ="unresolvedParameterResponse"; //$NON-NLS-1$
    public static final String UNRESOLVEDPARAM_RESULT ="unresolvedParameterResult"; //$NON-NLS-1$
    private static final String JSONPRETTY = "jsonPrettyPrint"; //$NON-NLS-1$
    /**
     * The CONNECTIONS, CONNECTION, DATASOURCE and SIGNON keys are shared by convertToDOM and
     * getConnectionValue, so changing one changes both the JSON that is written and the JSON that
     * is read; CONNECTION and SIGNON also serve as XML element names.
     */
    private static final String CONNECTIONS = "connections"; //$NON-NLS-1$
    private static final String CONNECTION = "connection"; //$NON-NLS-1$
    private static final String DATASOURCE = "datasource"; //$NON-NLS-1$
    private static final String SIGNON = "signon"; //$NON-NLS-1$
    public static final String MODULE = "module"; //$NON-NLS-1$
    public static final String MOSER_COMMAND_RESPONSE = "moserCommandResponse"; //$NON-NLS-1$
    public static final String MOSER_COMMAND_RESULT = "moserCommandResult"; //$NON-NLS-1$
    public static final String VALIDATE_RESPONSE = "validateResponse"; //$NON-NLS-1$
    public static final String VALIDATE_RESULT = "validateResult"; //$NON-NLS-1$
    private static final String MODULETYPE = "moduleType"; //$NON-NLS-1$
    public static final String EXPRESSIONS = "expressions"; //$NON-NLS-1$

    private MoserCommandUtil() {
    
    }

    /**
     * Maps each child's element name to its text, so a repeated child name keeps the last text.
     * Returns a Pair only when both a name and a value child exist, so
     * <p><name>a</name><value>1</value></p> gives Pair(a, 1). Empty text still counts as present.
     */
    public static Pair getNameAndValueMap(Element ele){
        HashMap<String,String> mp = new HashMap<String,String>();
        for (Object o: ele.elements()){
            Element e = (Element)o;
            mp.put(e.getName(), e.getText());
        }
        String key = mp.get(NAME);
        String value = mp.get(VALUE);
        if ( key!=null && value!=null)
            return new Pair(key,value);
        return null;
    }

    /**
     * Treats each child of elem as an item holding name and value subelements and returns the
     * value of the first item whose name matches. Each child is expected to have a name
     * subelement, because element returns null when it is absent.
     */
    public static String getNamedValue(Element elem, String valueName){
        for (Object item : elem.elements()){
            Element name = ((Element)item).element("name"); //$NON-NLS-1$
            if (name.getStringValue().equals(valueName)){
                return ((Element)item).element("value").getStringValue(); //$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * Metadata of the MoserBaseMetadata kind keeps its name unchanged; any other name is passed
     * through UniqueNameGenerator.createSingleNamePart.
     */
    public static String generateColumnNameForRespones(IMetadata md) {
        if (md instanceof MoserBaseMetadata) {
            return md.getName();
        }
        return UniqueNameGenerator.createSingleNamePart(md.getName());
    }

    /**
     * By Boolean.valueOf, only the text "true" in any letter case turns pretty printing on; an
     * absent setting or any other text leaves it false.
     */
    public static boolean getPrettyPrint(Element functionSpec) {
        boolean prettyPrint = false;
        String prettyPrintStr = MoserCommandUtil.getNamedValue(functionSpec, JSONPRETTY);
        if (prettyPrintStr != null) {
            prettyPrint = Boolean.valueOf(prettyPrintStr).booleanValue();
        }
        return prettyPrint;
    }

    /**
     * The spec is serialized only when the logger is on, so no string is built when it is off; a
     * serialization failure logs a fixed message instead.
     */
    public static void logMoserCommandSpec(Element spec) {
        if (INFO_LOGGER.isOn() ) {
            String msg;
            try {
                msg = XMLUtils.toString(spec);
            } catch (IOException e) {
                msg = "Invalid Moser Command Spec."; //$NON-NLS-1$
            }
            INFO_LOGGER.log(msg);
        }
    }

    /**
     * When convertToDOM returns null, for a null spec, a missing or non-array "connections" value,
     * or an empty array, the execution environment is left untouched.
     */
    public static void setConnections(RequestEnvironment reqEnv, String connectionSpec) {
        Element connectionTopElem = convertToDOM(connectionSpec);
        if (connectionTopElem == null) {
            return;
        }
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        execEnv.setConnectionElement(connectionTopElem);
    }

    /**
     * Malformed JSON throws XQERuntimeException, while a missing or empty connections list returns
     * null. For example, {"connections":[{"connection":"c1","datasource":"ds1"}]} becomes a
     * connection element holding one connection child with dataSourceType value Database, name
     * value c1 and dataSource value ds1.
     */
    public static Element convertToDOM(String jsonConnection) {
        if (jsonConnection == null) {
            return null;
        }
        JSONObject jConnSpec = null;
        try {
            jConnSpec = JSONObject.parse(jsonConnection);
        } catch (IOException e) {
            throw new XQERuntimeException(e);
        }
        if (jConnSpec == null) {
            return null;
        }
        Object jArray = jConnSpec.get(MoserCommandUtil.CONNECTIONS);
        // The instanceof test also rejects a null value, so the cast below cannot fail.
        if (!( jArray instanceof JSONArray)) {
            return null;
        }
        JSONArray connections = (JSONArray) jConnSpec.get(MoserCommandUtil.CONNECTIONS);
        if (connections == null || connections.isEmpty()) {
            return null;
        }
        Element connectionTopElem = DocumentHelper.createElement(CONNECTION);
        for (Object c : connections) {
            // Each array entry must be a JSON object whose values are strings, or these casts
            // throw ClassCastException.
            JSONObject connection = (JSONObject)c;
            Element connectionElem = connectionTopElem.addElement(CONNECTION);
            Element dsTypeElem = connectionElem.addElement("dataSourceType"); //$NON-NLS-1$
            dsTypeElem.addAttribute("value", "Database"); //$NON-NLS-1$ //$NON-NLS-2$
            Element nameElem = connectionElem.addElement("name"); //$NON-NLS-1$
            nameElem.addAttribute("value", (String)connection.get(MoserCommandUtil.CONNECTION)); //$NON-NLS-1$ 
            Element dataSourceElem = connectionElem.addElement("dataSource"); //$NON-NLS-1$
            dataSourceElem.addAttribute("value", (String)connection.get(MoserCommandUtil.DATASOURCE)); //$NON-NLS-1$
            String signon = (String)connection.get(MoserCommandUtil.SIGNON);
            // The signon element is added only when the entry has a signon key.
            if (signon != null) {
                Element signonElem = connectionElem.addElement(SIGNON);
                Element nameElement = signonElem.addElement("name"); //$NON-NLS-1$
                nameElement.addAttribute("value", signon); //$NON-NLS-1$
            }
        }

        return connectionTopElem;
    }

    /**
     * The function type selects the response and result element names. The method then descends
     * response, result and item, taking the first match at each level, and returns the first
     * item's text. An unknown type or a missing level returns null and writes a message into
     * error[0] when error is not null, so callers pass an array of length at least one.
     */
    public static String extractResponse(Element rst, String moserFunctionType, String[] error) {
        String response = null;
        String result = null;
        if ("validate".equals(moserFunctionType) || "validateAll".equals(moserFunctionType)) { //$NON-NLS-1$ //$NON-NLS-2$
            response = MoserCommandUtil.VALIDATE_RESPONSE;
            result = MoserCommandUtil.VALIDATE_RESULT;
        } else if ("describeDataSourceQuery".equals(moserFunctionType) //$NON-NLS-1$
                || "extractIdentifiers".equals(moserFunctionType) //$NON-NLS-1$
                || "joingraph".equals(moserFunctionType)) { //$NON-NLS-1$
            response = MoserCommandUtil.MOSER_COMMAND_RESPONSE;
            result = MoserCommandUtil.MOSER_COMMAND_RESULT;
        } else if ("expandMacros".equals(moserFunctionType)) { //$NON-NLS-1$
            response = "expandMacroResponse"; //$NON-NLS-1$
            result = "expandMacroResult"; //$NON-NLS-1$
        } else if ("getTableStatistics".equals(moserFunctionType)){ //$NON-NLS-1$
            response = "getTableValuesResponse"; //$NON-NLS-1$
            result = "getTableValuesResult"; //$NON-NLS-1$
        } else {
            if (error != null) {
                error[0] = "todo";  //$NON-NLS-1$
            }
            return null;
        }

        // A bare name as an XPath expression matches only direct children of rst. For
        // "validateAll" the path followed is validateResponse, then validateResult, then item.
        List<Node> items = rst.selectNodes(response);
        if (items == null || items.isEmpty()) {
            if (error != null) {
                error[0] = "Missing Response element"; //$NON-NLS-1$
            }
            return null;
        }

        Element responseElem = (Element) items.get(0);
        items = responseElem.selectNodes(result);
        if (items == null || items.isEmpty()) {
            if (error != null) {
                error[0] = "Missing Result element"; //$NON-NLS-1$
            }
            return null;
        }
        items = items.get(0).selectNodes(ITEM);
        if (items == null || items.isEmpty()) {
            if (error != null) {
                error[0] = "Missing Results"; //$NON-NLS-1$
            }
            return null;
        }
        return items.get(0).getText();

    }

    /**
     * The provider is "MOSER" only when moduleType equals "module"; otherwise, including when
     * moduleType is absent, it is "MFW4J". A missing modelPath is passed on as null.
     */
    public static MetadataConnection getMetadataConnection(ExecutionEnvironment execEnv, Element functionSpec) {
        String providerType = "MFW4J"; //$NON-NLS-1$
        if (MoserCommandUtil.MODULE.equals(MoserCommandUtil.getNamedValue(functionSpec, MoserCommandUtil.MODULETYPE))) {
            providerType = "MOSER"; //$NON-NLS-1$
        }

        return MetadataService.getInstance().getConnection(providerType, MoserCommandUtil.getNamedValue(functionSpec, "modelPath"), execEnv, true); //$NON-NLS-1$
    }

    /**
     * A null input, an empty array and unparsable text all return null, so callers cannot tell
     * these cases apart. For example, ["a","b"] yields a list of a and b; any non-string element
     * throws ClassCastException.
     */
    public static List<String> parseJsonArrayString(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray jsonArray = JSONArray.parse(json);
            if (jsonArray == null || jsonArray.isEmpty()) {
                return null;
            }
            List<String> retArray= new ArrayList<String>();
            for (Object o: jsonArray) {
                retArray.add((String)o);
            }
            return retArray;
        } catch ( IOException e) {
            return null;
        }
    }

    /**
     * The expressions setting is expected to hold JSON array text; when it is absent, the result
     * is null.
     */
    public static List<String> getExpressionsToExpand(Element functionSpec) {
        String json = MoserCommandUtil.getNamedValue(functionSpec, MoserCommandUtil.EXPRESSIONS);
        return MoserCommandUtil.parseJsonArrayString(json);
    }

    /**
     * A list of strings becomes JSON array text, so a list of a and b gives ["a","b"]; an empty
     * list gives null and a non-string element throws ClassCastException. Any other object goes
     * through String.valueOf.
     */
    public static String getStringValue(Object o) {
        if (o == null) {
            return null;
        }
        if( o instanceof java.util.List) {
            List<?> lst = (List)o;
            if (lst.isEmpty()) {
                return null;
            }
            JSONArray r = new JSONArray();
            for (Object v : lst) {
                String s = (String)v;
                r.add(s);
            }
            String sr = null;
            try {
                // When serialization fails, sr stays null and null is returned.
                sr = r.serialize();
            } catch (IOException e) {
                // ignore this.  Return null
            }
            return sr;
        }
        return String.valueOf(o);
    }

    /**
     * Each array is read by position as datasource, connection and signon; null or missing
     * positions are left out of the object, so a zero-length array adds an empty object. For
     * example, {"ds1","c1"} gives one entry with datasource ds1 and connection c1. An empty list
     * yields an empty connections array, which convertToDOM turns into null.
     */
    public static String getConnectionValue(List<String[]> sConns) {
        JSONObject jConns = new JSONObject();
        JSONArray jConnArray = new JSONArray();
        for (String[] s: sConns) {
            JSONObject jC = new JSONObject();
            if (s.length >= 1 && s[0]!= null) {
                jC.put(MoserCommandUtil.DATASOURCE, s[0]);
            }
            if (s.length >= 2 &&  s[1]!= null) {
                jC.put(MoserCommandUtil.CONNECTION, s[1]);
            }
            if (s.length >= 3 &&  s[2]!= null) {
                jC.put(MoserCommandUtil.SIGNON, s[2]);
            }
            jConnArray.add(jC);
        }
        jConns.put(CONNECTIONS, jConnArray);
        return jConns.toString();
    }

}
