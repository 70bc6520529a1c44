package com.norbevia.mfw4j.framework.log;

/**
 * This class is used for by Developers to add temporary logging which will typically
 * be removed prior to checkin into Version Control. It is for debugging purposes and
 * output of a Developers choosing and is not meant for output of a finished product
 * thus suitable candidates are candidates for MFWLogDiagnostics.
 *
 * The exactly one exception to this rule is intermediately level output which
 * still needs some work. This can be added until the level of goodness can be
 * achieved. Look for #TODO INT
 *
 */
public final class MFWLogDebug extends MFWLogEventObject
   {
   }
