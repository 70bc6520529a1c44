/*
 * Runs MDX text through the cubics provider and converts its output into server-side results. The
 * output becomes either a multidimensional result set holding cells, calculated members and axis
 * properties, or a DDL result describing a session member or set. Limits from the configured data
 * source are pushed to the provider before the query runs, and limit errors are remapped to cube
 * exceptions that carry those limits. A second execute path hands a request stream to the V5
 * provider facade instead.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.DDLResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Session;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerStatement;
import com.ibm.cubeservices.mdx.server.V5Result;
import com.ibm.cubeservices.mdx.v5.V5ProviderFacade;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class CSStatement implements IServerStatement {
    protected CSConnection connection;

    public CSStatement(CSConnection conn) {
        this.connection = conn;
    }

    public IServerResultSet execute(String query) throws Exception {
        IStatementResult resultSet;
        IServerResultSet result;

        InputStream ioStream = null;
        try {
            // The parser reads the query as a UTF-8 byte stream, while the original string is also
            // passed to runQuery.
            ioStream = new ByteArrayInputStream(query.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CubeException.XMLAParserError("UTF-8", "NOT UTF-8");
        }

        CSProvider provider = Common.getCubics();
        Session session = connection.getCubicsSess();
        MDXParser parser = new MDXParser(ioStream, "UTF-8");

        QueryContext infoData = connection.getInfoData();
        // Both limits default to one million cells and change only when a data source exists; the
        // same values are reported in the remapped errors.
        long maxCells = 1000000L;
        long maxNonemptyCells = 1000000L;
        DataSource ds = Common.getDataSource();
        if (ds!=null) {
            maxCells = ds.getMaxCells();
            maxNonemptyCells = ds.getMaxNonemptyCells();
            provider.setMaxQueryCells(maxCells);
            provider.setMaxQueryNonEmptyCells(maxNonemptyCells);
        }


        result = null;
        // the query runs in this execution environment, which stays entered while its result is copied
        ExecutionEnvironmentContext exContext = CSProvider.enterExecutionEnvironment();
        try {
            resultSet = provider.runQuery(parser, query, session, infoData);

            //handle result
            if (resultSet instanceof ResultSet) {
                // A ResultSet is copied into a new CSMDResultSet, and the cube is found by the
                // cube name held in the query context.
                result = new CSMDResultSet(((ResultSet)resultSet).getAxes(),
                                           ((ResultSet)resultSet).getSlicer());

                 ((CSMDResultSet)result).setCSCube(provider.getCSCube(infoData.getCubeName()));
                for (Iterator cellIt = ((ResultSet)resultSet).iterator();
                     cellIt.hasNext(); ) {

                    ((CSMDResultSet)result).addCell((Cell)cellIt.next());
                }

                ((CSMDResultSet)result).addLocalScopedCalculatedMembers(((ResultSet)resultSet).getCalcMembers());
                // The cube is unlocked after the cells and calculated members are copied, before
                // the axis properties are read.
                provider.unlockCube();
                
                // One property list is kept per axis; with two axes, indexes 0 and 1 each get
                // getPropertiesOnAxis(i, false).
                ArrayList[] axisToProps = new ArrayList[((ResultSet)resultSet).getAxes().length];
                for(int i=0; i<axisToProps.length; i++)
                	axisToProps[i] = ((ResultSet)resultSet).getPropertiesOnAxis(i, false);
                ((ResultSet)result).setPropertiesOnAxes(axisToProps);

            } else if (resultSet instanceof DDLResult) {
                // Any other result type leaves result null, and null is what the method then
                // returns.
                result = createNewCSDDLResult((DDLResult)resultSet);
            }            

        } catch (MetadataException mex) {
            String message = mex.getMessage();
            // Limit errors are recognised only by message prefix; any other MetadataException is
            // rethrown unchanged.
            if (message.startsWith("Maximum cell count for nonempty query exceeded.")) {
                throw new CubeException.TooManyNonemptyCells("x",
                                                             Long.toString(maxNonemptyCells));
            } else if (message.startsWith("Maximum cell count for query exceeded.")) {
                throw new CubeException.TooManyCells("x",
                                                     Long.toString(maxCells));
            } else {
                throw mex;
            }
        } finally {
            // Exiting in finally leaves the environment whether the query succeeds or throws.
            exContext.exit();
        }

        return result;
    }

    private CSDDLResult createNewCSDDLResult(DDLResult result) {

        // Operation types outside these four give a result that is neither create nor drop.
        int opType = result.getCSOperationType();
        // 1 and 3 are create operations, 2 and 4 are drop operations
        boolean aCreateStatement = ((opType == DDLResult.DDL_CREATE_SESSION_MEMBER) ||
                                    (opType == DDLResult.DDL_CREATE_SESSION_SET));
        boolean aDropStatement = ((opType == DDLResult.DDL_DROP_SESSION_MEMBER) ||
                                  (opType == DDLResult.DDL_DROP_SESSION_SET));

        // A named set takes precedence, and the calculated member is used only when no named set
        // is present.
        Object resultObject = result.getNamedSet();
        if (resultObject == null) {
            resultObject = result.getCalculatedMember();
        }

        CSDDLResult returnResult = new CSDDLResult(aCreateStatement,
                                                   aDropStatement,
                                                   resultObject);

        Set outputSet = result.getNamedSetContents();
        if (outputSet!=null) {
            // Null members are stripped before storing, and a null set is stored as null.
            outputSet = outputSet.removeNullMembers();
        }
        returnResult.setNamedSetContents(outputSet);

        return returnResult;

    }

    public IServerResultSet execute(InputStream instream, String locale) throws CubeException {
        // Both return values are discarded; these calls run before the static facade processes the
        // stream, and its response is then wrapped in a V5Result.
        Common.getInstance();
        Common.getVProviderFacade();
        ResponseAdapter response = V5ProviderFacade.execute(instream);
        V5Result result =
            new V5Result(response);
        return result;
    }


}
