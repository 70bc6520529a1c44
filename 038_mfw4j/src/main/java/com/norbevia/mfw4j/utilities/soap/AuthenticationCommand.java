/*
 * Logs on to the content manager service and keeps the passport id it returns. buildHeader puts
 * either a logonAs action with namespace, user and password form fields or a bare logon action
 * into a header, and the base class adds locale preferences. A query on the search path "~" is
 * sent through a port carrying that header. The passport is read from the response header rather
 * than the query result, and execute stores it in the inherited m_passport, which stays null until
 * execute succeeds.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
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
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;

public class AuthenticationCommand extends AxisSoapCommand
{
    /**
     * Credentials are held only to build the logon header; all three must be non-null and
     * non-empty for the logonAs path.
     */
    private String m_user;
    private String m_pass;
    private String m_namespace;
    
    public AuthenticationCommand( String contentLocale, String productLocale, String namespace, String user, String pass)     
    {
        super(contentLocale, productLocale);
        m_user = user;
        m_pass = pass;
        m_namespace = namespace;
    }
    
    /**
     * If queryForPassport throws, the assignment never happens and m_passport keeps its previous
     * value.
     */
    public void execute()
    {
        m_passport = queryForPassport();                
    }
   
    public String getPassport()
    {
        return m_passport;
    }

    private BiBusHeader buildHeader()
    {
        BiBusHeader header = new BiBusHeader();
        CAM cam = new CAM();
        // One null or "" value among the three is enough to fall back; for example a namespace and
        // user with a blank password still produce a plain logon with no form fields.
        if ( null != m_namespace && !"".equals(m_namespace) && 
             null != m_user && !"".equals(m_user) && 
             null != m_pass && !"".equals(m_pass) )
        {
            cam.setAction( "logonAs" );
            HdrSession hdrSession = new HdrSession();
            FormFieldVar[] vars = new FormFieldVar[3];     
            vars[0] = new FormFieldVar();
            vars[0].setName( "CAMNamespace" );           
            // Every form field is marked not_encrypted, so the values are sent as given in the
            // header.
            vars[0].setFormat( FormatEnum.not_encrypted );                   
            vars[0].setValue( m_namespace );
            vars[1] = new FormFieldVar();
            vars[1].setName( "CAMUsername" );         
            vars[1].setValue( m_user );        
            vars[1].setFormat( FormatEnum.not_encrypted );        
            vars[2] = new FormFieldVar();
            vars[2].setName("CAMPassword");                   
            vars[2].setValue( m_pass );          
            vars[2].setFormat( FormatEnum.not_encrypted );                   
            hdrSession.setFormFieldVars( vars );
            header.setHdrSession( hdrSession );
        }
        else
        {
            cam.setAction( "logon" );
        }        
        header.setCAM( cam );     
        // Locale preferences come from the base class and are added on both the logonAs and the
        // logon path.
        addUserPreferences( header );  
        return header;
    }
    
    String queryForPassport()
    {
        try
        {            
            BiBusHeader header = buildHeader();            
            ContentManagerService_PortType port = getContentManagerServicePort(header);
            // The query only carries the logon header to the server; its returned objects are
            // discarded.
            SearchPathMultipleObject smo = new SearchPathMultipleObject("~");      
            PropEnum[] props = new PropEnum[1];             
            props[0] = PropEnum.defaultName;     
            QueryOptions options = new QueryOptions();        
            options.setSchemaInfo( false );                        
            options.setPermission( "read" );                        
            // Object and data-byte limits and skips are all zero, since only the response header
            // is used.
            options.setMaxObjects( BigInteger.ZERO ); 
            options.setSkipObjects( BigInteger.ZERO );                
            options.setDataEncoding( EncodingEnum.base64 ) ;
            options.setMaxDataBytes( BigInteger.ZERO );
            options.setSkipDataBytes( BigInteger.ZERO );                         
            port.query( smo, props, null, options );      
            // The response header is read back from the same stub, so it must be the port the
            // query went through.
            BiBusHeader bibus = MFWBiBusHelper.getBiBusHeader( (Stub)port );
            // A missing CAM or passport in the response raises a runtime exception here, which the
            // last catch wraps like the others.
            String passport = bibus.getCAM().getCAMPassport().getId();  
            return passport;
        }        
        catch( ServiceException se )
        {
            // Each checked exception is wrapped with its own message, so callers only see the
            // unchecked CCLRuntimeException.
            throw new CCLRuntimeException( se, se.getMessage() ); 
        }
        catch( MalformedURLException mu )
        {
            throw new CCLRuntimeException( mu, mu.getMessage() );
        }
        catch( RemoteException re )
        {
            throw new CCLRuntimeException( re, re.getMessage() );
        }        
        catch (CCLConfigurationException ce)
        {
            throw new CCLRuntimeException( ce, ce.getMessage() );        
        }
        catch( Exception e )
        {
            throw new CCLRuntimeException( e, e.getMessage() );
        }
    }
}
