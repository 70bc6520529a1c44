/*
 * Logs on to the content manager by sending a query whose request header carries the logon action,
 * then keeps the header and envelope read back from the port for later use. The constructor strips
 * the quoted namespace. buildHeader chooses between a plain logon and a logonAs that carries
 * namespace, username and password form fields, and logon sends that header with a query on the
 * "~" path. logoff uses the header stored by logon, so it does nothing before a successful logon
 * or after a first logoff.
 */
package com.norbevia.xqebifw.bibushandler.content;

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

public class LogonCommand extends BaseCMCommand
{
    private static final String READ = "read";
    private static final String SEARCH_PATH = "~";
    private static final String QUOTE = "\"";
    private static final int FORM_FIELD_SIZE = 3;

    // namespace, username, password
    private final String username;
    private final String password;
    private final String namespace;

    /**
     * Both stay null until logon succeeds; logoff clears bibusHeader once it has used it.
     */
    private BiBusHeader bibusHeader;
    private BIBusEnvelope envelope;

    public LogonCommand(String namespace, String username, String password)
    {
        // need to trim the quotes around the namespaceID in the connection string
        this.username  = username;
        this.password  = password;
        String fullNamespace = namespace;
        // Keeps the text between the first and last double quote, so CAMNamespace="LDAP" becomes
        // LDAP; the value needs at least two quotes, because with one or none the end index falls
        // before the start and substring throws.
        fullNamespace = fullNamespace.substring(fullNamespace.indexOf(QUOTE) + 1, fullNamespace.lastIndexOf(QUOTE));
        this.namespace = fullNamespace;
    }

    public BiBusHeader getBiBusHeader()
    {
        return bibusHeader;
    }

    public BIBusEnvelope getEnvelope()
    {
        return envelope;
    }

    /**
     * Build bibus header.
     *
     * @return the new bi bus header
     */
    public BiBusHeader buildHeader()
    {
        BiBusHeader header = new BiBusHeader();
        CAM cam = new CAM();

        // Two adjacent quotes give an empty namespace, which, like a missing username, leads to a
        // plain logon with no session form fields.
        if (namespace == null ||"".equals(namespace) ||
            username == null || "".equals(username))
        {
            // It is a logon to the current namespace.
            cam.setAction("logon");
        }
        else
        {
            cam.setAction("logonAs");

            HdrSession hdrSession = new HdrSession();
            FormFieldVar [] vars = new FormFieldVar[FORM_FIELD_SIZE];
            vars[0] = new FormFieldVar();
            vars[0].setName("CAMNamespace");
            vars[0].setFormat(FormatEnum.not_encrypted);
            vars[0].setValue(namespace);
            vars[1] = new FormFieldVar();
            vars[1].setName("CAMUsername");
            vars[1].setValue(username);
            vars[1].setFormat(FormatEnum.not_encrypted);
            vars[2] = new FormFieldVar();
            vars[2].setName("CAMPassword");

            // A null or empty password leaves CAMPassword without a value, but the field itself is
            // still sent.
            if(password != null && !"".equals(password))
                vars[2].setValue(password);
                        
            vars[2].setFormat(FormatEnum.not_encrypted);
            hdrSession.setFormFieldVars(vars);
            header.setHdrSession(hdrSession);
        }
        
        header.setCAM(cam); 

        return header;
    }

    public void logon()
    {
        ContentManagerService_PortType port = null;
 
        try
        {
            BiBusHeader header = buildHeader();
            port = BaseCMCommand.getContentManagerServicePort(header);
   
            SearchPathMultipleObject smo = new SearchPathMultipleObject(SEARCH_PATH);
            PropEnum [] props = new PropEnum[1];
            props[0] = PropEnum.defaultName;
            // Asks for the defaultName of "~" with zero object and data-byte limits; the query
            // carries the logon header, and its return value is not read.
            QueryOptions options = new QueryOptions();            
            options.setSchemaInfo(false);
            options.setPermission(READ);
            options.setMaxObjects(BigInteger.ZERO);
            options.setSkipObjects(BigInteger.ZERO);
            options.setDataEncoding(EncodingEnum.base64);
            options.setMaxDataBytes(BigInteger.ZERO);
            options.setSkipDataBytes(BigInteger.ZERO);

            port.query(smo, props, null, options);

            // Header and envelope are read from the stub after the call rather than taken from the
            // header built above.
            bibusHeader = BaseCMCommand.getBiBusHeader((Stub)port);
            envelope = BaseCMCommand.getBIBusEnvelope((Stub)port);
        }
        catch(Throwable e)
        { 
            // Any failure, including one while building the header or getting a port, becomes a
            // logon error that names the namespace and username.
            throw new XQERuntimeException(XQEMessageKeys.CM_UnableToLogonToNamespace, e, namespace, username);
        }        
        finally
        {
            if(port != null)
            {
                returnContentManagerServicePort(port);
            }   
        }
    }
    
    public void logoff()
    {
        if(bibusHeader != null)
        {      
            ContentManagerService_PortType port = null;  
            try
            { 
                // Gets a port with the stored header and then clears it, so a repeated logoff
                // skips this block; if getting the port throws, the header is kept.
                port = BaseCMCommand.getContentManagerServicePort(bibusHeader);    
                bibusHeader= null;                
            }
            catch(Throwable e)
            { 
                throw new XQERuntimeException(XQEMessageKeys.CM_UnableToLogoffFromNamespace, e, namespace);
            }    
            finally
            {
                if(port != null)
                {
                    returnContentManagerServicePort(port);
                }
            }
        }
    }
}
