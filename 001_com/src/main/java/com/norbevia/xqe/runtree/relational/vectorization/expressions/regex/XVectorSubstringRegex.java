/*
 * Returns the text of the nth regular-expression match within a string column value, starting the
 * search at a 1-based position. The constructor prepares one XSLT 2.0 stylesheet for each instance
 * and stores an inner unary function in the inherited function field. Each evaluate call binds
 * pattern and flags, runs the stylesheet over the escaped text and picks the requested match
 * element. A null input value, any null constructor argument or a missing match gives a null
 * result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.regex;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorStringFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.adapters.dom.DOMAdapter;
import com.ibm.xml.xci.exec.BasicMutableDynamicContext;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.NodeList;

/**
 * Returns the substring matched by a given occurrence of a regular expression.
 */

public class XVectorSubstringRegex extends XVectorStringFunction
{
   private static final long serialVersionUID = 1L;

   private static final String ATTRIBUTE_PATTERN = "pattern";
   private static final String ATTRIBUTE_FROM = "from";
   private static final String ATTRIBUTE_OCCURRENCE = "occurrence";
   private static final String ATTRIBUTE_FLAGS = "flags";

   /**
    * These name the stylesheet's regex and flags parameters, and evaluate binds values to them on
    * each call.
    */
   private static QName regexName = new QName("regex");
   private static QName flagsName = new QName("flags");

   private SessionContext session;
   private CursorFactory factory;
   private StaticContext staticCxt;
   private Executable xsltExec;

   private String pattern;
   private int fromPos;
   private int occurrence;
   private String flags;
   /**
    * Set when pattern, start position, occurrence or flags is null; evaluate then returns null for
    * every value.
    */
   private boolean nullArgs;

   public XVectorSubstringRegex(String inPattern, int columnNo, int outputColumnNo)
   {
      // The defaults start at position 1 and take the first occurrence with no flags.
      this(inPattern, columnNo, 1, 1, "", outputColumnNo);
   }

   public XVectorSubstringRegex(String inPattern, int columnNo, Object inFromPos, int outputColumnNo)
   {
      this(inPattern, columnNo, inFromPos, 1, "", outputColumnNo);
   }

   public XVectorSubstringRegex(String inPattern, int columnNo, Object inFromPos, Object inOccurrence, int outputColumnNo)
   {
      this(inPattern, columnNo, inFromPos, inOccurrence, "", outputColumnNo);
   }

   /**
    * inFromPos and inOccurrence may be any Number and are truncated to int.
    */
   public XVectorSubstringRegex(String inPattern, int columnNo, Object inFromPos, Object inOccurrence, String inFlags, int outputColumnNo)
   {
      super(columnNo, outputColumnNo);

      // Setup the session context required for document
      // retrieval and for execute calls.
      session = new SessionContext((ClassLoader)null);

      // Get the CursorFactory only once here so as to avoid the overhead of
      // fetching it on every evaluation.
      factory = session.getSimpleDataFactory();

      // Setup static context and bind our preparer to execute this.
      staticCxt = new BasicStaticContext(session.getTypeRegistry());
      staticCxt.setLanguageTypeAndVersion(5);
      staticCxt.setBaseURI(System.getProperty("user.dir"));
      Preparer preparer = session.getPreparer(RequestInfo.XSLT2);
      String xslt =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" +
            "  <xsl:output indent=\"yes\" method=\"xml\"/>" +
            "  <xsl:param name=\"regex\" as=\"xs:string\"/>" +
            "  <xsl:param name=\"flags\" as=\"xs:string\"/>" +
            "  <xsl:template match=\"/\">" +
            "    <xsl:analyze-string select=\"source\" regex=\"{$regex}\" flags=\"{$flags}\">" +
            "      <xsl:matching-substring>" +
            "        <match>" +
            "          <xsl:value-of select=\".\"/>" +
            "        </match>" +
            "      </xsl:matching-substring>" +
            "      <xsl:non-matching-substring/>" +
            "    </xsl:analyze-string>" +
            "  </xsl:template>" +
            "</xsl:stylesheet>";
      // The stylesheet is prepared once; pattern and flags reach it only as parameters, so one
      // compiled form serves every value.
      xsltExec = preparer.prepare(xslt, staticCxt, -1);

      // Pattern and flags are stored before the null check so that dumpExtraInfo can show them
      // even when nullArgs is set.
      pattern = inPattern;
      this.flags = inFlags;

      if (inPattern != null && inFromPos != null && inOccurrence != null && inFlags != null)
      {
         fromPos = ((Number)inFromPos).intValue();
         occurrence = ((Number)inOccurrence).intValue();
      }
      else
      {
         nullArgs = true;
      }

      // The inner function reads pattern, flags, fromPos, occurrence and the prepared stylesheet
      // from this enclosing instance at the time it is called.
      function = new SubstringRegexFunction();
   }

   /**
    * Only the superclass constructor runs, so no stylesheet is prepared and no function is
    * installed.
    */
   public XVectorSubstringRegex()
   {
      super();
   }

   /**
    * Unary function for regular expression substring.
    */
   private class SubstringRegexFunction implements IUnaryStringFunction
   {
      /**
       * Called once per value; as an inner class it uses the enclosing instance's session,
       * stylesheet and arguments, and it returns the match text or null.
       */
      public String evaluate(String inSource)
      {
         if (inSource == null || nullArgs)
            return null;

         String result = null;

         // The fromPos cut is made on the unescaped text, as in the other regex functions; a
         // fromPos beyond length + 1 leaves no text to search, so there is no match.
         String source = inSource;
         if (fromPos > 1)
         {
            if (fromPos - 1 > source.length())
            {
               return null;
            }
            // fromPos 3 on "hello" searches "llo", and fromPos 6 searches an empty string.
            source = source.substring(fromPos - 1);
         }
         // The text is escaped through StringSubstitutionEngine before wrapping so it can be
         // parsed as the content of the source element that the stylesheet selects.
         source = String.format("<source>%s</source>", StringSubstitutionEngine.escapeString(source));

         // A fresh dynamic context per call keeps one value's parameter bindings separate from the
         // next.
         DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
         dynamicCxt.bindVariable(regexName, factory.sequence(pattern, null, false));
         dynamicCxt.bindVariable(flagsName, factory.sequence(flags, null, false));

         RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);
         Source document = new StreamSource(new StringReader(source));
         Cursor contextDoc = session.document(document, request);

         DOMAdapter.DOMCursor cursor = (DOMAdapter.DOMCursor)xsltExec.execute(
               contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);
         // A null cursor leaves result null, which is the same outcome as no match.
         if (cursor != null)
         {
            NodeList nodeList = cursor.getNode().getChildNodes();
            // Only match elements are emitted, so child index occurrence-1 is the nth match. For
            // example, occurrence 2 with three matches returns the second match; an occurrence of
            // 0 or less has no match.
            if (occurrence > 0 && occurrence <= nodeList.getLength())
            {
               // The match element's text content is the matched substring, for example "b" for
               // pattern "b".
               result = nodeList.item(occurrence - 1).getTextContent();
            }
            // The cursor is released only after the match text has been read.
            cursor.release();
         }

         return result;
      }
   }

   public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
   {
      super.dumpExtraInfo(trace, includeRuntimeSpecifics);

      // The constructor parameters
      trace.attribute(ATTRIBUTE_PATTERN, pattern);
      // from and occurrence are written only when positive and flags only when non-empty; the
      // pattern is always written.
      if (fromPos > 0)
      {
         trace.attribute(ATTRIBUTE_FROM, String.valueOf(fromPos));
      }
      if (occurrence > 0)
      {
         trace.attribute(ATTRIBUTE_OCCURRENCE, String.valueOf(occurrence));
      }
      if (flags != null && !flags.isEmpty())
      {
         trace.attribute(ATTRIBUTE_FLAGS, flags);
      }
   }
}
