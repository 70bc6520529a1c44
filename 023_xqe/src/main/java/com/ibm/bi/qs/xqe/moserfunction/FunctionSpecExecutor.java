/*
 * Turns a FunctionSpec into a "moserCommand" XML request and runs it through the Classic Cubing
 * moserCommand adapter, returning the reply as a string. planExecution must run before execute: it
 * builds the request with generateXMLCommand, puts the root element into the request envelope's
 * body, and stores the request environment that execute later reads. generateXMLCommand reflects
 * over the spec's private @JsonProperty fields and writes one name/value "item" per non-null
 * property. execute sends the request, then hands the response body to a handler from
 * ResponseHandlerFactory, chosen by whether the reply is a SOAP fault or by the spec's moser
 * function type.
 */
package com.ibm.bi.qs.xqe.moserfunction;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.transformation.moser.MoserCommandUtil;
import com.norbevia.xqebifw.bibushandler.MoserCommandAdapter;
import com.norbevia.xqebifw.bibushandler.SOAPFaultResponseAdapter;
import com.norbevia.xqebifw.cubingservices.V5QueryHandler;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.common.util.DAASUtils;
import com.ibm.bi.qs.model.api.data.common.generated.Connection;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueType;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueV2;
import com.ibm.bi.qs.model.api.data.common.generated.ValueOperatorType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.FunctionSpec;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.moserfunction.response.IMoserCommandResponseHandler;
import com.ibm.bi.qs.xqe.moserfunction.response.ResponseHandlerFactory;
import com.ibm.bi.qs.xqe.v5.BaseExecutor;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The FunctionSpecExecutor converts the POJO representation of a FunctionSpec into a XML request and uses Classic Cubing
 * services to execute the given FunctionSpec.
 */
public class FunctionSpecExecutor extends BaseExecutor {

    /**
     * Supplies every request item value, and its moser function type picks the response handler
     * when the reply is not a fault.
     */
    private final FunctionSpec functionSpec;

    /**
     * Root "moserCommand" element of the most recent request, replaced on each generateXMLCommand
     * call and logged at debug level.
     */
    private Element xmlMoserFunction;

    /**
     * Set in planExecution and read by execute, so execute on an unplanned instance has no
     * environment to send.
     */
    private RequestEnvironment reqEnvironment;

    /**
     * The locale passed to the base executor comes from the spec itself.
     */
    public FunctionSpecExecutor(FunctionSpec spec, ServletRequestContext servletRequestContext) {
        super(servletRequestContext, null, spec.getLocale());
        functionSpec = spec;
    }

    /**
     * Always reports no last-modified date.
     */
    @Override
    protected Date getLastModifiedFromQueryPlan() {
        return null;
    }

    /**
     * Returns null; the response string for this executor comes from execute().
     */
    @Override
    public Object executeImpl() {
        return null;
    }

    @Override
    public void planExecution() {
        // The environment is stored before the request is built, so execute can reuse the same
        // envelope.
        reqEnvironment = envHelper.getRequestEnvironment();
        try {
            Document requestDocument = generateXMLCommand();

            BIBusEnvelope requestEnvelope = reqEnvironment.getRequestEnvelope();
            // Only the root element is moved into the envelope body; the document wrapper is not
            // kept.
            requestEnvelope.getBody().add(requestDocument.getRootElement());
        } catch (Exception e) {
            // Reflection errors and missing getters all surface as QueryServiceException.
            throw QueryServiceException.wrap(e);
        }
    }

    /**
     * Generates the request XML for the given FunctionSpec
     */
    @SuppressWarnings("unchecked")
    public Document generateXMLCommand() throws Exception {
        Document requestDocument = DocumentHelper.createDocument();
        xmlMoserFunction = requestDocument.addElement("moserCommand");
        Element moserFunction = xmlMoserFunction.addElement("moserFunction");

        // Reflection does not guarantee field order, so item order in the XML follows whatever
        // order the JVM returns.
        Field[] fields = FunctionSpec.class.getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isPrivate(field.getModifiers())) {
                Annotation annotation = field.getAnnotation(JsonProperty.class);
                if (annotation != null) {
                    String name = ((JsonProperty) annotation).value();
                    // The getter name comes from the JSON name, not the Java field name; for
                    // example "parameterValue" gives getParameterValue. If no such public getter
                    // exists, getMethod throws and planExecution wraps the error.
                    String getMethodName = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
                    Method getMethod = FunctionSpec.class.getMethod(getMethodName);
                    if (getMethod == null) {
                        throw new Exception("No " + getMethodName + "() defined for class: "
                                + FunctionSpec.class.getName());
                    }
                    Object propertyValue = getMethod.invoke(functionSpec);
                    String value = null;
                    String itemName = name;
                    // Connections are sent under the item name "connectionSpec" as [datasource,
                    // connection, signon] triples; a null or empty list leaves value null, so no
                    // item is written.
                    if ("connections".equals(name)) {
                        itemName = "connectionSpec";
                        if (propertyValue != null) {
                            List<Connection> conns = (List<Connection>) propertyValue;
                            if (!conns.isEmpty()) {
                                List<String[]> sConns = new ArrayList<String[]>();
                                for (Connection c : conns) {
                                    String[] conn = new String[3];
                                    conn[0] = c.getDatasource();
                                    conn[1] = c.getConnection();
                                    conn[2] = c.getSignon();
                                    sConns.add(conn);
                                }
                                value = MoserCommandUtil.getConnectionValue(sConns);
                            }
                        }
                    } else if ("parameterValue".equals(name)) {
                        // Parameter values travel as a JSON array string rather than through the
                        // generic string conversion.
                        value = convertParameterValueToJSONString(propertyValue);
                    } else {
                        value = MoserCommandUtil.getStringValue(propertyValue);
                    }
                    // Properties whose value stays null are left out of the request entirely. For
                    // example, one connection yields item name "connectionSpec" with the value
                    // built from its triple.
                    if (value != null) {
                        Element item = moserFunction.addElement("item");
                        item.addElement("name").addText(itemName);
                        item.addElement("value").addText(value);
                    }
                }
            }
        }

        if (QueryServiceLogger.isDebugEnabled(this)) {
            QueryServiceLogger.debug(this, xmlMoserFunction.asXML());
        }
        return requestDocument;
    }

    /**
     * Serializes a list of parameter values into a JSON array string; null when the list is null or empty.
     */
    protected static String convertParameterValueToJSONString(Object vObj) {
        // Both null and an empty list return null, which makes generateXMLCommand skip the
        // "parameterValue" item.
        if (vObj == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<ParameterValueV2> parameterValues = (List<ParameterValueV2>) vObj;
        if (parameterValues.isEmpty()) {
            return null;
        }
        JSONArray jParameterValues = new JSONArray();
        for (ParameterValueV2 pv : parameterValues) {
            JSONObject jParam = new JSONObject();
            // The object is appended before it is filled; later puts still show up in the output
            // because the array holds that same object.
            jParameterValues.add(jParam);

            jParam.put("parameterName", pv.getParameterName());
            // dataType is required here; a null one throws NullPointerException.
            jParam.put("dataType", pv.getDataType().value());
            Boolean bInvert = pv.getInvert();
            // "invert" is written only when it is explicitly set, so false and unset are told
            // apart.
            if (bInvert != null) {
                jParam.put("invert", bInvert);
            }
            List<ParameterValueType> values = pv.getValues();
            // The "values" key is left out when the list is null or empty.
            if (values != null && !values.isEmpty()) {
                JSONArray jValues = new JSONArray();
                jParam.put("values", jValues);

                for (ParameterValueType paramValue : values) {
                    JSONObject jV = new JSONObject();
                    jValues.add(jV);

                    ValueOperatorType op = paramValue.getOperator();
                    // Each value property is optional, and empty strings are dropped like nulls.
                    // For example, use "A" with display "" becomes {"use":"A"}.
                    if (op != null) {
                        jV.put("operator", op.value());
                    }
                    String use = paramValue.getUse();
                    if (use != null && !use.isEmpty()) {
                        jV.put("use", use);
                    }
                    String display = paramValue.getDisplay();
                    if (display != null && !display.isEmpty()) {
                        jV.put("display", display);
                    }
                    String use2 = paramValue.getUse2();
                    if (use2 != null && !use2.isEmpty()) {
                        jV.put("use2", use2);
                    }
                    String display2 = paramValue.getDisplay2();
                    if (display2 != null && !display2.isEmpty()) {
                        jV.put("display2", display2);
                    }
                }
            }

        }

        // Returns the serialized array, one JSON object per ParameterValueV2, in list order.
        return jParameterValues.toString();
    }

    /**
     * Executes the request XML
     * 
     */
    @Override
    public String execute() {
        // The adapter is looked up by the request type "moserCommand", which matches the root
        // element built in generateXMLCommand.
        MoserCommandAdapter adaptor = (MoserCommandAdapter) V5QueryHandler.getInstance().getRequestAdapter(
                "moserCommand");

        // Only in DAAS mode does the request environment also get the HTTP servlet request.
        if (DAASUtils.isDAAS()) {
            // DAAS: hand the servlet request to the request environment
            reqEnvironment.setHttpServletRequest(servletRequestContext.getHttpServletRequest());
        }

        // Sends the envelope that planExecution filled.
        ResponseAdapter moserCommandResponse = adaptor.executeRequest(reqEnvironment);

        BIBusEnvelope responseEnvelope = (BIBusEnvelope) moserCommandResponse.getSOAPResponse();

        // A missing envelope short-circuits before any handler is created.
        if (responseEnvelope == null) {
            // Return empty string when response is empty.
            return "";
        }

        if (QueryServiceLogger.isDebugEnabled(this)) {
            QueryServiceLogger.debug(this, responseEnvelope.getBody().asXML());
        }
        IMoserCommandResponseHandler responseHandler = null;
        // Fault replies always go to the "soapFault" handler. Other replies use the spec's
        // function type, and the factory falls back to Default for names it does not know.
        if (moserCommandResponse instanceof SOAPFaultResponseAdapter) {
            // another handler for soap fault response
            responseHandler = ResponseHandlerFactory.get().create("soapFault");
        } else {
            responseHandler = ResponseHandlerFactory.get().create(functionSpec.getMoserFunctionType());
        }
        // The handler gets the envelope body, not the whole envelope.
        return responseHandler.generateResponse(responseEnvelope.getBody());
    }

}
