package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.GenericOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;

import java.util.List;

import org.apache.axis.AxisFault;

public class CMUtils
    {
    
    static final String CM_CACHESERVICE_DISABLED = "contentManagerCacheService is disabled";
    static final String CMCACHE_CONTEXT_NAME     = "http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context";
 
    
    /**
     * Builds a BiBusHeader from the request envelope of the environment
     * @param env
     * @return the header
     */
    public static BiBusHeader buildBiBusHeader(
            IRequestEnvironment env
            )
        
        {
        // Get the client envelope from the request envelope
        BIBusEnvelope clientEnvelope = ((RequestEnvironment)env).getRequestEnvelope();

        BiBusHeader header = BaseCMCommand.buildBiBusHeaderFrom( clientEnvelope );

        // if the camUserPassport differs from the camPassport, put it in the header
        if ( env.getCAMUserPassport() != null && !env.getCAMUserPassport().equals( env.getCAMPassport() ))
        {
            CAM cam = header.getCAM();
            if (cam != null)
            {
            CAMPassport pass = cam.getCAMPassport();
            if (pass != null)
            {
                pass.setId( env.getCAMUserPassport() );
            }
        }
    }
      
        return header;
     }

    
    /**
     * Parses the fault string to look for 'contentManagerCacheService is disabled'
     * 
     * @param aFault
     * @return           true if it found the string, false otherwise
     */
    public static boolean parseFaultForDisabledCMCache(
            AxisFault aFault
            )
        {
        return parseFaultForDisabledCMCache( aFault.dumpToString() );
        }

      
    /**
     * Parses the fault string to look for 'contentManagerCacheService is disabled'
     * 
     * @param axisFaultDumpedToString
     * @return           true if it found the string, false otherwise
     */
    public static boolean parseFaultForDisabledCMCache(
            String axisFaultDumpedToString
            )
        {
        // Finding the marker disables the cache service pool-wide through CMEntityPool as a side
        // effect. Later create calls then go straight to the dispatcher.
        if( -1 != axisFaultDumpedToString.indexOf( CM_CACHESERVICE_DISABLED ) )
            {
            CMEntityPool.setIsCMCacheServiceEnabled( false );
            
            return true;
            }
        else
            {
            return false;
            }
        }

    
    /**
     * Stores the CMCacheContext from the cache context option in the env, if not already set
     * @param options      The outputQuery operation's options argument
     * @param env          The env
     */
    public static void updateCMCacheContext(
            Option[] options,
            IRequestEnvironment env
            )       
        {
        // The first context found wins, and later options never overwrite it. Every option is
        // examined, and options must be non-null.
        if ( ( env.getCMCacheContext() == null ) && ( options.length != 0 ) )
            {
            for ( Option option : options )
            {
            // Options of any other type or name are skipped.
            if ( option instanceof GenericOptionXMLEncodedXML
                    && CMCACHE_CONTEXT_NAME.equals( ((GenericOptionXMLEncodedXML) option).getName() ) )
                {
                GenericOptionXMLEncodedXML encodedXMLOption = (GenericOptionXMLEncodedXML) option;
                
                XmlEncodedXML encodedXML = encodedXMLOption.getValue();
                
                env.setCMCacheContext( encodedXML.get_value() );
                break;
                }
            }
            }
       }

    
    /**
     * Add CMCacheContext as an option for sending to the server
     * 
     * @param optionList   The outputQuery operation's options argument
     * @param env          The env
     */
    public static void setOptionsForQueryCache(
            List<Option> optionList,
            IRequestEnvironment env
            )
        {        
        // Without a stored context nothing is added and the list is left unchanged.
        if ( env.getCMCacheContext() == null ) 
            {
            return;
            }
              
        XmlEncodedXML xmlEncodedXML = new XmlEncodedXML();
        xmlEncodedXML.set_value( env.getCMCacheContext() );
        
        GenericOptionXMLEncodedXML genericOptionXMLEncodedXML = new GenericOptionXMLEncodedXML();
        genericOptionXMLEncodedXML.setName( CMCACHE_CONTEXT_NAME );
        genericOptionXMLEncodedXML.setValue( xmlEncodedXML );

        // The context is sent back under the same option name it is identified by, so the server
        // can reuse its cache context.
        optionList.add( genericOptionXMLEncodedXML );
        }
    
    } // end class CMUtils
