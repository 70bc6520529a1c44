/*
 * Translates a native column description, identified by the short type code in its datatype
 * string, into an FMDataType name plus a size, precision and scale for the target column. Each of
 * the four mapping methods trims the datatype and walks its own ordered if/else chain of exact
 * matches and whole-string regular-expression matches, so a code such as "I" matches alone or
 * followed by a space and more text, but not "I1". The methods share no state and can be called in
 * any order, and together their four results describe one target column. Codes that a chain does
 * not list fall through to a default: unknown for the type name, and the native value for size,
 * precision and scale.
 */
package com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule.FMDataType;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

/**
 * Holds no fields, so one instance can serve any number of columns.
 */
public class TeradataSqlColumnConversions implements SqlColumnConversionRules {
    public TeradataSqlColumnConversions() {
    }
    /**
     * Returns the FMDataType name for the column's type code. The datatype must be non-null
     * because it is trimmed before any test. Branch order carries meaning: narrower patterns sit
     * ahead of wider patterns that would also match them.
     */
    @Override
    public String mapDataType(SqlColumn nativeColumn) {
        // Trimming means surrounding blanks are ignored, so " I1 " is treated as "I1".
        String datatype = nativeColumn.datatype().trim();
        // Stays unknown when no branch below recognises the code.
        String mappedDataType = FMDataType.unknown.toString();
        // Only the N FN9 branch reads these, and it unboxes both, so that code needs a non-null
        // precision and scale.
        Integer scale = nativeColumn.scale();
        Integer precision = nativeColumn.precision();
        if(datatype.matches("I 99:.*")){
			mappedDataType = FMDataType.time.toString();
		}else if(datatype.equals("I")||datatype.matches("I .*")){
			mappedDataType = FMDataType.int32.toString();
		}else if(datatype.equals("I1")||datatype.matches("I1 .*")){
			mappedDataType = FMDataType.int16.toString();
		}else if(datatype.equals("I2")||datatype.matches("I2 .*")){
			mappedDataType = FMDataType.int16.toString();
		}else if(datatype.equals("I8") || datatype.matches("I8 .*")){
			mappedDataType =  FMDataType.int64.toString();
		}else if(datatype.equals("CF 1 X(23)")){
            //UUID is defined with Length 1 Chars 23
            mappedDataType = FMDataType.nChar.toString();
        }else if (datatype.equals("CF")||(datatype.matches("CF .*") && !datatype.matches("CF 4 .*"))){
			// "CF 4 ..." is excluded here so it reaches the characterLength16 branch below; plain
			// CF and every other CF suffix map to character.
			mappedDataType = FMDataType.character.toString();
		}else if (datatype.matches("CV 4 .*") || datatype.matches("CF 4 .*")) {
			// multibyte character representations. 
			mappedDataType = FMDataType.characterLength16.toString();
		} else if(datatype.equals("CV")||datatype.matches("CV .*")) {
			// Only the size decides between textBlob and characterLength16; a null size gives
			// characterLength16.
			Integer length = nativeColumn.size();
            if (null != length && length.intValue() == 64000) {
                //a size of 64000 is mapped to a text blob
                mappedDataType = FMDataType.textBlob.toString();
			} else {
				mappedDataType = FMDataType.characterLength16.toString();
			}
		}else if(datatype.equals("D")||datatype.matches("D .*")){
			 mappedDataType = FMDataType.decimal.toString();	 
		}else if(datatype.equals("N FN9")) {
            if(precision <= 38 && scale >= 0 && scale <= 38 && scale < precision)
                mappedDataType = FMDataType.decimal.toString();
            else 
                mappedDataType = FMDataType.float64.toString();
            }else if(datatype.equals("F")|| datatype.matches("F .*")) {
			mappedDataType = FMDataType.float64.toString();
		}	else if(datatype.equals("AT")||datatype.matches("AT .*")) {
			mappedDataType = FMDataType.time.toString();
		}	else if(datatype.equals("DA") || datatype.matches("DA .*")) {
			mappedDataType = FMDataType.date.toString();
		}else if(datatype.equals("DH") || datatype.matches("DH .*")) {
			// DH, DM, DS, DY, HM, HR, HS, MI, MS and SC all map to timeInterval, while MO, YM and
			// YR map to intervalYM.
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("SZ") || datatype.matches("SZ .*")) {
			mappedDataType = FMDataType.timeStampTZ.toString();
		}else if(datatype.equals("TS")||datatype.matches("TS .*")) {
			mappedDataType = FMDataType.dateTime.toString();
		}else if(datatype.equals("TZ")||datatype.matches("TZ .*")) {
			mappedDataType = FMDataType.timeTZ.toString();
		}else if(datatype.equals("DM") ||datatype.matches("DM .*")) {
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("DS") ||datatype.matches("DS .*") ) {
			mappedDataType = FMDataType.timeInterval.toString();  
		}else if(datatype.equals("DY")||datatype.matches("DY .*")) {
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("HM")||datatype.matches("HM .*")) {
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("HR")||datatype.matches("HR .*")) {
			mappedDataType = FMDataType.timeInterval.toString(); 
		}else if(datatype.equals("HS")||datatype.matches("HS .*")) {
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("MI")||datatype.matches("MI .*")) {
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("MS") ||datatype.matches("MS .*")) {
			mappedDataType = FMDataType.timeInterval.toString();  
		}else if(datatype.equals("SC")||datatype.matches("SC .*")) {
			mappedDataType = FMDataType.timeInterval.toString();
		}else if(datatype.equals("MO") ||datatype.matches("MO .*")) {
			mappedDataType = FMDataType.intervalYM.toString();  
		}else if(datatype.equals("YM")||datatype.matches("YM .*")) {
			mappedDataType = FMDataType.intervalYM.toString();
		}else if(datatype.equals("YR")||datatype.matches("YR .*")) {
			mappedDataType = FMDataType.intervalYM.toString();
		}else if(datatype.equals("BF")||datatype.matches("BF .*")) { //byte(n)
		    mappedDataType = FMDataType.binary.toString();	
		}else if(datatype.equals("BO")||datatype.matches("BO .*")) {//blob 
		    mappedDataType = FMDataType.blob.toString();	
		}else if(datatype.equals("BV")||datatype.matches("BV .*")) { //varbyte(n)
		    mappedDataType = FMDataType.binary.toString();	
		}else if(datatype.equals("CO")||datatype.matches("CO .*")) {//clob
					mappedDataType = FMDataType.textBlob.toString();			
		}else if(datatype.equals("GF")||datatype.matches("GF .*")) { //Graphic
					mappedDataType = FMDataType.binaryLength16.toString();		
		}else if(datatype.equals("GV")||datatype.matches("GV .*")) { //Graphic varying
					mappedDataType = FMDataType.binaryLength16.toString();
		}else if(datatype.equals("XM")||datatype.matches("XM .*")) { //xml
					mappedDataType = FMDataType.xml.toString();			
		}
        
        // A code outside the chain, such as "N" without the FN9 suffix, returns unknown.
        return mappedDataType;
    }

    /**
     * Returns a size for the target column, starting from the native size and replacing it for the
     * listed codes; BF, GF, GV, N FN9 and any unlisted code keep the native size, which may be
     * null.
     */
    @Override
    public Integer mapSize(SqlColumn nativeColumn) {
        Integer length = nativeColumn.size();
        String datatype = nativeColumn.datatype().trim();
        // Checked first so the CV branch below never sees "CV 4 ..."; both multibyte forms get a
        // fixed 2 whatever their native size.
        if ((datatype.matches("CV 4 .*")) ||(datatype.matches("CF 4 .*"))){
			// multibyte character representations
				length = 2;
				
		} else if (datatype.equals("CV")|| datatype.matches("CV .*")){
			// A null size gives 0 and 64000 gives 4; otherwise one is added and the sum doubled,
			// so a size of 10 yields 22.
			length = (null == length) ? 0 : (64000 == length.intValue()) ? 4 : (length+1)*2;
			
		} else if (datatype.matches("I 99:99.*")) {
            length = 8;
        }else if (datatype.equals("I") ||datatype.matches("I .*")){
            length = 4;
        } else if (datatype.equals("I1") ||datatype.matches("I1 .*")){
            length = 2;
        }else if (datatype.equals("I2")||datatype.matches("I2 .*")){
            length = 2;
        }else if (datatype.equals("I8")||datatype.matches("I8 .*")){
            length = 8;
        } else if (datatype.equals("F") ||datatype.matches("F .*")){ 
        	length = 8;
        }else if (datatype.equals("DA") || datatype.matches("DA .*") ){
             length = 4;
        }else if (datatype.equals("CF 1 X(23)")){
        //UUID is defined with Length 1 Chars 23
            length = 24 * 2;          
        }else if (datatype.equals("CF")||datatype.matches("CF .*")){
            // Example: size 20 gives (20 + 1) * 2 = 42; the CF 1 X(23) and CF 4 forms are taken by
            // earlier branches.
            length = (null == length) ? 0 :  ((length+1)*2);           
        }else if (datatype.equals("BV")|| datatype.matches("BV .*")){
            // Example: size 100 gives 102.
            length = (null == length) ? 0 : length+2;
        }else if(datatype.equals("D") ||datatype.matches("D .*") ) {
            // Integer division: size 18 gives 10 and size 5 gives 3.
            length = (null == length) ? 0 : ((length/2)+1); 
        }else if(datatype.equals("TS") || datatype.matches("TS .*")) {
            length = 12;
        }else if(datatype.equals("AT") || datatype.matches("AT .*")) {
            length = 8;
        }else if(datatype.equals("TZ") || datatype.matches("TZ .*")) {
            length = 8;
        }else if(datatype.equals("SZ")|| datatype.matches("SZ .*")) {
            length = 12; 
        } else if(datatype.equals("YR") || datatype.matches("YR .*")) {
            // YR, YM and MO share 12, and every code from DY to SC below shares 24.
            length =12;
        }else if(datatype.equals("YM") || datatype.matches("YM .*")) {
            length =12;
        }else if(datatype.equals("MO") || datatype.matches("MO .*")) {
            length =12;
        }else if(datatype.equals("DY") || datatype.matches("DY .*")) {
            length =24;
        }else if(datatype.equals("DH") || datatype.matches("DH .*")) {
            length =24;
        }else if(datatype.equals("DM") ||datatype.matches("DM .*") ) {
             length =24;
        }else if(datatype.equals("DS") ||datatype.matches("DS .*") ) {
             length =24;
        }else if(datatype.equals("HR") || datatype.matches("HR .*")) {
            length =24;
       }else if(datatype.equals("HM") || datatype.matches("HM .*")) {
            length =24;
        }else if(datatype.equals("HS") ||datatype.matches("HS .*") ) {
            length =24;
        }else if(datatype.equals("MI") || datatype.matches("MI .*")) {
            length =24;
        }else if(datatype.equals("MS")|| datatype.matches("MS .*")) {
            length =24;
        }else if(datatype.equals("SC") ||datatype.matches("SC .*") ) {
        	length =24;
        }else if(datatype.equals("CO") ||datatype.matches("CO .*") ) {
        	// CO, BO and XM all get 4, the same value the CV branch gives a size of 64000.
        	length =4;
        }else if(datatype.equals("BO") ||datatype.matches("BO .*") ) {  
        	length =4;
        }else if(datatype.equals("XM") ||datatype.matches("XM .*") ) {   
        	length =4;
        }
        return length;
    }

    /**
     * Starts from the native precision and overrides it per code; D and CF take the native size
     * instead, and unlisted codes such as N FN9, GF and GV keep the native precision.
     */
    @Override
    public Integer mapPrecision(SqlColumn nativeColumn) {
        Integer mappedPrecision = nativeColumn.precision();
        String datatype = nativeColumn.datatype().trim();
        Integer length = nativeColumn.size();
        if ((datatype.matches("CV 4 .*")) ||(datatype.matches("CF 4 .*"))){
			// multibyte character representations
			mappedPrecision = 0;
			
		} else if (datatype.equals("CF 1 X(23)")){
		//UUID is defined with Length 1 Chars 23
			mappedPrecision = 23;
		} else if ((datatype.equals("CV") || datatype.matches("CV .*")) && (null != length)){
			// A CV column whose size is null skips this branch and, as no later branch matches CV,
			// keeps its native precision.
			mappedPrecision = (64000 == length) ? 0 : length.intValue();
		} else if (datatype.equals("I") || datatype.matches("I .*")|| datatype.equals("I1")|| datatype.matches("I1 .*")){
			mappedPrecision = 0;
        } else if(datatype.equals("I2") ||datatype.matches("I2 .*") || datatype.equals("I8") ||datatype.matches("I8 .*")){
			mappedPrecision = 0;
		}else if (datatype.equals("F") ||datatype.matches("F .*") ){
			mappedPrecision = 0;
		}else if (datatype.equals("DA") || datatype.matches("DA .*") ){
			mappedPrecision = 0;
		}else if(datatype.equals("TS") || datatype.matches("TS .*")) {
			mappedPrecision = 0;
		}else if(datatype.equals("AT") || datatype.matches("AT .*")){
			mappedPrecision = 0;
		}else if(datatype.equals("TZ") || datatype.matches("TZ .*")){
			mappedPrecision = 0;
		}else if(datatype.equals("SZ") || datatype.matches("SZ .*")){
			mappedPrecision = 0;
		}else if(datatype.equals("CF") ||datatype.matches("CF .*")){
			// May be null when the native size is null; CF 1 X(23) and CF 4 were handled earlier,
			// so this covers the remaining CF forms.
			mappedPrecision = length; 
		}else if (datatype.equals("BF") ||datatype.matches("BF .*")){
			mappedPrecision =0;
		}else if (datatype.equals("BV") || datatype.matches("BV .*")) {
			mappedPrecision = 0;
		}else if (datatype.equals("D") || datatype.matches("D .*")){
		    // Example: size 18 gives 18 and a null size gives 0; the native precision is ignored
		    // for this code.
		    mappedPrecision = (null == nativeColumn.size()) ? 0 : nativeColumn.size().intValue();
		}else if (datatype.equals("YR") || datatype.matches("YR .*")){
			// Each interval code gets a fixed value here, regardless of the native precision.
			mappedPrecision = 32 ;
		}else if (datatype.equals("YM") || datatype.matches("YM .*")){
			mappedPrecision = 48 ;
		}else if (datatype.equals("MO") || datatype.matches("MO .*")){
			mappedPrecision = 16 ;
		}else if (datatype.equals("DY") || datatype.matches("DY .*")){
			mappedPrecision = 8 ;
		}else if (datatype.equals("DH") || datatype.matches("DH .*")){
			mappedPrecision = 12 ;
		}else if (datatype.equals("DM") || datatype.matches("DM .*")){
			mappedPrecision = 14 ;
		}else if (datatype.equals("DS") || datatype.matches("DS .*")){
			mappedPrecision = 15 ;
		}else if (datatype.equals("HR") || datatype.matches("HR .*")){
			mappedPrecision = 4 ;
		}else if (datatype.equals("HM") || datatype.matches("HM .*")){
			mappedPrecision = 6 ;
		}else if (datatype.equals("HS") || datatype.matches("HS .*")){
			mappedPrecision = 7 ;
		}else if (datatype.equals("MI") || datatype.matches("MI .*")){
			mappedPrecision =2 ;
		}else if (datatype.equals("MS") || datatype.matches("MS .*")){
			mappedPrecision = 3 ;
		}else if (datatype.equals("SC") || datatype.matches("SC .*")){
			mappedPrecision = 1 ;
		}else if(datatype.equals("CO") ||datatype.matches("CO .*") ) {
        	mappedPrecision = 0;
        }else if(datatype.equals("BO") ||datatype.matches("BO .*") ) {  
        	mappedPrecision = 0;
        }else if(datatype.equals("XM") ||datatype.matches("XM .*") ) {   
        	mappedPrecision = 0;
        }
        return mappedPrecision;
    }

    /**
     * Starts from the native scale and sets 0 for the listed codes; D, N FN9, TS, SZ, DS, HS, MS,
     * SC, GF and GV are not listed and keep the native scale, which may be null.
     */
    @Override
    public Integer mapScale(SqlColumn nativeColumn) {
        Integer mappedScale = nativeColumn.scale();
        String datatype = nativeColumn.datatype().trim();
	    // Also covers "CV 4 ...", since this method has no earlier branch that separates it,
	    // unlike the other three methods.
	    if (datatype.equals("CV") || (datatype.matches("CV .*"))) {
			mappedScale = 0;
		} else if (datatype.equals("CF 1 X(23)")){
		//UUID is defined with Length 1 Chars 23
			mappedScale = 0;
		} else if (datatype.equals("I") || datatype.matches("I .*") || datatype.equals("I1")|| datatype.matches("I1 .*")){
			mappedScale = 0;
        } else if(datatype.equals("I2") ||datatype.matches("I2 .*") || datatype.equals("I8") ||datatype.matches("I8 .*")){
			mappedScale = 0;
		}else if (datatype.equals("F") ||datatype.matches("F .*") ){
			mappedScale = 0;
		}else if (datatype.equals("DA") || datatype.matches("DA .*") ){
			mappedScale = 0;  // no time component.
		}else if(datatype.equals("AT") || datatype.matches("AT .*")){
			mappedScale = 0; 
		}else if(datatype.equals("TZ") || datatype.matches("TZ .*")){
			mappedScale = 0; 
		}else if(datatype.equals("CF") ||datatype.matches("CF .*")){
			// Also covers "CF 4 ...", which reaches this branch because no earlier test picks it
			// out.
			mappedScale = 0; 
		}else if (datatype.equals("BF") ||datatype.matches("BF .*")){
			mappedScale =0;
		}else if (datatype.equals("BV") || datatype.matches("BV .*")) {
			mappedScale = 0;
		}else if (datatype.equals("YR") || datatype.matches("YR .*")){
			mappedScale = 0 ; 
		}else if (datatype.equals("YM") || datatype.matches("YM .*")){
			mappedScale = 0 ; 
		}else if (datatype.equals("MO") || datatype.matches("MO .*")){
			mappedScale = 0 ; 
		}else if (datatype.equals("DY") || datatype.matches("DY .*")){
			mappedScale = 0 ; 
		}else if (datatype.equals("DH") || datatype.matches("DH .*")){
			mappedScale = 0; 
		}else if (datatype.equals("DM") || datatype.matches("DM .*")){
			mappedScale = 0 ;
		}else if (datatype.equals("HR") || datatype.matches("HR .*")){
			mappedScale = 0 ; 
		}else if (datatype.equals("HM") || datatype.matches("HM .*")){
			mappedScale = 0 ; 
		}else if (datatype.equals("MI") || datatype.matches("MI .*")){
			mappedScale = 0 ; 
		}else if(datatype.equals("CO") ||datatype.matches("CO .*") ) {
        	mappedScale = 0;
        }else if(datatype.equals("BO") ||datatype.matches("BO .*") ) {  
        	mappedScale = 0;
        }else if(datatype.equals("XM") ||datatype.matches("XM .*") ) {   
        	mappedScale = 0;
        }
        return mappedScale;
    }

        
}
