/*
 * Integer type codes held as public constants, with no behavior. The codes run from 0 to 60
 * without gaps, and each value is used once except 15, which CCLDTYPETIMESTAMP shares with
 * CCLDTYPEDATETIME. Codes from 25 upward form a group marked as OLAP-related.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

public class QFWTypes
{
    /**
     * Zero is the unknown code, so an int field that has never been assigned, and so still holds
     * Java's default of 0, reads as unknown.
     */
    public static final int CCLDTYPEUNKOWN             =0;
    public static final int CCLDTYPESTRING             =1;
    public static final int CCLDTYPEINT8               =2;
    public static final int CCLDTYPEUINT8              =3;
    public static final int CCLDTYPEINT16              =4;
    public static final int CCLDTYPEUINT16             =5;
    public static final int CCLDTYPEINT32              =6;
    public static final int CCLDTYPEUINT32             =7;
    public static final int CCLDTYPEINT64              =8;
    public static final int CCLDTYPEUINT64             =9;
    public static final int CCLDTYPEFLOAT              =10;
    public static final int CCLDTYPEDOUBLE             =11;
    public static final int CCLDTYPEDECIMAL            =12;
    public static final int CCLDTYPEDATE               =13;
    public static final int CCLDTYPETIME               =14;
    public static final int CCLDTYPEDATETIME           =15;
    /**
     * This is an alias, not a new code: a value of 15 matches both names. A switch over these
     * codes cannot list both as case labels, because duplicate labels fail to compile.
     */
    public static final int CCLDTYPETIMESTAMP          =CCLDTYPEDATETIME;
    /**
     * Numbering picks up at 16 right after the alias, so the alias leaves no hole in the sequence.
     */
    public static final int CCLDTYPEDTINTERVAL         =16;
    public static final int CCLDTYPEYMINTERVAL         =17;
    public static final int CCLDTYPEBLOB               =18;
    public static final int CCLDTYPEROWITERATOR        =19;
    public static final int CCLDTYPEDIMITERATOR        =20;
    public static final int CCLDTYPEMASTERDATASET      =21;
    public static final int CCLDTYPEVARIANT            =22;
    public static final int CCLDTYPEBINARY             =23;
    /**
     * 24 is the last code before the OLAP-related group, which begins at 25 with the constant just
     * below the group comment.
     */
    public static final int CCLDTYPEVARBINARY          =24;
    
    //OLAP related data types
    public static final int CCLDTYPEMEMBERUNIQUENAME   =25;
    public static final int CCLDTYPEMEMBERCAPTION      =26;
    public static final int CCLDTYPEDIMENSIONUNIQUENAME=27;
    public static final int CCLDTYPEPARENTUNIQUENAME   =28;
    public static final int CCLDTYPEDESCRIPTION        =29;
    public static final int CCLDTYPEHIERARCHYUNIQUENAME=30;
    public static final int CCLDTYPEPARENTLEVEL        =31;
    public static final int CCLDTYPELEVELUNIQUENAME    =32;
    public static final int CCLDTYPELEVELNUMBER        =33;
    public static final int CCLDTYPELEVELLABEL         =34;
    public static final int CCLDTYPEFORMATTEDVALUE     =35;
    public static final int CCLDTYPEFONT               =36;
    public static final int CCLDTYPEFORECOLOR          =37;
    public static final int CCLDTYPEBACKCOLOR          =38;
    public static final int CCLDTYPEFONTFLAGS          =39;
    public static final int CCLDTYPEORDINAL            =40;
    public static final int CCLDTYPENESTEDDIM          =41;
    public static final int CCLDTYPENUMBEROFPARENTS    =42;
    public static final int CCLDTYPEMEMBERTYPE         =43;
    public static final int CCLDTYPEHASCHILDREN        =44;
    public static final int CCLDTYPEEXTERNALBUFFER     =45;
    public static final int CCLDTYPETEXTBLOB           =46;
    public static final int CCLDTYPEMIME               =47;
    public static final int CCLDTYPEURL                =48;
    public static final int CCLDTYPECURRENCY           =49;
    public static final int CCLDTYPEMEASUREITEM        =50;
    public static final int CCLDTYPEBOOLEAN            =51;
    /**
     * The time-zone variants 52 and 53 are codes of their own, so a check against 14 or 15 does
     * not match them.
     */
    public static final int CCLDTYPETIMETZ             =52;
    public static final int CCLDTYPETIMESTAMPTZ        =53;
    public static final int CCLDTYPENUMERIC            =54;
    public static final int CCLDTYPENCHAR              =55;
    public static final int CCLDTYPENVARCHAR           =56;
    /**
     * The "2" variants 57 to 60 are also distinct from 13, 14 and 15, so each must be handled on
     * its own.
     */
    public static final int CCLDTYPEDATE2              =57;
    public static final int CCLDTYPETIME2              =58;
    public static final int CCLDTYPETIMESTAMP2         =59;
    /**
     * 60 is the highest code, so an array indexed by type code needs 61 entries, for indexes 0
     * through 60.
     */
    public static final int CCLDTYPEINTERVAL2          =60;
}
