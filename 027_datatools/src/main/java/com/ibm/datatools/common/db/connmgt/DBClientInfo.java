package com.ibm.datatools.common.db.connmgt;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.eclipse.osgi.framework.internal.core.FrameworkProperties;

/**
 * Holds the client information properties for a connection, each trimmed to its field's UTF-8 byte
 * limit.
 */
public class DBClientInfo 
{
  Properties extraProps = null;
  
  boolean isEnableClientProps = false;
  
  public static String DBCLIENT_KEY = "enableDBClient";
  
  public static final String SQL_USERID      = "clientUser";                  // 0-0   16 user ID at the connect workstation 
  public static final String SQL_WRKSTNNAME  = "clientWorkstation";           // 0-1   18 name of the connect workstation 
  public static final String SQL_APPLNAME    = "clientApplicationInformation";// 0-2   32 identifies the application 
  public static final String SQL_ACCTSTR     = "clientAccountingInformation"; // 0-3  255 identifies the station for accounting
  
  public static final int user_length = 16;
  public static final int wrkstnname_length = 18;
  public static final int applname_length = 32;
  public static final int acctstr_length = 255;
  
  /**
   * These widths add up with ACCTSTR to 3 + 64 + 118 + 120 = 305 characters, the total that
   * createRuntimeParameters splits.
   */
  public static final int  appName_length = 64;
  public static final int  flowName_length = 118;
  public static final int  instanceId_length = 120;
  
  public static final String ACCTSTR = "SQW";
  
  //Used to properly calculate length in UTF8
  private static final String UTF8_CHARSET = "UTF-8";  
  
  public DBClientInfo()
  {
      extraProps = new Properties();
      // Client properties are turned on when the framework property is present, whatever its
      // value.
      if(FrameworkProperties.getProperty(DBCLIENT_KEY)!=null)
      {
    	  isEnableClientProps = true;
      }
  }

  public Properties getClientInfo()
  {
      return extraProps;
  }
  
  public void setEnableClientPropsinConn(boolean enable)
  {
	  isEnableClientProps = enable;	  
  }
  
  public boolean isEnable()
  {
	  return isEnableClientProps;
  }
  
  public void setClientUser(String user)
  {         
     extraProps.setProperty(SQL_USERID,truncateForUTF8(user,user_length));
  }
 
  public void setClientWorkStation(String wrk)
  {       
    extraProps.setProperty(SQL_WRKSTNNAME,truncateForUTF8(wrk,wrkstnname_length));
  }
  
  public void setClientApplication(String app)
  {
    extraProps.setProperty(SQL_APPLNAME,truncateForUTF8(app,applname_length));
  }
  
  public void setClientAcct(String acct)
  {       
    extraProps.setProperty(SQL_ACCTSTR,truncateForUTF8(acct,acctstr_length));		
  }
  
  /**
   * Unlike the typed setters, this stores the value as given, with no length limit.
   */
  public void setProperty(String key, String value)
  {
	extraProps.setProperty(key, value);
  }
  
  /**
   * Truncates the input so that its UTF-8 encoding fits in maxLength bytes.
   * 
   * @param input the value to truncate, may be null
   * @param maxLength the maximum number of UTF-8 bytes
   * @return the truncated value, or the input unchanged if it already fits or cannot be truncated
   */
  public static String truncateForUTF8(final String input, final int maxLength)
  {
      if (input == null)
      {
          return input;        
      }

      try {
          final byte[] utf8ByteValue = input.getBytes(UTF8_CHARSET);
          final int utf8ByteLength = utf8ByteValue.length;
          String newVal = input;
          
          if (utf8ByteLength > maxLength)
          {
              try
              {
                  // The cut is made on a byte count, moved back so that a multi-byte character at
                  // the boundary is dropped whole.
                  int cut = maxLength;
                  while (cut > 0 && (utf8ByteValue[cut] & 0xC0) == 0x80)
                  {
                      cut--;
                  }
                  newVal = new String(utf8ByteValue, 0, cut, UTF8_CHARSET);
              }
              catch (Exception e)
              {
                  // Not expected; the value is left untruncated.
                  System.out.println(">>>>ASSERT: Unexpected exception truncating string ( did not truncate any data )..." + e.getMessage());
                  System.out.println(">>>>ASSERT: Data value : " + newVal);
              }
          }
          
          return newVal;
      }
      catch (UnsupportedEncodingException uce)
      {
          // Should never happen.
          System.out.println(">>>>ASSERT: Unexpected encoding error ( did not truncate any data )..." + uce.getMessage());
          System.out.println(">>>>ASSERT:    Data value : " + input);
      }
      return input;
  }
  
  /**
   * Returns the value cut to maxLength UTF-8 bytes, then padded with spaces to maxLength
   * characters; null is treated as a single space.
   */
  public static String genFixLengthString(String originStr, int maxLength) 
  {
      if(originStr==null)
      {
        originStr = " ";
      }
      String newStr = truncateForUTF8(originStr, maxLength);
      
      // Padding counts characters, not bytes. For example, "abc" with maxLength 5 becomes "abc"
      // plus two spaces.
      int actLength = newStr.length();    
      if(actLength<maxLength)
      {
        int extLength = maxLength - actLength;    
        String tempStr;
        for (int i = 0; i < extLength; i++) 
        {
          tempStr = " ";      
          newStr = newStr.concat(tempStr);
        }
        return newStr;
      }
      else
      {
          return newStr;
      }      
  }//end of genFixLengthString
  
  /**
   * Create instance-level runtime parameters.
   * 
   * @param app application name
   * @param cf flow name
   * @param instance instance id
   * @param user client user
   */
  public void createRuntimeParameters(String app, String cf, String instance, String user)
  {  
      // Each part comes out exactly its width in characters, so the substring offsets below always
      // fall inside the combined string.
      String appName = genFixLengthString(app, appName_length);
      String cfName = genFixLengthString(cf, flowName_length);
      String instanceName = genFixLengthString(instance, instanceId_length);
      // The user is only truncated, not padded, because it is not part of the combined string.
      String userName = truncateForUTF8(user, user_length);
    
      String attributeStr = ACCTSTR + appName + cfName + instanceName;

      // The combined string is split across the accounting, application and workstation fields
      String acctstr = attributeStr.substring(0, 255);
      // Characters 255 to 287 give the 32 allowed by applname_length.
      String applname = attributeStr.substring(255, 287);
      // Characters 287 to 305 give the 18 allowed by wrkstnname_length, which uses up the whole
      // combined string.
      String wrkstnname = attributeStr.substring(287, 305);

      //All return values are set by assigning properties.
      extraProps.setProperty(SQL_USERID, userName);
      extraProps.setProperty(SQL_WRKSTNNAME, wrkstnname);
      extraProps.setProperty(SQL_APPLNAME, applname);
      extraProps.setProperty(SQL_ACCTSTR, acctstr);     
    
  }
}
