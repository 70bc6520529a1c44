/*
 * SNWODPCell is a provider cell whose value starts as a null double with ordinal -1. It also keeps
 * an optional format string and formatted text, which are filled from a property map. copyFrom,
 * copy, toXML and release each handle these two extra fields alongside the base cell state.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.util.pool.XQELongPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Map;
import java.util.Set;

public class SNWODPCell extends ProviderCellBase {

    private String formatString;
    private String formattedValue;

    public SNWODPCell(){
      super();
      // The value begins as a null double, so a cell that is never filled reads as null.
      this.value         = DataValueFactory.createDoubleValue();
      this.value.setNull();
      this.ordinal       = -1;
      this.formatString  = null;
      this.formattedValue = null;
      this.cellProperties = null;
    }

    public String getFormatString(){
      return this.formatString;
    }

    public String getFormattedValue() {
	return this.formattedValue;
    }

    public void setFormattedValue(String formatted) {
        this.formattedValue = formatted;
    }
    
    @Override
    public void copyFrom(IValue source) {
        // Only another SNWODPCell has format fields to copy. Any other IValue is assigned as the
        // value reference itself, leaving ordinal, format string and formatted value as they were.
        if(source instanceof SNWODPCell){
            // copy the basics
            super.copyFrom(source);
            // copy the local bits
            SNWODPCell copyMe = (SNWODPCell) source;
            this.formatString = copyMe.formatString;
            this.formattedValue = copyMe.formattedValue;
        } else {
          this.value = source;
        }
    }
    
    public void setProperties(Map<String,Object> properties){
        Object formatStringProperty;
        Set<String> propertyKeys = properties.keySet();
        // FORMAT_STRING and FORMATTED_VALUE go to fields, and a null entry keeps the earlier field
        // value. Every other key, even one with a null value, goes to setCellProperty.
        for (String property : propertyKeys) {
              if(property.equals("FORMAT_STRING")){
                  formatStringProperty = properties.get(property);
                  if(formatStringProperty != null){
                    this.formatString = (String) formatStringProperty;
                  }
              }else if(property.equals("FORMATTED_VALUE")) {
                  formatStringProperty = properties.get(property);
                  if(formatStringProperty != null){
		    this.formattedValue = (String) formatStringProperty;
                  }
              }else {
                this.setCellProperty(property,properties.get(property));                 
              }
        }
    }
    
    public Object copy(){
      // copy reuses copyFrom on a fresh cell, so it takes the SNWODPCell branch and carries the
      // format fields.
      SNWODPCell result = new SNWODPCell();
      result.copyFrom(this);
      return result;
    }
    
    public void toXML(XMLWriter xmlWriter){
           xmlWriter.beginElement("Cell",-1);
           // An ordinal that was never set is written as its default of -1.
           xmlWriter.attribute("CellOrdinal", XQELongPool.getLong(this.ordinal));
           xmlWriter.beginElement("Value", -1);
           	xmlWriter.attribute("dataType",this.value.getDataType());
            // Only the value and its data type are written; the format fields and cell properties
            // are left out.
            xmlWriter.data(this.value.toString());
           xmlWriter.endElement();
          xmlWriter.endElement();
    }

    @Override
    public void release() {
      super.release();
      this.formatString = null;
      this.formattedValue = null;
    }
}
