/*
 * Holds one axis of a TM1 REST cell set: the constructor reads its ordinal and at once fetches
 * that axis's tuples from the server, wrapping each one as a TM1RESTTuple. toString(LogLevel,
 * String) renders the axis in one of two ways. At INFO it gives a summary: the tuple count plus
 * the hierarchy unique names taken from the first tuple's members. At any other level it prints
 * every tuple. BasicTM1RESTResultSet builds these objects during initialize and calls the string
 * form when logging.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class TM1RESTAxis {

    private static final String NUMBER_OF_TUPLES = "Number of tuples";

    private static final String AXIS = "Axis";

    /**
     * Position of this axis in the cell set, read from the JSON Ordinal and used to address its
     * tuples resource.
     */
    long ordinal;

    /**
     * Appended to only by the constructor; getTupleList hands out this same list.
     */
    private List<TM1RESTTuple> tupleList = new ArrayList<TM1RESTTuple>();

    /**
     * Constructs a TM1RESTAxis object from the axis JSON object.
     *
     * @param axis a {@link IJsonObject}
     * @param restClient the {@link RESTClient} for this instance
     * @exception TM1RESTODPException if the tuples of the axis cannot be retrieved.
     */
    public TM1RESTAxis(IJsonObject axis, RESTClient restClient, String cellSetId, final ExecutionEnvironment execEnvironment) {

        ordinal = axis.getLongValue("Ordinal");

        // Failures of the tuple request, or of casting entries to IJsonObject, surface as
        // TM1RESTODPException with the original localized message.
        try {

            // get all the tuples for this axis
            String tuplesVerboseUri = RESTUriBuilder.getTuplesVerboseUri(cellSetId, ordinal, restClient.getUriBuilder());

            IJsonObject jsonTupleSet = restClient.getJsonResource(tuplesVerboseUri, execEnvironment);
            IJsonArray jsonTupleArray = jsonTupleSet.getArray("value");
            for (Object jsonTuple : jsonTupleArray) {
                TM1RESTTuple currTuple = new TM1RESTTuple((IJsonObject) jsonTuple);
                tupleList.add(currTuple);
            }


        } catch (Exception e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE, e.getLocalizedMessage());
        }
    }

    public int getNumberOfTuples() {
        return tupleList.size();
    }

    public List<TM1RESTTuple> getTupleList() {
        return tupleList;
    }

    /**
     * Nested lines double the indent: with two spaces, the header gets two spaces, the tuple count
     * and Hierarchies lines four, and each hierarchy name six; a null or empty indent adds no
     * leading spaces.
     */
    public String toString(LogLevel logLevel, String indent) {
        final StringBuilder sb = new StringBuilder();

        if(indent!=null && !indent.isEmpty()){
            sb.append(indent);
        }
        sb.append(AXIS);
        sb.append("(")
                .append(" ")
                .append("Ordinal").append("=").append(ordinal);

        sb.append("\n");
        // An axis with no tuples prints only its header line and its closing parenthesis.
        if (!getTupleList().isEmpty()) {

            if (logLevel == LogLevel.INFO) {
                if(indent!=null && !indent.isEmpty()){
                    sb.append(indent + indent);
                }
                sb.append(NUMBER_OF_TUPLES).append("=").append(getTupleList().size());

                sb.append("\n");
                if(indent!=null && !indent.isEmpty()){
                    sb.append(indent+indent);
                }
                sb.append("Hierarchies").append(" ").append("{");

                sb.append("\n");
                // find the first non-null tuple
                TM1RESTTuple firstTuple = null;
                int i=0;
                while(firstTuple == null){
                    firstTuple = getTupleList().get(i++); // increment the tuple index
                }

                i = 0;
                for (TM1RESTMember currMember : firstTuple.getMemberList()) {
                    if(indent!=null && !indent.isEmpty()){
                        sb.append(indent+indent+indent);
                    }
                    // A member or hierarchy missing from the JSON prints NULL in its slot, so the
                    // number of lines still matches the number of members.
                    if(currMember != null && currMember.getHierarchy() != null){
                        sb.append(currMember.getHierarchy().getUniqueName());
                    }
                    else{
                        sb.append("NULL");
                    }
                    sb.append("\n");
                }

                if(indent!=null && !indent.isEmpty()){
                    sb.append(indent+indent);
                }
                sb.append("}");
            }
            else{ // LogLevel.TRACE (default)
                // At TRACE, and at every level other than INFO, each tuple is printed in full;
                // with no indent, tuples still get two spaces.
                for (TM1RESTTuple currTuple : getTupleList()) {
                    if(indent!=null && !indent.isEmpty()){
                        sb.append(currTuple.toString(indent+indent));
                    }
                    else{
                        sb.append(currTuple.toString("  "));
                    }
                    // The identity check against the last tuple places commas only between tuples.
                    if (currTuple != getTupleList().get(getTupleList().size()-1)) {
                        sb.append(",").append("\n");
                    }
                }
            }
        }
        if(indent!=null && !indent.isEmpty()){
            sb.append(indent);
        }
        sb.append("\n");
        if(indent!=null && !indent.isEmpty()){
            sb.append(indent);
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(LogLevel.TRACE, "");
    }

}
