/*
 * Holds a message key, its string parameters and the query nodes it refers to, and renders them as
 * a localized title or as a body listing those nodes. The public constructors pair each ParamN key
 * with exactly N strings and take either one node or a list of nodes; all of them delegate to two
 * internal constructors that store the values. getBody appends to the localized text each distinct
 * effective node found in the lineages of the context nodes, in ascending id order, and then any
 * post message set by setPostMessage. Static helpers wrap strings in double quotes and comma-join
 * quoted lists.
 */
package com.norbevia.xqe.exception;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5QueryNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class XQEMessage
{

    public IMessageKey getMessageKey()
    {
        return mMessageKey;
    }

    public String[] getParams()
    {
        return mParams;
    }

    public List<IXQEQueryNode> getContext()
    {
        return mContext;
    }

    /**
     * Package-private, so only classes in this package can pass parameter arrays of arbitrary
     * length; params is stored as given.
     */
    XQEMessage(IMessageKey key, String[] params, List<IXQEQueryNode> context)
    {
        this.mMessageKey = key;
        this.mParams = params;
        // An ArrayList (or null) is kept by reference, not copied; any other list is copied into
        // an ArrayList.
        this.mContext = (context == null || context instanceof ArrayList)
            ? (ArrayList<IXQEQueryNode>) context
            : new ArrayList<IXQEQueryNode>(context);
    }
    
    /**
     * A single node becomes a one-element list of its own.
     */
    private XQEMessage(IMessageKey key, String[] params, IXQEQueryNode context)
    {
        this.mMessageKey = key;
        this.mParams = params;
        this.mContext = new ArrayList<IXQEQueryNode>();
        this.mContext.add(context);
    }
    
    public XQEMessage(IMessageKey.Param0 key, IXQEQueryNode context)
    {
        this(key, new String[]{}, context);
    }
    
    public XQEMessage(IMessageKey.Param0 key, List<IXQEQueryNode> context)
    {
        this(key, new String[]{}, context);
    }
    
    public XQEMessage(IMessageKey.Param1 key, String param1, IXQEQueryNode context)
    {
        this(key, new String[]{ param1 }, context);
    }
    
    public XQEMessage(IMessageKey.Param1 key, String param1, List<IXQEQueryNode> context)
    {
        this(key, new String[]{ param1 }, context);
    }

    public XQEMessage(IMessageKey.Param2 key, String param1, String param2, IXQEQueryNode context)
    {
        this(key, new String[]{ param1, param2 }, context);
    }

    public XQEMessage(IMessageKey.Param2 key, String param1, String param2, List<IXQEQueryNode> context)
    {
        this(key, new String[]{ param1, param2 }, context);
    }

    public XQEMessage(IMessageKey.Param3 key, String param1, String param2, String param3, IXQEQueryNode context)
    {
        this(key, new String[]{ param1, param2, param3 }, context);
    }
    
    public XQEMessage(IMessageKey.Param3 key, String param1, String param2, String param3, List<IXQEQueryNode> context)
    {
        this(key, new String[]{ param1, param2, param3 }, context);
    }
    
    public XQEMessage(IMessageKey.Param4 key, String param1, String param2, String param3, String param4, IXQEQueryNode context)
    {
        this(key, new String[]{ param1, param2, param3, param4 }, context);
    }
    
    public XQEMessage(IMessageKey.Param4 key, String param1, String param2, String param3, String param4, List<IXQEQueryNode> context)
    {
        this(key, new String[]{ param1, param2, param3, param4 }, context);
    }

    public XQEMessage(IMessageKey.Param5 key, String param1, String param2, String param3, String param4, String param5, IXQEQueryNode context)
    {
        this(key, new String[]{ param1, param2, param3, param4, param5 }, context);
    }
    
    public XQEMessage(IMessageKey.Param5 key, String param1, String param2, String param3, String param4, String param5, List<IXQEQueryNode> context)
    {
        this(key, new String[]{ param1, param2, param3, param4, param5 }, context);
    }
    
	private static final char DOUBLE_QUOTE = '"';
    private static final String LIST_SEPARATOR = ",";
    
    /**
     * The item is appended between double quotes as it is: embedded quotes are not escaped, and a
     * null item appends null inside the quotes.
     */
    public static void appendQuotedItem(StringBuilder sb, String item)
    {
        sb.append(DOUBLE_QUOTE);
        sb.append(item);
        sb.append(DOUBLE_QUOTE);
    }

    /**
     * Items are separated by a bare comma with no spaces; for example, a and b give "a","b". An
     * empty collection appends nothing.
     */
    public static void appendQuotedItemList(StringBuilder sb, Collection<String> list)
    {
        boolean first = true;
        for(String item : list)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(LIST_SEPARATOR);
            }
            appendQuotedItem(sb, item);
        }
    }

    public static String quoteItem(String item) 
    {
        StringBuilder sb = new StringBuilder();
        appendQuotedItem(sb, item);
        return sb.toString();
    }
    
    /**
     * The title is only the localized key text, without context nodes or the post message.
     */
    public String getTitle(Locale locale)
    {
        return getLocalizedMessageCore(locale);
    }
    
    public String getBody(Locale locale)
    {
        StringBuilder sb = new StringBuilder(getLocalizedMessageCore(locale));
    	
        // Each node line and the post message start with a newline and four spaces, so they appear
        // indented under the message text.
        String separator = "\n    ";

        List<IXQEQueryNode> context = getContext();
        // A null context, which only the package constructor can pass, leaves just the text and
        // the post message.
        if (context != null)
        {
            Collection<V5QueryNode> messageNodes = resolveContext(context);
            for (Iterator<V5QueryNode> it = messageNodes.iterator(); it.hasNext();)
            {
            	sb.append(separator);
                (it.next()).formatForMessage(sb);
            }
        }
        
        if (postMsg != null)
        {
        	sb.append(separator);
        	sb.append(postMsg);
        }
        
        return sb.toString();
    }
    
    // Collects the effective message nodes of the context's lineage, ordered by node id
    private Collection<V5QueryNode> resolveContext(List<IXQEQueryNode> context)
    {
        // Keyed by node id, so a node reached through several lineages appears once and the output
        // is sorted by id; a later node with the same id replaces the earlier one.
        SortedMap<Integer, V5QueryNode> nodeMap = new TreeMap<Integer, V5QueryNode>();  
    	for (Iterator<IXQEQueryNode> contextIterator = context.listIterator(); contextIterator.hasNext();)
        {
            Collection<IXQEQueryNode> lineage = contextIterator.next().getLineage();
            if (lineage != null && lineage.size() > 0)
            {
            	for (Iterator<IXQEQueryNode> lineageIterator = lineage.iterator(); lineageIterator.hasNext();)
                {
                    // Lineage entries are cast to V5QueryNode, so every node in a lineage must be
                    // one.
                    V5QueryNode node = (V5QueryNode) lineageIterator.next();
                    V5QueryNode effectiveNode = node.getEffectiveNodeForMessage();
                    // Follows getEffectiveNodeForMessage until a node maps to itself or to null.
                    // For example, A→B→B stops at B and adds B, while A→B→null leaves the node out
                    // entirely.
                    while (node.equals(effectiveNode) == false && effectiveNode != null )
                    {
                    	node = effectiveNode;
                    	effectiveNode = node.getEffectiveNodeForMessage();
                    }
                    if (effectiveNode != null)
                    {    
                        int id = effectiveNode.getId();
                        nodeMap.put(new Integer(id), effectiveNode);
                    }
                }
            }
        }
        return nodeMap.values();
    }

    private String getLocalizedMessageCore(Locale locale)
    {
        return XQEMessages.getMessageImpl(getMessageKey(), locale, getParams());
    }

    public void setPostMessage(String message)
    {
    	// Only one post message is kept: a later call replaces it, and null removes it from the
    	// body.
    	postMsg = message;
    }
    
    private IMessageKey mMessageKey;
    private String[] mParams;
    private ArrayList<IXQEQueryNode> mContext;
    private String postMsg;
}
