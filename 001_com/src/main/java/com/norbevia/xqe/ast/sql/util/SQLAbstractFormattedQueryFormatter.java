package com.norbevia.xqe.ast.sql.util;

import com.norbevia.xqe.ast.sql.SQLJoin;

import java.util.Properties;

/**
 * Abstract class for Formatter which produces formatted SQL String. By default
 * the generator produces unformatted SQL String without any newlines and white
 * spaces. This class and its subclasses are special formatters which produces
 * more readable SQL by adding newline and white spaces wherever needed.
 */
public abstract class SQLAbstractFormattedQueryFormatter extends
        SQLAbstractUnformattedQueryFormatter {

    /**
     * Constant NEWLINE.
     */
    public static final String NEWLINE = "\r\n";
    /**
     * Constant SLASH_N_NEWLINE.
     */
    public static final String SLASH_N_NEWLINE = "\n";
    /**
     * Constant SELECT.
     */
    public static final String SELECT = "SELECT";
    /**
     * Constant SPACE_CLOSE_PARENTHESIS_SPACE.
     */
    public static final String SPACE_CLOSE_PARENTHESIS_SPACE = " ) ";
    /**
     * Constant SPACE_FROM_SPACE.
     */
    public static final String SPACE_FROM_SPACE = " FROM ";
    /**
     * Constant KEYWORD_ON.
     */
    public static final String KEYWORD_ON = "ON ";
    /**
     * Constant SPACES_IN_ONE_BLOCK_INDENTATION.
     */
    public static final String SPACES_IN_ONE_BLOCK_INDENTATION = "    ";
    /**
     * Constant SPACES_IN_ONE_NODE_INDENTATION.
     */
    private static final String SPACES_IN_ONE_NODE_INDENTATION = "    ";

    /**
     * Object FIRST_ARGUMENT.
     */
    private static final String FIRST_ARGUMENT = "%1$s";

    /**
     * Object SECOND_ARGUMENT.
     */
    private static final String SECOND_ARGUMENT = "%2$s";

    /**
     * Object THIRD_ARGUMENT.
     */
    private static final String THIRD_ARGUMENT = "%3$s";

    /**
     * instance variable for Line Indentation.
     */
    private int currentBlockIndentationLevel;

    /**
     * instance variable for Line Indentation.
     */
    private int currentNodeIndentationLevel;

    /**
     * Constructor.
     */
    public SQLAbstractFormattedQueryFormatter() {
        this.setCurrentBlockIndentationLevel(0);
        this.setCurrentNodeIndentationLevel(0);
    }

    /**
     * Constructor.
     * 
     * @param newproperties
     *            Properties
     */
    public SQLAbstractFormattedQueryFormatter(Properties newproperties) {
        super(newproperties);
        this.setCurrentBlockIndentationLevel(0);
        this.setCurrentNodeIndentationLevel(0);
    }

    /**
     * This method is used to get CurrentBlockIndentationLevel.
     * 
     * @return int
     */
    public int getCurrentBlockIndentationLevel() {
        return this.currentBlockIndentationLevel;
    }

    /**
     * This method is used to set the CurrentBlockIndentationLevel.
     * 
     * @param indentationLevel
     *            int
     */
    public void setCurrentBlockIndentationLevel(int indentationLevel) {
        this.currentBlockIndentationLevel = indentationLevel;
    }

    /**
     * This method is used to get CurrentNodeIndentationLevel.
     * 
     * @return int
     */
    public int getCurrentNodeIndentationLevel() {
        return this.currentNodeIndentationLevel;
    }

    /**
     * This method is used to set the CurrentNodeIndentationLevel.
     * 
     * @param indentationLevel
     *            int
     */
    @Override
    public void setCurrentNodeIndentationLevel(int indentationLevel) {
        this.currentNodeIndentationLevel = indentationLevel;
    }

    @Override
    public void addNewLineAndIndentation() {
        // Each line break is written as CRLF and is immediately followed by the combined block and
        // node indentation, so every line starts already indented.
        addText(NEWLINE);
        // Code to add the Indentation at the beginning of each line.
        computeAndAddIndentation();
    }

    @Override
    public void increaseCurrentBlockIndentationLevel() {
        this.currentBlockIndentationLevel++;
    }

    @Override
    public void decreaseCurrentBlockIndentationLevel() {
        this.currentBlockIndentationLevel--;
    }

    @Override
    public void increaseCurrentNodeIndentationLevel() {
        this.currentNodeIndentationLevel++;
    }

    @Override
    public void decreaseCurrentNodeIndentationLevel() {
        this.currentNodeIndentationLevel--;
    }

    @Override
    public void addFromKeyword() {
        // Resetting the node level to zero places FROM at block indentation only, whatever node
        // nesting the select list left behind.
        setCurrentNodeIndentationLevel(0);
        addNewLineAndIndentation();
        addText("FROM");
    }

    @Override
    public void addOverKeyword() {
        addNewLineAndIndentation();
        addText("OVER");
    }

    @Override
    public void addOrderByKeyword() {
        addNewLineAndIndentation();
        addText("ORDER BY");
    }

    @Override
    public void addATKeyword() {
        addNewLineAndIndentation();
        addText("AT");
    }

    @Override
    public void addPartitionByKeyword() {
        addNewLineAndIndentation();
        addText("PARTITION BY");
    }

    @Override
    public void addWhenKeyword() {
        addNewLineAndIndentation();
        addText("WHEN");
        addSpace();
    }

    @Override
    public void addElseKeyword() {
        addNewLineAndIndentation();
        addText("ELSE");
        addSpace();
    }

    @Override
    public void addEndKeyword() {
        addNewLineAndIndentation();
        addText("END");
    }

    @Override
    public void addFilterKeyword() {
        // FILTER is aligned at block level like FROM, so any node indentation is dropped first.
        setCurrentNodeIndentationLevel(0);
        addNewLineAndIndentation();
        addText("FILTER");
    }

    @Override
    public void addOpenParenthesis() {
        this.addNewLineAndIndentation();
        addText("(");
    }

    @Override
    public void addCloseParenthesis() {
        this.addNewLineAndIndentation();
        addText(")");
    }

    /**
     * 
     {@inheritDoc}
     */
    @Override
    public String buildFormattedPatternForJoin(String patternToImprove,
            String joinTypeName, int indentationLevel) {
        // create a new Formater
        SQLAbstractFormattedQueryFormatter tmpFormatter =
                (SQLAbstractFormattedQueryFormatter) copyFormatter();

        // A leading line break is added only for the outermost join; nested joins
        // (indentationLevel > 0) continue on the current line.
        if (0 == indentationLevel) {
            tmpFormatter.addNewLineAndIndentation();
        }

        // add the new pattern for join
        tmpFormatter.addText(FIRST_ARGUMENT);
        // The join clause is indented one node level deeper than the current formatter plus the
        // nesting depth, e.g. current level 1 and depth 2 put the join type at node level 4.
        tmpFormatter
                .setCurrentNodeIndentationLevel(getCurrentNodeIndentationLevel()
                        + 1 + indentationLevel);
        tmpFormatter.addNewLineAndIndentation();

        tmpFormatter.addText(joinTypeName);
        tmpFormatter.addSpace();
        tmpFormatter.addText(SECOND_ARGUMENT);

        // A CROSS join has no ON clause, so the third argument is omitted from the pattern.
        if (!(joinTypeName.equalsIgnoreCase(SQLJoin.SubType.CROSS.joinName()))) {
            tmpFormatter.addNewLineAndIndentation();
            tmpFormatter.addText(KEYWORD_ON);
            tmpFormatter.addText(THIRD_ARGUMENT);
        }

        // return the new pattern
        return tmpFormatter.bufferToString();
    }

    /**
     * 
     {@inheritDoc}
     */
    @Override
    public String buildFormattedPatternForSetOperator(
            String pattern,
            String setOperator,
            int subQueryIndentationLevel) {

        // create a new Formater
        SQLAbstractFormattedQueryFormatter tmpFormatter =
                (SQLAbstractFormattedQueryFormatter) copyFormatter();

        tmpFormatter.addText(FIRST_ARGUMENT);
        tmpFormatter.addNewLineAndIndentation();
        // The new node level applies only to line breaks emitted afterwards; the break just added
        // still uses the old level.
        tmpFormatter
                .setCurrentNodeIndentationLevel(getCurrentNodeIndentationLevel()
                        + subQueryIndentationLevel);

        tmpFormatter.addNewLineAndIndentation();
        tmpFormatter.addText(setOperator);
        tmpFormatter.addNewLineAndIndentation();

        tmpFormatter.addText(SECOND_ARGUMENT);
        // return the new pattern
        return tmpFormatter.bufferToString();
    }

    /**
     * 
     {@inheritDoc}
     */
    @Override
    public String buildFormattedPatternForLogicalOperator(
            String pattern, String logicalOperatorName) {
        // create a new Formater
        SQLAbstractFormattedQueryFormatter tmpFormatter =
                (SQLAbstractFormattedQueryFormatter) copyFormatter();

        tmpFormatter.addText(FIRST_ARGUMENT);
        tmpFormatter.addSpace();
        // The operator name is upper-cased here, so callers may pass it in any case.
        tmpFormatter.addText(logicalOperatorName.toUpperCase());
        tmpFormatter.addNewLineAndIndentation();

        tmpFormatter.addText(SECOND_ARGUMENT);

        // return the new pattern
        return tmpFormatter.bufferToString();
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String buildFormattedPatternPercentile(String pattern, 
            String percentileTypeName) {
        
        SQLAbstractFormattedQueryFormatter tmpFormatter =
                (SQLAbstractFormattedQueryFormatter) copyFormatter();
        
        tmpFormatter.addText(percentileTypeName);
        tmpFormatter.addText("(");
        tmpFormatter.addText(FIRST_ARGUMENT);
        tmpFormatter.addText(")");
        // Each increment only affects the line breaks that follow, so WITHIN GROUP is one level in
        // and ORDER BY two levels in.
        tmpFormatter.increaseCurrentNodeIndentationLevel();
        tmpFormatter.addNewLineAndIndentation();
        tmpFormatter.addText("WITHIN GROUP");
        tmpFormatter.addText("(");
        tmpFormatter.increaseCurrentNodeIndentationLevel();
        tmpFormatter.addNewLineAndIndentation();
        tmpFormatter.addText("ORDER BY");
        tmpFormatter.addSpace();
        tmpFormatter.addText(SECOND_ARGUMENT);
        // The decrement before the closing parenthesis brings it back to the WITHIN GROUP level.
        tmpFormatter.decreaseCurrentNodeIndentationLevel();
        tmpFormatter.addNewLineAndIndentation();
        tmpFormatter.addText(")");
        
        return tmpFormatter.bufferToString();
    }

    @Override
    public String toString() {
        // transform all the occurrence of
        // "\n" to "\r\n"
        return replaceAllLFWithCRLF(getBuffer());
    }

    public String replaceAllLFWithCRLF(StringBuilder buff) {
        // The negative lookbehind converts only a bare LF, so existing CRLF pairs are not turned
        // into CRCRLF.
        return buff.toString().replaceAll("(?<!\r)\n", NEWLINE);
    }

    /**
     * Function computes the total indentation and adds it to the SQL string.
     */
    private void computeAndAddIndentation() {
        // computing total indentation
        for (int i = 0; i < getCurrentBlockIndentationLevel(); i++) {
            // Block and node levels both add four spaces each, e.g. block 1 plus node 2 gives
            // twelve spaces.
            addText(SPACES_IN_ONE_BLOCK_INDENTATION);
        }
        for (int i = 0; i < getCurrentNodeIndentationLevel(); i++) {
            addText(SPACES_IN_ONE_NODE_INDENTATION);
        }
    }
}
