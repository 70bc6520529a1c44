package com.norbevia.xqebifw.bibushandler.content.Dispatcher;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMPackage;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
* CMPackage implementation that retrieves the package capabilities from Norbevia Content Manager
* via the dispatcher.
*/
public final class CMPackageViaDispatcher extends CMPackage
{
  
  /**
   * Factory method for creating CMPackage instances via dispatcher.
   * <p>
   * 
   * @param thePackageName The name of the package to lookup
   * @param env Current request environment
   * @return Instance of CMPackage
   */
  public static CMPackage create (final String thePackageName, final IRequestEnvironment env)
  {
    return new CMPackageViaDispatcher(thePackageName, env);     
  }
  
  
  /**
   * Constructor ensures initial dispatcher operations to populate data
   * <p>
   * 
   * @param thePackageName The name of the package to lookup
   * @param env Current request environment
   */
  private CMPackageViaDispatcher(final String thePackageName, IRequestEnvironment env)
  {
    super(thePackageName);
    
    // Querying CM is skipped when the superclass reports the package already initialized.
    if ( !initialized )
    {
      queryForCMInfo(env);
    }
    
  }
  
  /**
   * Queries CM for the user capabilities and determines which of them apply to the package.
   * Handles communication failure.
   * 
   * @param env Current request environment
   */
  @SuppressWarnings("unchecked")
  private void queryForCMInfo (IRequestEnvironment env)
  {
      Element biBusHeader = env.getBibusHeader();
      ContentManagerQueryCommand queryCapabilities = CMEntityPool.instance().createCMQuery();

      queryCapabilities.setQueryObject(this.packageName);

      // Work on a detached copy of the bibus header
      queryCapabilities.setBIBusHeader( ( Element ) ( ( Element ) biBusHeader.clone() ).detach() );
      
      queryCapabilities.addQueryPropertyName(PropEnum.effectiveUserCapabilities.getValue()); //"effectiveUserCapabilities"      
      List<CMClass> rl = null;
      // 1 . get user capabilities from CM and save in our user capability cache 
      try 
        {
          queryCapabilities.execute();
          rl = CollectionCast.uncheckedCast(queryCapabilities.getResultList());
        }
        catch (SoapFaultException sfe) 
        {
          BIBusEnvelope faultEnvelope = queryCapabilities.getResponseEnvelope();
          throw new XQESOAPFaultException(faultEnvelope, sfe);
        }
        catch (CommandExecutionException e)
        {
          // A transport failure is reported as an invalid package, naming the package.
          throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidPackage, e, this.packageName);
        }

        BIBusEnvelope responseEnvelope = queryCapabilities.getResponseEnvelope();
        // Global capabilities come from the response's optional user capability cache; with no
        // cache none are global, so no package capability can be kept below.
        Element capabilityCache = responseEnvelope.getOptionalUserCapabilitiesCache();

        if (capabilityCache != null)
        {
          Iterator<Element> c1 = CollectionCast.uncheckedCast( capabilityCache.elementIterator(PropEnum.userCapabilities.getValue() ) );  //"userCapabilities"
          while (c1.hasNext())
          {
            Element c = c1.next();
            Iterator<Element> itr1 = CollectionCast.uncheckedCast( c.elementIterator() );
            while (itr1.hasNext())
            {
              Element c2 = itr1.next();
              String capability = c2.getText();
              // Only capabilities the package type supports are recorded as global.
              if (this.supportedCapabilities.contains(capability))
              {
                this.globalCapabilities.add(capability);
              }
            }
          }
        }
        
      // 2 . keep the capabilities listed for the package that are also global capabilities
      if (rl != null && !rl.isEmpty())
      {
        for (CMClass cmResult : rl)
        {
          Iterator<Element> itr = CollectionCast.uncheckedCast( (Iterator<Element>) cmResult.getItemElement().elementIterator() );
           
          while (itr.hasNext())
          {
            Element e = itr.next();
            Element valueElement = e.element("value");
               
            if(valueElement != null)
            {
              // Only array-typed values, marked by the SOAP encoding arrayType attribute, are read
              // as capability lists; other properties are ignored.
              String arrayType = valueElement.attributeValue(new QName("arrayType", new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/")));
                 
              if(arrayType != null)
              {
                Iterator<Element> itr1 = CollectionCast.uncheckedCast( valueElement.elementIterator() );
                while (itr1.hasNext())
                {
                    Element c = itr1.next();
                    String capability = c.getText();
                    // A package capability is kept only when the user also holds it globally, so
                    // the result is the intersection of the two.
                    if(this.globalCapabilities.contains(capability))
                    {
                        this.packageCapabilities.add(capability);
                    }
                }
              }
            }
            
          }
        }
      }
  }  
}
