/*
 * Base for SOAP commands that build a header, attach it to a service port and call the server.
 * Instances hold the content and product locales plus either a passport or a prebuilt header. The
 * dispatcher URL and the two service locators are static and shared by every command. The URL is
 * read once from configuration and cached, with the content manager locator used as the lock.
 * Subclasses build a header first, then request a port, which makes every call on that port send
 * the header.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.mfw4j.utilities.MFWXMLHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.w3c.dom.Element;

abstract class AxisSoapCommand
{
    /**
     * 
     * Takes a remote exception and generates a runtime exception containing the 
     * message string from the fault details, if there is one.
     * 
     * @param re  The remote exception to convert.
     * 
     * @return The runtime exception that shows the message returned by the remote exception.
     * 
     */
    public static RuntimeException handleRemoteException( RemoteException re )
    {
        // Only AxisFault carries fault details; any other RemoteException goes straight to the
        // generic message at the end.
        if( re instanceof AxisFault )
        {
            AxisFault af = (AxisFault)re;
            Element[] det = af.getFaultDetails();
            if( det != null && det.length > 0 )
            {
                org.dom4j.Element root = MFWXMLHelper.w3c2dom4j( det[0] );
                // local-name() matches messageString in any namespace, and .// searches all
                // descendants of the first detail element, not just its direct children.
                org.dom4j.Element msgStr = (org.dom4j.Element)root.selectSingleNode( ".//*[local-name()='messageString']" );                
                if ( null != msgStr )
                {
                    // The trimmed server message becomes the text, while the AxisFault stays
                    // attached as the cause.
                    return new RuntimeException( msgStr.getTextTrim(), af );
                }
            }
        }
        // Fallback when there are no details or no messageString element: the exception's own
        // message is kept.
        return new RuntimeException( re.getMessage(), re );
    }
          
    /**
     * Null until the first successful getDispatcherURL; after that every command of either service
     * uses the same URL.
     */
    private static URL gDispatcherURL = null;
    /**
     * Besides creating ports, this locator is the monitor that guards the lazy setup of
     * gDispatcherURL.
     */
    private static ContentManagerService_ServiceLocator gCMServiceLocator = new ContentManagerService_ServiceLocator();
    private static ReportService_ServiceLocator gReportServiceLocator = new ReportService_ServiceLocator();
    private String m_contentLocale = null;
    private String m_productLocale = null;   
    /**
     * Package-visible so subclasses such as the logon command can set it after their call.
     */
    String m_passport    = null;
    /**
     * When set, buildSimpleHeader returns this object unchanged, ignoring m_passport and both
     * locales.
     */
    BiBusHeader m_bibusHeader = null;
    
    AxisSoapCommand( String contentLocale, String productLocale )
    {
        m_contentLocale = contentLocale;
        m_productLocale = productLocale;
    } 
    
    AxisSoapCommand( String contentLocale, String productLocale, String passport, BiBusHeader bibusHelper )
    {
        m_contentLocale = contentLocale;
        m_productLocale = productLocale;
        m_passport = passport;   
        m_bibusHeader = bibusHelper;
    }    
     
    URL getDispatcherURL() throws MalformedURLException, CCLConfigurationException
    {
        // Check and setup share one lock, so only one thread reads configuration; if new URL
        // throws, the field stays null and the next call tries again.
        synchronized( gCMServiceLocator )
        {
            if ( null != gDispatcherURL )
            {
                return gDispatcherURL;
            }
            ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
            String value = configuration.getValue( "internalDispatcher", false );
            gDispatcherURL = new URL( value );  
        }
        return gDispatcherURL;
    }        
    
    void addUserPreferences( BiBusHeader header )
    {
        // Always two entries, contentLocale then productLocale, and null locales are passed on as
        // null values.
        UserPreferenceVar[] userPrefs = new UserPreferenceVar[2];        
        userPrefs[0] = new UserPreferenceVar();
        userPrefs[0].setName( "contentLocale" );  
        userPrefs[0].setValue( m_contentLocale );
        userPrefs[1] = new UserPreferenceVar();
        userPrefs[1].setName( "productLocale" );     
        userPrefs[1].setValue( m_productLocale );        
        header.setUserPreferenceVars( userPrefs );            
    }
    
    BiBusHeader buildSimpleHeader()
    {
        // A header supplied to the constructor takes priority; otherwise a new one is built from
        // the passport.
        if ( null != m_bibusHeader )
        {
            return m_bibusHeader;    
        }
        BiBusHeader header = new BiBusHeader();        
        CAM cam = new CAM();
        // The header carries only the passport id and no CAM action, so it relies on an earlier
        // logon such as AuthenticationCommand.
        CAMPassport pass  = new CAMPassport();
        pass.setId( m_passport );
        cam.setCAMPassport( pass );        
        header.setCAM( cam );                  
        addUserPreferences( header );                           
        return header;        
    }
    
    ContentManagerService_PortType getContentManagerServicePort( BiBusHeader header ) throws MalformedURLException, ServiceException, CCLConfigurationException
    {
        // The header is attached under the bibus namespace as biBusHeader so each call on this
        // port sends it; sendMultiRefs false makes Axis write repeated objects inline instead of
        // as multiRef references.
        ContentManagerService_PortType port = gCMServiceLocator.getcontentManagerService( getDispatcherURL() );
        ((Stub)port).setHeader( "http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header );
        ((Stub)port)._setProperty( "sendMultiRefs", Boolean.FALSE );  
        return port;        
    }
    
    ReportService_PortType getReportServicePort( BiBusHeader header ) throws MalformedURLException, ServiceException, CCLConfigurationException
    {
        // Same setup as the content manager port, but from the report service locator; both use
        // the same cached dispatcher URL.
        ReportService_PortType port = gReportServiceLocator.getreportService( getDispatcherURL() );
        ((Stub)port).setHeader( "http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header );        
        ((Stub)port)._setProperty( "sendMultiRefs", Boolean.FALSE );      
        return port;        
    }    
    
}
