/*
 * Holds one parsed report specification as a module of type REPORT and turns its queries section
 * into V5 query nodes. MoserReportUtil.loadReport, in the same package, creates the instance and
 * writes the protected fields directly. The constructor sets only the metadata connection.
 * getV5Queries reads the stored dom4j document on every call, so the document must be set before
 * that method is used.
 */
package com.norbevia.xqemoser.report;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqemoser.IMoserModule;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public final class MoserModuleForReport implements IMoserModule
{
    protected MoserMetadataConnection metadataConnection;

    /**
     * Stays null when the specification has no reportName element, because loadReport only assigns
     * it when one is found.
     */
    protected String identifier; // Will set to report name.
    protected Date lastModifiedDate;

    // Parsed result
    protected Document document;
    protected String modelPath;
    protected String modelType;
    protected String expressionLocale;

    // cache the storeID of the report
    protected String storeId;

    public MoserModuleForReport(MoserMetadataConnection mdConn)
    {
        metadataConnection = mdConn;
    }

    @Override
    public IMoserModule.ModuleType getModuleType()
    {
        return IMoserModule.ModuleType.REPORT;
    }

    @Override
    public MoserMetadataConnection getMetadataConnection()
    {
        return metadataConnection;
    }

    @Override
    public String getIdentifier()
    {
        return identifier;
    }

    @Override
    public JSONObject toJSON()
    {
        return null;
    }

    @Override
    public Date getDatasetLastModifiedDate()
    {
        return lastModifiedDate;
    }

    /**
     * Scans the root's direct children for the first element named queries and returns an empty
     * list if there is none. Each child of that element is passed to the node factory by its
     * element name. Only nodes the factory creates whose type is QUERY are captured against the
     * environment and kept; every other child is skipped. New node objects are built on each call,
     * in document order.
     */
    public List<V5Query> getV5Queries(PlanningEnvironment environment)
    {
        List<V5Query> v5Queries = new ArrayList <V5Query>();

        XQENodeFactory factory = environment.getNodeFactory();

        Element root = document.getRootElement();
        List<Element> children = root.elements();
        Element queries = null;
        for (Element child : children)
        {
            String nodeName = child.getName();
            if ("queries".equals(nodeName))
            {
                queries = child;
                break;
            }
        }

        if (queries == null)
            return v5Queries;

        children = queries.elements();
        for (Element query : children)
        {
            String nodeName = query.getName();

            V5QueryNode node = factory.createV5Node(nodeName);
            // 101006 is the node type of a V5 query
            if (node != null && node.getType() == V5NodeTypeEnum.QUERY)
            {
                node.capture(environment, query);
                v5Queries.add((V5Query) node);
            }
        }

        return v5Queries;
    }

    public String getModelPath()
    {
        return modelPath;
    }

    public String getModelType()
    {
        return modelType;
    }

    public String getExpressionLocale()
    {
        return expressionLocale;
    }
}
