package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V5 lists of the levels of two dimensions and a measure on DQServerCubeTest's cube (started the
 * same way, through DQServer under its parent): the planner nests the products in each city.
 */
class DQServerCubeLevelsTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        DQServerCubeTest.dir = dir;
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
        String answer = DQServerCubeTest.sendInSession(DocumentHelper.parseText(query).getRootElement());
        Matcher id = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(id.find(), answer);
        answer = DQServerCubeTest.sendInSession(DocumentHelper.parseText("<getPartialDataset littleEndian='false'><masterDataset"
                + " masterDatasetId='" + id.group(1) + "' includeContext='false' includeContextValues='false'><edge name='1' start='1'"
                + " size='20'/></masterDataset><reExecute value='false'/></getPartialDataset>").getRootElement());
        int start = answer.indexOf("<response><p ");
        assertTrue(start >= 0, answer);
        Map<String, String> strings = new HashMap<>();
        List<List<String>> rows = new ArrayList<>();
        Element p = DocumentHelper.parseText(answer.substring(start, answer.indexOf("</response>", start) + 11)).getRootElement().element("p");
        for (Object r : p.element("e").elements("r"))
        {
            for (Object text : ((Element) r).elements("t"))
            {
                strings.put(((Element) text).attributeValue("i"), ((Element) text).getText());
            }
            List<String> row = new ArrayList<>();
            for (Object c : ((Element) r).elements("c"))
            {
                Element v = ((Element) c).element("v");
                row.add(v == null ? "" : v.attributeValue("s") != null ? strings.get(v.attributeValue("s")) : v.getText());
            }
            rows.add(row);
        }
        return rows;
    }

    static final Map<String, String> SALES = Map.of("Toronto/Tea", "5.0", "Toronto/Jam", "7.0", "Ottawa/Tea", "4.0", "Ottawa/Jam", "",
            "Paris/Tea", "3.0", "Paris/Jam", "10.0");

    static final String PRODUCT = "<dataItem name=\"Product\"><expression>[shop].[Product].[Product].[Product]</expression></dataItem>";

    /** A list of cities, products and amounts: each pair has the sum of its sales, an empty cell when it has none. */
    @Test
    void listsCitiesAndProductsWithTheirCells() throws Exception
    {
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
        String query = DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML()
                .replace("<dataItem name=\"Amount\">", PRODUCT + "<dataItem name=\"Amount\">")
                .replace("<valueSet name=\"1\">", "<valueSet name=\"0\" refDataItem=\"Member\"><groupBody name=\"0_groupBody\"><dataItemRef"
                        + " refDataItem=\"Member\"/></groupBody></valueSet></valueSets><edgeGroups><edgeGroup><valueSets><valueSet name=\"1\">")
                .replace("<dataItemRef refDataItem=\"Member\"/><dataItemRef", "<dataItemRef refDataItem=\"Product\"/><dataItemRef")
                .replace("</edgeGroup></edgeGroups></edge>", "</edgeGroup></edgeGroups></edgeGroup></edgeGroups></edge>");
        Map<String, String> cells = new HashMap<>();
        String city = null;
        for (List<String> row : rows(query.replace("Query1", "Query2")))
        {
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
}
