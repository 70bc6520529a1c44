package com.norbevia.pogo.contentmanager;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import com.norbevia.pogo.bibus.CommandExecutionException;

/**
 * Several Content Manager queries sent in one request: one bus:query per search path, all with the
 * same properties. The objects of every reply part are collected in one result list.
 */
public class ContentManagerMultipleQueryCommand extends ContentManagerQueryCommand {

    private final List<String> mSearchPaths = new ArrayList<String>();

    public ContentManagerMultipleQueryCommand(String queryObject) {
        super(queryObject);
        mSearchPaths.add(queryObject);
    }

    /** Adds a search path to query in the same request. */
    public void addQueryObject(String queryObject) {
        mSearchPaths.add(queryObject);
    }

    @Override
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
        for (String searchPath : mSearchPaths) {
            addQuery(bodyElement.addElement(BUS_QUERY), searchPath);
        }
    }

    @Override
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
        getResultList().clear();
        for (Object o : bodyElement.elements()) {
            Element response = (Element) o;
            if (!BUS_QUERY_RESPONSE.getName().equals(response.getName())) {
                continue;
            }
            for (Object r : response.elements()) {
                for (Object i : ((Element) r).elements()) {
                    getResultList().add(new CMClass((Element) i));
                }
            }
        }
    }
}
