/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The MDX the stand-in runs: SELECT [NON EMPTY] set [DIMENSION PROPERTIES p, ...] ON
 * COLUMNS|ROWS|PAGES|AXIS(n), ... FROM [app].[cube] or [app.cube] [WHERE tuple]; a set is {...},
 * a tuple (m, ...), a member [a].[b], m.CHILDREN, m.MEMBERS, [dim].[generation name].MEMBERS,
 * [dim].GENERATIONS(n).MEMBERS, [dim].LEVELS(n).MEMBERS, DESCENDANTS(m[, distance[, flag]]) or
 * CROSSJOIN(set, set); NON EMPTY drops the tuples whose cells are all #Missing. Anything else
 * is reported as a syntax error, as the server does.
 */
final class StandInMdx {
    private final StandInCube cube;
    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    StandInMdx(StandInCube cube, String text) throws EssException {
        this.cube = cube;
        this.text = text;
        if (text == null) {
            throw syntax("no query");
        }
        tokenize();
    }

    private EssException syntax(String why) {
        return new EssException(0, StandInServer.ERR_SYNTAX, "Syntax error in MDX (" + why + "): " + text);
    }

    private void tokenize() throws EssException {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '[') {
                int end = text.indexOf(']', i);
                if (end < 0) {
                    throw syntax("unclosed [");
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    throw syntax("unclosed \"");
                }
                tokens.add("[" + text.substring(i + 1, end) + "]");
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_-".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean at(String token) {
        if (peek().equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws EssException {
        if (!at(token)) {
            throw syntax("expected " + token + " at " + peek());
        }
    }

    private static boolean bracketed(String token) {
        return token.startsWith("[");
    }

    private static String unbracket(String token) {
        return bracketed(token) ? token.substring(1, token.length() - 1) : token;
    }

    private int number() throws EssException {
        try {
            return Integer.parseInt(tokens.get(pos++));
        } catch (RuntimeException e) {
            throw syntax("number expected");
        }
    }

    IEssMdDataSet run() throws EssException {
        expect("SELECT");
        Map<Integer, Axis> axes = new HashMap<>();
        do {
            boolean nonEmpty = at("NON") && at("EMPTY");
            List<List<StandInMember>> set = set();
            List<String> properties = new ArrayList<>();
            if (at("DIMENSION") || peek().equalsIgnoreCase("PROPERTIES")) {
                expect("PROPERTIES");
                do {
                    StringBuilder name = new StringBuilder(unbracket(tokens.get(pos++)));
                    // A qualified name such as [Product].[MEMBER_ALIAS] keeps only its last part
                    // here, so every member of every dimension on the axis offers the property. In
                    // MDX, a qualified dimension property belongs only to the members of the
                    // dimension it names.
                    while (at(".")) {
                        name.setLength(0);
                        name.append(unbracket(tokens.get(pos++)));
                    }
                    properties.add(name.toString());
                } while (at(","));
            }
            expect("ON");
            int axis;
            if (at("COLUMNS")) {
                axis = 0;
            } else if (at("ROWS")) {
                axis = 1;
            } else if (at("PAGES")) {
                axis = 2;
            } else if (at("AXIS")) {
                expect("(");
                axis = number();
                expect(")");
            } else {
                axis = number();
            }
            if (axes.containsKey(axis)) {
                throw syntax("axis " + axis + " given twice");
            }
            axes.put(axis, new Axis(set, properties, false, nonEmpty));
        } while (at(","));
        expect("FROM");
        List<String> cubePath = path();
        String cubeName = cubePath.size() == 1 && cubePath.get(0).contains(".")
                ? cubePath.get(0).substring(cubePath.get(0).indexOf('.') + 1) : cubePath.get(cubePath.size() - 1);
        if (!cubeName.equalsIgnoreCase(cube.getName())) {
            throw StandInServer.notFound("Cube " + cubeName);
        }
        Axis slicer = null;
        if (at("WHERE")) {
            List<List<StandInMember>> where = set();
            slicer = new Axis(where, List.of(), true, false);
        }
        if (pos != tokens.size()) {
            throw syntax("unexpected " + peek());
        }
        List<Axis> ordered = new ArrayList<>();
        boolean nonEmpty = false;
        for (int a = 0; a < axes.size(); a++) {
            if (!axes.containsKey(a)) {
                throw syntax("axis " + a + " missing");
            }
            ordered.add(axes.get(a));
            nonEmpty |= axes.get(a).nonEmpty;
        }
        DataSet full = new DataSet(ordered, slicer);
        return nonEmpty ? full.withoutEmptyTuples(ordered, slicer) : full;
    }

    private List<String> path() throws EssException {
        List<String> parts = new ArrayList<>();
        parts.add(unbracket(tokens.get(pos++)));
        while (peek().equals(".") && pos + 1 < tokens.size() && bracketed(tokens.get(pos + 1))) {
            pos++;
            parts.add(unbracket(tokens.get(pos++)));
        }
        return parts;
    }

    private List<List<StandInMember>> set() throws EssException {
        List<List<StandInMember>> out = new ArrayList<>();
        if (at("{")) {
            if (!at("}")) {
                do {
                    out.addAll(set());
                } while (at(","));
                expect("}");
            }
            return out;
        }
        if (at("(")) {
            List<StandInMember> tuple = new ArrayList<>();
            do {
                for (List<StandInMember> t : set()) {
                    tuple.addAll(t);
                }
            } while (at(","));
            expect(")");
            out.add(tuple);
            return out;
        }
        if (at("CROSSJOIN")) {
            expect("(");
            List<List<StandInMember>> left = set();
            expect(",");
            List<List<StandInMember>> right = set();
            expect(")");
            for (List<StandInMember> l : left) {
                for (List<StandInMember> r : right) {
                    List<StandInMember> t = new ArrayList<>(l);
                    t.addAll(r);
                    out.add(t);
                }
            }
            return out;
        }
        if (at("DESCENDANTS")) {
            expect("(");
            StandInMember m = single(set());
            Integer distance = null;
            String flag = "SELF";
            if (at(",")) {
                distance = number();
                if (at(",")) {
                    flag = tokens.get(pos++).toUpperCase(Locale.ROOT);
                }
            } else {
                flag = "SELF_AND_AFTER";
                distance = 0;
            }
            expect(")");
            for (StandInMember d : descendants(m, distance, flag)) {
                out.add(List.of(d));
            }
            return out;
        }
        return members(path());
    }

    private StandInMember single(List<List<StandInMember>> set) throws EssException {
        if (set.size() != 1 || set.get(0).size() != 1) {
            throw syntax("one member expected");
        }
        return set.get(0).get(0);
    }

    private static List<StandInMember> descendants(StandInMember m, int distance, String flag) throws EssException {
        int base = m.getGenerationNumber();
        List<StandInMember> all = new ArrayList<>();
        m.collect(all, x -> true);
        List<StandInMember> out = new ArrayList<>();
        for (StandInMember d : all) {
            int rel = d.getGenerationNumber() - base;
            boolean keep;
            switch (flag) {
                case "SELF": keep = rel == distance; break;
                case "AFTER": keep = rel > distance; break;
                case "BEFORE": keep = rel < distance; break;
                case "SELF_AND_AFTER": keep = rel >= distance; break;
                case "SELF_AND_BEFORE": keep = rel <= distance; break;
                case "SELF_BEFORE_AFTER": keep = true; break;
                case "LEAVES": keep = rel <= distance && d.children.isEmpty() || rel == distance; break;
                default: throw new EssException(0, StandInServer.ERR_SYNTAX, "Unknown DESCENDANTS flag " + flag);
            }
            if (keep) {
                out.add(d);
            }
        }
        return out;
    }

    /** A member path with its functions: .CHILDREN, .MEMBERS, .GENERATIONS(n)/.LEVELS(n).MEMBERS. */
    private List<List<StandInMember>> members(List<String> path) throws EssException {
        List<StandInMember> found = new ArrayList<>();
        StandInMember member = cube.findMember(path.get(path.size() - 1));
        StandInDimension dimension = member != null ? member.dimension : null;
        if (member == null && path.size() > 1) {
            // [dim].[generation name]
            StandInMember root = cube.memberOrFail(path.get(0));
            dimension = root.dimension;
            int generation = -1;
            for (var e : dimension.generationNames.entrySet()) {
                if (e.getValue().equalsIgnoreCase(path.get(path.size() - 1))) {
                    generation = e.getKey();
                }
            }
            if (generation < 0) {
                throw StandInServer.notFound("Member " + String.join(".", path));
            }
            expect(".");
            expect("MEMBERS");
            found.addAll(dimension.generation(generation));
        } else if (member == null) {
            throw StandInServer.notFound("Member " + path.get(0));
        } else if (peek().equals(".")) {
            pos++;
            if (at("CHILDREN")) {
                found.addAll(member.children);
            } else if (at("MEMBERS")) {
                member.dimension.root.collect(found, x -> true);
            } else if (at("GENERATIONS") || at("LEVELS")) {
                boolean generations = tokens.get(pos - 1).equalsIgnoreCase("GENERATIONS");
                expect("(");
                int n = number();
                expect(")");
                expect(".");
                expect("MEMBERS");
                if (generations) {
                    found.addAll(dimension.generation(n));
                } else {
                    dimension.root.collect(found, x -> x.getLevelNumber() == n);
                }
            } else {
                throw syntax("unknown function " + peek());
            }
        } else {
            found.add(member);
        }
        List<List<StandInMember>> out = new ArrayList<>();
        for (StandInMember m : found) {
            out.add(List.of(m));
        }
        return out;
    }

    /** One axis of the result: its tuples and the properties asked for its members. */
    private final class Axis implements IEssMdAxis {
        final List<List<StandInMember>> tuples;
        final List<String> properties;
        final boolean slicer;
        final boolean nonEmpty;

        Axis(List<List<StandInMember>> tuples, List<String> properties, boolean slicer, boolean nonEmpty) {
            this.tuples = tuples;
            this.properties = properties;
            this.slicer = slicer;
            this.nonEmpty = nonEmpty;
        }

        void checkShape() throws EssException {
            for (List<StandInMember> tuple : tuples) {
                if (tuple.size() != tuples.get(0).size()) {
                    throw syntax("tuples of different size on one axis");
                }
                LinkedHashSet<StandInDimension> dims = new LinkedHashSet<>();
                for (int i = 0; i < tuple.size(); i++) {
                    if (!dims.add(tuple.get(i).dimension) || tuple.get(i).dimension != tuples.get(0).get(i).dimension) {
                        throw syntax("tuple dimensions differ");
                    }
                }
            }
        }

        @Override
        public IEssMdMember[] getAllDimensions() {
            if (tuples.isEmpty()) {
                return new IEssMdMember[0];
            }
            List<StandInMember> first = tuples.get(0);
            IEssMdMember[] out = new IEssMdMember[first.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = new MdMember(first.get(i).dimension.root, this);
            }
            return out;
        }

        @Override
        public IEssMdMember[] getAllTupleMembers(int tupleIndex) throws EssException {
            if (tupleIndex < 0 || tupleIndex >= tuples.size()) {
                throw new EssException(0, -1, "Tuple " + tupleIndex + " out of range");
            }
            List<StandInMember> tuple = tuples.get(tupleIndex);
            IEssMdMember[] out = new IEssMdMember[tuple.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = new MdMember(tuple.get(i), this);
            }
            return out;
        }

        @Override
        public int getTupleCount() {
            return tuples.size();
        }

        @Override
        public boolean isSlicerAxis() {
            return slicer;
        }
    }

    /** A member in a result, with the properties its axis asked for. */
    private static final class MdMember implements IEssMdMember {
        private final StandInMember member;
        private final Axis axis;

        MdMember(StandInMember member, Axis axis) {
            this.member = member;
            this.axis = axis;
        }

        @Override
        public String getName() {
            return member.name;
        }

        @Override
        public IEssMdMember getDimension() {
            return new MdMember(member.dimension.root, axis);
        }

        @Override
        public String[] getPropertyNames() {
            return axis.properties.toArray(new String[0]);
        }

        @Override
        public IEssValueAny getPropertyValueAny(int index) throws EssException {
            if (index < 0 || index >= axis.properties.size()) {
                throw new EssException(0, -1, "Property " + index + " out of range");
            }
            return getPropertyValueAny(axis.properties.get(index));
        }

        @Override
        public IEssValueAny getPropertyValueAny(String name) {
            String upper = name.toUpperCase(Locale.ROOT);
            switch (upper) {
                case "MEMBER_NAME":
                case "MEMBER_UNIQUE_NAME":
                    return StandInValue.of(member.name);
                case "MEMBER_ALIAS":
                    return StandInValue.of(member.aliases.getOrDefault("Default", member.name));
                case "ANCESTOR_NAMES": {
                    List<StandInMember> ancestors = member.ancestors();
                    if (ancestors.isEmpty()) {
                        return StandInValue.of(null);
                    }
                    StringBuilder b = new StringBuilder();
                    for (StandInMember a : ancestors) {
                        b.append(b.length() == 0 ? "" : ",").append('"').append(a.name).append('"');
                    }
                    return StandInValue.of(b.toString());
                }
                case "PARENT_UNIQUE_NAME":
                    return StandInValue.of(member.parent == null ? null : member.parent.name);
                case "COMMENTS":
                    return StandInValue.of(member.comment);
                case "LEVEL_NUMBER":
                    return StandInValue.of((long) member.getLevelNumber());
                case "GEN_NUMBER":
                    return StandInValue.of((long) member.getGenerationNumber());
                case "CHILDREN_CARDINALITY":
                    return StandInValue.of((long) member.children.size());
                default:
                    for (Map.Entry<String, String> alias : member.aliases.entrySet()) {
                        if (alias.getKey().equalsIgnoreCase(name)) {
                            return StandInValue.of(alias.getValue());
                        }
                    }
                    return StandInValue.of(null);
            }
        }

        @Override
        public IEssValueAny.EEssDataType getPropertyDataType(int index) throws EssException {
            return getPropertyValueAny(index).getDataType();
        }

        @Override
        public boolean isCalced() {
            return false;
        }

        @Override
        public boolean isDimension() {
            return member.parent == null;
        }
    }

    /** The cells of the non-slicer axes, axis 0 running fastest. */
    private final class DataSet implements IEssMdDataSet {
        private final IEssMdAxis[] axes;
        private final Double[] cells;

        DataSet(List<Axis> ordered, Axis slicer) throws EssException {
            List<Axis> all = new ArrayList<>();
            if (slicer != null) {
                all.add(slicer);
            }
            all.addAll(ordered);
            for (Axis a : all) {
                a.checkShape();
            }
            axes = all.toArray(new IEssMdAxis[0]);
            int count = 1;
            for (Axis a : ordered) {
                count *= a.tuples.size();
            }
            cells = new Double[ordered.isEmpty() ? 0 : count];
            int[] index = new int[ordered.size()];
            for (int ordinal = 0; ordinal < cells.length; ordinal++) {
                int rest = ordinal;
                Map<StandInDimension, StandInMember> point = new HashMap<>();
                if (slicer != null && !slicer.tuples.isEmpty()) {
                    for (StandInMember m : slicer.tuples.get(0)) {
                        point.put(m.dimension, m);
                    }
                }
                for (int a = 0; a < ordered.size(); a++) {
                    int n = ordered.get(a).tuples.size();
                    index[a] = rest % n;
                    rest /= n;
                    for (StandInMember m : ordered.get(a).tuples.get(index[a])) {
                        if (point.put(m.dimension, m) != null) {
                            throw syntax("dimension " + m.dimension.name + " on two axes");
                        }
                    }
                }
                cells[ordinal] = cube.value(point);
            }
        }

        /** Drops, on each NON EMPTY axis, the tuples whose cells are all #Missing. */
        DataSet withoutEmptyTuples(List<Axis> ordered, Axis slicer) throws EssException {
            List<boolean[]> kept = new ArrayList<>();
            for (Axis a : ordered) {
                kept.add(new boolean[a.tuples.size()]);
            }
            for (int ordinal = 0; ordinal < cells.length; ordinal++) {
                if (cells[ordinal] != null) {
                    int rest = ordinal;
                    for (int a = 0; a < ordered.size(); a++) {
                        int n = ordered.get(a).tuples.size();
                        kept.get(a)[rest % n] = true;
                        rest /= n;
                    }
                }
            }
            List<Axis> filtered = new ArrayList<>();
            for (int a = 0; a < ordered.size(); a++) {
                Axis axis = ordered.get(a);
                if (!axis.nonEmpty) {
                    filtered.add(axis);
                    continue;
                }
                List<List<StandInMember>> tuples = new ArrayList<>();
                for (int t = 0; t < axis.tuples.size(); t++) {
                    if (kept.get(a)[t]) {
                        tuples.add(axis.tuples.get(t));
                    }
                }
                filtered.add(new Axis(tuples, axis.properties, false, true));
            }
            return new DataSet(filtered, slicer);
        }

        @Override
        public IEssMdAxis[] getAllAxes() {
            return axes.clone();
        }

        @Override
        public int getCellCount() {
            return cells.length;
        }

        private void check(int ordinal) throws EssException {
            if (ordinal < 0 || ordinal >= cells.length) {
                throw new EssException(0, -1, "Cell " + ordinal + " out of range");
            }
        }

        @Override
        public double getCellValue(int ordinal) throws EssException {
            check(ordinal);
            return cells[ordinal] == null ? 0 : cells[ordinal];
        }

        @Override
        public boolean isMissingCell(int ordinal) throws EssException {
            check(ordinal);
            return cells[ordinal] == null;
        }

        @Override
        public boolean isNoAccessCell(int ordinal) throws EssException {
            check(ordinal);
            return false;
        }
    }
}
