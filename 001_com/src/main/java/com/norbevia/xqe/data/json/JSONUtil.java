/*
 * Turns a Jackson token stream into json-smart JSONObject, JSONArray and boxed scalar values, and
 * adds helpers for HTTP response bodies, pretty-printing and XML-to-JSON conversion. parse looks
 * at the parser's current token and hands off to parseObject or parseArray, which recurse into
 * each other for nested containers, or to parseValue for scalars. The caller must have advanced
 * the parser onto the first token of the value before calling. getInputStream and readResponse
 * work together so that an HTTP error body ends up as the cause of the thrown IOException.
 */
package com.norbevia.xqe.data.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public final class JSONUtil {
	public static final String ROOT = "$";
	
	/**
	 * Expects the parser on START_OBJECT. Each pass reads a field name, advances to its value and
	 * recurses for containers, and the call returns with the parser on the matching END_OBJECT. A
	 * repeated key keeps only the last value, because put replaces it.
	 */
	public static JSONObject parseObject(JsonParser parser) throws IOException {
		JSONObject jsonObject = new JSONObject();
		while(parser.nextToken() != JsonToken.END_OBJECT) {
			// A null token means the input ended inside the object; returning null lets iterating
			// readers treat truncated input as "no more items".
			if(parser.getCurrentToken() == null)
				return null;
			String key = parser.getCurrentName();
			Object value;
			switch(parser.nextToken()) {
			case START_OBJECT:
				value = parseObject(parser);
				break;
			case START_ARRAY:
				value = parseArray(parser);				
				break;
			default:
				value = parseValue(parser);
			}
			jsonObject.put(key, value);
		}
		return jsonObject;
	}
	
	/**
	 * Expects the parser on START_ARRAY. Unlike objects there are no field names, so the token
	 * that nextToken just produced is already the element; the call returns with the parser on
	 * END_ARRAY.
	 */
	public static JSONArray parseArray(JsonParser parser) throws IOException {
		JSONArray jsonArray = new JSONArray();
		while(parser.nextToken() != JsonToken.END_ARRAY) {
			Object value;
			switch(parser.getCurrentToken()) {
			case START_OBJECT:
				value = parseObject(parser);
				break;
			case START_ARRAY:
				value = parseArray(parser);				
				break;
			default:
				value = parseValue(parser);
			}
			jsonArray.add(value);
		}
		return jsonArray;
	}
	
	/**
	 * Converts the scalar at the current token without advancing the parser. Numbers keep the
	 * width Jackson reports: 42 gives Integer, while 5000000000, too large for int, gives Long.
	 * Tokens such as FIELD_NAME or START_OBJECT reach the final branch and raise IOException.
	 */
	public static Object parseValue(JsonParser parser) throws IOException {
		Object value;
		JsonToken token = parser.getCurrentToken();
		if(token == JsonToken.VALUE_EMBEDDED_OBJECT || token == JsonToken.VALUE_NULL)
			value = null;
		else if(token == JsonToken.VALUE_STRING)
			value = parser.getText();
		else if(token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			JsonParser.NumberType numberType = parser.getNumberType();
			switch(numberType) {
			case INT:
				value = Integer.valueOf(parser.getIntValue());
				break;		
			case LONG:
				value = Long.valueOf(parser.getLongValue());
				break;
			case FLOAT:
				value = Float.valueOf(parser.getFloatValue());
				break;
			case DOUBLE:
				value = Double.valueOf(parser.getDoubleValue());
				break;
			case BIG_INTEGER:
				value = parser.getBigIntegerValue();
				break;
			case BIG_DECIMAL:
				value = parser.getDecimalValue();
				break;
			default:
				value = null;
			}
		}
		else if(token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE)
				value = Boolean.valueOf(parser.getBooleanValue());
		else
			throw new IOException("Unrecognized value object.");
		
		return value;
	}
	
	/**
	 * A null current token means the parser has not been advanced or is at end of input, and
	 * yields null instead of an error.
	 */
	public static Object parse(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		Object value;
		if(token == null)
			return null;
		else if(token == JsonToken.START_OBJECT)
			value = parseObject(parser);
		else if(token == JsonToken.START_ARRAY)
			value = parseArray(parser);
		else
			value = parseValue(parser);
		return value;
	}

	/**
	 * A ConnectException is rethrown untouched because no response exists to read.
	 */
	public static InputStream getInputStream(URLConnection connection) throws IOException {
		InputStream eStream;
		try {
			eStream = connection.getInputStream();
		} catch (ConnectException e) {
			throw e;
		} catch (IOException e) {
			// For other HTTP failures the server's error body is read (readResponse also closes
			// that stream) and attached as the cause, so the message reaches whoever logs the
			// exception.
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				eStream = httpConnection.getErrorStream();
				if (eStream != null) {
					String error = JSONUtil.readResponse(eStream);
					e.initCause(new IOException(error));
				}
			}
			throw e;
		}
		return eStream;
	}
	
	/**
	 * Collects every line and ends each one with the platform line separator, so a body "a\nb"
	 * becomes "a", separator, "b", separator. The reader uses the platform default charset, and
	 * the stream is closed once reading finishes.
	 */
	public static String readResponse(InputStream eStream) throws IOException {
		StringBuilder sBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(eStream));
		String line = reader.readLine();
		while (line != null) {
			sBuilder.append(line + System.getProperty("line.separator"));
			line = reader.readLine();
		}
		eStream.close();
		return sBuilder.toString();
	}
		
	/**
	 * Any parse or mapping failure leaves result as the unchanged input, so invalid JSON is
	 * returned as given. Array elements are indented on separate lines through the system linefeed
	 * indenter.
	 */
	public static String prettyPrint(String json) {
	    String result = json;
        try {
            ObjectMapper mapper = new ObjectMapper();
            Object jObject = mapper.readValue(json, Object.class);
            DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
            pp.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
            result = mapper.writer(pp).writeValueAsString(jObject);
        } catch(JsonParseException jpe) {
            // do nothing
        } catch (JsonMappingException jme) {
            // do nothing
        } catch (IOException ioe) {
            // do nothing
        }
	    return result;
	}
	
    /**
     * The XML string is encoded with the given charset before transforming; the finally block
     * closes the stream even when the transform throws.
     */
    public static String convertXMLToJSON(String xml, String encoding) throws SAXException, IOException {
	    InputStream is = null;
	    try {
	        is = IOUtils.toInputStream(xml, encoding);
	        return XMLToJSONTransformer.transform(is);
	    } finally {
	        if (is != null) {
	            is.close();
	        }
	    }
	}
}
