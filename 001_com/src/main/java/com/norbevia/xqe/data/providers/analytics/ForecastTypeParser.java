package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 
 * This provides a parser for the parameter string being passed to the forecast
 * management provider. The parse() method turns the input string into a map
 * from property names to collections of values stored as Strings, Integers,
 * and Doubles (no other types are possible).
 * <p/>
 * 
 * Words are delimited by anything in the DELIMITERS set at the top of the
 * class; white space is skipped. A property name (a letter followed by
 * letters, digits or underscores) is followed by zero or more value lists
 * surrounded by parenthesis. Values in a list are separated by commas or
 * semicolons. A "%" following a value divides that value by 100.
 * <p/>
 * 
 * As a simple example, the following input string is valid:
 * a (1) b (xyz, 3) (a1; 5%)
 * <p/>
 * 
 * A property followed by a single list maps to that list of values; a
 * property followed by several lists maps to a collection of those lists.
 * Any other token outside a list is a syntax error.
 */
public final class ForecastTypeParser {

    /**
     * A trailing % divides the value by this: 5% becomes 0.05.
     */
    private static final int PERCENTANGE_DENOMINATOR = 100;
    /**
     * Delimiters are returned as tokens, so each one is a single-character token. '-' and '.' are
     * not delimiters, so "1.5" and "-3" stay whole.
     */
    private static final String DELIMITERS =
            "(),;[]/\\|&%~!@#^*=<>?\"':~ \r\n\t";
    private static final String WHITESPACE_CHARACTERS = " \r\n\t";
    String text2Parse;
    StringTokenizer tokenizer;
    /**
     * Counts characters consumed, whitespace included, so error markup lines up with the input.
     */
    int positionInText; // the character position in text2Parse (for error
    // reporting)
    int prevPositionInText; // previous value of the above

    /**
     * The private constructor for this class.
     * 
     * @param fText2Parse String The string you want to parse.
     */
    private ForecastTypeParser( final String fText2Parse )
    {
        this.text2Parse = fText2Parse;
        this.tokenizer = new StringTokenizer(
                text2Parse,
                DELIMITERS,
                true );
        this.positionInText = 0;
        this.prevPositionInText = 0;
    }

    /**
     * This will retrieve the next token, which will either be a valid word
     * (alphanumeric-sequence) or a single delimiter. Whitespace is skipped.
     * 
     * @return - the next token or null for end of token stream
     */
    String nextToken() {
        while ( tokenizer.hasMoreTokens() ) {
            String nextToken = tokenizer.nextToken();
            // The start of the returned token is kept so errors point before the offending token.
            prevPositionInText = positionInText;
            this.positionInText += nextToken.length();
            if ( ! isWhiteSpace( nextToken ) ) {
                return nextToken;
            }
        }
        return null;
    }

    /**
     * This should throw an exception saying that there was a syntax error.
     */
    private void reportSyntaxError() {
        StringBuilder markup = new StringBuilder();
        // Inserts "^^^" at the start of the last token read: for "a (1 x" the error is shown as "a
        // (1 ^^^x".
        markup.append( text2Parse.substring( 0, prevPositionInText ) );
        markup.append( "^^^" );
        markup.append( text2Parse.substring( prevPositionInText ) );

        throw new XQERuntimeException( XQEMessageKeys.PRE_ForecastTypeSyntaxError, markup.toString() );
    }

    /**
     * The actual parse of the text.
     * 
     * @return Map<String,Collection<Object>> the map of properties to value
     *         collections
     * @see ForecastTypeParser
     */
    public Map<String, Collection<Object>> parse() {
        // Works on a fresh parser, so calling parse() twice re-reads the text from the start.
        final ForecastTypeParser parser =
                new ForecastTypeParser( this.text2Parse );
        // Before any property name, a list is stored under the empty-string key.
        String currentPropertyName = "";
        List<Object> curParameterListCollection = null;
        final Map<String, Collection<Object>> parsedType =
                new HashMap<String, Collection<Object>>();
        // Read the first token.
        String token = parser.nextToken();

        while ( token != null ) {

            if ( token.equals( "(" ) ) {
                List<Object> parameterList = parser.readValueList();

                // Set only once a property has at least two lists; a third or later list is
                // appended here.
                if ( curParameterListCollection != null ) {
                    // we already have a collection to add the list to
                    curParameterListCollection.add( parameterList );
                }
                // otherwise, if not, then check to see if there is already a
                // list stored in the collection for the current property name
                else {

                    Collection<Object> val = parsedType.get( currentPropertyName );

                    if ( val == null ) {
                        // then it is the first time, and its just a single
                        // list of values
                        parsedType.put( currentPropertyName, parameterList );
                    }
                    else {
                        // otherwise, we have to convert the single list into a
                        // collection of lists and add a new list
                        // to it

                        // create a list of parameter lists
                        curParameterListCollection = new ArrayList<Object>();
                        // add the previous parameter list
                        curParameterListCollection.add( val );
                        // add the new parameter list
                        curParameterListCollection.add( parameterList );
                        // replace the single parameter list with this list of
                        // lists
                        parsedType.put( currentPropertyName, curParameterListCollection );
                    }
                }
            }
            else {
                if ( isPropertyName( token ) ) {
                    currentPropertyName = token;
                    // A null placeholder marks the property as seen, so a property with no lists
                    // maps to null. A repeated name starts over.
                    parsedType.put( currentPropertyName, null );
                    // reset the collection of lists for this property
                    curParameterListCollection = null;
                }
                else {
                    // Always throws, so the loop never continues past a bad token.
                    reportSyntaxError();
                }
            }
            token = parser.nextToken();
        }
        return parsedType;
    }

    /**
     * This will return a list of values, consuming tokens up to and including
     * the closing parenthesis. Commas, semicolons and percent signs are
     * handled here.
     * 
     * @return List<Object> A list of values.
     */
    private List<Object> readValueList() {

        List<Object> valueList = new ArrayList<Object>();

        String token;
        while ( ( token = nextToken() ) != null ) {

            // handle percentages in these parameter lists (like 1, 2, 5%)

            if ( token.equals( "%" ) ) {
                applyPercentToLastValue( valueList );
                continue;
            }

            if ( token.equals( ")" ) ) {
                // the list has reached its end
                return valueList;
            }

            // After the first value, a comma or semicolon is required before each next value;
            // consecutive separators reach readValue as a delimiter string.
            if ( valueList.size() > 0 ) {
                if ( token.equals( "," ) || token.equals( ";" ) ) {
                    // A null token at end of input is rejected by readValue.
                    token = nextToken();
                }
                else {
                    reportSyntaxError();
                }
            }

            Object value = readValue( token );
            valueList.add( value );
        }

        // Input ended before ")": always throws.
        this.reportSyntaxError();
        return valueList; // Because some compilers/profilers can't
        // understand that we can never get here
    }

    /**
     * This will get the value from the last parameter and create a new one
     * which will replace it. (converting the percentages into a decimal).
     * <p/>
     * 
     * This method will accept valueList requires an Integer or Double. The
     * Integer is converted to a double.
     * 
     * @param valueList The value list
     */
    private void applyPercentToLastValue( final List<Object> valueList ) {
        // reportSyntaxError throws, so get(-1) is never reached.
        if ( valueList.size() == 0 ) {
            this.reportSyntaxError();
        }
        double number = 0;
        Object value = valueList.get( valueList.size() - 1 );
        if ( value instanceof Integer ) {
            number = ( (Integer)value ).intValue();
        }
        else if ( value instanceof Double ) {
            number = ( (Double)value ).doubleValue();
        }
        else {
            this.reportSyntaxError();
        }
        // For an Integer 5 this stores Double 0.05; a String such as "x%" is rejected.
        valueList.set( valueList.size() - 1, new Double( number / PERCENTANGE_DENOMINATOR ) );
    }

    /**
     * A static facade for the main parser used by the predict function.
     * <p/>
     * 
     * To use it do this: Map<String,Collection<Object>> parsedOutput =
     * ForecastTypeParser.parse( "type (easy, well-sort-of) quality (low)" );
     * 
     * @param text2Parse the text that you want parsed.
     * @return Map<String, Collection<Object>> the map of properties to value
     *         collections.
     */
    public static Map<String, Collection<Object>> parse( final String text2Parse ) {

        ForecastTypeParser parser = new ForecastTypeParser( text2Parse );
        return parser.parse();

    }

    /**
     * This will take a value and return an Integer, Double, or String
     * depending. A null token is reported as a syntax error.
     * 
     * @param token The value to get
     * @return Object Integer, Double, or String
     */
    private Object readValue( final String token ) {
        // Integer is tried first, so "3" becomes an Integer and "3.0" or "1e2" a Double; anything
        // else stays a String.
        Object value;

        if ( token == null ) {
            reportSyntaxError();
        }

        try {
            int intValue = Integer.parseInt( token );
            value = Integer.valueOf( intValue );
        }
        catch ( final NumberFormatException intConversionException ) {
            try {
                double doubleValue = Double.parseDouble( token );
                value = Double.valueOf( doubleValue );
            }
            catch ( final NumberFormatException doubleConversionException ) {
                value = token;
            }
        }
        return value;
    }

    /**
     * Check to see if a token "looks" like a property (starts with alpha, ends
     * with (alnum|_)*
     * 
     * @param token the String representation of the property you
     * @return boolean True: if the token conforms to a property name
     */
    private static boolean isPropertyName( final String token ) {
        // ASCII letters only; a leading digit or underscore is rejected.
        return token.matches( "([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|_)*" );
    }

    /**
     * A simple check to see if the entire string is a set set of white space
     * delimiters.
     * 
     * @param token the value to check
     * @return boolean True if the token consists of only white space characters
     */
    private static boolean isWhiteSpace( final String token ) {
        // An empty token counts as whitespace.
        for ( int i = 0; i < token.length(); i++ ) {
            if ( WHITESPACE_CHARACTERS.indexOf( token.charAt( i ) ) < 0 ) {
                return false;
            }
        }
        return true;
    }
}
