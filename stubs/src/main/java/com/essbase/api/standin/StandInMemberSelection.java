/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.metadata.EssGenOrLevel;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Member queries against the outline: the numbered query types (children, descendants, parent,
 * search, wildcard search) and the member-selection language (@MEMBER, @CHILDREN, @DESCENDANTS,
 * @SIBLINGS, @ALLANCESTORS, @GENMBRS and lists of member names).
 */
final class StandInMemberSelection implements IEssMemberSelection {
    private final StandInCube cube;
    private List<StandInMember> result = new ArrayList<>();
    private boolean closed;

    StandInMemberSelection(StandInCube cube) {
        this.cube = cube;
    }

    private void checkOpen() throws EssException {
        if (closed) {
            throw new EssException(0, -1, "Member selection is closed");
        }
    }

    @Override
    public void executeQuery(String member, int queryType, int option, String dimension, String input1,
            String input2) throws EssException {
        executeQuery(member, queryType, option, dimension, input1, input2, 0, Integer.MAX_VALUE);
    }

    @Override
    public void executeQuery(String member, int queryType, int option, String dimension, String input1,
            String input2, long from, long size) throws EssException {
        checkOpen();
        List<StandInMember> found = new ArrayList<>();
        switch (queryType) {
            case QUERY_TYPE_CHILDREN:
                found.addAll(cube.memberOrFail(member).children);
                break;
            case QUERY_TYPE_DESCENDANTS: {
                StandInMember m = cube.memberOrFail(member);
                m.collect(found, d -> d != m);
                break;
            }
            case QUERY_TYPE_PARENT: {
                StandInMember m = cube.memberOrFail(member);
                if (m.parent != null) {
                    found.add(m.parent);
                }
                break;
            }
            case QUERY_TYPE_SEARCH:
            case QUERY_TYPE_WILDSEARCH: {
                Pattern pattern = wildcard(input1);
                for (StandInDimension d : cube.dimensions.values()) {
                    if (dimension == null || dimension.isEmpty() || d.name.equalsIgnoreCase(dimension)) {
                        d.root.collect(found, m -> m.sharedFrom == null && matches(pattern, m));
                    }
                }
                break;
            }
            // Any other query type throws a syntax error in this stub, while the Essbase API also
            // serves further query types, such as ancestors and siblings.
            default:
                throw new EssException(0, StandInServer.ERR_SYNTAX, "Query type " + queryType
                        + " is not served by the stand-in");
        }
        result = page(found, from, size);
    }

    private static Pattern wildcard(String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    private static boolean matches(Pattern pattern, StandInMember m) {
        if (pattern.matcher(m.name).matches()) {
            return true;
        }
        for (String alias : m.aliases.values()) {
            if (pattern.matcher(alias).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<StandInMember> page(List<StandInMember> found, long from, long size) {
        int start = (int) Math.min(Math.max(from, 0), found.size());
        long end = size < 0 ? found.size() : Math.min(found.size(), start + size);
        return new ArrayList<>(found.subList(start, (int) end));
    }

    @Override
    public void executeQuery(String fieldSelection, String memberSelection) throws EssException {
        // The field selection is ignored in this stub and only the member list is parsed, whereas
        // Essbase uses the field selection to choose which member properties the query returns.
        executeQuery(fieldSelection, memberSelection, Integer.MAX_VALUE);
    }

    @Override
    public void executeQuery(String fieldSelection, String memberSelection, long size) throws EssException {
        checkOpen();
        Set<StandInMember> found = new LinkedHashSet<>();
        new Parser(memberSelection).list(found);
        result = page(new ArrayList<>(found), 0, size);
    }

    @Override
    public IEssIterator getMembers() throws EssException {
        checkOpen();
        return new StandInIterator(result);
    }

    @Override
    public IEssIterator getDimensionGenerations(String dimension) throws EssException {
        checkOpen();
        StandInDimension d = null;
        for (StandInDimension each : cube.dimensions.values()) {
            if (each.name.equalsIgnoreCase(dimension)) {
                d = each;
            }
        }
        if (d == null) {
            throw StandInServer.notFound("Dimension " + dimension);
        }
        List<EssGenOrLevel> generations = new ArrayList<>();
        for (int g = 1; g <= d.depth(); g++) {
            String given = d.generationNames.get(g);
            generations.add(new EssGenOrLevel(given != null ? given : "Gen" + g + "," + d.name, given));
        }
        return new StandInIterator(generations);
    }

    @Override
    public boolean isNonUniqueMemberNameEnabled() {
        return cube.duplicateMemberNames;
    }

    @Override
    public void close() {
        closed = true;
        result = new ArrayList<>();
    }

    /** Reads a member-selection string: a comma-separated list of names and @functions. */
    private final class Parser {
        private final String text;
        private int pos;

        Parser(String text) throws EssException {
            if (text == null) {
                throw syntax();
            }
            this.text = text;
        }

        private EssException syntax() {
            return new EssException(0, StandInServer.ERR_SYNTAX, "Syntax error in member selection: " + text);
        }

        private void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean at(char c) {
            skipBlanks();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void list(Set<StandInMember> out) throws EssException {
            do {
                item(out);
            } while (at(','));
            skipBlanks();
            if (pos != text.length()) {
                throw syntax();
            }
        }

        private String word() throws EssException {
            skipBlanks();
            if (at('"')) {
                int end = text.indexOf('"', pos);
                if (end < 0) {
                    throw syntax();
                }
                String w = text.substring(pos, end);
                pos = end + 1;
                return w;
            }
            int start = pos;
            while (pos < text.length() && ",()\"".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String w = text.substring(start, pos).trim();
            if (w.isEmpty()) {
                throw syntax();
            }
            return w;
        }

        private void item(Set<StandInMember> out) throws EssException {
            if (!at('@')) {
                out.add(cube.memberOrFail(word()));
                return;
            }
            String function = word().toUpperCase();
            if (!at('(')) {
                throw syntax();
            }
            List<String> args = new ArrayList<>();
            if (!at(')')) {
                do {
                    args.add(word());
                } while (at(','));
                if (!at(')')) {
                    throw syntax();
                }
            }
            if (args.isEmpty()) {
                throw syntax();
            }
            StandInMember m;
            switch (function) {
                case "MEMBER":
                    out.add(cube.memberOrFail(args.get(0)));
                    break;
                case "CHILDREN":
                    out.addAll(cube.memberOrFail(args.get(0)).children);
                    break;
                case "DESCENDANTS":
                    m = cube.memberOrFail(args.get(0));
                    List<StandInMember> d = new ArrayList<>();
                    StandInMember top = m;
                    m.collect(d, x -> x != top);
                    out.addAll(d);
                    break;
                case "SIBLINGS":
                    m = cube.memberOrFail(args.get(0));
                    if (m.parent != null) {
                        for (StandInMember s : m.parent.children) {
                            if (s != m) {
                                out.add(s);
                            }
                        }
                    }
                    break;
                case "ALLANCESTORS":
                    out.addAll(cube.memberOrFail(args.get(0)).ancestors());
                    break;
                case "GENMBRS":
                    out.addAll(generation(args));
                    break;
                // Any other @function is a syntax error in this stub, while Essbase's
                // member-selection language also has functions such as @IDESCENDANTS and @LEVMBRS.
                default:
                    throw syntax();
            }
        }

        private List<StandInMember> generation(List<String> args) throws EssException {
            if (args.size() != 2) {
                throw syntax();
            }
            StandInMember root = cube.memberOrFail(args.get(0));
            StandInDimension d = root.dimension;
            String g = args.get(1);
            int number = -1;
            try {
                number = Integer.parseInt(g.trim());
            } catch (NumberFormatException e) {
                for (var entry : d.generationNames.entrySet()) {
                    if (entry.getValue().equalsIgnoreCase(g)) {
                        number = entry.getKey();
                    }
                }
            }
            if (number < 1) {
                throw StandInServer.notFound("Generation " + g + " of " + d.name);
            }
            return d.generation(number);
        }
    }
}
