package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTUserDefinedProperty;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.ast.olap.util.MetadatatoMDXMemberPropertyTranslator;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxIdentifier;
import com.norbevia.xqe.runtree.olap.mdx.XMdxProperty;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Some OLAP providers require that member properties which are referenced in the query are
 * specified on the dimension line of the MDX query when local query processing is used.
 * This transformation adds all the referenced member properties to the Mdx query.
 * 
 */
public final class AddMemberPropertiesToMDXQueryForLOLAP
    extends ProviderTransformation
{

    /** Constructor */
    public AddMemberPropertiesToMDXQueryForLOLAP()
    {
        // Runs only for these data source types; the base class compares each against the query's
        // data source type by exact string equality.
        super(new String[] { "EB", "TM", "TMR"  });
        mName = "Adds the list of member properties that are referenced in the query to the MDXQuery for LOLAP providers.";
        mPassNumbers = new int[] { 33 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /**
     * We need to ".addMemberProperty" for each member property. We currently do this via the MDX
     * string.
     * 
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        MDXQuery mdxQuery = (MDXQuery) node;
        // hold all the base properties found in the query
        IXQEQueryNode[] baseProperties =
            mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_PROPERTY, false);

        // Create the MDXDimensionProperties object
        MDXDimensionProperties dimProps = new MDXDimensionProperties();
        // determine the dataSourceType of this OLAP query, the nodes that we are interested in
        // vary depending on the query dataSourceType
        String dataSource = mdxQuery.getDataSourceType();

        for (IXQEQueryNode bp : baseProperties)
        {
            BaseProperty baseProperty = (BaseProperty) bp;
            String propertyName = null;
            IQueryItem queryItemProperty = null;

            if (baseProperty.getPropertyMetadata() != null)
            {
                if (dataSource.equals("BW"))
                {
                    // For BW only non-business key attributes are addressed here;
                    // business key attributes are skipped
                    IQueryItem property = baseProperty.getPropertyMetadata();
                    if (property.isBusinessKey())
                    {
                        continue;
                    }
                }

                queryItemProperty = baseProperty.getPropertyMetadata();

                // The translator maps a metadata unique name to an MDX member property name; a
                // null result means no mapping, so the unique name itself is added as a plain
                // member property.
                propertyName = 
                    MetadatatoMDXMemberPropertyTranslator.translate(queryItemProperty.getUniqueName());
                // After this if/else exactly one of propertyName and queryItemProperty is
                // non-null, which selects the add call below.
                if (propertyName == null)
                {
                    propertyName = queryItemProperty.getUniqueName();
                    queryItemProperty = null;
                }
                else if (!propertyName.equals("PPDS_KEY") && queryItemProperty.getUniqueName().equals(propertyName))
                {
                    // the translated name is the unique name itself: add it as a custom property
                    propertyName = null;
                } else {
                    queryItemProperty = null;
                }
                
            }
            else if (baseProperty.getPropertyName() != null)
            {

                propertyName = baseProperty.getPropertyName();
            }
            // A property with neither metadata nor a name reaches the internal error below and
            // stops the transformation.
            if (propertyName != null)
            {
                dimProps.addMemberProperty(propertyName);
            }
            else if ( queryItemProperty != null ) 
            {
                dimProps.addCustomMemberProperty( queryItemProperty );
            }
            else
            {
                node.throwInternalError("Unable get name of property, Property id=" + bp.getId());
            }

        }
        
        // The dummy SELECT exists only so the parser builds property nodes from the text that
        // dimProps writes; the cube name in it is never resolved.
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT ");
        dimProps.writeFormattedText(buffer);
        buffer.append(" ON AXIS(0) FROM [FAKE_CUBE]");

        ASTMDXStatement astStatement = (ASTMDXStatement) MDXParserUtility.parseMDX(buffer.toString(),
            environment, MDXParserUtility.ParseType.STATEMENT);

        // loop through the ASTUserDefinedProperty's to create the MDX
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The parse tree holds only what dimProps wrote, so every 701044 node found here is one of
        // the properties added above.
        IXQEQueryNode[] propertyNodes =
            astStatement.getDescendantsOfType(MDXNodeTypeEnum.PROPERTY, false);
        List<XMdxProperty> propertyList = new ArrayList<XMdxProperty>();

        for (IXQEQueryNode child : propertyNodes)
        {
            // create the XMdxProperty
            XMdxProperty xProperty =
                (XMdxProperty) nodeFactory.createNode(XNodeTypeEnum.XMDXPROPERTY);
            
            // connect the parser node to the XMdxProperty
            xProperty.setParserNode((MDXQueryNode) child);
            propertyList.add(xProperty);
            // now attach the XMdxIdentifier nodes from the UserDefinedProperty to the XMdxProperty
            IXQEQueryNode propertyNode = child.getChild(0);
            // Only user-defined property children get identifier nodes; for other property forms
            // the XMdxProperty keeps just its parser node.
            if(propertyNode instanceof ASTUserDefinedProperty)
            {
                IXQEQueryNode[] propertyChildren = propertyNode.getChildren();
            
                for (int j = 0; j < propertyChildren.length; j++)
                {
                    XMdxIdentifier xNode =
                        (XMdxIdentifier) nodeFactory.createNode(XNodeTypeEnum.XMDXIDENTIFIER);
                    xNode.setParserNode((MDXQueryNode) propertyChildren[j]);
                    xProperty.addChild(xNode);
                }
            }
        }

        // set the required property on the query
        mdxQuery.setRequiredProperties(propertyList);

    }

    /** {@inheritDoc} */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node;
        // Checked first so a query that already has its properties is skipped before the provider
        // and local-processing checks.
        if (mdxQuery.getRequiredProperties() != null)
        {
            traceQueryCondition(false, "Adding properties have already been added.", trace);
            return false;
        }

        // this transformation should only be applied to the supported providers
        if (!super.passesNodeCondition(node, environment))
        {
            traceQueryCondition(false,
                "Adding properties to the dimension line is only required by EB, TM1, or BW.",
                trace);
            return false;
        }

        // if we are not going to run the query using local query processing, the transformation is
        // not necessary
        if (!mdxQuery.getUseLocalQueryProcessing())
        {
            traceQueryCondition(false,
                "Adding properties to the dimension line is only required when using LOLAP.",
                trace);
            return false;
        }
        traceQueryCondition(true, "Properties need to be set.", trace);
        return true;
    }

}
