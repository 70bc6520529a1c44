package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * ODataUriBuilder helps compose URIs according to OData URL conventions.
 *
 */
public class ODataUriBuilder {

    /** default OData service root */
    private static final String DEF_SERVICE_ROOT = "/api/v1/";

    /** parameter begin string */
    private static final String PARAM_BEGIN = "('";

    /** push url string */
    private static final String PUSH = "(";

    /** pop url string */
    private static final String POP = ")";

    /** parameter end string */
    private static final String PARAM_END = "')";

    /** slash string */
    private static final String SLASH = "/";

    /** quote */
    private static final String QUOTE = "'";

    /** comma */
    private static final String COMMA = ",";

    /** ampersand string */
    private static final String AMPERSAND = "&";

    /** question mark string */
    private static final String QUESTION_MARK = "?";

    /** semicolon */
    private static final String SEMICOLON = ";";

	/** raw value option string */
    private static final String RAW_VALUE = "$value";

    /** select query option */
    private static final String SELECT = "$select=";

    /** expand query option */
    private static final String EXPAND = "$expand=";

    /** filter query option */
    private static final String FILTER = "$filter=";

    /** top query option */
    private static final String TOP = "$top=";

    /** skip query option */
    private static final String SKIP = "$skip=";

    /** count query option */
    private static final String COUNT = "$count";

    /** space string */
    private static final String SPACE = "%20";

    /** touppper string */
    private static final String TOUPPER = "toupper";

    /** tm1 action prefix*/
    private static final String ACTION_PREFIX = "tm1.";

    /** String builder instance */
    private StringBuilder mBuffer = null;

    /** "Ready" flag for query options */
    private Boolean mQueryOptions = false;

    /** "Ready" flag for adding an entity separator */
    private Boolean mAddEntitySeparator = false;

    /** "Ready" flag for adding separator */
    private Boolean mAddSeparator = false;

    /** Number of push() calls without matching pop() */
    private int mNestedOptions = 0;

    /** For $expand pipe handling */
    private Deque<Boolean> mExpandPipe = new ArrayDeque<>();

    /** For $select pipe handling */
    private Deque<Boolean> mSelectPipe = new ArrayDeque<>();

    /** For $filter pipe handling */
    private Deque<Boolean> mFilterAttributePipe = new ArrayDeque<>();

    /** Service root string */
    private final String mServiceRoot;

    // -------------------------------------------------------------------------

    /**
     * Protected default constructor using default service root ("/api/v1/").
     */
    protected ODataUriBuilder() {
        this(DEF_SERVICE_ROOT);
    }

    /**
     * Protected constructor using parametrized service root.
     * @param serviceRoot - OData service root
     */
    protected ODataUriBuilder(final String serviceRoot) {
        // The buffer starts as the service root, so every URI is built relative to it.
        this.mServiceRoot = serviceRoot;
        this.mBuffer = new StringBuilder(this.mServiceRoot);
        this.initPipes();
    }

    // -------------------------------------------------------------------------

    /**
     * Append action name.
     * @param action
     * @return ODataUriBuilder
     */
    public ODataUriBuilder action(final String action) {
        this.appendEntitySeparator();
        this.mBuffer.append(ACTION_PREFIX).append(action);
        return this;
    }

    /**
     * Append entity name.
     * @param entity
     * @return ODataUriBuilder
     */
    public ODataUriBuilder entity(final String entity) {
        this.appendEntitySeparator();
        this.mBuffer.append(entity);
        return this;
    }

    /**
     * Append entity name and id.
     * @param entity
     * @param id
     * @return ODataUriBuilder
     */
    public ODataUriBuilder entityId(final String entity, final String id) {
        this.appendEntitySeparator();
        // Double the single quotes in the id, then unescape XML entities
        String escapedId = escapeChar(id, '\'', '\'');
        String decodedId = StringEscapeUtils.unescapeXml(escapedId);
        this.mBuffer.append(entity).append(PARAM_BEGIN).append(decodedId).append(PARAM_END);
        return this;
    }

    /**
     * Append entity name and id.
     * @param entity
     * @param id
     * @return ODataUriBuilder
     */
    public ODataUriBuilder entityId(final String entity, final long id) {
        this.appendEntitySeparator();
        // Numeric keys are written without quotes, e.g. Entity(5).
        this.mBuffer.append(entity).append(PUSH).append(id).append(POP);
        return this;
    }

    /**
     * Append raw value option
     * @return ODataUriBuilder
     */
    public ODataUriBuilder rvalue() {
        // No entity separator flag is used; the slash is always added.
        this.mBuffer.append(SLASH).append(RAW_VALUE);
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append select query option.
     * @param properties
     * @return ODataUriBuilder
     */
    public ODataUriBuilder select(final String... properties) {

        // "pipe curry" the appending of the method name (such as "$select=") in
        // order to handle cases where push/pop are called before select is called,
        // as in "(.push().select(*).pop())?f1=v1&f2=v2"
        //
        // Return value from peekFirst will be 'true' if select was the last method invoked
        this.appendQueryOption(this.mSelectPipe.peekFirst().booleanValue());
        // Only the first select at this nesting level writes "$select="; later ones add properties
        // only.
        if (!this.mSelectPipe.peekFirst().booleanValue()) {
            this.mBuffer.append(SELECT);
            // Use "peek" approach so we know the method name was already added. Just add a comma separator
            // if multiple calls to select() are made
            this.mSelectPipe.removeFirst();
            this.mSelectPipe.addFirst(true);
        }

        this.mBuffer.append(StringUtils.join(properties, COMMA));
        return this;
    }

    /**
     * Append filterAttributes query option.
     * Filters elements on attribute values without expanding the attributes themselves.
     * @param prop - the property name to filter on (usually 'Name')
     * @param cond - the boolean condition (eq rather than contains, etc.)
     * @param op   - the boolean operator to use if attrValues.size() > 0 ("and", "or", etc.)
     * @param attrValues - the attribute values to match
     * @param ignoreCase - whether to treat the attribute values that do not need to match case
     * @return ODataUriBuilder
     */
    public ODataUriBuilder filterAttributes(
            final String prop,
            final String cond,
            final String op,
            final List<String> attrValues,
            final boolean ignoreCase) {

        // "pipe curry" the appending of the method name (such as "$filter=") in
        // order to handle cases where push/pop are called before filter is called,
        // as in "(.push().filter().pop())?f1=v1&f2=v2"
        this.appendQueryOption(this.mFilterAttributePipe.peekFirst().booleanValue());
        if (!this.mFilterAttributePipe.peekFirst().booleanValue()) {
            this.mBuffer.append(FILTER);
            this.mFilterAttributePipe.removeFirst();
            this.mFilterAttributePipe.addFirst(true);
        }
        // The first value gets no operator; each later one is preceded by op, which must then not
        // be null.
        boolean addOperator = false;
        // Example:
        //   $filter=Attributes/Product%20eq%20'4-Door%20Sedan'
        for (String searchValue : attrValues) {
            // Double the single quotes and URL encode the value, replacing the "+" encoded spaces
            // with "%20"
            try {
                // URLEncoder encodes spaces as '+', which OData does not read as a space, so they
                // become %20.
                searchValue = URLEncoder.encode(searchValue.replace("'", "''"), "UTF-8").replace("+", SPACE);
            } catch (UnsupportedEncodingException ex) {
                // Since we are hardcoding "UTF-8", leave this in as a "just in case"
                throw new XQERuntimeException(ex);
            }

            if (addOperator) {
                if (op == null) {
                    throw new XQERuntimeException();
                }
                this.mBuffer.append(SPACE).append(op).append(SPACE);
            }
            else {
                addOperator = true;
            }

            StringBuilder lastPart;
            boolean addFunction = false;
            // eq and neq are written infix; any other condition is written as a function call such
            // as contains(Attributes/x, 'v').
            if (cond.equals("eq") || cond.equals("neq")) {
                lastPart = this.mBuffer;
            }
            else {
                addFunction = true;
                lastPart = this.mBuffer.append(cond).append("(");
            }
            if (ignoreCase) {
                lastPart.append(TOUPPER).append("(");
                // Upper-casing the value matches toupper on the attribute, giving a
                // case-insensitive comparison.
                searchValue = searchValue.toUpperCase();
            }
            lastPart.append("Attributes");
            // Used here to write the '/' between Attributes and the property; on first use it
            // writes nothing and only sets the flag.
            this.appendEntitySeparator();
            lastPart.append(prop);
            if (ignoreCase) {
                lastPart.append(")");
            }
            if (addFunction) {
                lastPart.append(COMMA).append(SPACE).append(QUOTE).append(searchValue).append(QUOTE).append(")");
            }
            else {
                lastPart.append(SPACE).append(cond).append(SPACE).append(QUOTE).append(searchValue).append(QUOTE);
            }
        }
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append filter expression for OData service v4.
     * Reference: OData service v4, 5.1.1 System Query Option $filter
     * @param filterExpression - filter expression
     * @return ODataUriBuilder
     */
    public ODataUriBuilder filter(final String filterExpression) {
        // Unlike select, this always starts a new option, so two filter calls give two $filter
        // options.
        this.appendQueryOption();
        this.mBuffer.append(FILTER).append(filterExpression);
        return this;
    }

    /** Append $filter=(left eq right) */
    public ODataUriBuilder filterEq(final String left, final String right) {
        this.appendQueryOption();
        this.mBuffer.append(FILTER).append(ODataFilter.eq(left, right));
        return this;
    }

    /** Append $filter=(left gt right) */
    public ODataUriBuilder filterGt(final String left, final Object right) {
        this.appendQueryOption();
        this.mBuffer.append(FILTER).append(ODataFilter.gt(left, right));
        return this;
    }

    /** Append $filter=left eq right */
    public ODataUriBuilder filterEq(final String left, final int right) {
        this.appendQueryOption();
        // Integer value goes unquoted: $filter=Level%20eq%200.
        this.mBuffer.append(FILTER).append(left).append(ODataFilter.LogicalOperator.EQUALS.getToken()).append(right);
        return this;
    }

    /** Append $filter=left ne 'right' */
    public ODataUriBuilder filterNe(final String left, final String right) {
        this.appendQueryOption();
        // Single quotes in the right value are doubled and the value is percent-encoded.
        this.mBuffer.append(FILTER)
            .append(left).append(ODataFilter.LogicalOperator.NOT_EQUALS.getToken()).append(QUOTE)
            .append(ODataFilter.encodeLiteral(right))
            .append(QUOTE);
        return this;
    }

    /** Append $filter=left ne right */
    public ODataUriBuilder filterNe(final String left, final int right) {
        this.appendQueryOption();
        this.mBuffer.append(FILTER)
            .append(left).append(ODataFilter.LogicalOperator.NOT_EQUALS.getToken()).append(right);
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append expand query option.
     * @param entities
     * @return ODataUriBuilder
     */
    public ODataUriBuilder expand(final String... entities) {
        // "pipe curry" the appending of the method name (such as "$expand=") in
        // order to handle cases where push/pop are called before filter is called,
        // as in ".push().expand().pop()"
        this.appendQueryOption(this.mExpandPipe.peekFirst().booleanValue());
        // As with select, "$expand=" is written once per nesting level.
        if (!this.mExpandPipe.peekFirst().booleanValue()) {
            this.mBuffer.append(EXPAND);
            this.mExpandPipe.removeFirst();
            this.mExpandPipe.addFirst(true);
        }

        this.mBuffer.append(StringUtils.join(entities, COMMA));
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append top option
     * @param number
     * @return ODataUriBuilder
     */
    public ODataUriBuilder top(final long number) {
        this.appendQueryOption();
        this.mBuffer.append(TOP).append(number);
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append skip option
     * @param number
     * @return ODataUriBuilder
     */
    public ODataUriBuilder skip(final long number) {
        this.appendQueryOption();
        this.mBuffer.append(SKIP).append(number);
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append count option
     * @return ODataUriBuilder
     */
    public ODataUriBuilder count() {
        this.appendQueryOption();
        this.mBuffer.append(COUNT);
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Append push nested option
     * See OData service v4, 5.1 Overview of query options
     * @return ODataUriBuilder
     */
    public ODataUriBuilder push() {
        // Each push must be matched by a pop, which removes the pipe flags added here.
        this.mBuffer.append(PUSH);
        // This can be called to start a nested query option, in which more than one member
        // can be added.  If it is, what needs to be appended is either a semicolon, or if it
        // is the first string in the nested section, then nothing is appended, just a sentinel
        // is set, notating it should be next time this or pipe variant is called
        this.mAddSeparator = false;
        // While this count is above zero, later options are separated by ';' not '&'.
        this.mNestedOptions++;

        // Ensure the first method name has an appended string if select, filter or expand is the
        // next call
        this.initPipes();

        return this;
    }

    /**
     * Append pop nested option
     * See OData service v4, 5.1 Overview of query options
     * @return ODataUriBuilder
     */
    public ODataUriBuilder pop() {
        this.mBuffer.append(POP);
        // Decrement the nest count. If this ends the outermost nest option, reset the
        // add separator sentinel value so if a new query option is added, no semi-colon is put in
        // the middle
        if (--this.mNestedOptions == 0) {
            this.mAddSeparator = false;
        }

        // Restores the outer level's flags; a pop with no matching push empties the deques and
        // throws.
        this.popPipes();

        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Reset this object.
     * @return ODataUriBuilder
     */
    public ODataUriBuilder reset() {
        this.mQueryOptions = false;
        this.mAddEntitySeparator = false;
        this.mNestedOptions = 0;
        this.mAddSeparator = false;

        this.resetPipes();

        // Clears the path and all options so the builder can be reused from the service root.
        this.mBuffer.setLength(0);
        this.mBuffer.append(this.mServiceRoot);
        return this;
    }

    // -------------------------------------------------------------------------

    /**
     * Appends an entity separator ('/') if required.
     * @return ODataUriBuilder
     */
    private ODataUriBuilder appendEntitySeparator() {
        if (this.mAddEntitySeparator) {
            this.mBuffer.append(SLASH);
        }
        else {
            this.mAddEntitySeparator = true;
        }

        return this;
    }

    /**
     * Appends a '?' or an '&' query option separator (';' inside nested options).
     * It is up to the user to make sure the URL does not contain ending '?' or '&' separators.
     * @return ODataUriBuilder
     */
    private ODataUriBuilder appendQueryOption() {
        return this.appendQueryOption(false);
    }

    private ODataUriBuilder appendQueryOption(final boolean pipe) {
        // The first query option of the URI always gets '?', whatever the nesting.
        if (this.mQueryOptions) {
            // If we are nested...
            if (this.mNestedOptions > 0) {
                // ...and this is not our first member, then we need a semicolon
                // (always use and if not in a nest)
                if (this.mAddSeparator) {
                    // Unless this is a contribution to a key value pair already in progress,
                    // such as a call from select or filter with more than one property passed in,
                    // use comma instead of semicolons to separate params
                    if (pipe) {
                        this.mBuffer.append(COMMA);
                    }
                    else {
                        this.mBuffer.append(SEMICOLON);
                    }
                }
                else {
                    // Else the next time, our add separator sentinel will be set correctly
                    // in the case of multiple properties passed to one method name
                    this.mAddSeparator = true;
                }
            }
            else {
                // Outside a nest a pipe call also uses a comma, continuing the open option instead
                // of starting one with '&'.
                if (pipe) {
                    this.mBuffer.append(COMMA);
                }
                else {
                    this.mBuffer.append(AMPERSAND);
                }
            }
        }
        else {
            this.mQueryOptions = true;
            this.mBuffer.append(QUESTION_MARK);
        }
        return this;
    }

    /** For pipe handling */
    private void initPipes() {
        // Each deque's head is the flag for the current nesting level.
        this.mExpandPipe.addFirst(false);
        this.mSelectPipe.addFirst(false);
        this.mFilterAttributePipe.addFirst(false);
    }

    /** For pipe handling */
    private void popPipes() {
        this.mExpandPipe.removeFirst();
        this.mSelectPipe.removeFirst();
        this.mFilterAttributePipe.removeFirst();
    }

    /** For pipe handling */
    private void resetPipes() {
        this.mExpandPipe.clear();
        this.mSelectPipe.clear();
        this.mFilterAttributePipe.clear();
        this.initPipes();
    }

    @Override
    public String toString() {
        return this.mBuffer.toString();
    }

    // -------------------------------------------------------------------------

    /**
     * Prefixes every occurrence of {@code escChar} in {@code source} with {@code withChar}.
     * @param source  source string in which {@code escChar} shall be escaped
     * @param escChar char which shall be escaped
     * @param withChar char which is inserted before each {@code escChar}
     * @return String with each {@code escChar} prefixed by {@code withChar}
     */
    public static String escapeChar(final String source, final char escChar, final char withChar) {
        int length = source.length();
        // Worst case every char is escaped, so twice the length always fits.
        final char result[] = new char[length * 2];
        final char src[] = source.toCharArray();
        int i = 0;
        int pos = 0;
        char c;
        while (i < length) {
            c = src[i++];
            if (c == escChar) {
                result[pos++] = withChar;
            }
            result[pos++] = c;
        }

        // No char was escaped, so the original string is returned without a copy.
        if (pos == length) {
            // return same string, don't copy array items then
            return source;
        }

        return new String(result, 0, pos);
    }

    /**
     * Prepares a TM1 entity id for use in a URI (may contain quotes e.g. 'My Dimension')
     * @param entityId - id of the TM1 entity to be encoded
     * @return id with single quotes doubled and XML entities unescaped
     */
    public static String encodeUriEntity(final String entityId) {
        // Double the single quotes, then unescape XML entities
        String escapedId = escapeChar(entityId, '\'', '\'');
        // Same rules as entityId, for callers that compose the URI themselves.
        return StringEscapeUtils.unescapeXml(escapedId);
    }
}
