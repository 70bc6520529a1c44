/*
 * Builds an MDX test run-tree node from an XML element. capture looks up the named data source in
 * the shared GenericDataSourceManager and requires it to have a type, catalog and cube. It puts
 * the catalog and cube into the map returned by getMetadataProperties, then wraps the first child
 * element's text in an MDXQueryFake with the requested edge count.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.data.providers.filedatasource.GenericDataSourceManager;
import com.norbevia.xqe.data.providers.filedatasource.IGenericDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XMdxTest extends XMdx {
    static final long serialVersionUID = 2;

    /**
     * Capture a MdxTest run tree from the input XML element.
     */
    @Override
    public void capture(PlanningEnvironment planEnv, Element elem)
    {
        // Stays 0 when the axisCount attribute is absent, so the fake query then has zero edges.
        int axisCount = 0;

        // Any environment with a model path is rejected, so this node only runs against a named
        // data source.
        if (planEnv.getModelPath() != null)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataSourceNotFound);
        }

        String dataSourceName = elem.attributeValue("dataSource");
        GenericDataSourceManager dataSourceMgr = GenericDataSourceManager.getInstance();
        IGenericDataSource userDataSource = dataSourceMgr.findDataSource(dataSourceName);
        if (userDataSource == null)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataSourceNotFound);
        }

        if (userDataSource.getType() == null)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataSourceTypeNotFound);
        }

        Map<String, Object> metadataProps = userDataSource.getMetadataProperties();

        catalogName = userDataSource.getCatalogName();
        if (null == catalogName)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_CatalogNotFound);
        }
        else
        {
            metadataProps.put("catalog", catalogName);
        }


        cubeName = userDataSource.getCubeName();
        if (null == cubeName)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_CubeNotFound, "");
        }
        else
        {
            metadataProps.put("cube", cubeName);
        }

        setDataSource(userDataSource);

        Attribute axisCountAtt = elem.attribute("axisCount");
        if (axisCountAtt != null)
        {
            // A non-numeric value such as "two" makes parseInt throw NumberFormatException.
            axisCount = Integer.parseInt(axisCountAtt.getValue());
        }

        // The first child must hold the MDX text; an element with no children makes get(0) throw
        // IndexOutOfBoundsException.
        Element expressionElement = (Element)elem.elements().get(0);

        MDXQueryFake fake = new MDXQueryFake(expressionElement.getStringValue(), null, dataSourceName);
        fake.setNumberOfEdges(axisCount);

        setMDXQuery(fake);

        Attribute idAtt = elem.attribute("id");
        if (idAtt != null)
        {
            // The id is parsed and then passed through XQEIntegerPool before it is set as the node
            // id.
            this.setNodeId(XQEIntegerPool.getInteger(Integer.parseInt(idAtt.getValue())));
        }
    }

}
