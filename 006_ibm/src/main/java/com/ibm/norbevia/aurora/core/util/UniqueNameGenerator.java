package com.ibm.norbevia.aurora.core.util;

public final class UniqueNameGenerator {
    // -- Constants ----
    public static final String OPEN_BRACE = "[";
    public static final String CLOSE_BRACE = "]";
    public static final String BRACE_DOT = "].";
    public static final String DOT_SEPARATOR = "].[";
    public static final String DOT = ".";
    public static final String ARROW = "->";
    public static final String COLON = ":";

    // -- Constructor ----
    /**
     * Private constructor.
     */
    private UniqueNameGenerator() {
    }

    // -- Unique name generation ----
    /**
     * Appends a new name part to a unique name, producing a unique name. The
     * new name part is enclosed in square brackets, with closing brackets
     * inside it doubled.
     *
     * @param part1
     *            Unique name to be appended to.
     * @param part2
     *            Name part to be appended.
     * @return String consisting of the combined unique names.
     */
    public static String appendUniqueName(String part1, String part2) {
        // The first part is used as is and only the appended parts are bracketed: ("[a]", "b]")
        // gives "[a].[b]]]".
        StringBuilder buffer = new StringBuilder(part1);
        buffer.append(DOT);
        buffer.append(createSingleNamePart(part2));

        return buffer.toString();
    }

    /**
     * Appends two name parts to a unique name, producing a unique name. Each
     * new name part is enclosed in square brackets, with closing brackets
     * inside it doubled.
     *
     * @param part1
     *            Unique name to be appended to.
     * @param part2
     * @param part3
     *            Name part to be appended.
     * @return String consisting of the combined unique names.
     */
    public static String appendUniqueName(String part1, String part2, String part3)
    {
        StringBuilder buffer = new StringBuilder(appendUniqueName(part1, part2));
        buffer.append(DOT);
        buffer.append(createSingleNamePart(part3));

        return buffer.toString();
    }

    /**
     * Appends three name parts to a unique name, producing a unique name. Each
     * new name part is enclosed in square brackets, with closing brackets
     * inside it doubled.
     *
     * @param part1
     *            Unique name to be appended to.
     * @param part2
     * @param part3
     * @param part4
     *            Name part to be appended.
     * @return String consisting of the combined unique names.
     */
    public static String appendUniqueName(String part1, String part2, String part3, String part4)
    {
        StringBuilder buffer = new StringBuilder(appendUniqueName(part1, part2, part3));
        buffer.append(DOT);
        buffer.append(createSingleNamePart(part4));

        return buffer.toString();
    }

    /**
     * Appends four name parts to a unique name, producing a unique name. Each
     * new name part is enclosed in square brackets, with closing brackets
     * inside it doubled.
     *
     * @param part1
     *            Unique name to be appended to.
     * @param part2
     * @param part3
     * @param part4
     * @param part5
     *            Name part to be appended.
     * @return String consisting of the combined unique names.
     */
    public static String appendUniqueName(String part1, String part2, String part3, String part4, String part5)
    {
        StringBuilder buffer = new StringBuilder(appendUniqueName(part1, part2, part3, part4));
        buffer.append(DOT);
        buffer.append(createSingleNamePart(part5));

        return buffer.toString();
    }

    /**
     * Creates a name part to allow a leading period or period included in the
     * name part. The name part is enclosed by a pair of square brachets,
     * escaping the closing square brackets within the name part by doubling
     * them. Special characters in names need to be handled such that string
     * concatenation can be safely used to create names. If part1 is null, the
     * function does not throw an exception.
     *
     * @param part1
     *            Part to be escaped. NuLL is allowed.
     * @return String representing a single element reference.
     */
    public static String createSingleNamePart(String part1)
    {
        StringBuilder buffer = new StringBuilder();
        appendSingleNamePart(buffer, part1);

        return buffer.toString();
    }

    /**
     * Creates a string representing a single name part by appending to a
     * StringBuilder.
     *
     * @param buffer
     *            StringBuilder associated with the creation of the name, to
     *            which the appended clause is added.
     * @param part1
     *            Name part to be appended.
     */
    public static void appendSingleNamePart(StringBuilder buffer, String part1)
    {
        buffer.append(OPEN_BRACE);

        if (part1 != null)
        {
            // CLOSE_BRACE is used as a regex, where a lone ']' matches itself literally; "x]y"
            // becomes "[x]]y]".
            buffer.append(part1.replaceAll(CLOSE_BRACE, CLOSE_BRACE + CLOSE_BRACE));
        }

        buffer.append(CLOSE_BRACE);
    }

    /**
     * Creates a unique name from two name parts, each enclosed in square
     * brackets. The parts are not escaped.
     *
     * @param part1
     *            The name part to be appended; may be <code>null</code>
     * @param part2
     *            The name part to be appended; may be <code>null</code>
     * @return The unique name of the two parameters
     */
    public static String createUniqueName(String part1, String part2)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        // Null parts are written as the text "null", and brackets inside the parts are not
        // doubled.
        buffer.append(part1);
        buffer.append(DOT_SEPARATOR);
        buffer.append(part2);
        buffer.append(CLOSE_BRACE);

        return buffer.toString();
    }

    /**
     * Creates a unique name from three name parts, each enclosed in square
     * brackets. The parts are not escaped.
     *
     * @param part1
     *            The name part to be appended; may be <code>null</code>.
     * @param part2
     *            The name part to be appended; may be <code>null</code>.
     * @param part3
     *            The name part to be appended; may be <code>null</code>.
     * @return The unique name of the three parameters.
     */
    public static String createUniqueName(String part1, String part2, String part3)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        buffer.append(part1);
        buffer.append(DOT_SEPARATOR);
        buffer.append(part2);
        buffer.append(DOT_SEPARATOR);
        buffer.append(part3);
        buffer.append(CLOSE_BRACE);

        return buffer.toString();
    }

    /**
     * Creates a unique name from four name parts, each enclosed in square
     * brackets. The parts are not escaped.
     *
     * @param part1
     *            The name part to be appended; may be <code>null</code>
     * @param part2
     *            The name part to be appended; may be <code>null</code>
     * @param part3
     *            The name part to be appended; may be <code>null</code>
     * @param part4
     *            The name part to be appended; may be <code>null</code>
     * @return The unique name of the four parameters
     */
    public static String createUniqueName(String part1, String part2, String part3, String part4)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(OPEN_BRACE);
        buffer.append(part1);
        buffer.append(DOT_SEPARATOR);
        buffer.append(part2);
        buffer.append(DOT_SEPARATOR);
        buffer.append(part3);
        buffer.append(DOT_SEPARATOR);
        buffer.append(part4);
        buffer.append(CLOSE_BRACE);

        return buffer.toString();
    }

    /**
     * Creates a unique name from any number of name parts by appending a result
     * of {@link UniqueNameGenerator#createSingleNamePart(String)} for each
     * argument.
     *
     * @param parts
     *            The name parts to be appended; each may be <code>null</code>
     * @return The unique name of the parameters
     */
    public static String createUniqueName(String... parts)
    {
        StringBuilder buffer = new StringBuilder();

        // An empty array gives a lastPart of -1, so the call below throws
        // ArrayIndexOutOfBoundsException.
        int lastPart = parts.length - 1;
        for (int i = 0; i < lastPart; i++)
        {
            appendSingleNamePart(buffer, parts[i]);
            buffer.append(DOT);
        }

        appendSingleNamePart(buffer, parts[lastPart]);

        return buffer.toString();
    }

    /**
     * @param part1
     * @param part2
     * @return String containing two name parts
     */
    public static String join(String part1, String part2)
    {
        // Neither part is bracketed or escaped, and a null part is written as "null".
        StringBuilder buffer = new StringBuilder();
        buffer.append(part1);
        buffer.append(DOT);
        buffer.append(part2);

        return buffer.toString();
    }
}
