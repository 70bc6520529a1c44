/*
 * Turns optional text into typed values with a caller-supplied fallback. Each getter returns its
 * default for null or empty input; otherwise it trims, parses, and falls back again if parsing
 * throws. parseLocale splits a compact code into language and country. The methods are static and
 * share no state.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.utilities;

import java.util.Locale;

public class StringUtils
{
   public StringUtils()
   {
   }

   /**
    * A whitespace-only input such as "  " passes the empty check, trims to "" and fails to parse,
    * so the default is returned. Only NumberFormatException is caught here; the other parsers
    * catch any Exception.
    */
   public static double getDouble(String sSrc, double dDefault)
   {
      if(sSrc == null || sSrc.length() == 0)
          return dDefault;

      double dValue = dDefault;

      try
      {
          dValue = new Double(sSrc.trim()).doubleValue();
      }
      catch (NumberFormatException ex)
      {
         dValue = dDefault;
      }

      return dValue;
   }

   public static long getLong(String sSrc, long nDefault)
   {
      if(sSrc == null || sSrc.length() == 0)
         return nDefault;

      long nValue;

      try
      {
          nValue = new Long(sSrc.trim()).longValue();
      }
      catch (Exception ex)
      {
         nValue = nDefault;
      }

      return nValue;
   }

   public static int getInt(String sSrc, int nDefault)
   {
      if(sSrc == null || sSrc.length() == 0)
         return nDefault;

      int nValue;

      try
      {
          nValue = new Integer(sSrc.trim()).intValue();
      }
      catch (Exception ex)
      {
          nValue = nDefault;
      }

      return nValue;
   }

   public static boolean getBoolean(String sSrc, boolean bDefault)
   {
      if(sSrc == null || sSrc.length() == 0)
         return bDefault;

      boolean bValue;

      try
      {
          // new Boolean yields true for "true" in any letter case and false for any other text
          // without throwing. So bDefault applies only to null or empty input, and
          // getBoolean("yes", true) returns false.
          bValue = new Boolean(sSrc.trim()).booleanValue();
      }
      catch (Exception ex)
      {
          bValue = bDefault;
      }

      return bValue;
   }

   public static String getString(String sSrc, String sDefault)
   {
      if(sSrc == null || sSrc.length() == 0)
         return sDefault;

      // Not trimmed, unlike the parsers, so "  " is returned unchanged rather than replaced by the
      // default.
      return sSrc;
   }

/**
 * Parses a string of the form &lt;language&gt;_&lt;country&gt; into a Locale.
 * '-' (dash) may be used in place of '_' (underscore).
 * 
 * @param compactLocale in the form &lt;language&gt;, &lt;language&gt;_&lt;country&gt;,
 * or &lt;language&gt;-&lt;country&gt;
 * @return a locale representing the given string or <code>null</code> if the given
 * string is null or empty.
 */
   public static Locale parseLocale(String compactLocale) {
      if ((compactLocale == null) || (compactLocale.length() == 0))
         return null;

      // The underscore wins over the dash. For "en_US", pos is 2, giving "en" and "US";
      // "en_US_POSIX" gives country "US_POSIX".
      int pos = compactLocale.indexOf('_');
      if(pos == -1)
         pos = compactLocale.indexOf('-');

      String lang = null;
      if(pos == -1)
         lang = compactLocale;
      else
         lang = compactLocale.substring(0, pos);

      String country = null;
      if(pos == -1)
         country = "";
      else
         country = compactLocale.substring(pos + 1);

      return new Locale(lang, country);
   }
}
