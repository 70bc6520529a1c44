package com.norbevia.xqe.data.providers.relational.erp.sap.client;

/**
 * One selection criterion of an ABAP query or infoset: the selection name, its description and a
 * range row (SIGN I/E, OPTION EQ/BT/GT/..., LOW and HIGH values) as the SELECTION_TABLE wants it.
 */
public class SAPSelectionField
{
    private String selectName;
    private String selectDesc;
    private String sign;
    private String option;
    private String low;
    private String high;

    public String getSelectName()
    {
        return selectName;
    }

    public void setSelectName(String selectName)
    {
        this.selectName = selectName;
    }

    public String getSelectDesc()
    {
        return selectDesc;
    }

    public void setSelectDesc(String selectDesc)
    {
        this.selectDesc = selectDesc;
    }

    public String getSign()
    {
        return sign;
    }

    public void setSign(String sign)
    {
        this.sign = sign;
    }

    public String getOption()
    {
        return option;
    }

    public void setOption(String option)
    {
        this.option = option;
    }

    public String getLow()
    {
        return low;
    }

    public void setLow(String low)
    {
        this.low = low;
    }

    public String getHigh()
    {
        return high;
    }

    public void setHigh(String high)
    {
        this.high = high;
    }

    public String toString()
    {
        // HIGH is left out when null ("MATNR I EQ 100"); a range adds it ("MATNR I BT 100 200").
        // Other null fields print as "null".
        return selectName + " " + sign + " " + option + " " + low + (high == null ? "" : " " + high);
    }
}
