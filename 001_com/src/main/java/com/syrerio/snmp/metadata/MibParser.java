/*
 * Reads SMI MIB text into a MibMetadata with a hand-written tokenizer and a recursive-descent
 * parser. parseStream loads one token of lookahead with next() and then calls parseModule until
 * the input runs out. Every parse method starts on the first token of what it reads and leaves
 * token on the token after it, and that contract is what lets the methods chain. The fields token,
 * tokenIsString and tokenLine are this shared lookahead, which is, expect, identifier and string
 * test or consume. Each module is added to the metadata as soon as its BEGIN is read, and its
 * assignments then store objects and types into that MibModule.
 */
package com.syrerio.snmp.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads SMI (SNMPv1 and SNMPv2) MIB modules into a {@link MibMetadata}: imports, OBJECT
 * IDENTIFIER values, OBJECT-TYPE definitions (syntax, access, status, description, index),
 * textual conventions and other type assignments. Other macros (MODULE-IDENTITY,
 * OBJECT-IDENTITY, NOTIFICATION-TYPE, groups, compliances) are kept as named OID nodes,
 * and MACRO definitions are skipped.
 */
public class MibParser
{
    /**
     * Character source for the tokenizer's peek, readChar and getLine; parseStream re-initializes
     * it for each stream while metadata is never reset, so several streams accumulate modules in
     * the same MibMetadata.
     */
    private EBCDICorASCII_CharStream input;
    private final MibMetadata metadata = new MibMetadata();

    /** One token of lookahead. */
    private String token;
    /**
     * Set only for quoted text, so a DESCRIPTION containing, for example, END, SYNTAX or ::= never
     * matches a keyword in is().
     */
    private boolean tokenIsString;
    /**
     * Line of the current token's first character, used only in error messages; skipped whitespace
     * and comments never update it.
     */
    private int tokenLine;

    public MibParser(EBCDICorASCII_CharStream stream)
    {
        input = stream;
    }

    /**
     * The modules read so far.
     */
    public MibMetadata getMetadata()
    {
        return metadata;
    }

    /**
     * Reads every module of the stream.
     *
     * @throws ParseException if the stream is missing or not a valid MIB
     */
    public void parseStream(InputStream stream) throws ParseException
    {
        if (stream == null)
            throw new ParseException("MIB stream not found");
        input.ReInit(stream);
        token = null;
        // Loads the lookahead, since every parse method expects token to already hold the first
        // token it reads.
        next();
        if (token == null)
            throw new ParseException("Empty MIB stream");
        // Each pass consumes one module through its END, so the loop stops exactly when nothing
        // but whitespace or comments follows the last END.
        while (token != null)
            parseModule();
    }

    // ---------------------------------------------------------------- tokens

    private ParseException error(String msg)
    {
        return new ParseException("Line " + tokenLine + ": " + msg + (token != null ? " at \"" + token + "\"" : " at end of input"));
    }

    private int peekChar() throws IOException
    {
        return input.peek();
    }

    /** Moves to the next token; token becomes null at the end of the input. */
    private void next() throws ParseException
    {
        try
        {
            tokenIsString = false;
            // Loops only past whitespace and comments; every other branch sets token and returns.
            while (true)
            {
                int c = peekChar();
                if (c < 0)
                {
                    token = null;
                    return;
                }
                if (Character.isWhitespace((char) c))
                {
                    input.readChar();
                    continue;
                }
                if (c == '-')
                {
                    input.readChar();
                    if (peekChar() == '-')
                    {
                        // comment: to the end of the line or the next "--"
                        input.readChar();
                        while (true)
                        {
                            int d = peekChar();
                            if (d < 0 || d == '\n' || d == '\r')
                                break;
                            input.readChar();
                            // A comment also ends at a second "--", so in "-- note -- x" the x is
                            // still read as a token.
                            if (d == '-' && peekChar() == '-')
                            {
                                input.readChar();
                                break;
                            }
                        }
                        continue;
                    }
                    // A lone minus starts a negative number, and readWord appends the digits, so
                    // "-1" becomes one token that Integer.valueOf accepts in parseNamedNumbers.
                    tokenLine = input.getLine();
                    token = "-" + readWord();
                    return;
                }
                tokenLine = input.getLine();
                // Quoted text may span lines and is stored without its quotes; there is no escape,
                // so the next double quote always ends it.
                if (c == '"')
                {
                    input.readChar();
                    StringBuilder sb = new StringBuilder();
                    while (true)
                    {
                        if (peekChar() < 0)
                            throw error("Unterminated string");
                        char d = input.readChar();
                        if (d == '"')
                            break;
                        sb.append(d);
                    }
                    token = sb.toString();
                    tokenIsString = true;
                    return;
                }
                if (c == ':')
                {
                    input.readChar();
                    // "::=" is the only SMI token that starts with a colon, so any other character
                    // after the first colon is an error.
                    if (input.readChar() != ':' || input.readChar() != '=')
                        throw error("Expected ::=");
                    token = "::=";
                    return;
                }
                // ".." separates range bounds, so "0..255" is read as "0", ".." and "255", because
                // readWord stops at a dot.
                if (c == '.')
                {
                    input.readChar();
                    if (peekChar() == '.')
                    {
                        input.readChar();
                        token = "..";
                    }
                    else
                        token = ".";
                    return;
                }
                if (c == '\'')
                {
                    // binary or hex string: 'ff'H
                    input.readChar();
                    StringBuilder sb = new StringBuilder("'");
                    char d;
                    do
                    {
                        if (peekChar() < 0)
                            throw error("Unterminated quoted value");
                        d = input.readChar();
                        sb.append(d);
                    }
                    while (d != '\'');
                    // The token keeps both quotes and one letter after them, e.g. 'ff'H stays
                    // "'ff'H", so it can never pass identifier().
                    if (peekChar() >= 0 && Character.isLetter((char) peekChar()))
                        sb.append(input.readChar());
                    token = sb.toString();
                    return;
                }
                if (Character.isLetterOrDigit((char) c))
                {
                    token = readWord();
                    return;
                }
                // Any other character, such as a brace, parenthesis, bracket, comma, semicolon or
                // '|', becomes a one-character token.
                token = String.valueOf(input.readChar());
                return;
            }
        }
        catch (IOException e)
        {
            throw new ParseException("Cannot read MIB: " + e.getMessage());
        }
    }

    /**
     * Collects letters, digits, underscores and single hyphens, so "OBJECT-TYPE" and "MAX-ACCESS"
     * each come out as one token.
     */
    private String readWord() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            int c = peekChar();
            if (c < 0)
                break;
            if (Character.isLetterOrDigit((char) c) || c == '_')
                sb.append(input.readChar());
            else if (c == '-')
            {
                // a hyphen belongs to the word unless it starts a comment
                input.readChar();
                if (peekChar() == '-')
                {
                    // put the comment back by ending here; "--" is consumed as one comment start
                    skipCommentBody();
                    break;
                }
                sb.append('-');
            }
            else
                break;
        }
        return sb.toString();
    }

    /**
     * Called with the first hyphen of "--" already read: it reads the second hyphen, then stops
     * before a line break or right after a closing "--".
     */
    private void skipCommentBody() throws IOException
    {
        input.readChar();
        while (true)
        {
            int d = peekChar();
            if (d < 0 || d == '\n' || d == '\r')
                return;
            input.readChar();
            if (d == '-' && peekChar() == '-')
            {
                input.readChar();
                return;
            }
        }
    }

    private boolean is(String s)
    {
        // Quoted strings never count as keywords or punctuation, whatever their text.
        return token != null && !tokenIsString && token.equals(s);
    }

    private void expect(String s) throws ParseException
    {
        if (!is(s))
            throw error("Expected \"" + s + "\"");
        next();
    }

    private String identifier() throws ParseException
    {
        // A name must begin with a letter, so numbers, punctuation and quoted values are rejected
        // here.
        if (token == null || tokenIsString || !Character.isLetter(token.charAt(0)))
            throw error("Expected a name");
        String t = token;
        next();
        return t;
    }

    private String string() throws ParseException
    {
        if (token == null || !tokenIsString)
            throw error("Expected a quoted string");
        String t = token;
        next();
        return t;
    }

    /** Skips a bracketed group whose opening token is the current one. */
    private void skipGroup(String open, String close) throws ParseException
    {
        expect(open);
        // Only the given bracket pair is counted: "(SIZE (0..255))" reaches depth 2 and ends after
        // the outer ")", while other bracket kinds inside are skipped as plain tokens.
        int depth = 1;
        while (depth > 0)
        {
            if (token == null)
                throw error("Unbalanced " + open);
            if (is(open))
                depth++;
            else if (is(close))
                depth--;
            next();
        }
    }

    // ---------------------------------------------------------------- modules

    private void parseModule() throws ParseException
    {
        String name = identifier();
        // A braced OID after the module name is allowed and skipped.
        if (is("{"))
            skipGroup("{", "}");
        expect("DEFINITIONS");
        while (!is("::="))
        {
            if (token == null)
                throw error("Expected ::=");
            next(); // IMPLICIT TAGS and the like
        }
        expect("::=");
        expect("BEGIN");
        MibModule module = new MibModule(name);
        // The module is registered before its body is read, so if a later assignment throws, the
        // metadata already holds this module with whatever was read before the error.
        metadata.addModule(module);
        // IMPORTS, EXPORTS and assignments may come in any order until END.
        while (!is("END"))
        {
            if (token == null)
                throw error("Missing END of module " + name);
            if (is("IMPORTS"))
                parseImports(module);
            else if (is("EXPORTS"))
            {
                while (!is(";"))
                {
                    if (token == null)
                        throw error("Missing ; after EXPORTS");
                    next();
                }
                next();
            }
            else
                parseAssignment(module);
        }
        // Steps past END so that parseStream sees the next module's name or the end of input.
        next();
    }

    private void parseImports(MibModule module) throws ParseException
    {
        expect("IMPORTS");
        // Names collect until a FROM assigns all of them to that module: "a, b FROM X c FROM Y;"
        // maps a and b to X and c to Y. Names still pending at ";" with no FROM are dropped.
        List symbols = new ArrayList();
        while (!is(";"))
        {
            if (token == null)
                throw error("Missing ; after IMPORTS");
            if (is(","))
                next();
            else if (is("FROM"))
            {
                next();
                String from = identifier();
                for (int i = 0; i < symbols.size(); i++)
                    module.imports.put(symbols.get(i), from);
                symbols.clear();
            }
            else
                symbols.add(identifier());
        }
        next();
    }

    private void parseAssignment(MibModule module) throws ParseException
    {
        String name = identifier();
        // The token after the name chooses the form: MACRO, "::=" for a type, OBJECT IDENTIFIER,
        // OBJECT-TYPE, or any other macro or value.
        if (is("MACRO"))
        {
            // a macro definition: skip to its END
            while (!is("END"))
            {
                if (token == null)
                    throw error("Missing END of macro " + name);
                next();
            }
            next();
            return;
        }
        if (is("::="))
        {
            next();
            parseTypeAssignment(module, name);
            return;
        }
        if (is("OBJECT"))
        {
            next();
            expect("IDENTIFIER");
            expect("::=");
            addNode(module, name, "OBJECT IDENTIFIER", null);
            return;
        }
        if (is("OBJECT-TYPE"))
        {
            next();
            parseObjectType(module, name);
            return;
        }
        // Any other macro or value assignment: skip its clauses up to ::=
        String macro = token;
        while (!is("::="))
        {
            if (token == null)
                throw error("Expected ::= for " + name);
            // Braced clauses such as OBJECTS { a, b } are skipped whole, so their contents are
            // never looked at.
            if (is("{"))
                skipGroup("{", "}");
            else
                next();
        }
        next();
        // A braced value is an OID and becomes a node. Anything else is taken as a single token
        // and dropped: for "x INTEGER ::= 5", INTEGER is remembered here and the 5 is skipped.
        if (is("{"))
            addNode(module, name, macro, null);
        else
            next(); // a number, as for an SNMPv1 TRAP-TYPE
    }

    private void parseTypeAssignment(MibModule module, String name) throws ParseException
    {
        // Clauses ahead of SYNTAX, such as DISPLAY-HINT, STATUS and DESCRIPTION, are skipped, and
        // only the syntax is stored under the convention's name, just as for a plain "Name ::=
        // Type".
        if (is("TEXTUAL-CONVENTION"))
        {
            next();
            while (!is("SYNTAX"))
            {
                if (token == null)
                    throw error("Missing SYNTAX in " + name);
                next();
            }
            next();
        }
        module.types.put(name, parseType());
    }

    /** Reads a syntax; the result's name is the syntax as written, without constraints. */
    private MibType parseType() throws ParseException
    {
        // A tag such as [APPLICATION 4] IMPLICIT is dropped, and only the syntax after it is
        // named.
        if (is("["))
        {
            skipGroup("[", "]");
            if (is("IMPLICIT") || is("EXPLICIT"))
                next();
        }
        MibType type;
        if (is("OCTET"))
        {
            next();
            expect("STRING");
            type = new MibType("OCTET STRING");
        }
        else if (is("OBJECT"))
        {
            next();
            expect("IDENTIFIER");
            type = new MibType("OBJECT IDENTIFIER");
        }
        else if (is("SEQUENCE"))
        {
            next();
            // SEQUENCE OF returns at once with no named numbers or constraints; elementType keeps
            // the entry type's name.
            if (is("OF"))
            {
                next();
                String element = identifier();
                type = new MibType("SEQUENCE OF " + element);
                type.elementType = element;
                return type;
            }
            // SEQUENCE and CHOICE bodies are skipped, so these types carry only the keyword as
            // their name.
            skipGroup("{", "}");
            return new MibType("SEQUENCE");
        }
        else if (is("CHOICE"))
        {
            next();
            skipGroup("{", "}");
            return new MibType("CHOICE");
        }
        else
            type = new MibType(identifier());
        // Only one of the two can follow: "INTEGER { up(1), down(2) }" fills enumerations, while
        // "OCTET STRING (SIZE (0..255))" keeps the name "OCTET STRING" with the constraint
        // dropped.
        if (is("{"))
            parseNamedNumbers(type);
        else if (is("("))
            skipGroup("(", ")");
        return type;
    }

    private void parseNamedNumbers(MibType type) throws ParseException
    {
        expect("{");
        while (!is("}"))
        {
            if (is(","))
            {
                next();
                continue;
            }
            String label = identifier();
            expect("(");
            // Example: "{ other(-1), up(1) }" gives other to -1 and up to 1, in declared order
            // because enumerations is a LinkedHashMap; a repeated label keeps its later number.
            String number = token;
            next();
            expect(")");
            try
            {
                type.enumerations.put(label, Integer.valueOf(number));
            }
            catch (NumberFormatException e)
            {
                throw error("Bad number " + number + " for " + label);
            }
        }
        next();
    }

    private void parseObjectType(MibModule module, String name) throws ParseException
    {
        // The object starts with kind "OBJECT-TYPE", and each clause below fills one field, in
        // whatever order the clauses appear.
        MibObject obj = new MibObject(name, module.getName(), "OBJECT-TYPE");
        while (!is("::="))
        {
            if (token == null)
                throw error("Missing ::= for " + name);
            String clause = identifier();
            if (clause.equals("SYNTAX"))
                obj.type = parseType();
            else if (clause.equals("ACCESS") || clause.equals("MAX-ACCESS"))
            {
                String access = identifier();
                obj.access = MibAccess.valueOf(access);
                // A negative result from MibAccess.valueOf marks an access name it does not know.
                if (obj.access < 0)
                    throw error("Unknown access " + access + " for " + name);
            }
            else if (clause.equals("STATUS"))
                obj.status = identifier();
            else if (clause.equals("DESCRIPTION"))
                obj.description = string();
            else if (clause.equals("UNITS") || clause.equals("REFERENCE"))
                string();
            else if (clause.equals("INDEX"))
            {
                expect("{");
                while (!is("}"))
                {
                    // IMPLIED is skipped, so indexList holds only the index names, in their
                    // written order.
                    if (is(",") || is("IMPLIED"))
                        next();
                    else
                        obj.indexList.add(identifier());
                }
                next();
            }
            else if (clause.equals("AUGMENTS"))
            {
                expect("{");
                obj.augments = identifier();
                expect("}");
            }
            else if (clause.equals("DEFVAL"))
                skipGroup("{", "}");
            else
                throw error("Unknown clause " + clause + " in " + name);
        }
        next();
        // SYNTAX is the only required clause; ACCESS, STATUS and DESCRIPTION may be missing.
        if (obj.type == null)
            throw error("Missing SYNTAX for " + name);
        // The value right after ::= must be braced, and the object is stored only after the whole
        // definition has parsed.
        obj.value = new MibObjectIdentifierValue(name, module.getName(), parseOidValue());
        module.objects.put(name, obj);
    }

    private void addNode(MibModule module, String name, String macro, MibType type) throws ParseException
    {
        MibObject obj = new MibObject(name, module.getName(), macro);
        // OID-only nodes get a MibType named after their macro, with base type NONE set
        // explicitly, whereas types from parseType keep typeEnum at -1.
        obj.type = new MibType(macro);
        obj.type.typeEnum = MibType.NONE;
        obj.value = new MibObjectIdentifierValue(name, module.getName(), parseOidValue());
        module.objects.put(name, obj);
    }

    /** Reads "{ parent 4 }" or "{ iso org(3) 6 }" into its parts. */
    private List parseOidValue() throws ParseException
    {
        // Example: "{ iso org(3) 6 }" gives the parts "iso", "org(3)" and "6"; they stay text
        // here, and the oid field is left unset.
        expect("{");
        List parts = new ArrayList();
        while (!is("}"))
        {
            if (token == null || tokenIsString)
                throw error("Bad OID value");
            String part = token;
            next();
            if (is("("))
            {
                next();
                // The token inside the parentheses is copied as written, with no check that it is
                // a number.
                part = part + "(" + token + ")";
                next();
                expect(")");
            }
            parts.add(part);
        }
        next();
        // "{ }" is rejected only after its closing brace is consumed, so the error reports the
        // token that follows it.
        if (parts.isEmpty())
            throw error("Empty OID value");
        return parts;
    }
}
