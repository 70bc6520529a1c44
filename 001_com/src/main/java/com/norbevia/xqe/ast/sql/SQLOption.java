package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;

/**
 * The SQLOption class represents an SQL option.
 */
public class SQLOption extends SQLExpression
{
    public static final String PROP_STRING_KEY = "key";

    public static final String PROP_OBJECT_VALUE = "value";

    /**
     * Factory method.
     *
     * @param p
     *            -- the parser
     * @param jjtid
     *            -- the id of the node
     *
     * @return -- the node
     */
    public static Node jjtCreate(final SQLParser p, final int jjtid)
    {
        // The node type id passed here must match getType(), or a parsed node would report a
        // different type than one built directly.
        return create(p, jjtid, SQLNodeTypeEnum.SQLOPTION);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities targetCapabilities)
    {
        visitor.visit(this, targetCapabilities);
    }

    public int getType()
    {
        return SQLNodeTypeEnum.SQLOPTION;
    }

    /**
     * Set the options's value.
     *
     * @param option
     *            - the option's value
     */
    public void setValue(String option)
    {
        setPropertyValue(PROP_OBJECT_VALUE, option);
    }

    /**
     * Get the option's value.
     *
     * @return -- the option's value
     */
    public String getValue()
    {
        return (String) getPropertyValue(PROP_OBJECT_VALUE);
    }

    /**
     * Set the options's key.
     *
     * @param key
     *            - the option's key
     */
    public void setKey(String key)
    {
        setPropertyValue(PROP_STRING_KEY, key);
    }

    /**
     * Get the option's key.
     *
     * @return -- the option's key
     */
    public String getKey()
    {
        return (String) getPropertyValue(PROP_STRING_KEY);
    }

    public IDataType getDataType()
    {
        return StringType.DEFAULTSTRINGTYPE;
    }

    public IValue execute(XDataContext context)
    {
        return DataValueFactory.createCharValue(this.getValue());
    }

    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        if(this == node)
            return true;
        else
        {
            // The node is cast without a type check, so a non-SQLOption argument throws; only the
            // option values are compared, keys are ignored, and a null value on this node throws.
            if(this.getValue().equals(((SQLOption)node).getValue()))
                return true;
        }

        return false;
    }

    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
    {
        boolean m_result = true;
        IXQEQueryNode m_parent = getParent();
        // Only options directly under an XML function are checked against the data source; every
        // other option is taken as supported.
        if( m_parent.getType() == SQLNodeTypeEnum.SQLFUNCTION && ((SQLFunction)m_parent).isXMLFunction() ){
            // Spaces in the value become underscores to form one capability key, e.g. prefix "p",
            // key "k", value "a b" gives "p.k.a_b".
            String key = String.format("%s.%s.%s", ((SQLFunction)m_parent).getCapabilityPrefix(), getKey(), getValue().replace(' ', '_') );
            m_result = dataSource.getCapabilities().isSupported(key);
        }
        return m_result;
    }

    public boolean isExecutable(boolean localProcessing)
    {
        return true; //options are always supported by the dataserver QE
    }

}
