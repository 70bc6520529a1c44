/*
 * Exception raised when planning finds parameters it could not resolve; it carries the plan tree
 * and the unresolved Parameters and turns them into fault data for the client. getFaultCode picks
 * a numeric fault based on whether any parameter holds a bad value. getFaultString builds a
 * localized message with one line per parameter. getFaultEnvelope packs both into a BIBusEnvelope
 * whose detail is either the parameters' XML or a JSON string prepared beforehand. Calling
 * setJSONResponse or setJSONResponseMoserXSD first switches every later envelope to the JSON form.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqemoser.MoserParameterUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Element;

public class UnresolvedParameterException
    extends
    UnresolvedParametersException
{

    /*
     * Codes for the error faults that get sent back. These are sent back to the
     * client instead of these human readable strings.
     */
    public static enum ParameterFaultCodeEnum
    {
        /* Prompts Needed */
        PROMPTS_NEEDED(888),
        /* Invalid Format for parameter value */
        INVALID_FORMAT(892);

        /**
         * The number sent to the client: 888 when prompts are needed, or 892 for an invalid value
         * format.
         */
        private int faultCode;


        ParameterFaultCodeEnum(int code)
        {
            faultCode = code;
        }


        public int getFaultCodeInt()
        {
            return faultCode;
        }
    }

    public static enum ParameterErrorCodeEnum
    {
        /* Prompts Needed */
        PROMPTS_NEEDED(
                1, ParameterFaultCodeEnum.PROMPTS_NEEDED),
        /* Conflicting datatype */
        CONFLICTING_DATATYPES(
                2, ParameterFaultCodeEnum.PROMPTS_NEEDED),
        /* No substitution values set */
        NO_SUBSTITUTION_VALUES(
                3, ParameterFaultCodeEnum.PROMPTS_NEEDED),
        /* unknown datatype */
        UNKNOWN_DATATYPE(
                4, ParameterFaultCodeEnum.PROMPTS_NEEDED),
        /* Invalid format for parameter value */
        INVALID_FORMAT(
                5, ParameterFaultCodeEnum.INVALID_FORMAT),
        /* Required prompt with no XML substitution value */
        NIL_VALUE_REQ_PROMPT(
                6, ParameterFaultCodeEnum.PROMPTS_NEEDED);

        /**
         * Internal reason code from 1 to 6; several reasons share the prompts-needed fault, and
         * only INVALID_FORMAT maps to 892.
         */
        private int                   errorCode;
        private ParameterFaultCodeEnum theFault;


        ParameterErrorCodeEnum(int code, ParameterFaultCodeEnum fault)
        {
            errorCode = code;
            theFault = fault;
        }


        public int getErrorCodeInt()
        {
            return errorCode;
        }


        public ParameterFaultCodeEnum getFaultCode()
        {
            return theFault;
        }
    }

    private static final long serialVersionUID = 1L;


    private final IXQEQueryNode planTree;

    private final Parameters unresolvedParameters;

    private static final String CODE = "code";

    /**
     * Null until one of the setJSONResponse methods stores a serialized response; once it is set,
     * getFaultEnvelope writes it as detail text instead of the XML element.
     */
    private String retJSONResponse = null;


    public UnresolvedParameterException(IRequestEnvironment reqEnv,
            IXQEQueryNode aPlanTree, Parameters parameters)
    {
        // The message key is given the parameters' string form as its argument.
        super(XQEMessageKeys.QTE_UnresolvedParameterFound, parameters
                .asString());
        planTree = aPlanTree;
        unresolvedParameters = parameters;
    }


    @Override
    public String getFaultCode()
    {
        ParameterErrorCodeEnum errorCode;

        // A single parameter with a bad value turns the whole fault into INVALID_FORMAT; for
        // example, one badly formatted number among several missing prompts gives "QF-892", and
        // otherwise the result is "QF-888".
        if (parametersHaveBadValue() == true)
        {
            errorCode = ParameterErrorCodeEnum.INVALID_FORMAT;

        }
        else
        {
            errorCode = ParameterErrorCodeEnum.PROMPTS_NEEDED;
        }
        return "QF-" + errorCode.getFaultCode().getFaultCodeInt();
    }


    @Override
    public String getFaultString()
    {
        String localizedMessage = XQEMessages.getMessage(
                XQEMessageKeys.PLN_NeedToResolvePrompts, XQEMessages
                        .getCurrProductLocale());

        // Copying into a TreeMap orders the lines by parameter name, so the message is the same
        // whatever the order of the original map.
        TreeMap<String, Parameter> orderedParams = new TreeMap<String, Parameter>(
                unresolvedParameters);

        Iterator<Map.Entry<String, Parameter>> it = orderedParams.entrySet()
                .iterator();

        while (it.hasNext())
        {
            Map.Entry<String, Parameter> entry = it.next();
            Parameter parameter = entry.getValue();
            // A separator is appended for every parameter, even one whose message comes out empty,
            // so a parameter without a recognised error code still adds a blank line.
            localizedMessage += System.getProperty("line.separator");
            localizedMessage += generateParameterErrorMesage(parameter);
        }

        return localizedMessage;
    }


    protected String generateParameterErrorMesage(Parameter param)
    {
        String errMsg = "";

        // Only INVALID_FORMAT and NIL_VALUE_REQ_PROMPT produce text; no error code, or any other
        // code, returns the empty string.
        if (param.getErrorCode() != null)
        {
            switch (param.getErrorCode())
            {
                case INVALID_FORMAT:
                {
                    String promptName = param.getName();

                    // The data type tests run in this order and the first one that holds picks the
                    // message; a type that matches none of them gets the unknown-type message.
                    if (param.getDataType().isNumeric())
                    {

                        errMsg = XQEMessages.getMessage(
                                XQEMessageKeys.PLN_ErrorInvalidFormatForNumeric,
                                XQEMessages.getCurrProductLocale(), promptName);
                    }
                    else if (param.getDataType().isDate())
                    {
                        errMsg = XQEMessages.getMessage(
                                XQEMessageKeys.PLN_ErrorInvalidFormatForDate,
                                XQEMessages.getCurrProductLocale(), promptName);

                    }
                    else if (param.getDataType().isTime())
                    {
                        errMsg = XQEMessages.getMessage(
                                XQEMessageKeys.PLN_ErrorInvalidFormatForTime,
                                XQEMessages.getCurrProductLocale(), promptName);

                    }
                    else if (param.getDataType().isInterval())
                    {
                        errMsg = XQEMessages
                                .getMessage(
                                        XQEMessageKeys.PLN_ErrorInvalidFormatForInterval,
                                        XQEMessages.getCurrProductLocale(),
                                        promptName);

                    }
                    else if (param.getDataType().isTimestamp())
                    {
                        errMsg = XQEMessages.getMessage(
                                XQEMessageKeys.PLN_ErrorInvalidFormatForDateTime,
                                XQEMessages.getCurrProductLocale(), promptName);

                    }
                    else
                    {
                        errMsg = XQEMessages
                                .getMessage(
                                        XQEMessageKeys.PLN_ErrorInvalidFormatForUnknownType,
                                        XQEMessages.getCurrProductLocale(),
                                        promptName);

                    }
                    break;
                }
                case NIL_VALUE_REQ_PROMPT:
                {
                    String promptName = param.getName();

                    errMsg = XQEMessages
                            .getMessage(
                                    XQEMessageKeys.PLN_NilValueForRequiredPrompt,
                                    XQEMessages.getCurrProductLocale(),
                                    promptName);

                    break;
                }
            }
        }

        return errMsg;
    }


    @Override
    public BIBusEnvelope getFaultEnvelope()
    {
        // A new envelope is built on every call, and getFaultCode and getFaultString recompute
        // their values from the current parameters each time.
        BIBusEnvelope faultEnvelope = new BIBusEnvelope();
        faultEnvelope.createFaultElement(getFaultCode(), getFaultString());

        Element response = null;

        if (retJSONResponse == null)
        {
            // Without a prepared JSON string, the detail holds the parameters' XML built without
            // extra info.
            response = getUnresolvedParametersResponse(false);

            Element detailElement = faultEnvelope.getFaultDetail();
            detailElement.add(response);

        }
        else
        {
            Element detailElement = faultEnvelope.getFaultDetail();
            detailElement.setText(retJSONResponse);
        }
        return faultEnvelope;
    }


    @Override
    public Fault getFault()
    {
        // The Fault is derived from the envelope through the inherited getFaultFromEnvelope, so it
        // reflects the same code, string and choice of detail.
        return getFaultFromEnvelope();
    }


    public String getResult()
    {

        BIBusEnvelope envelope = getFaultEnvelope();

        String sResult = new String();
        try
        {
            sResult = envelope.getAsString();
        }
        catch (IOException e)
        {
            // A serialization failure yields an empty string rather than an exception.
            sResult = "";
        }

        return sResult;
    }


    public Element getUnresolvedParametersResponse(boolean includeInfo)
    {
        return unresolvedParameters.generateDOMResponse(includeInfo);
    }


    /**
     * Narrows the response to the parameters returned for the given queries, and always omits the
     * extra info.
     */
    public Element getUnresolvedParametersResponse(Set<String> queries)
    {
        return unresolvedParameters.getUnresolvedParameters(queries)
                .generateDOMResponse(false);
    }


    public final IXQEQueryNode getPlanTree()
    {
        return planTree;
    }


    private boolean parametersHaveBadValue()
    {

        return unresolvedParameters.hasParameterWithBadValue();

    }


    public Parameters getUnresolvedParameters()
    {
        return unresolvedParameters;
    }


    /**
     * Builds {"msg": [result]}, where the single result object holds severity "error", the runtime
     * class's simple name, and the same code and text as the fault. When there are parameters, the
     * object also holds whatever appendUnresolvedParametersResponseJSON adds to it.
     */
    public JSONObject getUnresolvedParametersResponseJSON(boolean includeInfo)
    {
        // generate JSON for unresolved params
        JSONObject jResponse = new JSONObject();
        JSONArray jItems = new JSONArray();
        jResponse.put("msg", jItems);

        JSONObject jResult = new JSONObject();
        jItems.add(jResult);

        jResult.put("severity", "error");
        jResult.put("exception", getClass().getSimpleName());
        jResult.put(CODE, getFaultCode());
        jResult.put("msg", getFaultString());

        if (unresolvedParameters != null && unresolvedParameters.size() > 0)
        {
            unresolvedParameters.appendUnresolvedParametersResponseJSON(
                    includeInfo, jResult);
        }

        return jResponse;
    }


    public void setJSONResponse()
    {

        // Stores the JSON without extra parameter info; from then on getFaultEnvelope and
        // getResult carry this string as the detail.
        retJSONResponse = getUnresolvedParametersResponseJSON(false).toString();
    }


    public void setJSONResponseMoserXSD()
    {

        // Stores whatever MoserParameterUtil.generatePromptFault builds from this exception as the
        // detail text, replacing any earlier JSON string.
        retJSONResponse = MoserParameterUtil
                .generatePromptFault(
                        this);
    }
}
