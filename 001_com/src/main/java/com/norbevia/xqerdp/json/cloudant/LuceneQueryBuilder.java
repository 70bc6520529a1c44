/*
 * Turns a SQL query tree into a Lucene query string by visiting its nodes and appending text to
 * the inherited buffer. Comparison, BETWEEN, LIKE and logical nodes fill their own capability
 * pattern with String.format, using operands that dumpChildren renders through a separate builder.
 * Project, query block, range variable and filter nodes only pass control down to their input,
 * with a filter also appending its predicate, and a relation adds nothing, so only predicates
 * reach the output. LIKE patterns are rewritten into Lucene wildcards, with an optional SQL escape
 * character.
 */
package com.norbevia.xqerdp.json.cloudant;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.util.ArrayUtil;

public class LuceneQueryBuilder extends QueryFormatter {
    private static final char SQL_PERCENT = '%'; //$NON-NLS-1$
    private static final char SQL_UNDERSCORE = '_'; //$NON-NLS-1$
    /**
     * Characters that get a backslash in front when they appear literally in a translated LIKE
     * pattern.
     */
    private static final char[] LUCENE_SPECIAL_CHARS = new char[] { '+', '-', '!', '(', ')', '{', '}', '[', ']', '^', '"', '~', '*', '?', ':', '\\' }; //$NON-NLS-1$
    private static final char LUCENE_ESCAPE_CHAR = '\\'; //$NON-NLS-1$
    private static final char LUCENE_SINGLE_CHAR = '?'; //$NON-NLS-1$
    private static final char LUCENE_MULTIPLE_CHARS = '*'; //$NON-NLS-1$

    @Override
    public String bufferToString() {
        return buffer.toString();
    }

    /**
     * One scratch builder serves every child; clear() after each read keeps one operand's text out
     * of the next. The scratch builder is new, so it shares no state with this one.
     */
    private Object[] dumpChildren(SQLQueryNode node, IDataSourceCapabilities capabilities) {
        QueryFormatter builder = new LuceneQueryBuilder();
        int nArgs = node.getNumberChildren();
        Object[] argValues = new Object[nArgs];
        for (int i = 0; i < nArgs; i++) {
            node.getChild(i).accept(builder, capabilities);
            argValues[i] = builder.bufferToString();
            builder.clear();
        }
        return argValues;
    }

    @Override
    public void visit(SQLBetween node, IDataSourceCapabilities capabilities) {
        addText(String.format(node.getPattern(capabilities), dumpChildren(node, capabilities)));
    }

    @Override
    public void visit(SQLComparison node, IDataSourceCapabilities capabilities) {
        addText(String.format(node.getPattern(capabilities), dumpChildren(node, capabilities)));
    }

    @Override
    public void visit(SQLFid node, IDataSourceCapabilities capabilities) {
        addText(node.getName());
    }

    @Override
    public void visit(SQLFilter node, IDataSourceCapabilities capabilities) {
        // child 0 - input
        // child 1 - predicate
        node.getChild(0).accept(this, capabilities);
        // The predicate is appended straight after the input's text with no separator; a relation
        // input adds none.
        node.getChild(1).accept(this, capabilities);
    }

    @Override
    public void visit(SQLLike node, IDataSourceCapabilities capabilities) {
        // args[0] is the matched expression, args[1] the pattern as the child builder rendered it,
        // and the optional args[2] the escape, of which only the first character is used.
        Object[] args = dumpChildren(node, capabilities);
        String pattern = (String) args[1];
        String escape = null;
        char e;
        if (args.length > 2) {
            escape = (String) args[2];
        }

        if (escape != null) {
            e = escape.charAt(0);
        } else {
            // The space is only a placeholder: while escape is null the first branch runs and e is
            // never compared.
            e = ' ';
        }

        StringBuilder b = new StringBuilder();

        // Translate the SQL LIKE pattern into Lucene wildcard syntax, back to front
        for (int i = pattern.length() - 1; i >= 0; i--) {
            char c = pattern.charAt(i);
            if (escape == null) {
                if (c == SQL_PERCENT) {
                    b.insert(0, LUCENE_MULTIPLE_CHARS);
                } else if (c == SQL_UNDERSCORE) {
                    b.insert(0, LUCENE_SINGLE_CHAR);
                } else {
                    b.insert(0, c);
                    if (isSpecial(c)) {
                        b.insert(0, LUCENE_ESCAPE_CHAR);
                    }
                }
            } else if (c == SQL_PERCENT || c == SQL_UNDERSCORE) {
                // With escape '!', in 50!% the '%' follows an effective '!', so it stays a literal
                // '%'.
                if (isPreceedingEscape(pattern, i - 1, e)) {
                    b.insert(0, c);
                } else if (c == SQL_PERCENT) {
                    b.insert(0, LUCENE_MULTIPLE_CHARS);
                } else {
                    b.insert(0, LUCENE_SINGLE_CHAR);
                }
            } else if (c == e) {
                // An escape character is kept only when it is itself escaped, as in a doubled
                // escape; otherwise it is dropped because it only marks the next character.
                if (i != 0 && isPreceedingEscape(pattern, i - 1, e)) {
                    b.insert(0, e);
                    if (isSpecial(e)) {
                        b.insert(0, LUCENE_ESCAPE_CHAR);
                    }
                }
            } else {
                b.insert(0, c);
                if (isSpecial(c)) {
                    b.insert(0, LUCENE_ESCAPE_CHAR);
                }
            }
        }

        addText(String.format(node.getPattern(capabilities), args[0], b.toString()));
    }

    /**
     * Escapes pair off from the left, so a character at index is an active escape only if the one
     * before it is not. For !!% this is false for index 1, because index 0 escapes it, so the '%'
     * stays a wildcard.
     */
    private boolean isPreceedingEscape(String s, int index, char escape) {
        if (index < 0) {
            return false;
        }
        char c = s.charAt(index);
        if (c == escape) {
            if (index == 0) {
                return true;
            }

            if (isPreceedingEscape(s, index - 1, escape)) {
                return false;
            }

            return true;
        }
        return false;
    }

    private boolean isSpecial(char c) {
        return ArrayUtil.contains(LUCENE_SPECIAL_CHARS, c);
    }

    @Override
    public void visit(SQLLiteral node, IDataSourceCapabilities capabilities) {
        addText(node.getValue().getJSONLiteral());
    }

    @Override
    public void visit(SQLLogical node, IDataSourceCapabilities capabilities) {
        addText(String.format(node.getPattern(capabilities), dumpChildren(node, capabilities)));
    }

    @Override
    public void visit(SQLProject node, IDataSourceCapabilities capabilities) {
        // child 0 - input
        // child 1 - output list
        node.getChild(0).accept(this, capabilities);
    }

    @Override
    public void visit(SQLQueryBlock node, IDataSourceCapabilities capabilities) {
        node.getChild(0).accept(this, capabilities);
    }

    @Override
    public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities) {
        node.getChild(0).accept(this, capabilities);

    }

    /**
     * A relation adds no text to a Lucene query.
     */
    @Override
    public void visit(SQLRelation node, IDataSourceCapabilities capabilities) {
    }
}
