/*
 * Carries the settings of one request: product and content locales, the user passport, the
 * connection XML, service handles and several boolean switches, each read and written through a
 * plain getter and setter. The static create factory is the public way to build one, and it always
 * returns an MFWRequestContextUser. The CM request executor is built lazily from the envelope and
 * passport held when it is first read. setBiBusEnvelope must therefore come before that first read
 * for the default executor to see the envelope. Setting the connection spec also fills the prompt
 * resolution from it.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.IMFWCMRequestExecutor;
import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWSimpleCMRequestExecutor;

import java.util.Iterator;

import org.dom4j.Element;

public class MFWRequestContext
{
   /**
    * Returns the subclass, so callers can downcast to MFWRequestContextUser; the base constructor
    * is protected, so no plain base instance is made here.
    */
   public static MFWRequestContext create(String localeProduct, String localeContent, String userPassport)
   {
      return new MFWRequestContextUser(localeProduct, localeContent, userPassport); 
   }

   protected MFWRequestContext(String localeProduct, String localeContent, String userPassport)
   {
      mProductLocale = localeProduct;
      mContentLocale = localeContent;
      mUserPassport  = userPassport;      
   }

   /**
    * Drops only the connection spec and prompt resolution; locales, passport, handles, flags and
    * any cached executor keep their values.
    */
   public void destroy()
   {
     mConnectionSpec = null;
     mPromptResolution = null;
   };
   

   public String getProductLocale()
   {
      return mProductLocale;
   }
   
   public String getContentLocale()
   {
      return mContentLocale;
   }
   
   public String getUserPassport()
   {
      return mUserPassport;
   }


   public void setBiBusEnvelope(com.norbevia.pogo.pdk.BIBusEnvelope bibusEnvelope)
   {
      mBiBusEnvelope = bibusEnvelope;
   }

   public com.norbevia.pogo.pdk.BIBusEnvelope getBiBusEnvelope()
   {
      return mBiBusEnvelope;
   }

   public void setCMRequestExecutor(IMFWCMRequestExecutor executor)
   {
      mCMRequestExecutor = executor;
   }
      
   public IMFWCMRequestExecutor getCMRequestExecutor()
   {
      // Once built, the executor is reused, so later envelope changes do not reach it; passing
      // null to setCMRequestExecutor makes the next read build a fresh one.
      if ( mCMRequestExecutor == null )
      {
         mCMRequestExecutor = new MFWSimpleCMRequestExecutor(mBiBusEnvelope, mUserPassport);
      }
      return mCMRequestExecutor;
   }

   public void setRequestInvoker(com.norbevia.pogo.reportservice.RequestInvoker invoker)
   {
      mInvoker = invoker;
   }

   public com.norbevia.pogo.reportservice.RequestInvoker getInvoker()
   {
      return mInvoker;
   }
   
   /**
    * elmConn must not be null. Only direct children are scanned, and the first one named exactly
    * parameters wins; with no such child the earlier prompt resolution is left in place rather
    * than cleared.
    */
   public void setConnectionSpec(Element elmConn)
   {
      mConnectionSpec = elmConn;

      //look for prompt resolution information
      for ( Iterator<Element> itr = elmConn.elementIterator(); itr.hasNext(); )
      {
         Element elem = itr.next();
         if ( elem.getName().equals("parameters") )
         {
            this.setPromptResolution( elem );
            break;
         }
      }
   }

   public Element getConnectionSpec()
   {
      return mConnectionSpec;
   }
   
   public void setPromptResolution(Element promptInfo)
   {
      mPromptResolution = promptInfo;
   }
   
   public Element getPromptResolution()
   {
      return mPromptResolution;
   }

   public void setAdvancedIDResolution(boolean bUseAdvancedResoloution)
   {
      mUseAdvancedIDResolution = bUseAdvancedResoloution;
   }
   
   public boolean getAdvancedIDResolution()
   {
      return mUseAdvancedIDResolution;
   }

   public void setXQEExecutionEnvironment(Object xqeExecEnv)
   {
      // The match is on the exact runtime class name, so a subclass of that type fails the check,
      // and a null argument throws NullPointerException before the check runs.
      MFWException.ASSERT( "com.norbevia.xqe.query.engine.ExecutionEnvironment".equals(xqeExecEnv.getClass().getName()), "Unexpected execution environment object type!");
      mXQEExecutionEnv = xqeExecEnv;
   }
   
   public Object getXQEExecutionEnvironment()
   {
      return mXQEExecutionEnv;
   }
   
   public void setXQEUsageIndicatorService(IMFWUsageIndicator xqeUsageIndicatorService)
   {
      mMFWUsageIndicator = xqeUsageIndicatorService;
   }

   public IMFWUsageIndicator getXQEUsageIndicatorService()
   {
      return mMFWUsageIndicator;
   }

   public void setForceCMTrusted( boolean value )
   {
      mForceCMTrusted = value;
   }

   public boolean getForceCMTrusted()
   {
      return mForceCMTrusted;
   }
   
   public void setMetadataRequest( boolean value )
   {
      mMetadataRequest = value;
   }
   
   public boolean getMetadataRequest()
   {
      return mMetadataRequest;
   }
   
   public void setIgnoreMetadataUpdateRetainPeriod(boolean b)
   {
     mIgnoreMetadataUpdateRetainPeriod = b;
   }
   
   /**
    * Reads the flag written by setIgnoreMetadataUpdateRetainPeriod despite the shorter name.
    */
   public boolean getIgnoreUpdateRetainPeriod()
   {
     return mIgnoreMetadataUpdateRetainPeriod;
   }

   private String mProductLocale = null;
   private String mContentLocale = null;
   private String mUserPassport = null;
   
   private Element mConnectionSpec = null;
   private Element mPromptResolution = null;
   private boolean mUseAdvancedIDResolution = false;
   private com.norbevia.pogo.reportservice.RequestInvoker mInvoker = null;
   private com.norbevia.pogo.pdk.BIBusEnvelope mBiBusEnvelope = null;
   
   private Object mXQEExecutionEnv = null;
   private IMFWUsageIndicator mMFWUsageIndicator = null;

   /**
    * Null until set explicitly or first built by getCMRequestExecutor.
    */
   private IMFWCMRequestExecutor mCMRequestExecutor = null;

   private boolean mForceCMTrusted = false;
   
   private boolean mMetadataRequest = false;
   private boolean mIgnoreMetadataUpdateRetainPeriod = false;
}
