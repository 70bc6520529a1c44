package com.norbevia.xqe.authentication;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.json.java.JSON;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * this class is intended for authenticating against http sources of data,
 * in particular the REST sources.
 */
public class AuthenticationHelper {
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String UTF_8 = "UTF-8";
	// a target URL starting with this is opened without authentication
	public static final String FILE = "file://";
	public static final String ENCODE = "ENCODE";

	// the authorization header name
	private static final String AUTHORIZATION = "Authorization";
	// username and password format string
	private static final String S_S = "%s:%s";
	// the authorization header value for basic authentication
	private static final String BASIC_S = "Basic %s";

	/**
	 * builds an http get method based on the passed in data source
	 * @param dataSource the non-null data source to build it for
	 * @param targetURL this is the base url. more path details must
	 * be added later.
	 * @return a valid GetMethod. 
	 */
	public static GetMethod createGetMethod(final IDataSource dataSource,
			String targetURL) throws URIException {
		// the type of authentication 
		AuthenticationType authType = AuthenticationType.NONE;
		// the user id, null if there isn't one
		String userId = null;
		// the password, null if there isn't one.
		String password = null;
		// get the connection
		IDataSourceConnection dsConnection = dataSource
				.getDataSourceConnection();
		// can we cast it, because we only support IUsernamePasswordSignon
		IUsernamePasswordSignon signon = (IUsernamePasswordSignon) dsConnection
				.getSignon();
		// if there is a signon we use it.
		if (null != signon) {
			// we got a username password
			authType = AuthenticationType.BASIC;
			// the signon cast assumes every signon is username/password; any other signon type
			// fails here with a ClassCastException.
			userId = signon.getUserName();
			password = signon.getPassword().decrypt();
		}
		// the data source name is passed on but the overload below never reads it.
		return createGetMethod(dataSource.getCMDataSourceName(), authType,
				userId, password, targetURL);
	}

	/**
	 * @param authType used to determine if userid password or apikey must be
	 * used.
	 * @param userName is the user name and or the apikey, depending on the
	 * type.
	 * @param password is the password if there is one.
	 * @param targetURL is the URL we are going to invoke.
	 * @return a valid GetMethod, never returns null.
	 */
	public static GetMethod createGetMethod(String dataSourceName,
			AuthenticationType authType, String userName, String password,
			String targetURL) throws URIException {
		// this is the authenticator we create.
		String authHeader = null;
		// fill this member for a get method.
		switch (authType) {
		case NONE:
		// an api key adds no header here; only createURLConnection appends the key to the query
		// string.
		case APIKEY:
			break;
		case BASIC:
			// this is user id and password
			String uidPwd = String.format(S_S, userName, password);
			// getBytes() uses the platform default charset, so non-ASCII user names or passwords
			// may encode differently on different hosts.
			String encoding = new String(Base64.encodeBase64(uidPwd.getBytes()));
			// for "ab" and "cd" this gives "Basic YWI6Y2Q=", the base64 of "ab:cd".
			authHeader = String.format(BASIC_S, encoding);
			break;
		default:
			// OAUTH1 and OAUTH2 land here, so neither is supported for building methods.
			throw new IllegalArgumentException();
		}
		// get the get method
		GetMethod httpGet = new GetMethod(targetURL);

		if (authHeader != null) {
			httpGet.setRequestHeader(AuthenticationHelper.AUTHORIZATION,
					authHeader);
		}
		return httpGet;
	}

	/**
	 * this is designed to make a common way of making http methods for POST and
	 * GET.
	 * 
	 * @param type
	 *            is one of POST or GET.
	 */
	public static HttpMethod createHttpMethod(String type,
			String dataSourceName, AuthenticationType authType,
			String userName, String password, String targetURL)
			throws URIException {
		// this is the authenticator we create.
		String authHeader = null;
		// fill this member for a get method.
		switch (authType) {
		case NONE:
		case APIKEY:
			break;
		case BASIC:
			// this is user id and password
			String uidPwd = String.format(S_S, userName, password);
			String encoding = new String(Base64.encodeBase64(uidPwd.getBytes()));
			authHeader = String.format(BASIC_S, encoding);
			break;
		default:
			throw new IllegalArgumentException();
		}
		// get the http method
		HttpMethod httpMethod = createHttpMethod(type, targetURL);

		if (authHeader != null) {
			httpMethod.setRequestHeader(AuthenticationHelper.AUTHORIZATION,
					authHeader);
		}
		return httpMethod;
	}

	/**
	 * based on the type and url create a httpmethod suitable for the type.
	 * 
	 * @param type
	 *            is one of POST or GET.
	 * @param url
	 *            is the url to create it for.
	 * @return never returns null.
	 */
	private static HttpMethod createHttpMethod(String type, String url) {
		// a null type throws NullPointerException instead of IllegalArgumentException.
		if (type.equals("GET")) {
			return new GetMethod(url);
		} else if (type.equals("POST")) {
			return new PostMethod(url);
		}
		throw new IllegalArgumentException();
	}

	/**
	 * create a connection based on the passed in parameters.
	 * 
	 * @param connection is used to populate the properties.
	 * @param properties
	 *            has the following properties "URL" the URL to connect to,
	 *            "METHOD" the method, either GET or POST. "MIME_TYPE" the mime
	 *            type for the post, "DATA" the data for the post. This must be a
	 *            json object or the string equivalent of it.
	 * @return never returns null.
	 */
	public static URLConnection createURLConnection(
			AbstractConnection connection, Map<String, Object> properties)
			throws IOException {
		// user name of null.
		String userName = null;
		// password of null.
		String password = null;
		// stays null when no connection is given; it is only passed along and never used.
		String dataSourceName = null;
		// authentication type of none.
		AuthenticationType authType = AuthenticationType.NONE;
		// if we have a connection then it has all this stuff in it.
		if (null != connection) {
			IDataSource dataSource = connection.getDataSource();
			IDataSourceConnection dsConnection = dataSource
					.getDataSourceConnection();
			// can we cast it, because we only support IUsernamePasswordSignon
			IUsernamePasswordSignon signon = (IUsernamePasswordSignon) dsConnection
					.getSignon();
			dataSourceName = dataSource.getCMDataSourceName();
			// if there is a signon we use it.
			if (null != signon) {
				// we got a username password
				userName = signon.getUserName();
				// decrypt the password into a string.
				password = signon.getPassword().decrypt();
				// with a signon the type comes from the connection, so it may be APIKEY, in which
				// case the user name and password become the query parameter name and value.
				authType = connection.getAuthenticationType();
			}
		}
		return createURLConnection(dataSourceName, userName, password,
				authType, properties);
	}

	/**
	 * create a connection based on the passed in parameters.
	 * 
	 * @param properties has the following properties 
	 * "URL" the URL to connect to
	 * "METHOD" the method, either GET or POST.
	 * "MIME_TYPE" the mime type for the post
	 * "DATA" the data for the post. This must be a json object or the string equivalent of it.
	 * @return never returns null.
	 */
	public static URLConnection createURLConnection(String dataSourceName,
			String userName, String password, AuthenticationType authType,
			Map<String, Object> properties) throws IOException {
		// get the target URL to append info to.
		String targetURL = (String) properties.get("URL");

		// this is the authenticator we create.
		String authHeader = null;
		// is it a file we are talking about
		if (targetURL.startsWith(FILE)) {
			// file urls return before any auth, method or encoding handling, so METHOD and DATA
			// are ignored for them.
			return createSimpleURLConnection(targetURL);
		}
		// get the method
		String method = (String) properties.get("METHOD");
		// get the mime type, event if none get.
		String mimeType = (String) properties.get("MIME_TYPE");
		// get the data for the post
		Object data = properties.get("DATA");

		switch (authType) {
		case NONE:
			break;
		case APIKEY:
			URL tmpURL = new URL(targetURL);
			String formatStr;
			// picks "?" or "&" so the key is joined correctly whether or not the url already has a
			// query.
			if (null == tmpURL.getQuery()) {
				// we don't have any query parameters already
				formatStr = "%s?%s=%s";
			} else {
				// we have query parameters already
				formatStr = "%s&%s=%s";
			}
			// WE HAVE AN API KEY
			targetURL = String.format(formatStr, targetURL, userName, password);
			break;
		case BASIC:
			// this is user id and password
			String uidPwd = String.format(S_S, userName, password);
			String encoding = new String(Base64.encodeBase64(uidPwd.getBytes()));
			authHeader = String.format(BASIC_S, encoding);
			break;
		default:
			throw new IllegalArgumentException();
		}

		// by default we encode.
		Boolean doEncode = true;

		// an ENCODE entry must hold a Boolean; a null value would fail on unboxing in the next
		// test.
		if (properties.containsKey(ENCODE)) {
			doEncode = (Boolean) properties.get(ENCODE);
		}
		// METHOD must be present: a null method throws NullPointerException here. Only GET urls
		// are encoded, so POST urls must arrive already escaped.
		if (method.equals("GET") && doEncode) {
			// change the strings to http safe.
			targetURL = URIUtil.encodeQuery(targetURL, UTF_8);
		}
		// convert the string to a URL
		URL url = new URL(targetURL);
		// open the connection
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		// a basic header is set before output starts, because request properties can no longer
		// change once the stream is opened.
		if (authHeader != null) {
			// set the authentication header.
			connection.setRequestProperty(AUTHORIZATION, authHeader);
		}
		// enabled http post.
		if (method.equals("POST")) {
			// output must be enabled before getOutputStream is called, or that call throws.
			connection.setDoOutput(true);
			// it is already a post but just in case.
			connection.setRequestMethod("POST");

			// set the mime type for it.
			connection.setRequestProperty(CONTENT_TYPE, mimeType);

			// we add any data for the post.
			if (null != data) {
				// the actual post message.
				String msg;

				// if the object is a json object cast and stringify it.
				if (data instanceof JSONObject) {
					msg = ((JSONObject) data).toJSONString();
				} else {
					// the data is already a string, check that json parses.
					msg = (String) data;
					// a null mime type throws NullPointerException here when the data is a string.
					if (mimeType.equals("application/json")) {
						try {
							// string data is parsed only to reject bad json before it is sent; the
							// parse result is discarded.
							JSON.parse(msg);
						} catch (IOException e) {
							throw new XQERuntimeException(e);
						}
					}
				}
				// the stream we are going to put the post message too.
				DataOutputStream oStream = new DataOutputStream(
						connection.getOutputStream());
				// put it in the stream
				oStream.write(msg.getBytes(UTF_8));
				oStream.flush();
				oStream.close();
			}
		}
		// return the bloody thing, finally.
		return connection;
	}

	/**
	 * opens the url with no auth headers, method or body.
	 */
	public static URLConnection createSimpleURLConnection(String targetURL)
			throws IOException {
		// convert the string to a URL
		URL url = new URL(targetURL);
		// open the connection
		URLConnection connection = url.openConnection();
		return connection;
	}
}
