/*
 * Builds an HTML table describing an exception: a title row, then one row per exception in its
 * cause chain. Causes are followed only through ChainedException and ChainedRuntimeException; any
 * other type ends the walk. getRenderedText returns the finished string.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

public class ExceptionRenderer {
    
    private String renderedText = "<p>";
    
    public ExceptionRenderer (String title, Exception e){
    
        renderedText += "<table border=0><tr><td colspan=2>";
        renderedText += "<b>" + title + "</p></br>";
        renderedText += "</td></tr><tr>";
        
        Throwable t = e;
        
        // A null exception adds no message rows, leaving only the title.
        while (t != null) {
            
            renderedText += "<td width=\"150\" valign=\"top\">Which was caused by:</td>";
            renderedText += "<td> <b>" + t.getLocalizedMessage() + "</b></td>";
            if (t instanceof ChainedException)
                t = ((ChainedException) t).getCause();        
            else if (t instanceof ChainedRuntimeException)
                t = ((ChainedRuntimeException) t).getCause();
            else t = null;
            
            renderedText += "</tr><tr>";
        } 
        
        // Closes the row opened after the last message, so the table ends with an empty row.
        renderedText += "</tr></table></p>";
        
        return;        
    }

    public String getRenderedText() {        
        return renderedText;
    }

}
