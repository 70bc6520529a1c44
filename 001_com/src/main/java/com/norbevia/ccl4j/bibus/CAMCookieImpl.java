/*
 * Turns a passport cookie value into a passport. createCookie first tries decode, and keeps the
 * parsed fields only when the decoded text has at least five ';'-separated fields, a non-empty
 * second field and a numeric fourth field. Otherwise the whole raw value becomes the ID and the
 * three flags stay null. asXML then writes the ID and only the non-null flags into a CAM element.
 */
package com.norbevia.ccl4j.bibus;

import com.norbevia.ccl4j.util.CCLWeb64;

import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A passport cookie. Its value is either the passport ID itself or the web64 coding of
 * "version;id;logEnabled;generation;canCallLogon;" with the flags as 1 or 0.
 */
public class CAMCookieImpl implements CAMCookie
{
    private final String passportId;
    private final Boolean logEnabled;
    private final Integer generation;
    private final Boolean canCallLogon;

    private CAMCookieImpl(String passportId, Boolean logEnabled, Integer generation, Boolean canCallLogon)
    {
        this.passportId = passportId;
        this.logEnabled = logEnabled;
        this.generation = generation;
        this.canCallLogon = canCallLogon;
    }

    public static CAMCookie createCookie(String cookieValue)
    {
        String[] parts = decode(cookieValue);
        if (parts != null)
        {
            try
            {
                // For the decoded text "1;abc;1;3;0;" this gives ID abc, logEnabled true,
                // generation 3 and canCallLogon false. Any flag text other than "1", even empty,
                // reads as false, and the version field is not checked.
                return new CAMCookieImpl(parts[1], "1".equals(parts[2]), Integer.valueOf(parts[3]), "1".equals(parts[4]));
            }
            catch (NumberFormatException e)
            {
                // Not the structured form: the value is the passport ID.
            }
        }
        return new CAMCookieImpl(cookieValue, null, null, null);
    }

    private static String[] decode(String cookieValue)
    {
        try
        {
            String text = new String(CCLWeb64.decode(cookieValue), StandardCharsets.UTF_8);
            // The limit -1 keeps trailing empty fields. "1;abc;;3;;" then splits into 6 parts,
            // whereas without it the trailing empties are dropped and the 4 parts left would be
            // rejected.
            String[] parts = text.split(";", -1);
            return parts.length >= 5 && !parts[1].isEmpty() ? parts : null;
        }
        catch (IllegalArgumentException e)
        {
            // The Base64 decoder throws this for characters outside the URL alphabet, so such a
            // value is taken as a plain passport ID.
            return null;
        }
    }

    public String getPassportID()
    {
        return passportId;
    }

    public Element asXML() throws DocumentException
    {
        // An empty cookie value reaches this point as an empty ID and gets no CAM element.
        if (passportId == null || passportId.isEmpty())
        {
            throw new DocumentException("The cookie holds no passport");
        }
        Element cam = DocumentHelper.createElement("CAM");
        Element passport = cam.addElement("CAMPassport");
        passport.addElement("id").setText(passportId);
        if (logEnabled != null)
        {
            passport.addElement("logEnabled").setText(logEnabled.toString());
        }
        if (generation != null)
        {
            passport.addElement("generation").setText(generation.toString());
        }
        if (canCallLogon != null)
        {
            passport.addElement("canCallLogon").setText(canCallLogon.toString());
        }
        return cam;
    }
}
