/*
 * Reads and writes the options XML of a query task that either clears a cache or writes its cache
 * state. initializeInputOptionsXML must run first: it parses the input into xmlDoc, and every
 * reader method then walks all item elements of that document and picks them by their xsi:type
 * attribute. getInputTaskParameters also stores the decoded string-array parameter in
 * inputTaskParameters, and getInputElement only splits that stored string, so it returns null
 * until that call, made directly or through getDatasourceType, has found one.
 * initializeOutputOptionsXML builds the same two-item shape as text without touching xmlDoc, and
 * xmlEncode and xmlDecode are static helpers for the five predefined XML entities.
 */
package com.norbevia.xqebifw.adminconsole.qsat.server;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.page.XqeQSATPage;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances are stateful: xmlDoc and inputTaskParameters are filled by earlier calls and read by
 * later ones, so one instance serves one parsed input at a time.
 */
public class OptionsXMLProcessor {   
    /**
     * Three characters (quote, slash, quote), which is why the split code below steps past a match
     * with +3.
     */
    public static final String SLASH_DELIMITER="\"/\"";
    /**
     * Entity strings shared by xmlEncode and xmlDecode; xmlDecode also uses their lengths to skip
     * past a matched entity.
     */
    private static final String AMP = "&amp;";
    private static final String APOS = "&apos;";
    private static final String LT = "&lt;";
    private static final String GT = "&gt;";
    private static final String QUOT = "&quot;";
    
    /**
     * Holds the last value found by getInputTaskParameters; null until then, and getInputElement
     * returns null while it is null.
     */
    String inputTaskParameters=null;
    
    /**
     * Parsed input; null until initializeInputOptionsXML succeeds, and every reader method
     * dereferences it.
     */
    private Document xmlDoc=null;
    private static final String ITEM_ELEMENT="item";
    /**
     * Matched by its qualified name as written, because the default factory is not
     * namespace-aware, so the input must use the xsi prefix exactly; the type values below are
     * likewise compared with their prefixes as literal strings.
     */
    private static final String ITEM_ELEMENT_TYPE="xsi:type";
    private static final String ITEM_ELEMENT_TYPE_VALUE_BOOL="bus:genericOptionBoolean";
    private static final String ITEM_ELEMENT_TYPE_VALUE_STRARR="bus:genericOptionStringArray";
    private static final String ITEM_ELEMENT_TYPE_VALUE_STR="bus:genericOptionString";
    private static final String ITEM_ELEMENT_TYPE_VALUE_CMMONITOROPTIONGUID="cm:monitorOptionGUID";
    private static final String ITEM_ELEMENT_TYPE_VALUE_BUSMONITOROPTIONGUID="bus:monitorOptionGUID";
    private static final String ITEM_ELEMENT_NAME="name";
    private static final String ITEM_ELEMENT_VALUE="value";
    
    /**
     * Initial capacity factor for xmlEncode; only a hint, since the builder still grows when an
     * input full of apostrophes expands each char to six.
     */
    private final static int XMLENCODE_BUFFER_MULTIPLIER = 4;
    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    
    

    /**
     * Must be called before any reader method; a second call replaces the parsed document but
     * leaves inputTaskParameters from the earlier input.
     */
    public void initializeInputOptionsXML(String input)
    {
        generateSpecificOptionsDocument(input);
    }

    /**
     * Only builds text; it neither reads nor changes the parsed input document.
     */
    public String initializeOutputOptionsXML(String type,String outputParams)
    {
        return formOutputOptionsXml(type,outputParams);
    }
    
    private void generateSpecificOptionsDocument(String input){
        
        DocumentBuilderFactory docBuilderFactory;
        DocumentBuilder docBuilder;
        try {
                docBuilderFactory = DocumentBuilderFactory.newInstance();
                // options XML never needs a DOCTYPE; rejecting it blocks external entities
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                docBuilder = docBuilderFactory.newDocumentBuilder();
                // Any parse failure, including one caused by a DOCTYPE, is rethrown unchecked and
                // leaves xmlDoc as it was.
                xmlDoc =  docBuilder.parse(new InputSource(
                                   new StringReader(input)));
        } catch (Exception e) {
                throw new RuntimeException(e);
        }
    }
    /**
     * Returns a display label or the raw name of the first enabled boolean option, or null.
     * getElementsByTagName lists items in document order, nested ones included, and only those
     * typed as generic boolean are examined. taskName and taskEnabled are declared outside both
     * loops, so their values carry over from one item to the next.
     */
    public String getInputTaskType(){

        String taskName=null;
        boolean taskEnabled=false;
        

        NodeList nodes=xmlDoc.getElementsByTagName(ITEM_ELEMENT);
        
        for(int i=0;i<nodes.getLength();i++){
            Node node=nodes.item(i);
            NamedNodeMap attributes=node.getAttributes();
            Node attribute=attributes.getNamedItem(ITEM_ELEMENT_TYPE);
            if(attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_BOOL)){
                
                NodeList childrens=node.getChildNodes();
                
                for(int j=0;j<childrens.getLength();j++){
                    Node temp=childrens.item(j);
                    if(temp.getNodeName().equals(ITEM_ELEMENT_NAME)){
                        //name
                        taskName=getExtendedNodeValue(temp);
                    }
                    if(temp.getNodeName().equals(ITEM_ELEMENT_VALUE)){
                        //taskEnabled
                        taskEnabled=Boolean.parseBoolean(getExtendedNodeValue(temp));
                    }
                    // Checked after every child, so with the name before the value the method
                    // returns right after a value child reading true; a false value lets the scan
                    // continue.
                    if((taskName!=null && !"".equals(taskName)) && taskEnabled){
                        // one task at a time
                        if(taskName.toLowerCase().indexOf("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache".toLowerCase())>=0){
                            taskName="Clear cache";
                        
                        }else if(taskName.toLowerCase().indexOf("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheState".toLowerCase())>=0){
                            taskName="Write cache state";
                            
                        }

                        return taskName;
                    }
                }
            }
        
        }
        
        return null;
    }

    /**
     * Finds the first string-array option, takes the first item element directly under its value
     * element, decodes it, then both stores and returns it; null when there is none, leaving the
     * stored value as before.
     */
    public String getInputTaskParameters(){

        NodeList nodes=xmlDoc.getElementsByTagName(ITEM_ELEMENT);
        for(int i=0;i<nodes.getLength();i++){
            Node node=nodes.item(i);
            NamedNodeMap attributes=node.getAttributes();
            Node attribute=attributes.getNamedItem(ITEM_ELEMENT_TYPE);
            if(attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_STRARR)){
                NodeList childrens=node.getChildNodes();
                for(int j=0;j<childrens.getLength();j++){
                    Node temp=childrens.item(j);
                    if(temp.getNodeName().equals(ITEM_ELEMENT_VALUE)){
                        //value element. This should carry different nodes.Ideally -item
                        NodeList grandChildrens=temp.getChildNodes();
                        for(int k=0;k<grandChildrens.getLength();k++){
                            Node probableNode=grandChildrens.item(k);
                            if(probableNode.getNodeName().equals(ITEM_ELEMENT)){
                                // Stored on the field before decoding, so if decoding throws the
                                // field keeps the raw text.
                                inputTaskParameters=getExtendedNodeValue(probableNode);
                                try {
                                    // URL decoding runs before entity decoding. "%26lt%3B"
                                    // therefore becomes "&lt;" and then "<", and a literal '+'
                                    // becomes a space.
                                    inputTaskParameters=URLDecoder.decode(inputTaskParameters,"UTF-8");
                                    inputTaskParameters=xmlDecode(inputTaskParameters);
                                } catch (UnsupportedEncodingException e) {
                                    errorLogger.log(e);
                                    // Only the checked encoding exception is caught here; a
                                    // malformed percent escape makes URLDecoder throw
                                    // IllegalArgumentException, which passes straight to the
                                    // caller.
                                    throw new RuntimeException(e);
                                }
                                return inputTaskParameters;
                            }
                        }
                    }
                }
            }
        
        }
        return null;
    }  

    /**
     * Splits the stored parameters on the quoted-slash delimiter into positional fields. For
     * A"/"B"/"C the delimiter indexes are 1 and 5 and the third search gives -1, so DataSources
     * yields A, Catalogs and Package yield B, and any other name yields C.
     */
    public String getInputElement(String elementType)
    {
        if(inputTaskParameters!=null){
	    int firstIndexOfSlash  = inputTaskParameters.indexOf(SLASH_DELIMITER);	    	    
	    // Each search starts three past the previous hit, just beyond that delimiter.
	    int secondIndexOfSlash = inputTaskParameters.indexOf(SLASH_DELIMITER, firstIndexOfSlash + 3);	    
	    int thirdIndexOfSlash = inputTaskParameters.indexOf(SLASH_DELIMITER, secondIndexOfSlash + 3);

	    if (elementType.equals("DataSources"))
            {
                return inputTaskParameters.substring(0,firstIndexOfSlash);                
            }
	    else if (elementType.equals("Catalogs"))
            {
	        return inputTaskParameters.substring(firstIndexOfSlash+3, secondIndexOfSlash);                
            }
	    else if (elementType.equals("Package"))
            {                	    
                				
                // Package accepts a two-field string: with no second delimiter it takes everything
                // after the first one.
                if (secondIndexOfSlash != -1)
                { 
                	return inputTaskParameters.substring(firstIndexOfSlash+3, secondIndexOfSlash);                  
                }
                else
                {
                	return inputTaskParameters.substring(firstIndexOfSlash+3);                	
                }                               
            }	    	    
	    else
            {
	        // Any other element name takes the third field; when the string ends with the
	        // delimiter and one of the three type words listed here, that last field is dropped,
	        // while other endings, DMR included, stay part of the result.
	        if (thirdIndexOfSlash != -1 && (
	        		inputTaskParameters.endsWith(SLASH_DELIMITER+ "ESSBASE") || inputTaskParameters.endsWith(SLASH_DELIMITER+ "SAPBW") || inputTaskParameters.endsWith(SLASH_DELIMITER+ "LOLAP")))
                    {
                        return inputTaskParameters.substring(secondIndexOfSlash+3, thirdIndexOfSlash);
                    }
               else
                    {
                        return inputTaskParameters.substring(secondIndexOfSlash+3, inputTaskParameters.length());
                    }
        }
       }
       return null;
    }
    
    /**
     * Escapes the five characters XML predefines and copies every other char, so a<b becomes
     * a&lt;b.
     */
    public static String xmlEncode(String value) {
        
        int rsize = value.length() * XMLENCODE_BUFFER_MULTIPLIER;
        StringBuilder sbuf = new StringBuilder(rsize);
        for (int i=0; i<value.length(); i++) {
            char x = value.charAt(i);
            switch (x) 
            {
                case '\'':
                    sbuf.append(APOS); 
                    break;
                case '<':
                    sbuf.append(LT); 
                    break;
                case '>':
                    sbuf.append(GT); 
                    break;
                case '&':
                    sbuf.append(AMP); 
                    break;
                case '"':
                    sbuf.append(QUOT); 
                    break;                
                default:
                    sbuf.append(x);
            }
        }
        return sbuf.toString();
    }
    
    /**
     * Single pass, so "&amp;lt;" decodes to "&lt;" and not "<". An '&' that starts none of the
     * five known entities is copied as-is and scanning resumes at the next character; numeric
     * references are not expanded.
     */
    public static String xmlDecode(String value) {
        
        // Sized to the input, because every entity is at least four chars and decodes to one, so
        // output never grows.
        StringBuilder sbuf = new StringBuilder(value.length());
        // i advances by hand: by one for a plain char or unknown '&', and by the entity length
        // after a match.
        for (int i=0; i<value.length();) {
            char x = value.charAt(i);
            if (x != '&') {
                sbuf.append(x);
                i++;
                continue;
            }
            if (value.startsWith(APOS, i)){
                sbuf.append('\'');
                i += APOS.length();
            } else if (value.startsWith(LT, i)){
                sbuf.append('<');
                i += LT.length();
            } else if (value.startsWith(GT, i)){
                sbuf.append('>');
                i += GT.length();
            } else if (value.startsWith(AMP, i)){
                sbuf.append('&');
                i += AMP.length();
            } else if (value.startsWith(QUOT, i)){
                sbuf.append('"');
                i += QUOT.length();
            } else {
               sbuf.append('&');
               i++; 
            }
        }
        return sbuf.toString();
    }
 
    
    /**
     * Emits the two-option document read by getInputTaskType and getInputTaskParameters: an
     * enabled boolean naming the task and a one-element string array holding outputParams. A type
     * containing the clear-cache constant, in any case, selects it and its Context name; any other
     * type selects the dump-cache-state pair.
     */
    private String formOutputOptionsXml(String type,String outputParams){
        StringBuilder buff=new StringBuilder();
        buff.append("<options xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"bus:optionArrayProp\">");
        buff.append("<value xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" "
                    +"SOAP-ENC:arrayType=\"bus:option[2]\">");
        buff.append("<item xsi:type=\"bus:genericOptionBoolean\">");
                
                
        if(type.toLowerCase().indexOf("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache".toLowerCase())>=0){
            buff.append("<name   xsi:type=\"xsd:string\">"+"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache"+"</name>");
        }else{
            buff.append("<name      xsi:type=\"xsd:string\">"+"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheState"+"</name>");
        }
        
        buff.append("<value xsi:type=\"xsd:boolean\">true</value>");
        buff.append("</item> ");
        buff.append("<item xsi:type=\"bus:genericOptionStringArray\">");
                
                
        if(type.toLowerCase().indexOf("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache".toLowerCase())>=0){
            buff.append("<name  xsi:type=\"xsd:string\">"+"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCacheContext"+"</name>");
        }else{
            buff.append("<name xsi:type=\"xsd:string\">"+"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheStateContext"+"</name>");
        }
        
        buff.append("<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[1]\">") ;
        // Inserted as-is; callers wanting literal markup characters in outputParams must pass text
        // already run through xmlEncode.
        buff.append("<item xsi:type=\"xsd:string\">"+outputParams+"</item>  ");
        buff.append("</value> ");
        buff.append("</item>");
        buff.append("</value>");
        buff.append("</options>");
        
        
        return buff.toString();
    }
    
   
        /**
         * Concatenates the node's own value and, depth-first, the values of all descendants. An
         * element's own value is null, so <name>abc</name> yields "" plus the text child abc; text
         * split across nested elements is joined without separators.
         */
        private static String getExtendedNodeValue(Node node){
            String nodeValue=node.getNodeValue();
            if(nodeValue==null){
                nodeValue="";
            }
            NodeList nodes=node.getChildNodes();
            for(int i=0;i<nodes.getLength();i++){
                Node child=nodes.item(i);
                String temp=child.getNodeValue();                
                if(temp!=null){
                    nodeValue+=temp;
                }
                // Descends only into children that have children of their own; a leaf contributes
                // just through its getNodeValue above.
                if(child.getChildNodes().getLength()>0){
                    nodeValue+=getExtendedNodeValue(nodes.item(i));
                }
            }
            return nodeValue;
        }
        
        
        /**
         * Runs the parser on a clear-cache sample. getInputTaskParameters must precede
         * getInputElement because it fills the field those calls split; the printed line is Clear
         * cacheABC.
         */
        public static void main(String[] args){
            
            String input="<options xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"bus:optionArrayProp\"> "
                                +"<value xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\" "
                                +"SOAP-ENC:arrayType=\"bus:option[2]\"> "
                                +"<item xsi:type=\"bus:genericOptionBoolean\"><name xsi:type=\"xsd:string\">"
                                +"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache"
                                +"</name><value xsi:type=\"xsd:boolean\">true</value></item> "
                                +"<item xsi:type=\"bus:genericOptionStringArray\"><name xsi:type=\"xsd:string\">"
                                +"http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCacheContext"
                                +"</name><value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[1]\"> "
                               +"<item xsi:type=\"xsd:string\">A\"/\"B\"/\"C</item> "
                                +"</value> "
                                +"</item></value> "
                                +"</options>"; 
            
            OptionsXMLProcessor options=new OptionsXMLProcessor();
            options.initializeInputOptionsXML(input);
            options.getInputTaskParameters();
            String inputOperation = options.getInputTaskType();
            String inputDs = options.getInputElement("DataSources");
            String inputCtlg = options.getInputElement("Catalogs");
            String inputCube = options.getInputElement("Cubes");
            
         System.out.println(inputOperation+inputDs+inputCtlg+inputCube);
            
            
        }

        /**
         * Classifies the first enabled boolean task, with the same carry-over of taskName and
         * taskEnabled as getInputTaskType. A task matching neither cache constant is ROLAP when
         * the page's cube-operation lookup returns non-null and LOLAP otherwise; a cache task is
         * classed by the suffix of its parameters.
         */
        public String getDatasourceType() {

            String taskValue=null;
            String type=null;
            String taskName=null;
            boolean taskEnabled=false;
            

            NodeList nodes=xmlDoc.getElementsByTagName(ITEM_ELEMENT);
            
            for(int i=0;i<nodes.getLength();i++){
                Node node=nodes.item(i);
                NamedNodeMap attributes=node.getAttributes();
                Node attribute=attributes.getNamedItem(ITEM_ELEMENT_TYPE);
                if(attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_BOOL)){
                    
                    NodeList childrens=node.getChildNodes();
                    
                    for(int j=0;j<childrens.getLength();j++){
                        Node temp=childrens.item(j);
                        if(temp.getNodeName().equals(ITEM_ELEMENT_NAME)){
                            //name
                            taskName=getExtendedNodeValue(temp);
                        }
                        if(temp.getNodeName().equals(ITEM_ELEMENT_VALUE)){
                            //taskEnabled
                            taskEnabled=Boolean.parseBoolean(getExtendedNodeValue(temp));
                        }
                        if((taskName!=null && (!taskName.equals(""))) && taskEnabled){
                            // one task at a time
                            if(taskName.toLowerCase().indexOf("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#clearCache".toLowerCase())<0 &&
                                    taskName.toLowerCase().indexOf("http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#DumpCacheState".toLowerCase())<0){
                            	if(XqeQSATPage.getFullyQualifiedOMCubeOperation(taskName)!=null)
                            		type="ROLAP";
                            	else
                            		type="LOLAP";                                
                            }else{
                            	// Also refreshes inputTaskParameters as a side effect. A value
                            	// ending in "/"DMR yields DMR, and an ending with none of the
                            	// listed suffixes yields LOLAP.
                            	taskValue =  this.getInputTaskParameters();
                            	if (taskValue.endsWith(SLASH_DELIMITER + "DMR"))
                            		type="DMR";
                            	else if (taskValue.endsWith(SLASH_DELIMITER + "ESSBASE"))
                            		type="ESSBASE";
                            	else if (taskValue.endsWith(SLASH_DELIMITER + "SAPBW"))
                            		type="SAPBW";                            	
                            	else
                            		type="LOLAP";
                            }
                            // Every branch above sets a non-empty type, so the first enabled task
                            // with a name always ends the scan.
                            if(type!=null && !type.equals(""))
                            	return type;
                            

                        }
                    }
                }
            
            }
            
            return type;
        }

        /**
         * Unlike getInputTaskParameters, gathers the item children of every string-array option,
         * decoding each the same way, and leaves the stored field untouched; an input with none
         * gives an empty array.
         */
        public String[] getROLAPCubes(){
            
            List<String> cubeNamesList=new ArrayList<String>();
            NodeList nodes=xmlDoc.getElementsByTagName(ITEM_ELEMENT);
            for(int i=0;i<nodes.getLength();i++){
                Node node=nodes.item(i);
                NamedNodeMap attributes=node.getAttributes();
                Node attribute=attributes.getNamedItem(ITEM_ELEMENT_TYPE);
                if(attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_STRARR)){
                    NodeList childrens=node.getChildNodes();
                    for(int j=0;j<childrens.getLength();j++){
                        Node temp=childrens.item(j);
                        if(temp.getNodeName().equals(ITEM_ELEMENT_VALUE)){
                            //value element. This should carry different nodes.Ideally -item
                            NodeList grandChildrens=temp.getChildNodes();
                            for(int k=0;k<grandChildrens.getLength();k++){
                                Node probableNode=grandChildrens.item(k);
                                if(probableNode.getNodeName().equals(ITEM_ELEMENT)){
                                    try {
                                        cubeNamesList.add(xmlDecode(URLDecoder.decode(getExtendedNodeValue(probableNode),"UTF-8")));
                                    } catch (UnsupportedEncodingException e) {                                       
                                        errorLogger.log(e);
                                        throw new RuntimeException(e);
                                    }                                    
                                }
                            }
                        }
                    }
                }
            }            
            return cubeNamesList.toArray(new String[0]);
        }
        
        
        /**
         * Returns the text of the value element in the first monitor-GUID item, with either
         * prefix, whose name is dispatcherID; null when no such item has one.
         */
        public String getROLAPDispatcher(){
            
            String taskValue=null;
            String dispatcherGuid=null;
            

            NodeList nodes=xmlDoc.getElementsByTagName(ITEM_ELEMENT);
            
            for(int i=0;i<nodes.getLength();i++){
                Node node=nodes.item(i);
                NamedNodeMap attributes=node.getAttributes();
                Node attribute=attributes.getNamedItem(ITEM_ELEMENT_TYPE);
                if(attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_CMMONITOROPTIONGUID) || attribute.getNodeValue().equals(ITEM_ELEMENT_TYPE_VALUE_BUSMONITOROPTIONGUID)){
                    
                    NodeList childrens=node.getChildNodes();
                    
                    for(int j=0;j<childrens.getLength();j++){
                        Node temp=childrens.item(j);
                        // A matching name continues to the next sibling to reach the value; any
                        // other name breaks out and moves to the next item. A value child that
                        // precedes every name child is returned without this check.
                        if(temp.getNodeName().equals(ITEM_ELEMENT_NAME)){
                            if(getExtendedNodeValue(temp).equals("dispatcherID")){
                               
                                continue;
                            }else{
                                break;
                            }
                                                        
                            
                        }
                        if(temp.getNodeName().equals(ITEM_ELEMENT_VALUE)){
                            taskValue=getExtendedNodeValue(temp);
                            dispatcherGuid=taskValue;
                            return dispatcherGuid;
                        }
                       
                    }
                }
            
            }
            return null;
        }

      
}
