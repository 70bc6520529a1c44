/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a server's outline from a text file, one statement a line ('#' starts a comment, a
 * token with blanks is written in double quotes):
 * <pre>
 * user NAME PASSWORD
 * variable NAME VALUE              (server, application or cube level, wherever it stands)
 * application NAME
 * cube NAME
 * dimension NAME [accounts|time|attribute]
 * generation NUMBER NAME
 * member NAME PARENT [+|-|*|/|~]
 * alias MEMBER TABLE ALIAS
 * cell VALUE MEMBER...             (one level-0 member per dimension, in dimension order)
 * </pre>
 */
final class StandInOutlineReader {
    private StandInOutlineReader() {
    }

    static StandInServer read(StandInServer server, Path file) throws EssException {
        StandInApplication app = null;
        StandInCube cube = null;
        StandInDimension dimension = null;
        int lineNumber = 0;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                lineNumber++;
                List<String> t = tokens(line);
                if (t.isEmpty()) {
                    continue;
                }
                switch (t.get(0).toLowerCase()) {
                    case "user":
                        server.user(t.get(1), t.get(2));
                        break;
                    case "variable":
                        if (cube != null) {
                            cube.variable(t.get(1), t.get(2));
                        } else if (app != null) {
                            app.variable(t.get(1), t.get(2));
                        } else {
                            server.variable(t.get(1), t.get(2));
                        }
                        break;
                    case "application":
                        app = server.application(t.get(1));
                        cube = null;
                        dimension = null;
                        break;
                    case "cube":
                        cube = app.cube(t.get(1));
                        dimension = null;
                        break;
                    case "dimension":
                        dimension = cube.dimension(t.get(1), t.size() > 2 ? tag(t.get(2)) : StandInDimension.NONE);
                        break;
                    case "generation":
                        dimension.generationName(Integer.parseInt(t.get(1)), t.get(2));
                        break;
                    case "member":
                        StandInMember member = dimension.member(t.get(1), t.get(2));
                        if (t.size() > 3) {
                            member.consolidation(operator(t.get(3)));
                        }
                        break;
                    case "alias":
                        cube.memberOrFail(t.get(1)).alias(t.get(2), t.get(3));
                        break;
                    case "cell":
                        cube.cell(Double.parseDouble(t.get(1)), t.subList(2, t.size()).toArray(new String[0]));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown statement " + t.get(0));
                }
            }
        } catch (IOException | RuntimeException e) {
            StandInServer.remove(server.getName());
            throw new EssException(0, -1, file + ":" + lineNumber + ": " + e);
        }
        return server;
    }

    private static int tag(String name) {
        switch (name.toLowerCase()) {
            case "accounts": return StandInDimension.ACCOUNTS;
            case "time": return StandInDimension.TIME;
            case "attribute": return StandInDimension.ATTRIBUTE;
            default: return StandInDimension.NONE;
        }
    }

    private static int operator(String op) {
        switch (op) {
            case "+": return StandInMember.ADD;
            case "-": return StandInMember.SUBTRACT;
            case "*": return StandInMember.MULTIPLY;
            case "/": return StandInMember.DIVIDE;
            case "~": return StandInMember.IGNORE;
            default: throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed quote");
                }
                out.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                out.add(line.substring(start, i));
            }
        }
        return out;
    }
}
