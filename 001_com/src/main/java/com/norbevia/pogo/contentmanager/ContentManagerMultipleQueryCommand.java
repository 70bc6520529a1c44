package com.norbevia.pogo.contentmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

import com.norbevia.pogo.bibus.CommandExecutionException;

/**
 * Several Content Manager queries sent in one request: the query of the search path given at
 * construction (with the properties added by addQueryPropertyName), then one query per search
 * path added with its own properties. The objects of every reply part are collected in one result
 * list, in the order of the queries.
 */
public class ContentManagerMultipleQueryCommand extends ContentManagerQueryCommand {

    private final List<String> mSearchPaths = new ArrayList<String>();
    private final List<List<String>> mProperties = new ArrayList<List<String>>();

    public ContentManagerMultipleQueryCommand(String queryObject) {
        super(queryObject);
    }

    /** Adds a query of the given search path returning the given properties. */
    public void addSearchProperties(String searchPath, String[] propertyNames) {
        // The two lists always grow together, so index i of one pairs with index i of the other.
        mSearchPaths.add(searchPath);
        // Copied into a new list, so later changes to the caller's array leave this query
        // unchanged.
        mProperties.add(new ArrayList<String>(Arrays.asList(propertyNames)));
    }

    @Override
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        // The query of the construction path always goes first, so its objects lead the result
        // list.
        addQuery(bodyElement.addElement(BUS_QUERY), getQueryObject(), getQueryPropertyNames());
        for (int i = 0; i < mSearchPaths.size(); i++) {
            addQuery(bodyElement.addElement(BUS_QUERY), mSearchPaths.get(i), mProperties.get(i));
        }
    }

    @Override
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        // Objects of an earlier reply are dropped. Unlike the single query, a reply with no
        // queryResponse leaves an empty list and throws nothing.
        getResultList().clear();
        for (Object o : bodyElement.elements()) {
            Element response = (Element) o;
            if (!BUS_QUERY_RESPONSE.getName().equals(response.getName())) {
                continue;
            }
            // Each child of a response holds items, and every item becomes one object. The replies
            // are merged in reply order with no mark of which query each object came from.
            for (Object r : response.elements()) {
                for (Object i : ((Element) r).elements()) {
                    getResultList().add(new CMClass((Element) i));
                }
            }
        }
    }
}
