package com.norbevia.xqe.format;

/**
 * Enumeration for the format property type.
 */
// Defines the types of the values for each property (alignment=string, width=number...)
public enum PropertyTypeEnum
{
  /** Unknown type, not yet defined */
  NO_TYPE,
  /** Number type like width, height etc */
  NUMBER,
  /** Text type like alignment, fontSize etc. */
  TEXT,
  /** Boolean type like wrap, fontItalic etc. */
  BOOLEAN;
}
