/*
 * Exposes one web service operation as a table function whose result is a single row holding an
 * XML column with the response body. The constructor records the connection, operation name,
 * argument row type and result type. Settings such as endpoint, HTTP location, verb, SOAP action
 * and encoding flags live in a string-keyed property map. The request is sent eagerly when execute
 * builds the inner result set: a plain HTTP GET or POST when an HTTP location is set, otherwise a
 * SOAP 1.1 envelope posted to the endpoint. Both paths add username/password credentials from the
 * connection's data source, reject any status but 200, and attach the response stream to the row's
 * XML value, which the iterator returns once.
 */
package com.norbevia.xqe.data.providers.relational.ws;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.function.TableFunction;
import com.norbevia.xqe.function.udf.IUDFunction;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.URIUtil;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.Text;

public class WSProcedure extends TableFunction implements IUDFunction, IProcedure
{

	private static final String DOUBLE_QUOTE = "\""; //$NON-NLS-1$
	private static final String HTTP_VERB = "httpVerb"; //$NON-NLS-1$
	private static final String HTTP_URL_REPLACEMENT = "httpUrlReplacement"; //$NON-NLS-1$
	private static final String HTTP_URL_ENCODED = "httpUrlEncoded"; //$NON-NLS-1$
	private static final String MIME_URL_ENCODED = "mimeUrlEncoded"; //$NON-NLS-1$
	private static final String HTTP_LOCATION = "httpLocation"; //$NON-NLS-1$
	private static final String ENDPOINT_URL = "endpointURL"; //$NON-NLS-1$
	private static final String INPUT_MIME_CONTENT_TYPE = "inputMimeContentType"; //$NON-NLS-1$
	private static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded"; //$NON-NLS-1$
	private static final String PORT_TYPE_NAME = "portTypeName"; //$NON-NLS-1$
	private static final String SOAP_ACTION = "soapAction"; //$NON-NLS-1$
	private static final String SOAP_STYLE = "soapStyle"; //$NON-NLS-1$
	private static final String HTTP = "http"; //$NON-NLS-1$
	private static final String GET = "GET"; //$NON-NLS-1$
	private static final String POST = "POST"; //$NON-NLS-1$
	private static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
	private static final String NS_URI_SOAP_ENV_11 = "http://schemas.xmlsoap.org/soap/envelope/"; //$NON-NLS-1$;
	private static final String NS_PREFIX_SOAP = "SOAP-ENV"; //$NON-NLS-1$;

	/**
	 * The SOAP-ENV prefix is part of the name text of these qualified names; the matching
	 * namespace declaration is added to the envelope element each time a request is built.
	 */
	private static final QName Q_E_ENVELOPE = new QName(NS_PREFIX_SOAP + ":Envelope"); //$NON-NLS-1$ 
	private static final QName Q_E_BODY = new QName(NS_PREFIX_SOAP + ":Body"); //$NON-NLS-1$    

	/**
	 * Holds the string settings and the Boolean flags under the key constants above; a key never
	 * set reads back as null, or as false through the boolean getters.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	
	private RowType resultType;
	private RowType signature;
	private String operationName;
	private WSConnection connection;

	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);  //$NON-NLS-1$ //$NON-NLS-2$

	public WSProcedure(WSConnection theConnection, String portTypeName, String opName, RowType fResultType, RowType fArgumentsType)
	{
        // The function name joins port type and operation with a dot, e.g. port type "Calc" and
        // operation "Add" give "Calc.Add"; argument types come from the argument row type.
        super(portTypeName + "." + opName, fArgumentsType.getDataTypes()); //$NON-NLS-1$
		
		this.connection = theConnection;
		this.operationName = opName;
		this.signature= fArgumentsType;
		this.resultType = fResultType;
		// Stored in the property map after the super call, so getPortTypeName reads it back from
		// there.
		this.setPortTypeName(portTypeName);
	}

	/**
	 * Replaces only the field names and count used when building requests; the argument types
	 * already passed to the superclass constructor are unchanged.
	 */
	public void setSignature(RowType fArgumentsType) 
	{
		this.signature= fArgumentsType;
	}

	/**
	 * The names of the operation's arguments, in the order of its signature.
	 */
	public String[] getArgumentNames()
	{
		String[] names = new String[signature.getNumberColumns()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = signature.getFieldName(i);
		}
		return names;
	}


    private Object getProperty(String property)
    {
    	return properties.get(property);
    }

    private void setProperty(String property, Object value)
    {
    	properties.put(property, value);
    }

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String opName) {
		operationName = opName;
	}


    public void setPortTypeName(String portTypeName)
    {
        setProperty(PORT_TYPE_NAME, portTypeName);
    }

    public String getPortTypeName()
    {
        return (String)getProperty(PORT_TYPE_NAME);
    }

    public void setSoapAction(String soapAction)
    {
        setProperty(SOAP_ACTION, soapAction);
    }

    public String getSoapAction()
    {
        return (String)getProperty(SOAP_ACTION);
    }

    public String getSoapStyle()
    {
        return (String)getProperty(SOAP_STYLE);
    }

    public void setSoapStyle(String style)
    {
        setProperty(SOAP_STYLE, style);
    }


    public void setEndpointURL(String endpointURL)
    {
        setProperty(ENDPOINT_URL, endpointURL);
    }

    public String getEndpointURL()
    {
        return (String)getProperty(ENDPOINT_URL);
    }

    public void setHttpLocation(String httpLocation)
    {
        setProperty(HTTP_LOCATION, httpLocation);
    }

    public String getHttpLocation()
    {
        return (String)getProperty(HTTP_LOCATION);
    }

    public boolean getHttpUrlEncoded()
    {
		Boolean b = (Boolean)getProperty(HTTP_URL_ENCODED);
		return b != null && b.booleanValue();    	
    }
    
    public void setHttpUrlEncoded(boolean httpUrlEncoded)
    {
        setProperty(HTTP_URL_ENCODED, new Boolean(httpUrlEncoded));
    }

    public boolean getHttpUrlReplacement()
    {
		Boolean b = (Boolean)getProperty(HTTP_URL_REPLACEMENT);
		return b != null && b.booleanValue();
    }
    
    public void setHttpUrlReplacement(boolean httpUrlReplacement)
    {
        setProperty(HTTP_URL_REPLACEMENT, new Boolean(httpUrlReplacement));
    }

    public boolean getMimeUrlEncoded()
    {
		Boolean b = (Boolean)getProperty(MIME_URL_ENCODED);
		return b != null && b.booleanValue();
    }
    
    public void setMimeUrlEncoded(boolean mimeUrlEncoded)
    {
        setProperty(MIME_URL_ENCODED, new Boolean(mimeUrlEncoded));
    }
    
    public String getInputMimeContentType()
    {
        return (String)getProperty(INPUT_MIME_CONTENT_TYPE);
    }    

    public void setInputMimeContentType(String mimeContentType)
    {
        setProperty(INPUT_MIME_CONTENT_TYPE, mimeContentType);
    }
    
    public String getHttpVerb()
    {
        return (String)getProperty(HTTP_VERB);
    }

    public void setHttpVerb(String verb)
    {
        setProperty(HTTP_VERB, verb);
    }

	/**
	 * The inner result set sends the request and waits for the response inside its constructor, so
	 * connection and HTTP errors surface from this call rather than during iteration.
	 */
	public ITabularResultSet execute(XDataContext context, IParameterEvaluator pEvaluator, IRowsetInfo rowsetInfo) {
		return new TabularHybridResultSet(context, new WSOperationResultSet(context, pEvaluator, rowsetInfo));
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] ins) {
		return resultType;
	}

	/**
	 * The row type of the operation's result.
	 */
	public IDataType getResultType() {
		return resultType;
	}

	/**
	 * A web service operation is not backed by a Java method: no jar, class or method.
	 */
	public String getJarName() {
		throw new UnsupportedOperationException();
	}

	public String getClassName() {
		throw new UnsupportedOperationException();
	}

	public String getMethodName() {
		throw new UnsupportedOperationException();
	}
	
    /**
     * Result set for one call: it owns the response stream and a single row whose column 0 is the
     * XML value wrapping that stream.
     */
    private final class WSOperationResultSet extends XResultSetBase implements ITabularResultSet
    {
    	private InputStream iStream;
    	private IRow result;

        public WSOperationResultSet(XDataContext context, IParameterEvaluator parameterEvaluator, IRowsetInfo theRowsetInfo)
        {
            super(context, context.getNodeId());
            // Column 0 is forced to XML before the row is created, which is what lets both request
            // methods cast result.getColumn(0) to XmlValue.
            IColumnInfo columnInfo = theRowsetInfo.getColumnInfo(0);
            columnInfo.setDataType(DataTypeFactory.getXmlType());
            setTabularRowsetInfo(theRowsetInfo);
    		result = DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo);
			// Parameters are evaluated once, and both request paths pair values[i] with signature
			// field i by position.
			IValue[] values = parameterEvaluator.getParameters(context);
			// A set HTTP location selects the plain HTTP binding; without one the operation is
			// called through SOAP.
			if (getHttpLocation() != null) {
				doHttpRequest(context, values);
			}
			else {
				doSoapRequest(context, values);
			}
        }

        public ITabularIterator getTabularIterator() {
            return new WSOperationIterator(getDataContext());
        }

        @Override
        protected void releaseImpl() {
			try {
				iStream.close();
			}
			catch (IOException e) {
				mErrorLogger.log(e);
			}
        }

		private void doHttpRequest(XDataContext context, IValue[] values) {
			String verb = getHttpVerb();
			String url = getEndpointURL() + getHttpLocation();
			String bodyString = null;
			if (getHttpUrlReplacement()) {
				for (int i = 0; i < values.length; i++) {
					String pName = signature.getFieldName(i);
					try {
						url = url.replace("(" + pName + ")", URIUtil.encodeWithinQuery(values[i].toString())); //$NON-NLS-1$ //$NON-NLS-2$ 
					}
					catch (URIException e) {
						throw new XQERuntimeException(e);
					}
				}
			}
			// Builds name=value pairs joined by "&" with UTF-8 form encoding, e.g. a=3 and b="x y"
			// give "a=3&b=x+y". GET appends them after "?", POST sends them as the body, and any
			// other verb uses neither.
			if (getHttpUrlEncoded() || APPLICATION_X_WWW_FORM_URLENCODED.equals(getInputMimeContentType())) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < values.length; i++) {
					IValue value = values[i];
					String pName = signature.getFieldName(i);
					if (i>0) {
						sb.append("&");
					}
					try {
						sb.append (URLEncoder.encode(pName, UTF_8));
						sb.append("=");
						sb.append(URLEncoder.encode(value.toString(), UTF_8));
					}
					catch (UnsupportedEncodingException e) {
						throw new XQERuntimeException(e);
					}
				}
				if (GET.equalsIgnoreCase(verb)) {
					url = url + "?" + sb.toString();
				}
				else if (POST.equalsIgnoreCase(verb)) {
					bodyString = sb.toString();
				}
			}
			HttpClient client = new HttpClient();
			HttpMethod method = null;
			if (GET.equalsIgnoreCase(verb)) {
				method = new GetMethod(url);
			}
			else if (POST.equalsIgnoreCase(verb)) {
				method = new PostMethod(url);
			}
			// Cleared before the call so the field refers only to this request's stream.
			iStream = null;
			try {
				setAuthentication(client, method);
				// A body exists only when the form-encoding branch above produced one; URL-encoded
				// text is all ASCII, so the default charset of getBytes gives the same bytes.
				if (POST.equalsIgnoreCase(verb) && bodyString != null) {
					method.setRequestHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
					((PostMethod)method).setRequestEntity(new ByteArrayRequestEntity(bodyString.getBytes()));
				}
				int status = client.executeMethod(method);
				if (status != HttpStatus.SC_OK) {
					// getError reads the error body and releases the connection before the message
					// is built.
					throw new XQERuntimeException(XQEMessageKeys.EXE_HTTPError, getError(status, method));
				}
				// The response body is not read here: the stream stays open and is handed to the
				// XML value, to be consumed later and closed in releaseImpl.
				iStream = new BufferedInputStream(method.getResponseBodyAsStream());
				XmlValue value = (XmlValue) result.getColumn(0);
				value.setInputStream(iStream);
			}
			catch (Exception e) {
				throw new XQERuntimeException(e);
			}
		}
		
		private void doSoapRequest(XDataContext context, IValue[] values) {
			String urlString = getEndpointURL();
			try {
		    	// Builds Envelope > Body > operation element, the operation element in the
		    	// tempuri.org namespace, with one child element per argument holding the value's
		    	// text.
		    	Document document = DocumentHelper.createDocument();
		    	Element envelope = document.addElement(Q_E_ENVELOPE);
		    	envelope.addNamespace(NS_PREFIX_SOAP, NS_URI_SOAP_ENV_11);
		    	Element body = envelope.addElement(Q_E_BODY);
		    	QName opName = new QName(getOperationName(), Namespace.get("http://tempuri.org/"));
		    	Element request = body.addElement(opName);
				// Loops over the signature's column count, so values must have at least that many
				// entries.
				for (int i = 0; i < signature.getNumberColumns(); i++) {
					IValue value = values[i];
		    		// The first character of each field name is dropped to form the element name,
		    		// e.g. field "_amount" becomes element "amount".
		    		Element parameter = request.addElement(signature.getFieldName(i).substring(1));
		    		Text text = DocumentHelper.createText(value.toString());
		    		parameter.add(text);

				}
		    	// Wrapping the document in an XmlValue supplies its serialized text through
		    	// getString below.
		    	XmlValue input = DataValueFactory.createXmlValue();
		    	input.set(document);

				// The true flag tells the URI constructor that the endpoint string is already
				// escaped.
				URI uri = new URI(urlString, true);
				Protocol p = null;
				// Only the http scheme gets a protocol object; https throws, and for any other
				// scheme the protocol stays null.
				if (HTTP.equalsIgnoreCase(uri.getScheme())) {
					p = Protocol.getProtocol(HTTP);
				}
				else if ("https".equalsIgnoreCase(uri.getScheme())) {
					throw new UnsupportedOperationException();
				}
				
				// Host, port and protocol go into the client's host configuration, while the POST
				// method below carries only the escaped path and query; setAuthentication relies
				// on this split when the method URI has no host.
				HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), p);
				HttpClient client = new HttpClient();
				HostConfiguration hostConfig = client.getHostConfiguration();
		
				hostConfig.setHost(host);
				String soapRequest = input.getString();
				PostMethod method = new PostMethod(uri.getEscapedPathQuery());
				final String soapAction = getSoapAction();
				// The SOAPAction value is wrapped in double quotes, e.g. urn:add becomes
				// "urn:add"; with no action set the header is sent empty.
				final String soapActionParameter = soapAction != null?DOUBLE_QUOTE + soapAction + DOUBLE_QUOTE:""; //$NON-NLS-1$
				method.setRequestHeader(CONTENT_TYPE, "text/xml; charset=" + UTF_8.toLowerCase()); //$NON-NLS-1$
				// The envelope is encoded as UTF-8 to match the charset declared in the
				// Content-Type header.
				method.setRequestEntity(new ByteArrayRequestEntity(soapRequest.getBytes(UTF_8)));
				method.setRequestHeader("SOAPAction", soapActionParameter);
				setAuthentication(client, method);
				
				int status = client.executeMethod(method);
				if (status != HttpStatus.SC_OK) {
					throw new XQERuntimeException(XQEMessageKeys.EXE_HTTPError, getError(status, method));
				}
				iStream = new BufferedInputStream(method.getResponseBodyAsStream());
				XmlValue value = (XmlValue) result.getColumn(0);
				value.setInputStream(iStream);
			}
			catch (URIException e) {
				throw new XQERuntimeException(e);
			}
			catch (HttpException e) {
				throw new XQERuntimeException(e);
			}
			catch (IOException e) {
				throw new XQERuntimeException(e);
			}
		}

        /**
         * Only a username/password signon adds credentials; they are decrypted, scoped to the
         * request's host and port for any realm and scheme, and sent preemptively on the first
         * request instead of after a challenge.
         */
        private void setAuthentication(HttpClient client, HttpMethod method) {
    		IDataSource dataSource = connection.getDataSource();
    		IDataSourceConnectionSignon signon = dataSource.getDataSourceConnection().getSignon();
    		if (signon != null && signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
    			String userName = null;
    			IEncryptedObject<String> password = null;
    			if (signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
    				userName = ((IUsernamePasswordSignon) signon).getUserName();
    				password = ((IUsernamePasswordSignon) signon).getPassword();
    			}
    			Credentials credentials = new UsernamePasswordCredentials(userName, password.decrypt());
				String host;
				int port;
				try {
					URI target = method.getURI();
					host = target.getHost();
					port = target.getPort();
					// A SOAP method holds only a path, so its URI has no host; host and port then
					// come from the client's host configuration.
					if (host == null) {
						host = client.getHostConfiguration().getHost();
						port = client.getHostConfiguration().getPort();
					}
					else if (port < 0 && target.getScheme() != null) {
						port = Protocol.getProtocol(target.getScheme()).resolvePort(port);
					}
				}
				catch (URIException e) {
					throw new XQERuntimeException(e);
				}
				AuthScope scope = new AuthScope(
	    				host,
	    				port,
	    				AuthScope.ANY_REALM,
	    				AuthScope.ANY_SCHEME);
				// Replaces the client's whole parameter set with a fresh one whose only change is
				// preemptive authentication.
				HttpClientParams params = new HttpClientParams();
				params.setAuthenticationPreemptive(true);
				client.setParams(params);
				client.getState().setCredentials(scope, credentials);
				method.setDoAuthentication(true);
    		}
		}
		
		/**
		 * Builds a message such as "status: 404, reason: Not Found, response: <body>", leaving out
		 * the reason when null and the body when empty or unreadable; a read failure is logged,
		 * not thrown.
		 */
		private String getError(int status, HttpMethod method) {
			StringBuilder sb = new StringBuilder();
			sb.append("status: "); //$NON-NLS-1$
			sb.append(status);
			String statusText = method.getStatusText();
			if (statusText != null) {
				sb.append(", reason: "); //$NON-NLS-1$
				sb.append(statusText);
			}
			String response = null;
			try {
				response = method.getResponseBodyAsString();
			}
			catch (IOException e) {
				mErrorLogger.log(e);
			}
			if (response != null && response.length() > 0) {
				sb.append(", response: "); //$NON-NLS-1$
				sb.append(response);
			}
			// The failed method is not used after this message, so its connection is released
			// here.
			method.releaseConnection();
			return sb.toString();
		}

        // Yields the single result row once, then ends.
        private final class WSOperationIterator extends XTabularIterator 
        {
			private static final long serialVersionUID = 1L;     
			/**
			 * Counts rows already returned: 0 before the first call to nextImpl and 1 after it.
			 */
			private int nRows;
            
            private WSOperationIterator(XDataContext context) {
                super(context, context.getNodeId());
            }

            @Override
            public Object nextImpl() {
				// After the one row has been returned, each further call returns null to end the
				// iteration.
				if (nRows > 0) {
					return null;
				}					
				nRows++;
				return result;
            }

            @Override
			public long getIndex() {
            	// Reports rows delivered so far, so the index is 1 once the result row has been
            	// read.
            	return nRows;
            }
		}

    }

}
