// Stand-in for an SAP application server, which cannot run here: a plain in-memory system that
// JCo destinations reach by host and system number. It checks the logon data, holds dictionary
// tables with their rows, and runs RFC_READ_TABLE and RFC_GET_SAP_SYSTEM_PARAMETERS over them,
// besides any function module added to it.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class InMemorySAPSystem {

    private static final Map<String, InMemorySAPSystem> SYSTEMS = new HashMap<String, InMemorySAPSystem>();

    private final String client;
    private final String user;
    private final String password;
    private final Map<String, JCoFunctionTemplate> functions = new HashMap<String, JCoFunctionTemplate>();

    private final Map<String, Table> tables = new HashMap<String, Table>();
    private String dateFormat = "1";

    /** A dictionary table: field names, types, lengths and texts, and rows of values. */
    private static final class Table {
        final Map<String, String[]> fields = new LinkedHashMap<String, String[]>();
        final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    }

    private InMemorySAPSystem(String client, String user, String password) {
        this.client = client;
        this.user = user;
        this.password = password;
        addFunction(new JCoFunctionTemplate("RFC_READ_TABLE",
                new JCoListMetaData("IMPORT").add("QUERY_TABLE", JCoMetaData.TYPE_CHAR, 30)
                        .add("DELIMITER", JCoMetaData.TYPE_CHAR, 1).add("NO_DATA", JCoMetaData.TYPE_CHAR, 1)
                        .add("ROWSKIPS", JCoMetaData.TYPE_INT, 4).add("ROWCOUNT", JCoMetaData.TYPE_INT, 4)
                        ,
                null,
                new JCoListMetaData("TABLES")
                        .add("OPTIONS", JCoMetaData.TYPE_TABLE, 72, 0, "Selection options",
                                record("RFC_DB_OPT", "TEXT:72"))
                        .add("FIELDS", JCoMetaData.TYPE_TABLE, 103, 0, "Fields",
                                record("RFC_DB_FLD", "FIELDNAME:30", "OFFSET:6", "LENGTH:6", "TYPE:1", "FIELDTEXT:60"))
                        .add("DATA", JCoMetaData.TYPE_TABLE, 512, 0, "Data", record("TAB512", "WA:512"))
                        ,
                this::readTable));
        addFunction(new JCoFunctionTemplate("RFC_GET_SAP_SYSTEM_PARAMETERS", null,
                new JCoListMetaData("EXPORT").add("DATE_FORMAT", JCoMetaData.TYPE_CHAR, 1)
                        .add("DECIMAL_SIGN", JCoMetaData.TYPE_CHAR, 1).add("LANGUAGE", JCoMetaData.TYPE_CHAR, 1)
                        .add("SAP_SYSTEM_RELEASE", JCoMetaData.TYPE_CHAR, 4),
                null, f -> {
                    JCoParameterList e = f.getExportParameterList();
                    e.setValue("DATE_FORMAT", dateFormat);
                    // Decimal sign, language and release are fixed in this stub, whereas an SAP
                    // system returns those of the user's settings, the logon and its own
                    // installation.
                    e.setValue("DECIMAL_SIGN", ".");
                    e.setValue("LANGUAGE", "E");
                    e.setValue("SAP_SYSTEM_RELEASE", getRelease());
                }));
    }

    private static JCoRecordMetaData record(String name, String... fields) {
        JCoRecordMetaData md = new JCoRecordMetaData(name);
        for (String f : fields) {
            String[] p = f.split(":");
            md.add(p[0], JCoMetaData.TYPE_CHAR, Integer.parseInt(p[1]));
        }
        return md;
    }

    /** Defines a table; each field is given as NAME:TYPE:LENGTH:TEXT, for example TABNAME:C:30:Table name. */
    public synchronized void defineTable(String name, String... fields) {
        Table t = new Table();
        for (String f : fields) {
            String[] p = f.split(":", 4);
            t.fields.put(p[0], p);
        }
        tables.put(name, t);
    }

    /** Adds a row to a table, its values in the order the fields were defined. */
    public synchronized void addRow(String table, String... values) {
        Table t = tables.get(table);
        Map<String, String> row = new HashMap<String, String>();
        int i = 0;
        for (String f : t.fields.keySet()) {
            row.put(f, i < values.length ? values[i] : "");
            i++;
        }
        t.rows.add(row);
    }

    public synchronized void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * RFC_READ_TABLE: the rows of QUERY_TABLE that match the WHERE clause in OPTIONS, each as one
     * fixed-width DATA line of the FIELDS asked for (all fields when none are), the FIELDS table
     * giving each field's offset, length, type and text.
     */
    private synchronized void readTable(JCoFunction f) throws JCoException {
        JCoParameterList in = f.getImportParameterList();
        JCoParameterList tp = f.getTableParameterList();
        String name = in.getString("QUERY_TABLE").trim();
        Table t = tables.get(name);
        if (t == null) {
            throw new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, "TABLE_NOT_AVAILABLE", "TABLE_NOT_AVAILABLE");
        }
        String delimiter = in.getString("DELIMITER");
        JCoTable fields = tp.getTable("FIELDS");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            names.add(fields.getString("FIELDNAME").trim());
        }
        if (names.isEmpty()) {
            names.addAll(t.fields.keySet());
        }
        fields.deleteAllRows();
        int offset = 0;
        for (String n : names) {
            String[] def = t.fields.get(n);
            if (def == null) {
                throw new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, "FIELD_NOT_VALID", "FIELD_NOT_VALID");
            }
            fields.appendRow();
            fields.setValue("FIELDNAME", n);
            fields.setValue("OFFSET", String.valueOf(offset));
            fields.setValue("LENGTH", def[2]);
            fields.setValue("TYPE", def[1]);
            fields.setValue("FIELDTEXT", def.length > 3 ? def[3] : n);
            offset += Integer.parseInt(def[2]) + delimiter.length();
        }
        if ("X".equals(in.getString("NO_DATA"))) {
            return;
        }
        StringBuilder where = new StringBuilder();
        JCoTable options = tp.getTable("OPTIONS");
        for (int i = 0; i < options.getNumRows(); i++) {
            options.setRow(i);
            where.append(options.getString("TEXT"));
        }
        Predicate<Map<String, String>> test = where.toString().trim().isEmpty() ? r -> true
                : new WhereClause(where.toString(), t.fields.keySet()).parse();
        int skip = in.getInt("ROWSKIPS");
        int count = in.getInt("ROWCOUNT");
        JCoTable data = tp.getTable("DATA");
        // The width of a DATA line is never checked here, whereas RFC_READ_TABLE on SAP raises
        // DATA_BUFFER_EXCEEDED when the fields asked for do not fit the 512 characters of WA.
        for (Map<String, String> row : t.rows) {
            if (!test.test(row) || skip-- > 0) {
                continue;
            }
            if (count > 0 && data.getNumRows() >= count) {
                break;
            }
            StringBuilder wa = new StringBuilder();
            for (String n : names) {
                int len = Integer.parseInt(t.fields.get(n)[2]);
                String v = row.get(n);
                wa.append(String.format("%-" + len + "." + len + "s", v)).append(delimiter);
            }
            data.appendRow();
            data.setValue("WA", wa.substring(0, wa.length() - delimiter.length()));
        }
    }

    /** An Open SQL WHERE clause over the fields of a row, as RFC_READ_TABLE takes it in OPTIONS. */
    private static final class WhereClause {
        private final List<String> tokens = new ArrayList<String>();
        private final java.util.Set<String> fieldNames;
        private int pos = 0;

        WhereClause(String text, java.util.Set<String> fieldNames) throws JCoException {
            this.fieldNames = fieldNames;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\s*('(?:[^']|'')*'|<>|<=|>=|[=<>(),]|[^\\s'=<>(),]+)").matcher(text);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!text.substring(end).trim().isEmpty()) {
                throw invalid();
            }
        }

        private JCoException invalid() {
            return new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, "OPTION_NOT_VALID", "OPTION_NOT_VALID");
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private String literal() throws JCoException {
            String t = peek();
            if (!t.startsWith("'")) {
                throw invalid();
            }
            pos++;
            return t.substring(1, t.length() - 1).replace("''", "'");
        }

        Predicate<Map<String, String>> parse() throws JCoException {
            Predicate<Map<String, String>> p = or();
            if (pos != tokens.size()) {
                throw invalid();
            }
            return p;
        }

        private Predicate<Map<String, String>> or() throws JCoException {
            Predicate<Map<String, String>> p = and();
            while (accept("OR")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Map<String, String>> and() throws JCoException {
            Predicate<Map<String, String>> p = not();
            while (accept("AND")) {
                p = p.and(not());
            }
            return p;
        }

        private Predicate<Map<String, String>> not() throws JCoException {
            if (accept("NOT")) {
                return not().negate();
            }
            if (accept("(")) {
                Predicate<Map<String, String>> p = or();
                if (!accept(")")) {
                    throw invalid();
                }
                return p;
            }
            return condition();
        }

        private static int compare(String a, String b) {
            try {
                // Two operands that both parse as numbers are compared as numbers whatever the
                // field's type, so '10' sorts above '9' even on a character field, where an SAP
                // database compares the characters and puts '10' first.
                return new java.math.BigDecimal(a.trim()).compareTo(new java.math.BigDecimal(b.trim()));
            } catch (NumberFormatException e) {
                return a.trim().compareTo(b.trim());
            }
        }

        private Predicate<Map<String, String>> condition() throws JCoException {
            final String field = peek();
            if (!fieldNames.contains(field)) {
                throw invalid();
            }
            pos++;
            boolean negate = accept("NOT");
            Predicate<Map<String, String>> p;
            if (accept("LIKE")) {
                String pattern = literal();
                String escape = accept("ESCAPE") ? literal() : null;
                StringBuilder re = new StringBuilder();
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    if (escape != null && escape.length() == 1 && c == escape.charAt(0) && i + 1 < pattern.length()) {
                        re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
                    } else {
                        re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
                    }
                }
                final String regex = re.toString();
                p = r -> r.get(field).trim().matches(regex);
            } else if (accept("IN")) {
                if (!accept("(")) {
                    throw invalid();
                }
                final List<String> values = new ArrayList<String>();
                do {
                    values.add(literal());
                } while (accept(","));
                if (!accept(")")) {
                    throw invalid();
                }
                p = r -> values.stream().anyMatch(v -> compare(r.get(field), v) == 0);
            } else if (accept("BETWEEN")) {
                final String low = literal();
                if (!accept("AND")) {
                    throw invalid();
                }
                final String high = literal();
                p = r -> compare(r.get(field), low) >= 0 && compare(r.get(field), high) <= 0;
            } else {
                final String op = peek().toUpperCase();
                pos++;
                final String value = literal();
                switch (op) {
                case "=": case "EQ": p = r -> compare(r.get(field), value) == 0; break;
                case "<>": case "NE": p = r -> compare(r.get(field), value) != 0; break;
                case "<": case "LT": p = r -> compare(r.get(field), value) < 0; break;
                case ">": case "GT": p = r -> compare(r.get(field), value) > 0; break;
                case "<=": case "LE": p = r -> compare(r.get(field), value) <= 0; break;
                case ">=": case "GE": p = r -> compare(r.get(field), value) >= 0; break;
                default: throw invalid();
                }
            }
            return negate ? p.negate() : p;
        }
    }

    /** Starts a system at host and system number that accepts one client, user and password. */
    public static synchronized InMemorySAPSystem start(String host, String sysnr, String client, String user,
            String password) {
        InMemorySAPSystem system = new InMemorySAPSystem(client, user, password);
        SYSTEMS.put(host + "/" + sysnr, system);
        return system;
    }

    public static synchronized void stop(String host, String sysnr) {
        SYSTEMS.remove(host + "/" + sysnr);
    }

    static synchronized InMemorySAPSystem lookup(String host, String sysnr) {
        return SYSTEMS.get(host + "/" + sysnr);
    }

    void logon(String client, String user, String password) throws JCoException {
        if (!Objects.equals(this.client, client) || !Objects.equals(this.user, user)
                || !Objects.equals(this.password, password)) {
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
                    "Name or password is incorrect (repeat logon)");
        }
    }

    String getRelease() {
        return "750";
    }

    public synchronized void addFunction(JCoFunctionTemplate template) {
        functions.put(template.getName(), template);
    }

    synchronized JCoFunctionTemplate getFunctionTemplate(String name) {
        return functions.get(name);
    }
}
