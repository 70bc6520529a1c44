/*
 * Counts how many times a regular expression matches a string column value, giving one long per
 * row. The constructor builds one session, cursor factory, static context and prepared XSLT 2.0
 * stylesheet for each instance. getResult reuses them for every value: it binds the pattern and
 * flags as stylesheet parameters, wraps the text (shortened by the start position) in a source
 * element, and counts the match elements that the analyze-string template emits. A null pattern,
 * start position or flags makes every row null. dumpExtraInfo writes the constructor arguments to
 * a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.regex;

import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToLong;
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

public class XVectorOccurrencesRegex extends XVectorFunctionStringToLong
{
   private static final long serialVersionUID = 1L;

   private static final String ATTRIBUTE_PATTERN = "pattern";
   private static final String ATTRIBUTE_FROM = "from";
   private static final String ATTRIBUTE_FLAGS = "flags";

   /**
    * These name the stylesheet's regex and flags parameters, and getResult binds values to them on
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
   private String flags;
   /**
    * Set when any of pattern, start position or flags is null; getResult then marks every row null
    * without running the stylesheet.
    */
   private boolean nullArgs;

   public XVectorOccurrencesRegex(String inPattern, int columnNo, int outputColumnNo)
   {
      // The defaults search from position 1 with no flags.
      this(inPattern, columnNo, 1, "", outputColumnNo);
   }

   public XVectorOccurrencesRegex(String inPattern, int columnNo, Object inFromPos, int outputColumnNo)
   {
      this(inPattern, columnNo, inFromPos, "", outputColumnNo);
   }

   /**
    * inFromPos may be any Number and is truncated to int; a null one, like a null pattern or null
    * flags, sets nullArgs.
    */
   public XVectorOccurrencesRegex(String inPattern, int columnNo, Object inFromPos, String inFlags, int outputColumnNo)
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
      // The stylesheet is prepared once here; it reads regex and flags only through its
      // parameters, so one compiled form serves every row.
      xsltExec = preparer.prepare(xslt, staticCxt, -1);

      // Pattern and flags are stored before the null check so that dumpExtraInfo can still show
      // them when nullArgs is set.
      pattern = inPattern;
      this.flags = inFlags;

      if (inPattern != null && inFromPos != null && inFlags != null)
      {
         pattern = inPattern;
         fromPos = ((Number)inFromPos).intValue();
         this.flags = inFlags;
      }
      else
      {
         nullArgs = true;
      }
   }

   /**
    * Only the superclass constructor runs, so session, stylesheet and arguments stay unset and
    * nullArgs is false.
    */
   public XVectorOccurrencesRegex()
   {
      super();
   }

   /**
    * Returns the match count for one input value, and sets isNull[position] for null arguments or
    * when the stylesheet yields no cursor.
    */
   protected long getResult(String inSource, boolean[] isNull, int position)
   {
      if (nullArgs)
      {
         isNull[position] = true;
         return 0l;
      }

      long result = 0;

      String source = inSource;
      // A fromPos of 1 or less searches the whole value.
      if (fromPos > 1)
      {
         // A fromPos beyond length + 1 leaves no text to search, so there is no match.
         if (fromPos - 1 > source.length())
         {
            return result;
         }
         // fromPos is 1-based: fromPos 3 on "hello" leaves "llo", and fromPos 6 leaves an empty
         // string, which has no match.
         source = source.substring(fromPos - 1);
      }
      // The text is escaped through StringSubstitutionEngine before wrapping so it can be parsed
      // as the content of the source element that the stylesheet selects.
      source = String.format("<source>%s</source>", StringSubstitutionEngine.escapeString(source));
      // A fresh dynamic context per call keeps one row's parameter bindings separate from the
      // next.
      DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
      dynamicCxt.bindVariable(regexName, factory.sequence(pattern, null, false));
      dynamicCxt.bindVariable(flagsName, factory.sequence(flags, null, false));

      RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);
      Source document = new StreamSource(new StringReader(source));
      Cursor contextDoc = session.document(document, request);

      DOMAdapter.DOMCursor cursor = (DOMAdapter.DOMCursor)xsltExec.execute(
            contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);
      if (cursor == null)
      {
         isNull[position] = true;
      }
      else
      {
         // Non-matching text produces no output, so the child count is the match count; "abcab"
         // with pattern "b" gives two match elements and a result of 2.
         result = cursor.getNode().getChildNodes().getLength();
         // The cursor is released only after the count has been read from its node.
         cursor.release();
      }

      return result;
   }

   public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
   {
      super.dumpExtraInfo(trace, includeRuntimeSpecifics);

      // The constructor parameters
      trace.attribute(ATTRIBUTE_PATTERN, pattern);
      // fromPos is written only when positive and flags only when non-empty, while the pattern is
      // always written, even when null.
      if (fromPos > 0)
      {
         trace.attribute(ATTRIBUTE_FROM, String.valueOf(fromPos));
      }
      if (flags != null && !flags.isEmpty())
      {
         trace.attribute(ATTRIBUTE_FLAGS, flags);
      }
   }
}
