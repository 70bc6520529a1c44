package com.norbevia.xqe.data.providers.relational.erp.sap.client;

/**
 * An ABAP query functional area (infoset) of a query area: its name and description text.
 */
public class SAPFunctionalArea
{
    private final String area;
    private final String description;

    public SAPFunctionalArea(String area, String description)
    {
        // Neither value is checked, so either may be null.
        this.area = area;
        this.description = description;
    }

    public String getArea()
    {
        return area;
    }

    public String getDescription()
    {
        return description;
    }
}
