package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.LocalizedString;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides static functions for performing data externalization and
 * de-externalization using a Java DataOutput and DataInput. Methods are
 * provided for Strings, IDataTypes, and Values.
 */
public final class ExternalizeUtil
  {
  private static final String EMPTY_STRING = "";


  /** Private constructor prevents this class from being instantiated. */
  private ExternalizeUtil()
    {
    }


  /**
   * Writes the translated version of the specified data type to the
   * specified data output.
   *
   * @param output     the data output to write to.
   * @param dataType   a data type.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static void externalizeDataType(DataOutput output, IDataType dataType)
    throws IOException
    {
    // A null type is written as a single false flag and nothing else. deexternalizeDataType turns
    // that back into null.
    if (null == dataType)
      {
      output.writeBoolean(false);
      }
    else
      {
      // The true flag must come first, because the reader checks it before it reads the type name.
      output.writeBoolean(true);

      // Write out the type name.
      externalizeString(output, dataType.getTypeName());

      // Store precision & scale for exact numerics.
      if (dataType.isExactNumeric())
        {
        // Precision and scale are written only for exact numerics, after the name. The reader
        // decides whether to read these two ints from the type it finds by name, so the writer's
        // test and the reader's test must agree.
        output.writeInt(dataType.getPrecision());
        output.writeInt(dataType.getScale());
        } // if
      } // else
    }


  /**
   * Reads a translated data type obtained from the specified data input.
   *
   * @param input   a data input.
   *
   * @return a data type translated from the specified data input, or
   *         <code>null</code> if the flag indicated no type was present.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static IDataType deexternalizeDataType(DataInput input)
    throws IOException
    {
    IDataType answer = null;
    boolean flag = input.readBoolean();

    if (flag)
      {
      String name = deexternalizeString(input);
      answer = DataTypeFactory.getType(name);
      // This mirrors the writer: the two ints are present only when the type found by name is
      // exact numeric.
      if (answer.isExactNumeric())
        {
        byte cclDType = answer.getCCLTypeCode();
        int precision = input.readInt();
        int scale = input.readInt();
        // The type found by name is replaced with one built from its CCL type code and the stored
        // precision and scale.
        answer = DataTypeFactory.getDataType(cclDType, precision, scale);
        } // if
      } // if

    return answer;
    }


  /**
   * Writes the specified string to the specified data output.
   *
   * @param output     the data output to write to.
   * @param value      a string.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static void externalizeString(DataOutput output, String value)
    throws IOException
    {
    if (null == value)
      {
      // A length of -1 marks null, so it stays distinct from the empty string, which is written as
      // length 0.
      output.writeInt(-1);
      }
    else
      {
      // The length counts chars, and writeChars spends two bytes on each one. For example, "abc"
      // takes a 4-byte int of 3 plus 6 bytes.
      output.writeInt(value.length());
      output.writeChars(value);
      } // else
    }


  /**
   * Reads a string obtained from the specified data input.
   *
   * @param input   a data input.
   *
   * @return a string that was externalized.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static String deexternalizeString(DataInput input)
    throws IOException
    {
    int stringLength;
    StringBuilder stringBuf;

    stringLength = input.readInt();
    // Any negative length reads back as null, not only -1.
    if (stringLength < 0)
      {
      return null;
      }
    stringBuf = new StringBuilder(stringLength + 1);
    for (int i = 0; i < stringLength; i++)
      {
      stringBuf.append(input.readChar());
      } // for
    return stringBuf.toString();
    }


  /**
   * Writes the specified localized string to the specified data output.
   *
   * @param output     the data output to write to.
   * @param value      a localized string.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static void externalizeLocalizedString(DataOutput output, LocalizedString value)
    throws IOException
    {
    if (null == value)
      {
      // A null value writes only this false flag; no locale data follows.
      output.writeBoolean(false);
      return;
      } // if
    else
      {
      output.writeBoolean(true);
      } // if
    // The layout is: default locale, default value, a count, then one locale and value pair per
    // supported locale. The reader takes them in this order.
    String defaultLocale = value.getDefaultLocale();
    String defaultValue = value.toString(defaultLocale);
    externalizeString(output, defaultLocale);
    externalizeString(output, defaultValue);

    String[] locales = value.getSupportedLocales();
    output.writeInt(locales.length);
    for (String locale : locales)
      {
      externalizeString(output, locale);
      externalizeString(output, value.toString(locale));
      } // for
    }


  /**
   * Reads a localized string obtained from the specified data input.
   *
   * @param input   a data input.
   *
   * @return a string that was externalized.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static LocalizedString deexternalizeLocalizedString(DataInput input)
    throws IOException
    {
    boolean isNotNull = input.readBoolean();
    if (!isNotNull)
    {
      // A null written value does not come back as null. It comes back as a LocalizedString whose
      // locale and value are both empty strings.
      return new LocalizedString(EMPTY_STRING, EMPTY_STRING);
    }
    String defaultLocale = deexternalizeString(input);
    String defaultValue = deexternalizeString(input);
    int numberOfLocales = input.readInt();

    LocalizedString answer = new LocalizedString(defaultLocale,defaultValue);
    for (int i = 0; i < numberOfLocales; i++ )
      {
      String locale = deexternalizeString(input);
      String value = deexternalizeString(input);
      answer.put(locale, value);
      } // for
    return answer;
    }


  /**
   * Writes the specified list of dynamic fields to the specified data output.
   *
   * @param output     the data output to write to.
   * @param value      a list of dynamic fields.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static void externalizeDynamicFields(DataOutput output, List<IDynamicField> value)
    throws IOException
    {
    if (null == value)
      {
      // -1 marks a null list, while 0 marks an empty one.
      output.writeInt(-1);
      }
    else
      {
      output.writeInt(value.size());

      for (IDynamicField field : value)
        {
        // The type code goes before the field's own data so the reader can choose which class to
        // create before it reads that data.
        output.writeInt(field.getTypeCode());
        field.externalize(output);
        } // for
      } // else
    }


  /**
   * Reads a list of dynamic fields obtained from the specified data input.
   *
   * @param input   a data input.
   *
   * @return a list of dynamic fields, or <code>null</code> if the number
   *         indicated none were present.
   *
   * @throws IOException if an I/O error occurs.
   * @throws RuntimeException indicates an unexpected error in field type.
   */
  public static List<IDynamicField> deexternalizeDynamicFields(DataInput input)
    throws IOException
    {
    int numFields = input.readInt();

    if (numFields < 0)
      return null;

    List<IDynamicField> fields = new ArrayList<IDynamicField>(numFields);
    for (int i = 0; i < numFields; i++)
      {
      int typeCode = input.readInt();

      IDynamicField field = null;
      // These codes must match each field class's getTypeCode. For example, FloatField returns 5
      // and IntegerField returns 3.
      switch (typeCode)
        {
        case -1:
          // Fields start with an empty name. The field's own deexternalize then reads the rest of
          // its stored data, including what its base class wrote.
          field = new NullField(EMPTY_STRING);
          break;

        case 0:
          field = new BooleanField(EMPTY_STRING);
          break;

        case 1:
          field = new ByteField(EMPTY_STRING);
          break;

        case 2:
          field = new ShortField(EMPTY_STRING);
          break;

        case 3:
          field = new IntegerField(EMPTY_STRING);
          break;

        case 4:
          field = new LongField(EMPTY_STRING);
          break;

        case 5:
          field = new FloatField(EMPTY_STRING);
          break;

        case 6:
          field = new DoubleField(EMPTY_STRING);
          break;

        case 7:
          field = new StringField(EMPTY_STRING);
          break;

        case 8:
          field = new ValueField(EMPTY_STRING);
          break;

        default:
          // An unknown code ends the read, because the length of that field's data cannot be
          // known.
          throw new RuntimeException("Unexpected field type code");
        } // switch

      field.deexternalize(input);
      fields.add(field);
      } // for

    return fields;
    }


  /**
   * Writes the specified value to the specified data output. Any value state
   * is maintained.
   *
   * @param output     the data output to write to.
   * @param value      a value.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static void externalizeValue(DataOutput output, Value value)
    throws IOException
    {
    if (null == value)
      {
      // A null value is written as just the false flag of a null data type, which
      // deexternalizeValue reads back as null.
      externalizeDataType(output, null);
      }
    else
      {
      externalizeDataType(output, value.getDataType());
      value.encode(output);
      } // else
    }


  /**
   * Reads a value obtained from the specified data input.
   *
   * @param input   a data input.
   *
   * @return a value translated from the specified data input.  The value
   *         state is maintained.
   *
   * @throws IOException if an I/O error occurs.
   */
  public static Value deexternalizeValue(DataInput input)
    throws IOException
    {
    IDataType dataType = deexternalizeDataType(input);
    if (null == dataType)
      {
      return null;
      } // if

    // The value is created from the stored type before decoding, so decode has to read exactly
    // what encode wrote for that type.
    Value value = (Value) dataType.createValue();
    value.decode(input);

    return value;
    }

  }
