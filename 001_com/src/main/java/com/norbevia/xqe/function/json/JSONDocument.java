/*
 * Turns its single text argument into an object value that describes a JSON document source. Text
 * that parses as a java.net.URI becomes a connection-description object naming a GET request to
 * that URL with no authentication. Otherwise, text that passes JSONValue.compliesJSONFormat
 * becomes an input stream over its bytes, and anything else raises EXE_JSONDOCInvalidInput.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class JSONDocument extends JSONFunction {
  public static final byte[][] ACCEPTED_TYPES = { { 45 } };

  public JSONDocument() {
    super("JSONDocument", ACCEPTED_TYPES, false);
  }

  @Override
  public void execute(final XDataContext context, final IParameterEvaluator pEvaluator, final IValue outputArg)
      throws XQERuntimeException {
    boolean isURI = true;
    boolean isJSONDocument = true;

    String input = pEvaluator.getParameter(context, 0).toString();
    ByteArrayInputStream istream = null;

    try {
      // Only whether parsing succeeds matters here. A string that parses as a URI skips the JSON
      // check below, even if it could also be read as JSON.
      new URI(input);
      // It is a URI. Put the corresponding metadata in the output object
      // generate the json metadata
      net.minidev.json.JSONObject connectionInfo = new net.minidev.json.JSONObject();
      connectionInfo.put("SUBTYPE", "Other");
      connectionInfo.put("METHOD", "GET");
      connectionInfo.put("URL", input);
      connectionInfo.put("AUTHENTICATION_TYPE", "NONE");
      // set it as the output
      ((ObjectValue) outputArg).set(connectionInfo);
    } catch (URISyntaxException e) {
      isURI = false;
    }
    // String input can be either a URI or a json string
    try {
      // May it be a JSON string?
      if (!isURI && com.norbevia.xqe.data.values.JSONValue.compliesJSONFormat(input)) {
        istream = new ByteArrayInputStream(input.getBytes());
        ((ObjectValue) outputArg).set(istream);
      } else if (!isURI) {
        isJSONDocument = false;
      }
    } catch (IOException e) {
      isJSONDocument = false;
    }
    // The call fails only when both flags are false. An IOException from the format check is
    // treated the same as text that is not JSON.
    if (!isJSONDocument && !isURI)
      throw new XQERuntimeException(XQEMessageKeys.EXE_JSONDOCInvalidInput);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    return DataTypeFactory.getObjectType();
  }
}
