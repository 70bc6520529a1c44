package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Analyzes string literals on an SQLQueryBlock for characters that cannot be
 * represented in the database's charset. Such literals are retyped to
 * NVARCHAR. Data sources that support character literal round trips are
 * skipped.
 */
public class AnalyzeCharacterLiteralsForConversionErrors extends RQETransformation
{

    public AnalyzeCharacterLiteralsForConversionErrors()
    {
        super();
        mName = "Normalize Character Literal Type.";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * 
     * @param node
     *            SQLQueryBlock
     * @param penv
     *            IPlanningEnvironment
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        IDataSource dataSource = qBlock.getDataSource();

        // Every early exit still marks the block as analyzed, so passesNodeCondition will not
        // select it again.
        if (dataSource == null)
        {
            qBlock.setPropertyValue("analyzedLiteralsForConversionErrors",
                    Boolean.TRUE);
            return;
        }

        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        // Sources that round-trip character literals need no check.
        if (capabilities.getBooleanValue("supports.charLiteralRoundTrip"))
        {
            qBlock.setPropertyValue("analyzedLiteralsForConversionErrors",
                    Boolean.TRUE);
            return;
        }

        String charsetName = null;

        String[] charsetHolder = { null };
        // The cached charset is used first. A database connection is borrowed only on a cache
        // miss.
        if (ConnectionUtil.getDatabaseCharsetFromCache(penv.getExecutionEnvironment(), qBlock.getDataSource(),
                charsetHolder))
        {
            charsetName = charsetHolder[0];
        }
        else
        {
            // /////////////////////////////////////////////////////////////////
            // get a connection to the database and retrieve the database code
            // page
            // /////////////////////////////////////////////////////////////////
            charsetName = getDatabaseCharset(qBlock.getDataSource(), penv);
        }

        if (charsetName == null)
        {
            // no charset was able to be obtained
            qBlock.setPropertyValue("analyzedLiteralsForConversionErrors",
                    Boolean.TRUE);
            return;
        }

        Charset charset = null;
        // An unknown charset name leaves the literals untouched, because the block is marked and
        // the method returns.
        try
        {
            charset = Charset.forName(charsetName);
        }
        catch (UnsupportedCharsetException ex)
        {
            // unable to actually obtain the charset from the charsetName
            charset = null;
        }

        if (charset == null)
        {
            // we now know this isn't valid, so tag the query block and leave.
            qBlock.setPropertyValue("analyzedLiteralsForConversionErrors",
                    Boolean.TRUE);
            return;
        }

        ///////////////////////////////////////////////////////////////
        //create an encoder for the charset and collect the literals of the query block.
        ///////////////////////////////////////////////////////////////
        CharsetEncoder encoder = charset.newEncoder();

        SQLLiteral literal;
        IDataType datatype;
        int ccltypecode;
        String value;
        // Finds all literal nodes below this query block.
        IXQEQueryNode[] literals = qBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLLITERAL,
                false);
        for (int i = 0; i < literals.length; i++)
        {
            literal = (SQLLiteral) literals[i];
            datatype = literal.getDataType();
            ///////////////////////////////////////////////////////////////
            //for character literals, see if the value can be stored in the database's code page.
            ///////////////////////////////////////////////////////////////
            ccltypecode = datatype.getCCLTypeCode();
            // Only literals with type code 45 are checked.
            if (ccltypecode == DataTypeCode.CCLDTYPEEXTERNALBUFFER)
            {
                value = literal.getValue().toString();
                // A value the charset encoder cannot represent is retyped to NVARCHAR. The value
                // is set again so that it is carried under the new type.
                if (!encoder.canEncode(value))
                {
                    ///////////////////////////////////////////////////////////////
                    //if it can't be stored, then widen its type to nvarchar
                    ///////////////////////////////////////////////////////////////
                    literal.setDataType(NVarcharType.DEFAULTNVARCHARTYPE);
                    literal.setValue(value);
                }
            }
        }

        qBlock.setPropertyValue("analyzedLiteralsForConversionErrors",
                Boolean.TRUE);

    }

    /**
     * 
     * @param node
     *            SQLQueryBlock
     * @param penv
     *            IPlanningEnvironment
     * @return boolean
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        XQETrace trace = penv.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        boolean status = qBlock.isForeign();

        if (status)
        {
            // A block that is already analyzed is skipped, so this runs at most once per block.
            Boolean analyzed = qBlock
                    .getBooleanPropertyValue("analyzedLiteralsForConversionErrors");
            if (analyzed != null && analyzed)
            {
                status = false;
            }
        }
        if (status)
            traceQueryCondition(status, "Character literals need to be analyzed.", trace);
        else
            traceQueryCondition(status, "Character literals do not need to be analyzed.", trace);
        return status;
    }

    /**
     * Get the charset / codepage for the database passed in via the dataSource
     * parameter.
     * 
     * @param dataSource
     *            IDataSource the source database
     * @param penv
     *            IPlanningEnvironment containing planning environment info.
     * @return String containing the charset for the datasource - returns null
     *         when no connection or charset is available
     */
    private static String getDatabaseCharset(IDataSource dataSource, IPlanningEnvironment penv)
    {

        String charset = null;
        IExecutionEnvironment env = penv.getExecutionEnvironment();
        IRequestEnvironment renv = penv.getRequestEnvironment();

        IRelationalDataProvider provider = ProviderManager.getInstance().getRelationalProvider(
                dataSource.getType());

        IConnectionPool connectionPool = env.getConnectionPool();

        // get a connection
        ConnectionParameters parameters = new ConnectionParameters();
        parameters.put(new DataSourceParameter(dataSource));
        parameters.put(new RunLocaleParameter(renv.getRunLocale(), false));

        IPooledConnection pooledConnection = connectionPool.borrowConnection(provider.getProviderInstanceName(),
                parameters, provider.getConnectionSelector(), provider.getConnectionFactory());

        try
        {
            AbstractConnection aConnection = (AbstractConnection) pooledConnection.getConnection();
            // A null connection yields a null charset, and apply treats a null charset as nothing
            // to analyze.
            if (aConnection != null)
            {
                charset = aConnection.getDatabaseCharset();
            }
        }
        finally
        {
            // return the connection to the pool
            pooledConnection.returnConnection();
        }
        return charset;
    }
}
