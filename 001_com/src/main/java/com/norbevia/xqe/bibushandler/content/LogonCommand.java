package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.math.BigInteger;

import org.apache.axis.client.Stub;

/**
 * Handles BiBus logon command.
 * 
 */
public class LogonCommand extends BaseCMCommand
{
	private static final String READ = "read";

	/** Search path for cm:query commands. */
	private static final String SEARCH_PATH = "~";

	private static final String QUOTE = "\"";

	private static final int FORM_FIELD_SIZE = 3;

	private final String username;
	private final String password;
	private final String namespace;

	// These variables will be set by the logon method.
	private BiBusHeader bibusHeader;
	@SuppressWarnings("unused")
	private BIBusEnvelope envelope;

	/**
	 * Constructs a logon command.
	 * 
	 * @param aNamespace
	 *            represents the namespace, enclosed in quotes. (ex. "LDAP: v3 Namespace")
	 * @param aUsername
	 *            represents the username. (ex. sampleUser)
	 * @param aPassword
	 *            represents the password.
	 */
	public LogonCommand(final String aNamespace, final String aUsername, final String aPassword)
	{
		username = aUsername;
		password = aPassword;
		namespace = aNamespace.substring(aNamespace.indexOf(QUOTE) + 1, aNamespace.lastIndexOf(QUOTE));
	}

	/**
	 * Get out the CM provided BibusHeader.
	 * 
	 * @return The BiBusHeader containing the connection information (saved in a session).
	 */
	public BiBusHeader getBiBusHeader()
	{
		return bibusHeader;
	}

	/**
	 * Get the envelope that was produced on the logon.
	 * 
	 * @return The envelope produced on the logon.
	 */
	public BIBusEnvelope getEnvelope()
	{
		return envelope;
	}

	/**
	 * Creates the BiBusHeader to be used in the logon query call.
	 * 
	 * @return the header to use in the logon query.
	 */
	private BiBusHeader buildHeader()
	{
		BiBusHeader header = new BiBusHeader();
		CAM cam = new CAM();
		// If any credential is null or empty, a plain logon is sent with no form fields, leaving
		// the server to pick the credentials.
		if ( (namespace == null) || "".equals(namespace) || (username == null) || "".equals(username) || (password == null) || "".equals(password))
		{
			cam.setAction("logon");
		}
		else
		{
			cam.setAction("logonAs");
			HdrSession hdrSession = new HdrSession();
			// Exactly three fields, namespace, username and password, which fills every slot of
			// FORM_FIELD_SIZE.
			FormFieldVar[] vars = new FormFieldVar[FORM_FIELD_SIZE];
			vars[0] = new FormFieldVar();
			vars[0].setName("CAMNamespace");
			vars[0].setFormat(FormatEnum.not_encrypted);
			vars[0].setValue(namespace);
			vars[1] = new FormFieldVar();
			vars[1].setName("CAMUsername");
			vars[1].setValue(username);
			vars[1].setFormat(FormatEnum.not_encrypted); // really a property
															// of the username
			vars[2] = new FormFieldVar();
			vars[2].setName("CAMPassword");
			vars[2].setValue(password);
			vars[2].setFormat(FormatEnum.not_encrypted); // really a property
															// of the password
			hdrSession.setFormFieldVars(vars);
			header.setHdrSession(hdrSession);
		}
		header.setCAM(cam);
		return header;
	}

	/**
	 * Perform the logon.
	 */
	public void logon()
	{
		ContentManagerService_PortType port = null;
		try
		{
			BiBusHeader header = buildHeader();
			port = getContentManagerServicePort(header);
			// Use "~" so we don't get multiple results
			SearchPathMultipleObject smo = new SearchPathMultipleObject(SEARCH_PATH);
			PropEnum[] props = new PropEnum[1];
			props[0] = PropEnum.defaultName;
			// Set up simple query options; we don't need any data, or the
			// schema
			QueryOptions options = new QueryOptions();
			options.setSchemaInfo(false);
			options.setPermission(READ);
			// Zero objects and zero data bytes: the call only needs to succeed, and the header it
			// produces is what gets kept.
			options.setMaxObjects(BigInteger.ZERO);
			options.setSkipObjects(BigInteger.ZERO);
			options.setDataEncoding(EncodingEnum.base64);
			options.setMaxDataBytes(BigInteger.ZERO);
			options.setSkipDataBytes(BigInteger.ZERO);
			// Logon by attempting to read the current user
			port.query(smo, props, null, options);
			// Read the session header off the stub after the call, since the logon result is
			// carried in the response header, not the query result.
			bibusHeader = getBiBusHeader((Stub) port);
			envelope = getBIBusEnvelope((Stub) port);
		}
		catch (Throwable e)
		{
			throw new XQERuntimeException(XQEMessageKeys.CM_UnableToLogonToNamespace, e, namespace, username);
		}
		finally
		{
			// The port is returned on success and on failure; it stays null only if getting it
			// threw.
			if (port != null)
			{
				returnContentManagerServicePort(port);
			}
		}
	}

	public void logoff()
	{
		// Does nothing if logon never succeeded or logoff has already run; the header is cleared
		// only after a successful logoff.
		if (bibusHeader != null)
		{
			ContentManagerService_PortType port = null;
			try
			{
				port = getContentManagerServicePort(bibusHeader);
				port.logoff();
				bibusHeader = null;
			}
			catch (Throwable e)
			{
				throw new XQERuntimeException(XQEMessageKeys.CM_UnableToLogoffFromNamespace, e, namespace);
			}
			finally
			{
				if (port != null)
				{
					returnContentManagerServicePort(port);
				}
			}
		}
	}
}
