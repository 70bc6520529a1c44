/*
 * Chooses, once at class load, the version-specific subclass that converts property dates. The
 * static block reads IEssbase.JAPI_VERSION by reflection, picks EssbaseApiDelta1111 when the
 * version starts with "11.1.1" or "9" and EssbaseApiDelta1112 otherwise, and keeps one shared
 * instance. getDateValue forwards every call to that instance. Any failure in the block throws
 * EssbaseRuntimeException, so class initialization fails and the class cannot be used.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.base.IEssValueAny;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class  EssbaseApiDeltaFactory {
  
 private static final EssbaseApiDeltaFactory ESS_API_DELTA;
 private static XQELogger loggerDelta = XQELog.getLogger(ServiceEnumeration.XQEODP, "Essbase", "Configuration", LogLevel.INFO);

  static {
    // Initialize the ESS_API_DELTA object from the client's
    // IEssbase.JAPI_VERSION, read reflectively.
    
    String essVersion = null;
    try {
      // Throws if the Essbase client library is not on the classpath; the catch turns this into an
      // unsupported-version error.
      Class<?> essBase = Class.forName("com.essbase.api.session.IEssbase");
      Field[]fieldlist = essBase.getDeclaredFields();
      for (Field fld : fieldlist) {
        String name =fld.getName();
        if ("JAPI_VERSION".equals(name)) {
          // The field is static, so null is passed in place of an instance.
          essVersion = (String) fld.get(null);
          break;
        }
      }
    } catch (Throwable e) {
       throw new EssbaseRuntimeException(
             EssbaseMessageKeys.ERR_UNSUPPORTED_VERSION, e, "NULL");
    }
    
    // Reached when the field is absent or holds an empty or null value.
    if  (EssbaseUtil.isEmpty(essVersion)) {
      throw new EssbaseRuntimeException(
          EssbaseMessageKeys.ERR_UNSUPPORTED_VERSION, "null");
    }
    
    loggerDelta.log("Detected Essbase client version: " + essVersion);
    String deltaClassName;
    // This is a prefix match, so startsWith("9") accepts any version whose first character is 9.
    // Any other non-empty version gets the other subclass.
    if (essVersion.startsWith("11.1.1") || essVersion.startsWith("9") ) {
      deltaClassName = "com.norbevia.xqe.data.providers.olap.essbase.EssbaseApiDelta1111";
    } else {
      deltaClassName = "com.norbevia.xqe.data.providers.olap.essbase.EssbaseApiDelta1112";
    }
    
    try {
      Class<?> deltaClass = Class.forName(deltaClassName);
      // A reflective no-argument constructor call, so each subclass needs an accessible default
      // constructor.
      ESS_API_DELTA = (EssbaseApiDeltaFactory)deltaClass.newInstance();
    } catch (Exception e) {
      throw new EssbaseRuntimeException(
          EssbaseMessageKeys.ERR_UNSUPPORTED_VERSION, essVersion);
    }
  }

  /**
   * Static entry point. It depends on the instance chosen in the static block and adds no handling
   * of its own.
   */
  public final static Date getDateValue(String propertyName, IEssValueAny propertyValue) {
    return ESS_API_DELTA.getDateValueImpl(propertyName, propertyValue);
  }
  
  protected abstract Date getDateValueImpl(String propertyName, IEssValueAny propertyValue);

}
