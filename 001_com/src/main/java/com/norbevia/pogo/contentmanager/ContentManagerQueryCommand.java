package com.norbevia.pogo.contentmanager;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

/**
 * A Content Manager query: the objects a search path selects, with the properties named. The
 * request body is
 *
 * <pre>
 * bus:query
 *   search       the search path (xsd:string)
 *   properties   SOAP-ENC:Array of bus:propEnum items
 *   sortBy       empty SOAP-ENC:Array
 *   options      bus:queryOptions
 * </pre>
 *
 * and each item of the reply's bus:queryResponse/result becomes a {@link CMClass}.
 */
public class ContentManagerQueryCommand extends ContentManagerCommand {

    protected static final QName BUS_QUERY = QName.get("query", BUS_NAMESPACE);
    protected static final QName BUS_QUERY_RESPONSE = QName.get("queryResponse", BUS_NAMESPACE);
    private static final String PROP_ENUM = BUS_NAMESPACE.getPrefix() + ":propEnum";

    private String mQueryObject;
    private final List<String> mPropertyNames = new ArrayList<String>();
    private final List<CMClass> mResults = new ArrayList<CMClass>();
    private Element mQueryResponse;

    /**
     * The default search path is the root, "/".
     */
    public ContentManagerQueryCommand() {
        this("/");
    }

    public ContentManagerQueryCommand(String queryObject) {
        mQueryObject = queryObject;
    }

    /** The search path of the objects to return. */
    public void setQueryObject(String queryObject) {
        mQueryObject = queryObject;
    }

    public String getQueryObject() {
        return mQueryObject;
    }

    /** Adds a property to return for each object. */
    public void addQueryPropertyName(String name) {
        // A repeated name is skipped, so each property is asked for once, in the order first
        // added.
        if (!mPropertyNames.contains(name)) {
            mPropertyNames.add(name);
        }
    }

    /**
     * This is the live list, not a copy; the multiple query reads it for its first query.
     */
    protected List<String> getQueryPropertyNames() {
        return mPropertyNames;
    }

    /** The objects of the last reply. */
    public List<CMClass> getResultList() {
        return mResults;
    }

    /** The bus:queryResponse element of the last reply, or null. */
    public Element getQueryResponseElement() {
        return mQueryResponse;
    }

    @Override
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        Element query = bodyElement.addElement(BUS_QUERY);
        addQuery(query, mQueryObject, mPropertyNames);
    }

    /** Writes one query's search, properties, sort and options into the given element. */
    protected void addQuery(Element query, String searchPath, List<String> propertyNames) {
        Element search = query.addElement("search");
        search.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        // A null search path is sent as an empty string.
        search.setText(searchPath == null ? "" : searchPath);
        Element properties = query.addElement("properties");
        properties.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The declared size must match the items written below: three names give
        // "<prefix>:propEnum[3]".
        properties.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, PROP_ENUM + "[" + propertyNames.size() + "]");
        for (String name : propertyNames) {
            Element item = properties.addElement(BIBusEnvelope.ITEM);
            item.addAttribute(SOAPEnvelope.XSI_TYPE, PROP_ENUM);
            item.setText(name);
        }
        // No sort is asked for, but the element is still written, as an array of size 0.
        Element sortBy = query.addElement("sortBy");
        sortBy.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        sortBy.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_NAMESPACE.getPrefix() + ":sort[0]");
        Element options = query.addElement("options");
        options.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_NAMESPACE.getPrefix() + ":queryOptions");
        // The permission option is written only when one is set.
        if (getPermission() != null) {
            options.addElement("permission").setText(getPermission());
        }
    }

    @Override
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        // Cleared first, so a reply without a queryResponse leaves no objects and a null response
        // element, not those of the reply before.
        mResults.clear();
        mQueryResponse = child(bodyElement, BUS_QUERY_RESPONSE.getName());
        if (mQueryResponse == null) {
            throw new CommandExecutionException("The reply holds no " + BUS_QUERY_RESPONSE.getName());
        }
        // Each child of queryResponse holds items; every grandchild becomes one object.
        for (Object r : mQueryResponse.elements()) {
            for (Object i : ((Element) r).elements()) {
                mResults.add(new CMClass((Element) i));
            }
        }
    }

    /**
     * Matches by local name only, whatever the namespace; returns the first match, or null.
     */
    protected static Element child(Element parent, String name) {
        for (Object o : parent.elements()) {
            Element e = (Element) o;
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
