/*
 * Finds the 1-based position of the nth match of a regular expression in a string column value,
 * returning either where that match starts or the position just after it. The constructor prepares
 * one XSLT 2.0 stylesheet for each instance, and getResult binds the pattern and flags on each
 * call. This stylesheet emits both match and no-match elements in text order, so getResult walks
 * them and sums their text lengths until it reaches the requested match. A result of 0 means that
 * match does not exist, and null arguments give null rows.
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

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XVectorPositionRegex extends XVectorFunctionStringToLong
{
   private static final long serialVersionUID = 1L;
   
   /**
    * This return option selects the position after the match; any other value, including null,
    * selects where the match starts.
    */
   private final static String AFTER = "AFTER";

   private static final String ATTRIBUTE_PATTERN = "pattern";
   private static final String ATTRIBUTE_FROM = "from";
   private static final String ATTRIBUTE_OCCURRENCE = "occurrence";
   private static final String ATTRIBUTE_FLAGS = "flags";

   private static QName regexName = new QName("regex");
   private static QName flagsName = new QName("flags");
   
   /**
    * This is the element name the stylesheet gives to matched text; no-match elements hold the
    * text between matches.
    */
   private static final String MATCH = "match";

   private SessionContext session;
   private CursorFactory factory;
   private StaticContext staticCxt;
   private Executable xsltExec;

   /**
    * A value of 0 returns where the match starts, and 1 returns the position after its last
    * character.
    */
   private int startOrAfter;
   private String pattern;
   private int fromPos;
   private int occurrence;
   private String flags;
   /**
    * Set when pattern, start position, occurrence or flags is null, which makes every row null.
    */
   private boolean nullArgs;

   public XVectorPositionRegex(String inReturnOpt, String inPattern, int columnNo, int outputColumnNo)
   {
      // The defaults start at position 1 and take the first occurrence with no flags.
      this(inReturnOpt, inPattern, columnNo, 1, 1, "", outputColumnNo);
   }

   public XVectorPositionRegex(String inReturnOpt, String inPattern, int columnNo, Object inFromPos, int outputColumnNo)
   {
      this(inReturnOpt, inPattern, columnNo, inFromPos, 1, "", outputColumnNo);
   }

   public XVectorPositionRegex(String inReturnOpt, String inPattern, int columnNo, Object inFromPos, Object inOccurrence, int outputColumnNo)
   {
      this(inReturnOpt, inPattern, columnNo, inFromPos, inOccurrence, "", outputColumnNo);
   }

   /**
    * inFromPos and inOccurrence may be any Number and are truncated to int.
    */
   public XVectorPositionRegex(String inReturnOpt, String inPattern, int columnNo, Object inFromPos, Object inOccurrence, String inFlags, int outputColumnNo)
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
      // Non-matching text is also emitted here, so the text lengths of all children add up to the
      // searched text's length and can be used to locate each match.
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
            "      <xsl:non-matching-substring>" +
            "        <no-match>" +
            "          <xsl:value-of select=\".\"/>" +
            "        </no-match>" +
            "      </xsl:non-matching-substring>" +
            "    </xsl:analyze-string>" +
            "  </xsl:template>" +
            "</xsl:stylesheet>";
      xsltExec = preparer.prepare(xslt, staticCxt, -1);

      startOrAfter = 0;
      if (inReturnOpt != null && inReturnOpt.equals(AFTER))
      {
         startOrAfter = 1;
      }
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
   }

   /**
    * Only the superclass constructor runs, so session, stylesheet and arguments stay unset and
    * nullArgs is false.
    */
   public XVectorPositionRegex()
   {
      super();
   }

   /**
    * Computes the position for one value. isNull[position] is set for null arguments or when the
    * stylesheet yields no cursor, while a missing match or a fromPos past the end returns 0 and
    * leaves isNull unchanged.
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
      if (fromPos > 1)
      {
         // A fromPos beyond length + 1 leaves no text to search, so there is no match.
         if (fromPos - 1 > source.length())
         {
            return result;
         }
         // fromPos 3 on "hello" searches "llo", and the position computed below counts from the
         // first character of this shortened text.
         source = source.substring(fromPos - 1);
      }
      source = String.format("<source>%s</source>", StringSubstitutionEngine.escapeString(source));

      DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
      dynamicCxt.bindVariable(regexName, factory.sequence(pattern, null, false));
      dynamicCxt.bindVariable(flagsName, factory.sequence(flags, null, false));

      RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);
      Source document = new StreamSource(new StringReader(source));
      Cursor contextDoc = session.document(document, request);

      DOMAdapter.DOMCursor cursor = (DOMAdapter.DOMCursor)xsltExec.execute(
            contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);
      if (cursor != null)
      {
         NodeList nodeList = cursor.getNode().getChildNodes();
         int matchCount = 0;
         // pos starts at 1 because positions are 1-based, and each child passed adds its text
         // length.
         int pos = 1;
         for (int i=0; i < nodeList.getLength(); ++i)
         {
            Node node = nodeList.item(i);
            if (node.getNodeName().equals(MATCH))
            {
               ++matchCount;
               // For example, "abcab" with pattern "b" and occurrence 2 gives children a, b, ca,
               // b. pos becomes 2, 3 and then 5, and the second match is reached with pos 5; for
               // AFTER its length is added, giving 6.
               if (matchCount == occurrence)
               {
                  if (startOrAfter == 1)
                  {
                     pos += node.getTextContent().length();
                  }
                  break;
               }
            }
            // This line is reached for no-match children and for matches before the requested one.
            pos += node.getTextContent().length();
         }
         // If the loop runs out first, there are fewer matches than occurrence and 0 is returned.
         // With occurrence 0 and no match at all, matchCount stays 0 and equals occurrence, so pos
         // (one past the searched text) is returned.
         if (matchCount != occurrence)
         {
            result = 0;
         }
         else
         {
            result = pos;
         }
         // The cursor is released only after the positions have been read from its nodes.
         cursor.release();
         return result;
      }
      else
      {
         isNull[position] = true;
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
