package com.norbevia.pogo.util;

/**
 * The framework's name for the base64 coding of the configuration API: the same methods and
 * options ({@code encode(int, byte[])}, {@code decode(int, String)}).
 */
public class base64 extends com.norbevia.cclcfgapi.base64 {
}
