/*
 * Runs a query text produced by its first child against a relational data provider and returns the
 * rows as a tabular result set. capture builds the node from a plan XML element: it resolves the
 * data source, reads the rowset description from the first child element and collects parameter
 * descriptions from a Parameters element. At execution, each parameter placeholder in the query
 * text is replaced by that parameter's literal value. The text is then passed, with the captured
 * rowset info, to the provider chosen by the data source type. The data source, rowset info and
 * parameter list must be set by capture or by the setters before execution.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XHttpGet extends XNode implements IXDataSource
{
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_DATASOURCE = "dataSource";
    private static final String ATTRIBUTE_DBTYPE = "dbType";

    /**
     * Target of the query: its type selects the provider, its capabilities shape literal
     * formatting, and its name and type are written to traces.
     */
    private IDataSource dataSource;

    /**
     * Column layout handed to the provider as the calculated rowset info; dumpExtraInfo
     * dereferences it without a null check, so it must be set before tracing.
     */
    private RowsetInfo rowsetInfo;

    /**
     * {@inheritDoc}
     * 
     * @throws XQERuntimeException
     */
    protected IValue executeImpl(XDataContext context) throws XQERuntimeException
    {
        IExecutionEnvironment execEnv = context.getEnvironment();
        // Child 0 is executed for its value, whose string form is the query text with the
        // parameter placeholders still in it.
        IValue queryValue = ((IExecutable) getChild(0)).execute(context);
        String queryString = substituteParameterValuesInQueryString(context, queryValue.toString());

        SQLQueryArguments arguments = new SQLQueryArguments(dataSource, queryString.toString(), execEnv);

        // we must set our own calculated rowsetInfo
        arguments.setCalculatedRowsetInfo(rowsetInfo);
        // vContext is inherited and passed through unchanged; it may be null, as dumpExtraInfo
        // checks.
        arguments.setVectorizationContext(vContext);

        IRelationalDataProvider provider = ProviderManager.getInstance()
                .getRelationalProvider(dataSource.getType());
        // A data source type with no registered relational provider is reported as a runtime error
        // carrying that type.
        if (provider == null)
        {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, dataSource.getType());
        }

        ITabularResultSet result = null;
        // Push new context for the provider query
        XDataContext subContext = execEnv.pushDataContext();
        subContext.setNodeId(getId());
        try
        {
            result = provider.query(subContext, arguments);
        }
        catch (XQEException e)
        {
            // Checked provider failures are wrapped so that executeImpl only throws
            // XQERuntimeException.
            throw new XQERuntimeException(e);
        }
        finally
        {
            execEnv.popDataContext(subContext);
        }

        // The provider result is wrapped with the caller's context, not with the sub-context that
        // was just popped.
        return new TabularHybridResultSet(context, result, this.getId());
    }

    /**
     * Parameters whose placeholders must be replaced in the query text; capture sets it to an
     * empty list when no Parameters element exists, and substitution iterates it without a null
     * check.
     */
    private ArrayList<ParameterInfo> paramInfoListForSubstitution;

    /**
     * Goes through the captured parameters in list order and replaces only the first occurrence of
     * each placeholder with the formatted value. Example: a parameter named a:b whose formatted
     * value is V turns ':a::b:' into 'V', and a second ':a::b:' in the text stays as it is. A
     * placeholder missing from the text raises AssertionError.
     */
    private String substituteParameterValuesInQueryString(XDataContext context, String qs)
    {
        StringBuilder out = new StringBuilder(qs);

        for (ParameterInfo paramInfo : paramInfoListForSubstitution)
        {
            // The parameter's values are read from the current context at execution, not at
            // capture.
            Parameter parameter = context.getParameter(paramInfo.getName());

            // placeholders are written as :name: with any ':' in the name doubled
            String paramName = String.format(":%s:", paramInfo.getName().replace(":", "::"));
            String paramValue = generateParamValue(parameter, paramInfo);

            int id = out.indexOf(paramName);
            int length = paramName.length();
            if (id == -1)
            {
                throw new AssertionError("Non prompt parameter passed to XHttpGet runtree node!");
            }
            out.replace(id, id + length, paramValue);
        }

        return out.toString();
    }

    /**
     * Produces the replacement text for a placeholder: the single literal value, wrapped in the
     * parameter's prefix and suffix and formatted according to the data source capabilities. A
     * parameter that is not literal, or that has zero or several values, yields an empty string,
     * so its placeholder is simply removed.
     */
    private String generateParamValue(Parameter parameter, ParameterInfo paramInfo)
    {
        StringBuilder out = new StringBuilder("");
        ParameterValues parameterValues = parameter.getParameterValueItems();
        if (parameter.isLiteral() && parameterValues.size() == 1)
        {
            out.append(parameterValues.getValueLiteral(paramInfo.getValuePrefix(), paramInfo.getValueSuffix(),
                    dataSource.getCapabilities()));
        }
        return out.toString();
    }

    public int getType()
    {
        return XNodeTypeEnum.XHTTPGET;
    }

    /**
     * Returns the text only when child 0 is a literal; a computed query gives an empty string
     * here, because its text exists only at execution.
     */
    public String getQueryText()
    {
        IXQEQueryNode child = getChild(0);
        if (child.getType() == XNodeTypeEnum.XLITERAL)
        {
            return ((XLiteral) child).getValue().getString();
        }
        return "";
    }

    /**
     * @return Returns the dataSource.
     */
    public IDataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * @param theDataSource The dataSource to set.
     */
    public void setDataSource(IDataSource theDataSource)
    {
        this.dataSource = theDataSource;
    }

    /**
     * {@inheritDoc}
     */
    public int isValidPlannedQuery()
    {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        if (dataSource != null)
        {
            trace.attribute(ATTRIBUTE_DATASOURCE, dataSource.getName());
            trace.attribute(ATTRIBUTE_DBTYPE, dataSource.getType().toString());
        }
        if (vContext != null)
        {
            vContext.dumpInfo(trace);
        }
        this.getRowsetInfo().dumpFormattedXMLResult(trace);

        if ((paramInfoListForSubstitution != null) && (paramInfoListForSubstitution.size() != 0))
        {
            trace.beginElement("Parameters", -1);
            for (ParameterInfo p : paramInfoListForSubstitution)
            {
                trace.beginElement("Parameter", -1);
                trace.attribute("name", p.getName());
                if (p.getValuePrefix().length() > 0)
                {
                    trace.attribute("prefix", p.getValuePrefix());
                }
                if (p.getValueSuffix().length() > 0)
                {
                    trace.attribute("suffix", p.getValueSuffix());
                }
                if (p.getUseParameterizedSQL())
                {
                    trace.attribute("useParameterizedSQL", "true");
                }

                trace.endElement();
            }
            trace.endElement();
        }
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        String dataSourceName = inputNode.attributeValue(ATTRIBUTE_DATASOURCE);
        // The data source is found or created by its name alone; the other lookup arguments are
        // passed as null.
        IDataSource ds = SQLBinderUtil.findOrCreateDataSource(env, null, dataSourceName, null, null, null);
        setDataSource(ds);

        @SuppressWarnings("unchecked")
        List<Element> children = inputNode.elements();

        // Initialize the rowset info
        rowsetInfo = new RowsetInfo();
        // children.get(0) requires at least one child element; an element with no children throws
        // IndexOutOfBoundsException here.
        rowsetInfo.capture(env, children.get(0));

        super.capture(env, inputNode, 1);

        Attribute attribute = inputNode.attribute("id");
        if (attribute != null)
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric id.
            this.setNodeId(Integer.parseInt(attribute.getValue()));
        }

        // Starts as an empty list, so a plan without Parameters still gives substitution a list to
        // iterate. Each Parameters element restarts the list, so only the last one's entries
        // remain.
        paramInfoListForSubstitution = new ArrayList<>();
        for (Element e : children)
        {
            if (e.getName().equals(ELEMENT_PARAMETERS))
            {
                paramInfoListForSubstitution = new ArrayList<>();
                @SuppressWarnings("unchecked")
                List<Element> parms = e.elements();
                // Every child of Parameters is read as a parameter, whatever its element name.
                for (Element pe : parms)
                {
                    ParameterInfo pInfo = new ParameterInfo(pe.attributeValue(ATTRIBUTE_NAME));
                    String t = pe.attributeValue(ATTRIBUTE_PREFIX);
                    if (t != null)
                    {
                        pInfo.setValuePrefix(t);
                    }
                    t = pe.attributeValue(ATTRIBUTE_SUFFIX);
                    if (t != null)
                    {
                        pInfo.setValueSuffix(t);
                    }
                    t = pe.attributeValue(ATTRIBUTE_USEPARAMETERIZEDSQL);
                    if (t != null)
                    {
                        // Only the exact string true enables it; any other value present sets it
                        // to false.
                        pInfo.setUseParameterizedSQL(STRING_VALUE_TRUE.equals(t));
                    }
                    paramInfoListForSubstitution.add(pInfo);
                }
            }
        }
    }

    public void setRowsetInfo(RowsetInfo theRowsetInfo)
    {
        rowsetInfo = theRowsetInfo;
    }

    public RowsetInfo getRowsetInfo()
    {
        return rowsetInfo;
    }

    /**
     * Replaces the list built by capture; the given list is stored by reference.
     */
    public void setParamInfoListForSubstitution(ArrayList<ParameterInfo> paramInfoList)
    {
        paramInfoListForSubstitution = paramInfoList;
    }

    protected void persistElementProperty(XQEPersistContext ctx, String key, Object value)
    {
        super.persistElementProperty(ctx, key, value);

    }

    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        super.restoreElementProperty(ctx, node, inputNode);
    }

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_SUFFIX = "suffix";
    private static final String ATTRIBUTE_PREFIX = "prefix";

    private static final String ELEMENT_PARAMETER = "Parameter";
    private static final String ELEMENT_PARAMETERS = "Parameters";
    private static final String ATTRIBUTE_USEPARAMETERIZEDSQL = "useParameterizedSQL";
    private static final String STRING_VALUE_TRUE = "true";
}
