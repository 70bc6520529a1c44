/*
 * Evaluates a string-valued MDX expression. Without an interpreter context it collapses doubled
 * quote escapes in the child's text. With an interpreter context it copies the child block's
 * values cell by cell into a new block, without unescaping them. The static helpers are variants
 * of doubled-quote collapsing, and unescapeQuotesInString picks one of them from how the text is
 * quoted.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;

public class XMdxStringValueExpression extends XMdxNode
{

    /**
     * the serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    public static final String ESCAPED_SINGLE_QUOTE="'";

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSION;
    }
    
  public static String unescapeQuotes(String s, char quoteChar)
  {
    // Keeps the first of each pair of quoteChar and drops the second; with a single quote as
    // quoteChar, "a''b" gives "a'b" and "'''" gives "''".
    StringBuilder sb=new StringBuilder();
    boolean justSeenQuote=false;
    for(int i=0;i<s.length();i++)
    {
      char c=s.charAt(i);
      if(c==quoteChar)
      {
        if(!justSeenQuote)
        {
          sb.append(c);//keep first quote
          justSeenQuote=true;
        }
        else
        {
          justSeenQuote=false;
        }
      }
      else
      {
        sb.append(c);
        justSeenQuote=false;
      }
    }
    return sb.toString();
  }
  
  public static String unescapeQuotes(String s)
  {
    StringBuilder sb=new StringBuilder();
    boolean justSeenQuote=false;
    boolean justSeenDoubleQuote=false;
    // Single and double quotes are paired independently, and a quote of one kind does not reset
    // the other's flag; "'\"'" yields "'\"" because the second single quote still counts as the
    // partner of the first.
    for(int i=0;i<s.length();i++)
    {
      char c=s.charAt(i);
      if(c=='\'')
      {
        if(!justSeenQuote)
        {
          sb.append(c);
          justSeenQuote=true;
        }
        else
        {
          justSeenQuote=false;
        }
      }
      else if(c=='"')
      {
        if(!justSeenDoubleQuote)
        {
          sb.append(c);
          justSeenDoubleQuote=true;
        }
        else
        {
          justSeenDoubleQuote=false;
        }
      }
      else
      {
        sb.append(c);
        justSeenDoubleQuote=false;
        justSeenQuote=false;
      }                   
    }
    return sb.toString();
  }
  
  public static String unescapeQuotes2(String s)
  {
    StringBuilder sb=new StringBuilder();
    boolean justSeenQuote=false;
    boolean justSeenDoubleQuote=false;
    boolean emptyString=false;
    int roundBracketSeen=0;
    for(int i=0;i<s.length();i++)
    {
      char c=s.charAt(i);
      if(c=='\'')
      {
        // A second consecutive single quote is dropped, except when it sits at index 1, so "''"
        // stays "''".
        if((justSeenQuote)&&(i!=1))//for strings like '\'
        {
          justSeenQuote=false;
        }
        else
        {
          sb.append(c);
          justSeenQuote=true;
        }
      }
      else if(c=='"')
      {
        if(!justSeenDoubleQuote)
        {
          sb.append(c);
          justSeenDoubleQuote=true;
          emptyString=true;
        }
        else
        {
          //We need handle ""s examples 
          //Year like "\"(.)*\""
          //or like "\"(\\d)*\""
          //where original expressions in queries looks like: 
          //set = FILTER([Name].[Cat].AllMembers, Concat ( CLNGetFilter (">",   "Member label", Concat(Concat("\"", Left(currentmember.member_caption, 1)), "\"")),null,"i") )
          //set = FILTER([Name].[Cat].AllMembers, Concat ( CLNGetFilter (">",   "Member label", Concat(Concat("\"", "\\d"), "\"")),null,"i") )

          justSeenDoubleQuote=false;
          // The second double quote of a pair is kept only while an opened round bracket is
          // unclosed; "a\"\"b" becomes "a\"b", but "(\"\"" stays "(\"\"".
          if(roundBracketSeen>0)
          {
            sb.append(c);
            emptyString=false;
          }
        }
        // A double quote also breaks a pending single-quote pair.
        if(justSeenQuote)//for strings like '"'
        {
          justSeenQuote=false;
        }
      }
      else
      {
        // Tracks bracket depth; a surplus ")" can drive it negative, which disables keeping pairs
        // of double quotes.
        if (c=='(')
        {
          roundBracketSeen++;
        }
        else if (c==')')
        {
          roundBracketSeen--;
        }
        
        emptyString=false;
        sb.append(c);
        justSeenDoubleQuote=false;
        justSeenQuote=false;
      }                   
    }
    return sb.toString();
  }  

  public static String unescapeQuotesInString(String str)
  {
    String resultStr=str;
    // Trimmed text wrapped in single quotes goes through unescapeQuotes2, which keeps the outer
    // quotes; "'it''s'" becomes "'it's'". Any other text goes through the two-kind unescapeQuotes,
    // and the untrimmed string is passed in both cases.
    if((str.trim().startsWith("'"))&&(str.trim().endsWith("'")))
    {
      if( (str.trim().startsWith("'")) || ( (str.trim().endsWith("'")) && (str.length()>2) ))
      {
        resultStr=unescapeQuotes2(resultStr);
      }
    }
    else
    {
          resultStr=unescapeQuotes(resultStr);
    }
    return resultStr;
  }  
  
  @Override
  protected IValue executeImpl(XDataContext xdc)
  {
      InterpreterContext ic=xdc.getInterpreterContext();
      Block b = null;
      if (ic==null)
      {
          // Without an interpreter context the child result is unescaped if it is a String or a
          // Value, and any other result passes through unchanged.
          Object strExp=executeXMdxChildNode(0,xdc);
       
          if (strExp instanceof String)
          {
              strExp = unescapeQuotesInString((String)strExp);
          }
          else if(strExp instanceof Value)
          {
              Value v=(Value)strExp;
              String s = v.getString();
              s=unescapeQuotesInString(s);
              // The Value's content is replaced in place, so the child's Value object itself holds
              // the unescaped text afterwards.
              v.set(s);
              strExp=v;
          }
          return new CubicsValue(strExp);
      }
      else
      {
          Block strExpB = (Block)executeXMdxChildNode(0,xdc);   
          // The new block is built over the child block, and each cell's first value is copied
          // across unchanged.
          b = new Block(ic, new Block[]{strExpB});
          
          BlockIterator blockIter = strExpB.iterator();
          while (blockIter.hasNext())
          {
              Object[] blockObj = (Object[])blockIter.next();
              Object strExp = blockObj[0];
              b.add(blockIter, strExp);
          }
      }
      return  new CubicsValue(b);
  }
  
    protected IValue executeImpl1(XDataContext xdc)
    {
        // Only plain String results are unescaped here; Value results are wrapped as they are.
        Object result = executeXMdxChildNode(0, xdc);
        if(result instanceof String)
        {
            result=unescapeQuotesInString((String)result);
        }
        return new CubicsValue(result);
    }

}
