package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V5 lists and a crosstab of the levels of two dimensions and a measure on DQServerCubeTest's cube (started the
 * same way, through DQServer under its parent, here with the query planning trace on): the planner nests the products
 * in each city.
 */
class DQServerCubeLevelsTest
{
    /**
     * Handed to DQServerCubeTest before its start, so the installation, database and logs live
     * under this class's folder.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        // start reads both fields, so they must be set before it runs; the settings turn the
        // planning trace on.
        DQServerCubeTest.dir = dir;
        DQServerCubeTest.settings = "<queryPlanning traceEnabled='true'/>";
        DQServerCubeTest.start();
    }

    @AfterAll
    static void stop()
    {
        DQServerCubeTest.stop();
    }

    /** The rows of edge 1 of the V5 list the query answers: each its columns' captions or values ("" for an empty cell). */
    static List<List<String>> rows(String query) throws Exception
    {
        return rows(query, "1");
    }

    /** The rows of the given edge (1 or 2) the query answers. */
    static List<List<String>> rows(String query, String edge) throws Exception
    {
        // The first answer only names the master dataset; its rows are fetched by a second request
        // in the same session.
        String answer = DQServerCubeTest.sendInSession(DocumentHelper.parseText(query).getRootElement());
        Matcher id = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(id.find(), answer);
        // Asks for up to 20 rows of edge 1 from row 1, and as many of the other edge when another
        // one is asked for.
        answer = DQServerCubeTest.sendInSession(DocumentHelper.parseText("<getPartialDataset littleEndian='false'><masterDataset"
                + " masterDatasetId='" + id.group(1) + "' includeContext='false' includeContextValues='false'><edge name='1' start='1'"
                + " size='20'/>" + (edge.equals("1") ? "" : "<edge name='" + edge + "' start='1' size='20'/>")
                + "</masterDataset><reExecute value='false'/></getPartialDataset>").getRootElement());
        // The slice runs from "<response><p " to the end of "</response>", whose 11 characters are
        // kept.
        int start = answer.indexOf("<response><p ");
        assertTrue(start >= 0, answer);
        // String cells refer to their text by index. The texts are declared in "t" elements of
        // rows, possibly an earlier row or another edge, so they are collected from every row
        // before rows are filtered by edge.
        Map<String, String> strings = new HashMap<>();
        List<List<String>> rows = new ArrayList<>();
        Element p = DocumentHelper.parseText(answer.substring(start, answer.indexOf("</response>", start) + 11)).getRootElement().element("p");
        for (Object e : p.elements("e"))
        for (Object r : ((Element) e).elements("r"))
        {
            for (Object text : ((Element) r).elements("t"))
            {
                strings.put(((Element) text).attributeValue("i"), ((Element) text).getText());
            }
            if (!edge.equals(((Element) e).attributeValue("n")))
            {
                continue;
            }
            List<String> row = new ArrayList<>();
            for (Object c : ((Element) r).elements("c"))
            {
                Element v = ((Element) c).element("v");
                // No "v" means an empty cell; an "s" attribute points at a collected string;
                // otherwise the text is the value itself.
                row.add(v == null ? "" : v.attributeValue("s") != null ? strings.get(v.attributeValue("s")) : v.getText());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Sums of the sales per city and product. Ottawa sold no jam, so its cell is empty. City
     * totals: Toronto 12, Ottawa 4, Paris 13. Product totals: Tea 12, Jam 17.
     */
    static final Map<String, String> SALES = Map.of("Toronto/Tea", "5.0", "Toronto/Jam", "7.0", "Ottawa/Tea", "4.0", "Ottawa/Jam", "",
            "Paris/Tea", "3.0", "Paris/Jam", "10.0");

    static final String PRODUCT = "<dataItem name=\"Product\"><expression>[shop].[Product].[Product].[Product]</expression></dataItem>";

    /** A list of cities, products and amounts: each pair has the sum of its sales, an empty cell when it has none. */
    @Test
    void listsCitiesAndProductsWithTheirCells() throws Exception
    {
        // Adds the product item and its column between the city and the amount, so each row is
        // city, product, amount.
        String query = DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML()
                .replace("<dataItem name=\"Amount\">", PRODUCT + "<dataItem name=\"Amount\">")
                .replace("<dataItemRef refDataItem=\"Amount\"/>", "<dataItemRef refDataItem=\"Product\"/><dataItemRef refDataItem=\"Amount\"/>");
        Map<String, String> cells = new HashMap<>();
        for (List<String> row : rows(query))
        {
            cells.put(row.get(0) + "/" + row.get(1), row.get(2));
        }
        assertEquals(SALES, cells);
    }

    /**
     * The list grouped by city, the city's group body naming the city again (a replica of its
     * group's member, dropped by the planner and put back in the row), its products and amounts
     * nested under it.
     */
    @Test
    void groupsTheListByCity() throws Exception
    {
        // Wraps the list's edge group in an outer group on the city, whose body holds the city.
        // The inner body's city column becomes the product, and the last replace closes the added
        // nesting.
        String query = DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML()
                .replace("<dataItem name=\"Amount\">", PRODUCT + "<dataItem name=\"Amount\">")
                .replace("<valueSet name=\"1\">", "<valueSet name=\"0\" refDataItem=\"Member\"><groupBody name=\"0_groupBody\"><dataItemRef"
                        + " refDataItem=\"Member\"/></groupBody></valueSet></valueSets><edgeGroups><edgeGroup><valueSets><valueSet name=\"1\">")
                .replace("<dataItemRef refDataItem=\"Member\"/><dataItemRef", "<dataItemRef refDataItem=\"Product\"/><dataItemRef")
                .replace("</edgeGroup></edgeGroups></edge>", "</edgeGroup></edgeGroups></edgeGroup></edgeGroups></edge>");
        Map<String, String> cells = new HashMap<>();
        String city = null;
        // Each test gives its query its own name.
        for (List<String> row : rows(query.replace("Query1", "Query2")))
        {
            // A row whose first column is a city is its group's row; the product rows after it
            // belong to that city.
            if (SALES.keySet().stream().anyMatch(pair -> pair.startsWith(row.get(0) + "/")))
            {
                assertEquals(row.get(0), row.get(1));
                city = row.get(0);
            }
            else
            {
                cells.put(city + "/" + row.get(0), row.get(1));
            }
        }
        assertEquals(SALES, cells);
    }

    /**
     * The list grouped by city (autoSummary), the city's group body holding the city and its
     * amount: each city row has its total, each product row under it its own cell.
     */
    @Test
    void groupsTheListByCityWithTheCitysAmount() throws Exception
    {
        String query = DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML().replace("Query1", "Query3")
                .replace("autoSummary=\"false\"", "autoSummary=\"true\"").replace("<dataItem name=\"Amount\">", PRODUCT + "<dataItem name=\"Amount\">")
                .replace("<valueSet name=\"1\">", "<valueSet name=\"0\" refDataItem=\"Member\"><groupBody name=\"0_groupBody\"><dataItemRef"
                        + " refDataItem=\"Member\"/><dataItemRef refDataItem=\"Amount\"/></groupBody></valueSet></valueSets><edgeGroups><edgeGroup>"
                        + "<valueSets><valueSet name=\"1\">")
                .replace("\"1_groupBody\"><dataItemRef refDataItem=\"Member\"/>", "\"1_groupBody\"><dataItemRef refDataItem=\"Product\"/>")
                .replace("</edgeGroup></edgeGroups></edge>", "</edgeGroup></edgeGroups></edgeGroup></edgeGroups></edge>");
        // Each expected cell is removed as its row is seen, so the map ends empty only if every
        // row came once and none was missing. A three-column row is a city's; any other is a
        // product under the last city. The amount is always the last column.
        Map<String, String> cells = new HashMap<>(Map.of("Toronto", "12.0", "Ottawa", "4.0", "Paris", "13.0"));
        cells.putAll(SALES);
        String city = null;
        for (List<String> row : rows(query))
        {
            city = row.size() == 3 ? row.get(0) : city;
            assertEquals(cells.remove(row.size() == 3 ? city : city + "/" + row.get(0)), row.get(row.size() - 1), row.toString());
        }
        assertEquals(Map.of(), cells);
    }

    /** A crosstab of cities by products, the amount in the products' group body: each product row carries its amount. */
    @Test
    void crosstabsCitiesByProductsWithTheProductsAmount() throws Exception
    {
        // Replaces both edges: edge 1 holds the cities, and edge 2 the products, with the amount
        // in their group body.
        String query = DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML().replace("Query1", "Query4")
                .replace("<dataItem name=\"Amount\">", PRODUCT + "<dataItem name=\"Amount\">")
                .replaceAll("<edge name=\"1\">.*</edges>", "<edge name=\"1\" edgeID=\"0\"><edgeGroups><edgeGroup><valueSets><valueSet"
                        + " name=\"1\" refDataItem=\"Member\"/></valueSets></edgeGroup></edgeGroups></edge><edge name=\"2\" edgeID=\"1\">"
                        + "<edgeGroups><edgeGroup><valueSets><valueSet name=\"2\" refDataItem=\"Product\"><groupBody name=\"2_groupBody\">"
                        + "<dataItemRef refDataItem=\"Amount\"/></groupBody></valueSet></valueSets></edgeGroup></edgeGroups></edge></edges>");
        Map<String, String> cells = new HashMap<>();
        for (List<String> row : rows(query, "2"))
        {
            cells.put(row.get(0), row.get(1));
        }
        // Each product's amount summed over all cities: Tea is 5 + 4 + 3 and Jam is 7 + 10.
        assertEquals(Map.of("Tea", "12.0", "Jam", "17.0"), cells);
    }

    /**
     * With the planning trace on, the cube ran (its hierarchies' member queries traced under logs/XQE/Cube_shop, the
     * engine's SQL naming each table by its data source) and a list answers; its planning passes go to logs/XQE/TIME.
     */
    @Test
    void tracesThePlanningOfTheCubeAndItsQueries() throws Exception
    {
        Map<String, String> cells = new HashMap<>();
        for (List<String> row : rows(DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML().replace("Query1", "Query5")))
        {
            cells.put(row.get(0), row.get(1));
        }
        assertEquals(Map.of("Toronto", "12.0", "Ottawa", "4.0", "Paris", "13.0"), cells);
        Path logs = dir.resolve("home/logs/XQE");
        // The list's planning log sits at most two levels down, next to its first pass.
        try (Stream<Path> files = Files.walk(logs, 2))
        {
            assertTrue(files.anyMatch(file -> file.endsWith("planningLog.xml") && Files.isRegularFile(file.resolveSibling("planningLog_pass_000.xml"))
                    && read(file).contains("<V5Query id=\"1\" name=\"Query5\">")));
        }
        try (Stream<Path> files = Files.walk(logs.resolve("Cube_shop"), 2))
        {
            // The cube's member queries name tables as "DS"..."STORE", XML-escaped in the log.
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("planningLog_pass_")
                    && read(file).contains("&quot;DS&quot;...&quot;STORE&quot;")));
        }
    }

    /**
     * Rethrows the checked exception unchecked, so the file can be read inside the lambdas above.
     */
    static String read(Path file)
    {
        try
        {
            return Files.readString(file);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
