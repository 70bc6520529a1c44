package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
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
 * A V5 list of the levels of two dimensions and a measure on DQServerCubeTest's cube (started the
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

    /** Each city and product pair has the sum of its sales, an empty cell when it has none. */
    @Test
    void listsCitiesAndProductsWithTheirCells() throws Exception
    {
        String query = DQServerCubeTest.listOf("[shop].[Store].[Store].[City]").asXML()
                .replace("<dataItem name=\"Amount\">", "<dataItem name=\"Product\"><expression>[shop].[Product].[Product]."
                        + "[Product]</expression></dataItem><dataItem name=\"Amount\">")
                .replace("<dataItemRef refDataItem=\"Amount\"/>", "<dataItemRef refDataItem=\"Product\"/><dataItemRef refDataItem=\"Amount\"/>");
        String answer = DQServerCubeTest.sendInSession(DocumentHelper.parseText(query).getRootElement());
        Matcher id = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(id.find(), answer);
        answer = DQServerCubeTest.sendInSession(DocumentHelper.parseText("<getPartialDataset littleEndian='false'><masterDataset"
                + " masterDatasetId='" + id.group(1) + "' includeContext='false' includeContextValues='false'><edge name='1' start='1'"
                + " size='10'/></masterDataset><reExecute value='false'/></getPartialDataset>").getRootElement());
        int start = answer.indexOf("<response><p ");
        assertTrue(start >= 0, answer);
        Map<String, String> strings = new HashMap<>();
        Map<String, String> cells = new HashMap<>();
        Element p = DocumentHelper.parseText(answer.substring(start, answer.indexOf("</response>", start) + 11)).getRootElement().element("p");
        for (Object r : p.element("e").elements("r"))
        {
            for (Object text : ((Element) r).elements("t"))
            {
                strings.put(((Element) text).attributeValue("i"), ((Element) text).getText());
            }
            Element[] c = (Element[]) ((Element) r).elements("c").toArray(new Element[0]);
            Element amount = c[2].element("v");
            cells.put(strings.get(c[0].element("v").attributeValue("s")) + "/" + strings.get(c[1].element("v").attributeValue("s")),
                    amount == null ? "" : amount.getText());
        }
        assertEquals(Map.of("Toronto/Tea", "5.0", "Toronto/Jam", "7.0", "Ottawa/Tea", "4.0", "Ottawa/Jam", "", "Paris/Tea", "3.0",
                "Paris/Jam", "10.0"), cells);
    }
}
