package com.norbevia.xqe.ast.sql.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parser reads a pattern description string, decodes it and execute
 * the instructions found while decoding it. This format has been defined
 * to be similar to java.util.Format syntax (to ease the recognition).
 * <BR>
 * The basic idea is to have a string which is similar to the SQL string
 * the formatter needs to produce but with some additional syntax which
 * can be easily parsed in order to apply the transformations.
 * <BR>
 * There are several operation tokens supported:
 * <TABLE>
 * <TH><TD>Token</TD><TD>Description</TD><TTH>
 * <TR><TD> \n </TD><TD> Add a new line to the existing String buffer
 *                     it all the text is added first for the current 
 *                     line.</TD></TR>
 * <TR><TD> \t </TD><TD> Increment the indentation.</TD></TR>
 * <TR><TD> \T </TD><TD> Decrement the indentation.</TD></TR>
 * <TR><TD> %x$d </TD><TD> Add an argument. The value is defined by the
 *                       number associated before the $ sign will be added.
 *                       This mechanism is used to support arguments ina flat
 *                       manner in contrast with the java.util.Format
 *                       mechanism which only supports argument increment.
 *                       </TD></TR>
 * <TR><TD> %x$s{value1, value2, value3} </TD><TD> Add an string from the
 *                       list value1 or value2 or value3 choosen according
 *                       with the value of the argument x.
 *                       </TD></TR>
 * </TABLE>
 * <BR><BR>
 * All the text between tokens is added as it is to the string buffer.
 * Additionally "%%" is used as an escape for "%".
 *
 */
public class SQLPatternFormatParser {

    // Needed Constants.
    private static final String BACKSLASH = "\\";
    private static final String LOWERCASE_N = "n";
    private static final String LOWERCASE_T = "t";
    private static final String UPPERCASE_T = "T";
    private static final String LOWERCASE_D = "d";
    private static final String LOWERCASE_S = "s";
    private static final String PERCENT = "%";
    private static final String DOUBLE_PERCENT = "%%";
    private static final String DOLLAR = "$";

    // Token values.
    private static final String TOKEN_NEWLINE = BACKSLASH + LOWERCASE_N;
    private static final String TOKEN_TAB_INCREMENT = BACKSLASH + LOWERCASE_T;
    private static final String TOKEN_TAB_DECREMENT = BACKSLASH + UPPERCASE_T;
    private static final String TOKEN_ARGUMENT_S = PERCENT + "\\d" +
            "\\" + DOLLAR +
            LOWERCASE_S;
    private static final String TOKEN_ARGUMENT_D = PERCENT + "\\d" +
            "\\" + DOLLAR +
            LOWERCASE_D;
    /**
     * The trailing brace is optional and ".*" is greedy, so this matches an argument followed by
     * any brace text.
     */
    private static final String TOKEN_ARGUMENT_S_VALUES = PERCENT + "\\d" +
            "\\" + DOLLAR +
            LOWERCASE_S +
            "\\{.*\\}?";

    // Some keywords.
    private static final int THREE = 3;


    // Current Indentation Level.
    private int baseIndentation;
    private int indentation;

    /**
     * Constructor.
     */
    public SQLPatternFormatParser() {
        this.baseIndentation = 0;
        this.indentation = 0;
    }

    /**
     * Alternate constructor. Including the indentation.
     * 
     * @param baseIndent int
     */
    public SQLPatternFormatParser(int baseIndent) {
        // The base indentation is added only by executeForJoin; execute ignores it.
        this.baseIndentation = baseIndent;
        this.indentation = 0;
    }

    /**
     * Escaped percent signs are collapsed before tokenizing, so "%%1$s" is read as an argument
     * token after this step.
     */
    public SQLQueryText execute(String pattern, SQLQueryText[] arguments) {
        // don't forget to remove the %% escape character
        String temp = removePercentEscapeCharacters(pattern);

        // First setp is get the list of instructions to
        // execute.
        List<SQLPatternFormatInstruction> listOfInstructions = 
                getListOfInstructions(temp);

        // 2. Now that the parser has the Instructions, execute then.
        return getSQLQueryText(listOfInstructions, arguments);

    }

    /**
     * Execution function.
     * 
     * @param pattern String
     * @param arguments SQLQueryText[]
     * @return SQLQueryText
     */
    public SQLQueryText executeForJoin(String pattern, SQLQueryText[] arguments) {

        // First setp is get the list of instructions to
        // execute.
        List<SQLPatternFormatInstruction> listOfInstructions =
                getListOfInstructions(pattern);

        // 2. Now that the parser has the Instructions, execute then.
        return getSQLQueryTextForJoin(listOfInstructions, arguments);
    }

    /**
     * Function to return the list of string fragments with instructions to
     * execute later.
     * 
     * @param pattern String
     * @return List of SQLPatternFormatInstructions
     */
    private List<SQLPatternFormatInstruction> getListOfInstructions(
            String pattern) {
        SQLPatternFormatInstruction addTextInstruction;
        List<SQLPatternFormatInstruction> listOfInstructions = 
                new ArrayList<SQLPatternFormatInstruction>();

        // Setup regex details.
        // Create the matcher which find any of the tokens on
        // the current pattern: \n, \t, \T or an argument token.
        // All the text between the tokens is used as it is.
        String regex = "(\\\\[ntT])|(%\\d\\$[sd](\\{[^}]*\\})?)";

        // Create pattern.
        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(pattern);

        // Helper variables.
        boolean noMatchFound = true;
        int lastIndex = 0;

        while (matcher.find()) {
            noMatchFound = false;
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            if (startIndex > lastIndex) {
                // Store all the text from the end of a token
                // to the start of the next one.
                String text = pattern.substring(lastIndex,startIndex);
                // From the String to SQLPattern format instruction Object.
                addTextInstruction = getAddTextInstruction(text);
                listOfInstructions.add(addTextInstruction);
            }
            String token = matcher.group();
            SQLPatternFormatInstruction tokenInstruction =
                    getInstruction(token);
            listOfInstructions.add(tokenInstruction);
            lastIndex = endIndex;
        }

        // Trailing text is added here only when at least one token matched; a pattern with no
        // token is handled by the noMatchFound branch instead.
        if (0 < lastIndex && lastIndex < pattern.length()) {
            // If found something we need to add the text as is from the
            // lastIndex to the end of the string.
            String remainingText = pattern.substring(lastIndex);
            addTextInstruction = getAddTextInstruction(remainingText);
            listOfInstructions.add(addTextInstruction);
        }

        // If no match was found at all, add the whole pattern as is.
        if (noMatchFound) {
            listOfInstructions.add(getAddTextInstruction(pattern));
        }

        return listOfInstructions;
    }

    /**
     * Helper function to get the opcode associated with a possible token.
     * 
     * @param token String
     * @return SQLPatternFormatOpcode
     */
    private SQLPatternFormatOpcode getOpcode(String token) {
        if (token.equals(TOKEN_NEWLINE)) {
            return SQLPatternFormatOpcode.ADD_NEWLINE;
        } else if (token.equals(TOKEN_TAB_INCREMENT)) {
            return SQLPatternFormatOpcode.INDENT_INCREMENT;
        } else if (token.equals(TOKEN_TAB_DECREMENT)) {
            return SQLPatternFormatOpcode.INDENT_DECRMENT;
        } else if (token.matches(TOKEN_ARGUMENT_S) ||
                token.matches(TOKEN_ARGUMENT_D)) {
            return SQLPatternFormatOpcode.ADD_ARGUMENT;
        } else if (token.matches(TOKEN_ARGUMENT_S_VALUES)) {
            return SQLPatternFormatOpcode.ADD_ARGUMENT_FROM_VALUES;
        }
        return SQLPatternFormatOpcode.ADD_TEXT;
    }

    /**
     * Helper similar to the former one but extract only the index/position
     * of the argument in the pattern string.
     * 
     * @param argument String
     * @return String
     */
    private String getArgumentNumber(String argument) {
        String argumentNumber = null;
        Integer percentIndex = null;
        Integer dollarIndex = null;
        char[] charArray = argument.toCharArray();
        // The last percent and dollar in the token win, e.g. "%2$s" yields "2".
        for (int i = 0; i < charArray.length; i++) {
            if ('%' == charArray[i]) {
                percentIndex = i;
            }
            if ('$' == charArray[i]) {
                dollarIndex = i;
            }
        }

        if (null != percentIndex && null != dollarIndex) {
            argumentNumber = argument.substring(percentIndex + 1, dollarIndex);
        }

        return argumentNumber;
    }

    /**
     * Helper function to convert the String with a list of values separated
     * by commas to a String Array of values.
     * 
     * @param argument String
     * @return String[]
     */
    private String[] getArgumentMap(String argument) {
        String mapStr = argument.substring(argument.indexOf("{") + 1,
                argument.indexOf("}"));
        // Values are split on commas without trimming, so "{a, b}" yields "a" and " b".
        String[] map = mapStr.split(",");
        return map;
    }

    /**
     * Get Instruction which includes the Opcode + modifier string.
     * 
     * @param token String
     * @return SQLPatternFormatInstruction
     */
    private SQLPatternFormatInstruction getInstruction(String token) {
        // Get opcode based on the token.
        SQLPatternFormatOpcode opcode = this.getOpcode(token);

        String value = null;
        String[] map = null;
        if (opcode.equals(SQLPatternFormatOpcode.INDENT_INCREMENT) ||
                opcode.equals(SQLPatternFormatOpcode.INDENT_DECRMENT)) {
            // Indentation changes are always by one level; the stored value is not read when
            // executing.
            value = "1"; // the increment/decrement value.
        } else if (opcode.equals(SQLPatternFormatOpcode.ADD_ARGUMENT) ||
                opcode.equals(SQLPatternFormatOpcode.ADD_ARGUMENT_FROM_VALUES)) {
            // This is speciall case we need to store the argument number
            // in the string.
            value = this.getArgumentNumber(token);
            if (opcode.equals(SQLPatternFormatOpcode.ADD_ARGUMENT_FROM_VALUES)) {
                map = this.getArgumentMap(token);
            }
        }
        return new SQLPatternFormatInstruction(opcode, value, map);
    }

    /**
     * Returns the SQLPattern Format Instruction to add Text.
     * 
     * @param text String
     * @return SQLPatternFormatInstruction
     */
    private SQLPatternFormatInstruction getAddTextInstruction(String text) {
        SQLPatternFormatOpcode opcode = SQLPatternFormatOpcode.ADD_TEXT;
        return new SQLPatternFormatInstruction(opcode, text);
    }

    /**
     * This private method does the magic in this class performing in order
     * each of the instructions which are described in the pattern.
     * 
     * @param listOfInstructions List
     * @param arguments SQLQueryText[]
     * @return SQLQueryText
     */
    private SQLQueryText getSQLQueryText(
            List<SQLPatternFormatInstruction> listOfInstructions,
            SQLQueryText[] arguments) {
        SQLQueryText sqlQueryText =
                new SQLQueryTextFactory(true).getSqlQueryText();

        SQLPatternFormatInstruction instruction;
        SQLPatternFormatOpcode opcode;
        Integer argumentNumber;
        String value;
        SQLQueryText argument;
        for (int i = 0; i < listOfInstructions.size(); i++) {
            instruction = listOfInstructions.get(i);
            opcode = instruction.getOpcode();
            value = instruction.getValue();
            // Add a new Line.
            if (opcode.equals(SQLPatternFormatOpcode.ADD_NEWLINE)) {
                // Always add a newLine with the corresponding identation.
                if (0 == sqlQueryText.getNumberOfLines()) {
                    sqlQueryText.addLine();
                }
                sqlQueryText.addLine();
                sqlQueryText.getLastLine().setIndentLevelLine(indentation);
            } else if (opcode.equals(SQLPatternFormatOpcode.INDENT_INCREMENT)) {
                // The indentation counter is an instance field and is never reset, so reusing a
                // parser carries the level over to the next call.
                indentation++;
            } else if (opcode.equals(SQLPatternFormatOpcode.INDENT_DECRMENT)) {
                indentation--;
            } else if (opcode.equals(SQLPatternFormatOpcode.ADD_TEXT)) {
                sqlQueryText.appendString(value);
            } else if (opcode.equals(SQLPatternFormatOpcode.ADD_ARGUMENT)) {
                if (null != arguments) {
                    argumentNumber = Integer.valueOf(value);
                    // Argument numbers are one-based, e.g. "%2$s" reads arguments[1].
                    argument = arguments[argumentNumber - 1];
                    if (null != argument) {
                        // Copy it.
                        argument = argument.copy();
                        // A multi-line argument has its first line joined to the current line and
                        // the rest added at the current indentation.
                        if (1 < argument.getNumberOfLines()) {
                            sqlQueryText.addTextButAppendFirstLine(
                                    indentation, argument);
                        } else {
                            sqlQueryText.appendString(argument.toString());
                        }
                    }
                }
            } else if (opcode.equals(
                    SQLPatternFormatOpcode.ADD_ARGUMENT_FROM_VALUES)) {
                if (null != arguments) {
                    argumentNumber = Integer.valueOf(value);
                    argument = arguments[argumentNumber - 1];
                    if (null != argument) {
                        String[] map = instruction.getValueMap();
                        // The argument text must be a decimal index into the value list, e.g. "1"
                        // picks the second listed value.
                        int index = Integer.valueOf(argument.toString());
                        sqlQueryText.appendString(map[index]);
                    }
                }
            }
        }
        return sqlQueryText;
    }

    /**
     * This function is similar to the one used above but it is used
     * only for join.
     * 
     * @param listOfInstructions List
     * @param arguments SQLQueryText[]
     * @return SQLQueryText
     */
    private SQLQueryText getSQLQueryTextForJoin(
            List<SQLPatternFormatInstruction> listOfInstructions,
            SQLQueryText[] arguments) {

        SQLQueryText sqlQueryText =
                new SQLQueryTextFactory(true).getSqlQueryText();

        SQLPatternFormatInstruction instruction;
        SQLPatternFormatOpcode opcode;
        int argumentNumber;
        String value;
        SQLQueryText argument;
        for (int i = 0; i < listOfInstructions.size(); i++) {
            instruction = listOfInstructions.get(i);
            opcode = instruction.getOpcode();
            value = instruction.getValue();
            // Add a new Line.
            if (opcode.equals(SQLPatternFormatOpcode.ADD_NEWLINE)) {
                // Always add a newLine with the corresponding identation.
                if (0 == sqlQueryText.getNumberOfLines()) {
                    sqlQueryText.addLine();
                }
                sqlQueryText.addLine();
                sqlQueryText.getLastLine().setIndentLevelLine(
                        baseIndentation + indentation);
            } else if (opcode.equals(SQLPatternFormatOpcode.INDENT_INCREMENT)) {
                indentation++;
            } else if (opcode.equals(SQLPatternFormatOpcode.INDENT_DECRMENT)) {
                indentation--;
            } else if (opcode.equals(SQLPatternFormatOpcode.ADD_TEXT)) {
                sqlQueryText.appendString(value);
            } else if (opcode.equals(SQLPatternFormatOpcode.ADD_ARGUMENT) &&
                    null != arguments) {
                argumentNumber = Integer.valueOf(value);
                argument = arguments[argumentNumber - 1];
                // Unlike execute, a null argument here is not skipped.
                argument = argument.copy();
                if (1 == argumentNumber) {
                    // Argument 1 is added with indentation 0 rather than at the current level.
                    sqlQueryText.addText(0, argument);
                } else if (2 == argumentNumber) {
                    if (1 < argument.getNumberOfLines()) {
                        sqlQueryText.addText(baseIndentation + indentation,
                                argument);
                    } else {
                       sqlQueryText.appendString(argument.toString());
                    }
                } else if (THREE == argumentNumber) {
                    if (1 < argument.getNumberOfLines()) {
                        // Argument 3 is indented one level deeper for its extra lines; the level
                        // is restored afterwards.
                        indentation++;
                        sqlQueryText.addText(baseIndentation + indentation,
                                argument);
                        indentation--;
                    } else {
                        sqlQueryText.appendString(argument.toString());
                    }
                }
            }
        }
        return sqlQueryText;
    }

    /**
     * Method to remove all the formats tokens and replaces them with a real
     * space.
     *
     * @param formattedPattern
     *            String
     * @return String
     */
    public String replaceTokensWithSpaces(String formattedPattern) {
        StringBuilder unformattedPattern = new StringBuilder();

        // Setup regex details.
        // Create the matcher which find any run of the \n, \t or \T
        // tokens on the current pattern. All the other text is
        // used as it is.
        String regex = "(\\\\[ntT])+";
        // Create pattern.
        Pattern compiledPattern = Pattern.compile(regex);
        Matcher matcher = compiledPattern.matcher(formattedPattern);

        // Helper variables.
        boolean noMatchFound = true;
        int lastIndex = 0;

        while (matcher.find()) {
            noMatchFound = false;
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            if (startIndex > lastIndex) {
                // Store all the text from the end of a token
                // to the start of the next one.
                String text = formattedPattern.substring(lastIndex, startIndex);
                unformattedPattern.append(text);
            }
            unformattedPattern.append(" ");
            lastIndex = endIndex;
        }

        if (0 < lastIndex && lastIndex < formattedPattern.length()) {
            // If found something we need to add the text as is from the
            // lastIndex to the end of the string.
            String remainingText = formattedPattern.substring(lastIndex);
            unformattedPattern.append(remainingText);
        }

        // If no match was found at all, add the whole pattern as is.
        if (noMatchFound) {
            unformattedPattern.append(formattedPattern);
        }

        return unformattedPattern.toString();
    }

    /**
     * Helper method to get rid of the excape characters for usage of %.
     * 
     * @param pattern String
     * @return String
     */
    private String removePercentEscapeCharacters(String pattern) {
        // Replace every "%%" with a single "%".
        return pattern.replaceAll(DOUBLE_PERCENT, PERCENT);
    }
}
