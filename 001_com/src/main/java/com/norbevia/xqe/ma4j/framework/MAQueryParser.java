/*
 * Parses an XML metadata request, given as a dom4j element tree, into query settings. Attributes
 * of the Metadata, Functions and Actions elements go into one name-value map, Property values into
 * a list, and locale, data source and start-at Path elements into an MAQueryInfo.
 * processClientRequest walks the tree, derives the enum-label flag and then runs start-at and
 * locale post-processing; initialize(MAMetadataParameters) instead takes already-parsed values and
 * runs only the post-processing. Start-at identifiers are split on "]." and unescaped from "]]" to
 * "]". Locales default to "en" and can later be refined through calcEffectiveAuthoringLocales with
 * an MFWGateway.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.ma.MAXNodeRuntimeException;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class MAQueryParser {
    /**
     * Collections and the working-locale holder are created first, then initializeData clears the
     * request node and creates a fresh query info.
     */
    public MAQueryParser() {
        initialize();
        initializeData();
    }

    private void initialize() {
        mProperties     = new ArrayList<String>();
        mAttributes     = new HashMap<String,String>();
        mWorkingLocales = new MAWorkingLocales();
    }

    private void initializeData() {
        setMDomRequest(null);
        mQueryInfo = new MAQueryInfo();
    }
    /**
     * Errors while walking the tree, including a non-numeric _enumLabels value, are wrapped in
     * MAXNodeRuntimeException; postParseProcessing runs after the try, so its exceptions propagate
     * unwrapped.
     */
    public void processClientRequest(Element domRequest) {

        try {
            setMDomRequest(domRequest);
            processNode(domRequest);
            processEnumLabelsHelper();


        } catch(Throwable t) {
            throw new MAXNodeRuntimeException(XQEMessageKeys.MA_InvalidQuery,t);
        }

        postParseProcessing();
    }

    public MAQueryInfo getQueryInfo() {
        return mQueryInfo;
    }

    public boolean getEnumLabels() {
        return mEnumLables;
    }

    /**
     * An _enumLabels value of "0" clears the flag and "1" sets it; any other integer leaves the
     * field as it was (true on a new parser), and an absent attribute clears it.
     */
    private void processEnumLabelsHelper() {
        String enumLables = getValueForAttribute("_enumLabels");
        if(enumLables!=null) {
            Integer enumLab = Integer.valueOf(enumLables);
            if(enumLab.intValue()==0)
                mEnumLables = false;
            else if(enumLab.intValue()==1)
                mEnumLables = true;
        } else {
            mEnumLables = false;
        }
    }

    /**
     * Handles the element and then recurses depth-first into every child, so a later Metadata,
     * Functions or Actions attribute with the same name overwrites an earlier one in mAttributes.
     */
    private void processNode(Element node) {
        boolean isMetadataNode  = false;
        boolean isFunctionNode  = false;
        boolean isActionsNode   = false;
        String  parentName      = null;
        int     nAttributes     = 0;

        Attribute attribute     = null;
        String nodeName         = node.getName();
        if(nodeName.equals("Metadata")) {
            isMetadataNode = true;
        } else if(nodeName.equals("Functions")) {
            isFunctionNode = true;
        } else if(nodeName.equals("Actions")) {
            isActionsNode = true;
        }

        //Get attribute list
        nAttributes = node.attributeCount();
        for(int count=0;count<nAttributes;count++) {
            attribute = node.attribute(count);
            String attValue = attribute.getValue();
            if(attValue!=null) {
                // For a Functions element, each non-null attribute marks the request as a function
                // request and stores "function" with value "one".
                if(isMetadataNode || isFunctionNode || isActionsNode) {
                    if(isFunctionNode) {
	                    mAttributes.put("function","one");
	                    mIsFunctionRequest = true;
                    }

                    String attName = attribute.getName();
                    // start_at is stored under the start_atPath key, which postParseProcessing and
                    // getStartAtPath read back.
                    if(attName.equals("start_at")) {
	                    attName = mStartAtPath;
                    }

                    mAttributes.put(attName,attValue);
                } else if(nodeName.equals("Property")) {
                    // Every attribute value of each Property element is appended in document
                    // order, and duplicates are kept.
                    mProperties.add(attValue);
                } else if(nodeName.equals("runLocale")) {
                    mQueryInfo.setRunLocale(attValue);
                } else if(nodeName.equals("productLocale")) {
                    mQueryInfo.setProductLocale(attValue);
                } else if ( nodeName.equals("dataSource" )) {
                    mQueryInfo.setDataSource(attValue);
                } else if(nodeName.equals("Path")) {
                	// Path values are routed by their parent element's name: under Start_at they
                	// join the start-at path collection, under start_atRef the ref collection, and
                	// under any other parent they are ignored.
                	Node parentNode = node.getParent();
                	if(parentNode != null) {
                		parentName = ((Element)parentNode).getName();
                	}

                	if(parentName.equals("Start_at")) {
                		mQueryInfo.setStartAtPathCollection(attValue);
                	} else if(parentName.equals(mStartAtRef)) {
                		mQueryInfo.setStartAtRefCollection(attValue);
                	}
                }
            }
        }

        // A Constraints element is recorded after its own attributes are read but before its
        // children are visited.
        if(nodeName.equals("Constraints")) {
            setConstraintElement(node);
        }

        List<Element> children = node.elements();
        for(Element child : children) {
            processNode(child);
        }
    }

    /**
     * Returns null when the name was never stored.
     */
    String getValueForAttribute(String attName) {
        String attrValue = null;
        if(mAttributes.containsKey(attName))
            attrValue = mAttributes.get(attName);
        return attrValue;
    }

    public ArrayList<String> getProperties() {
        return mProperties;
    }

    public boolean hasConstraints() {
        return (mConstraintNode != null);
    }

    public MAConstraint getConstraint() {
        return mConstraint;
    }

    /**
     * Keeps the first child whose type is ELEMENT_NODE; because elements() yields only elements
     * this is the first child, and an element without children leaves the previous value in place.
     */
    public void setConstraintElement(Element node) {
        List<Node> children = node.elements();
        for(int i=0;i<children.size();i++) {
            mConstraintNode = children.get(i);
            if(mConstraintNode.getNodeType() == Node.ELEMENT_NODE)
                break;
        }

    }


    /**
     * Falls back to the start_atPath attribute when the query info holds no path, storing the
     * attribute value as is.
     */
    public String getStartAtPath() {
        if(mQueryInfo.getStartAtPath() == null) {
            mQueryInfo.setStartAtPath(getValueForAttribute(mStartAtPath));

        }
        return mQueryInfo.getStartAtPath();
    }

    public String getStartAtRef() {
        if(mQueryInfo.getStartAtRef() == null) {
            mQueryInfo.setStartAtRef(getValueForAttribute(mStartAtRef));

        }
        return mQueryInfo.getStartAtRef();
    }

    public Set<String> getStartAtPathCollection() {
    	return mQueryInfo.getStartAtPathCollection();
    }

    public Set<String> getStartAtRefCollection() {
    	return mQueryInfo.getStartAtRefCollection();
    }

    /**
     * Same lazy fallback as getStartAtPath, reading the authoringLocale attribute.
     */
    public String getAuthoringLocale() {
        if(mQueryInfo.getAuthoringLocale() == null) {
            mQueryInfo.setAuthoringLocale(getValueForAttribute(mAuthorinLocale));

        }
        return mQueryInfo.getAuthoringLocale();
    }

    public void setRunLocale(String locale) {
        mQueryInfo.setRunLocale(locale);
    }

    public String getRunLocale() {
        return mQueryInfo.getRunLocale();
    }

    public void setProductLocale(String locale) {
        mQueryInfo.setProductLocale(locale);
    }

    public String getProductLocale() {
        return mQueryInfo.getProductLocale();
    }

    public String getDataSource() {
        return mQueryInfo.getDataSource();
    }

    public String getModelSearchPath() {
        return mQueryInfo.getModelSearchPath();
    }

    public void setModelSearchPath( String modelSearchPath ) {
        mQueryInfo.setModelSearchPath(modelSearchPath);
    }

    public void setDataSource(String connectionString) {
        mQueryInfo.setDataSource(connectionString);
    }

    public String getCAMPassport() {
        return mQueryInfo.getCAMPassport();
    }

    public void setCAMPassport(String passport) {
        mQueryInfo.setCAMPassport(passport);
    }

    public MAWorkingLocales getWorkingLocales() {
        return mWorkingLocales;
    }

    public boolean isFunctionRequest() {
        return mIsFunctionRequest;
    }

    /**
     * Both locales must be non-null here; an empty one becomes "en" before both are copied into
     * the working locales as the effective and authoring locale.
     */
    private void processLocales() {
        if(mQueryInfo.getAuthoringLocale().length() == 0) {
            mQueryInfo.setAuthoringLocale(mEn);
        }
        if(mQueryInfo.getRunLocale().length() == 0) {
            mQueryInfo.setRunLocale(mEn);
        }

        mWorkingLocales.setEffectiveLocale(mQueryInfo.getRunLocale());
        mWorkingLocales.setAuthoringLocale(mQueryInfo.getAuthoringLocale());
    }

    /**
     * Resolves the run and authoring locale strings through MAGlobalsProcessor and overwrites the
     * working locales set by processLocales, also adding the default and supported locales. If
     * resolution throws CCLConfigurationException nothing is updated and it is rethrown as
     * XQERuntimeException. Call this after parsing, so both locale strings are set.
     */
    public void calcEffectiveAuthoringLocales(MFWGateway gw) {
        MAGlobalsProcessor gp = new MAGlobalsProcessor(gw,mWorkingLocales);
        Locale runLocale = LocaleConverter.strToLocale(mQueryInfo.getRunLocale());
        Locale authoringLocale = LocaleConverter.strToLocale(mQueryInfo.getAuthoringLocale());
        String effective = mQueryInfo.getRunLocale();
        String authoring = mQueryInfo.getAuthoringLocale();

        try {
            effective = gp.getEffectiveContentLocale(runLocale);
            authoring = gp.getEffectiveExpressionLocale(authoringLocale);
        } catch (CCLConfigurationException e) {
            throw new XQERuntimeException(e);
        }

        String defaultLocale = gp.getDefaultLocale();
        Set<String> locales  =  gp.getSupportedLocales();

        mWorkingLocales.setEffectiveLocale(effective);
        mWorkingLocales.setAuthoringLocale(authoring);
        mWorkingLocales.setDefaultLocale(defaultLocale);
        mWorkingLocales.setSupportedLocals(locales);
    }

    /**
     * Takes the query info and attribute map from the given parameters instead of parsing XML;
     * properties, constraint node and the enum-label flag keep their current values. Start-at
     * strings already in the query info are decoded and empty locales defaulted.
     */
    public void initialize(MAMetadataParameters metadataParameters) {
        mQueryInfo = metadataParameters.getQueryInfo();
        mAttributes = metadataParameters.getAttributes();
        mMetadataParameters = metadataParameters;
        postParseProcessingStartingPoint();
    }

    public MAMetadataParameters getMetadataParameters() {
        return mMetadataParameters;
    }


    /**
     * Converts the requested depth to one less, e.g. 3 becomes 2, while -1 from the parameters
     * passes through unchanged. Without parameters the Depth attribute is used: "1" gives 0, a
     * missing or empty value gives -1, and a non-numeric value throws NumberFormatException.
     */
    public int getDepth() {
    	int depth = -1;
    	if(mMetadataParameters != null) {
    		depth = mMetadataParameters.getDepth();
    		if ( depth != -1 )
    			--depth;
    	} else {
            // Get Depth from MAXelement Metadata
	    	String sDepth = getValueForAttribute("Depth");
	    	if(sDepth != null && sDepth.length() > 0) {
	    		depth = Integer.valueOf(sDepth);
	    		depth--;
	    	}
    	}

    	return depth;
    }

    /**
     * Overwrites the query info's authoring locale and start-at path and ref with the collected
     * attributes, each null when absent, before they are decoded.
     */
    private void postParseProcessing() {
        mQueryInfo.setAuthoringLocale(getValueForAttribute(mAuthorinLocale));
        mQueryInfo.setStartAtPath(getValueForAttribute(mStartAtPath));
        mQueryInfo.setStartAtRef(getValueForAttribute(mStartAtRef));

        postParseProcessingStartingPoint();
    }

    private void postParseProcessingStartingPoint() {
        processLocales();

        // decode start_at pathRef
        if ( mQueryInfo.getStartAtPath() != null )
            mQueryInfo.setStartAtPath( decodeSquareBrackets(mQueryInfo.getStartAtPath()) );
        if ( mQueryInfo.getStartAtRef() != null )
            mQueryInfo.setStartAtRef( decodeSquareBrackets(mQueryInfo.getStartAtRef()) );
    }

    /**
     * Example: "[x]]y].[B]" splits into "[x]]y]" and "[B]", the escaped "]]" becomes "]", and
     * rejoining with "." gives "[x]y].[B]".
     */
    private String decodeSquareBrackets(String id) {
        StringBuffer newID = new StringBuffer();
        ArrayList<String> splitted = splitID(id);
        for(int k=0;k<splitted.size();k++) {
            String token = splitted.get(k);
            token = token.replaceAll("\\]\\]",mCloseSquireBracket);

            if ( k > 0 )
                newID.append(mDot);
            newID.append(token);
        }
        return newID.toString();
    }

    /**
     * Splitting on "]." removes the closing bracket, so it is added back to every token except the
     * last, and each token is trimmed: "[A]. [B]" gives "[A]" and "[B]". String.split drops
     * trailing empty strings, so a trailing "]." yields no extra token.
     */
    private ArrayList<String> splitID(String sID) {
        ArrayList<String> ids = new ArrayList<String>();
        String[] tokens = sID.split("\\]\\.");
        for(int k=0;k<tokens.length;k++) {
            String append = "";
            if(k<tokens.length-1)
                 append = mCloseSquireBracket;
            String token = tokens[k] + append;
            token = token.trim();
            ids.add(token);
        }

        return ids;
    }

    public void setMDomRequest(Node domRequest) {
        mDomRequest = domRequest;
    }

    public Node getMDomRequest() {
        return mDomRequest;
    }

    private Node                    mDomRequest         = null;
    /**
     * Merged attributes of the Metadata, Functions and Actions elements, or the map taken from
     * MAMetadataParameters.
     */
    private Map<String,String>      mAttributes         = null;
    private ArrayList<String>       mProperties         = null;
    /**
     * First element child of the last Constraints element seen; hasConstraints tests it for null.
     */
    private Node                    mConstraintNode     = null;
    private MAQueryInfo             mQueryInfo          = null;
    private MAConstraint            mConstraint         = null;
    private boolean                 mIsFunctionRequest  = false;
    private MAWorkingLocales        mWorkingLocales     = null;
    private MAMetadataParameters    mMetadataParameters = null;
     /**
      * Package-visible, and true until processEnumLabelsHelper runs.
      */
     boolean                 mEnumLables         = true;

    /**
     * mStartAtPath, mAuthorinLocale and mStartAtRef are keys into mAttributes, and mStartAtRef is
     * also compared with the parent element name of Path nodes.
     */
    private String mStartAtPath                     = "start_atPath";
    private String mAuthorinLocale                  = "authoringLocale";
    private String mDot                             = ".";
    private String mEn                              = "en";
    private String mCloseSquireBracket              = "]";
    private String mStartAtRef                      = "start_atRef";

}
