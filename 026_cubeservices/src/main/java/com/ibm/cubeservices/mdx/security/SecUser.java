package com.ibm.cubeservices.mdx.security;

import com.ibm.cubeservices.mdx.common.Session;

import java.io.UnsupportedEncodingException;

public class SecUser {
    /**
     * used for contextual info in the security api
     */
    private static SecCommon secCommon;
    /**
     * stores the simple user name for the security user object
     */
    private String userName;
    /**
     * stores the user's password
     */
    private String userPwd;
    /**
     * sets whether this user has a password. This is relevant in combination with the
     * user authenticator. If the user does not get his password from the local
     * authenticator, the password is of no relevance.
     */
    private boolean pwdDefined;
    /**
     * surrogate key of the user for internal use
     */
    private String surrKey;
    /**
     * stores the authenticator to use for authenticating this user.
     */
    private SecAuthenticator authenticator;

    /**
     * returns the user's name.
     * @return private String contains the user name
     */
    public String getName() {
        return userName;
    }

    /**
     * Returns the user's true password.
     * @return private String contains the user password
     */
    private String getTruePwd() {
        return demangle(userPwd);
    }

    /**
     * Returns the user's password. A password is optional and thus it could be null or
     * empty if not defined.
     * @return private String contains the user's password
     */
    public String getPassword() {
        // Returns the stored, mangled form, not the clear text.
        return userPwd;
    }

    /**
     * Sets the user's password. The password is interpreted as a clear/true string
     * and stored in mangled form.
     * @param pwd, String contains the user's password
     */
    private void setTruePwd(String pwd) {
        userPwd = mangle(pwd);
    }

    /**
     * Sets the user's password as given, without mangling it.
     * @param pwd, String contains the user's password
     */
    public void setPassword(String pwd) {
        // Stores the value as given, so callers must pass the mangled form for getTruePwd() and
        // mustAuthenticate() to see the right clear text.
        userPwd = pwd;
    }

    /**
     * Returns whether the user has a password defined or not.
     * @return boolean yes false: no password exists
     */
    public boolean hasPassword() {
        return pwdDefined;
    }

    /**
     * Returns whether the user has to be authenticated. A user with a defined but
     * empty password is always accepted.
     * @return boolean false: user has a defined, empty password
     */
    public boolean mustAuthenticate() {
        // The conditional binds looser than &&, so this is !(hasPassword() && true password equals
        // EMPTY_PWD): only a defined, empty password skips authentication.
        return hasPassword() && getTruePwd().equals(SecInfo.EMPTY_PWD) ? false : true;
    }

    /**
     * Returns the surrogate key of the user
     * @return String
     */
    protected String getSurrogate() {
        return surrKey;
    }

    /**
     * gets the secAuthenticator instance for this user
     * @return SecAuthenticator
     */
    protected SecAuthenticator getAuthenticator() {
        return authenticator;
    }

    /**
     * sets the authenticator to p_authenticator.
     * @param p_authenticator
     */
    protected void setAuthenticator(SecAuthenticator p_authenticator) {
        this.authenticator = p_authenticator;
    }

    /**
     * Leaves all fields uninitialized.
     */
    protected SecUser() { }

    /**
     * Constructor to set up a user object whose authenticator is looked up by authority name
     * @param sc, SecCommon instance - need it to set static reference to it
     * @param p_pwdDefined, boolean: password is defined or not defined
     * @param p_surrKey, String: surrogate key for internal use
     * @param p_userName, String: simple or distinguished (full) user name
     * @param p_userPwd, String: user password
     * @param authority, String: the authority name for this user
     * @param authorityConn, String: the authority reference
     */
    protected SecUser(SecCommon sc, boolean p_pwdDefined, String p_surrKey, String p_userName, String p_userPwd,
                    String authority, String authorityConn) {
        // Only the first constructed user sets the shared static context; sc passed by later users
        // is ignored.
        if (secCommon == null)
            secCommon = sc;
        surrKey = p_surrKey;
        userName = p_userName;
        pwdDefined = p_pwdDefined;
        if (pwdDefined)
            setTruePwd(p_userPwd);
        else
            setPassword(null);

        // get the authenticator registered in the profile
        if (authority != null && authority.length() != 0 && !authority.equals(SecInfo.LOCAL_AUTHENTICATOR_NAME)) {
            // handle anonymous authenticator, which is not in the list of authenticators
            if (authority.equals(SecInfo.ANONYMOUS_AUTHENTICATOR_NAME)) {
                if (secCommon.traceEnabled())
                    SecCommon.getLog().printASCII(1086, getName());
                authenticator = SecProfile.getAnonymousAuthenticator();
            } else {
                SecProfile prof = SecCommon.getMetaData().getProfile();
                if (prof.getAuthenticators().containsKey(authority)) {
                    if (secCommon.traceEnabled())
                        SecCommon.getLog().printASCII(1035, authority, getName());
                    authenticator = prof.getAuthenticators().get(authority);
                } else {
                    if (secCommon.traceEnabled())
                        SecCommon.getLog().printASCII(1036, authority, getName());
                    authenticator = new SecAuthenticator(secCommon, SecInfo.FOREIGN_AUTHENTICATOR, authority,
                                    authorityConn);
                    // Registering the new foreign authenticator lets later users with the same
                    // authority reuse this same instance.
                    prof.getAuthenticators().put(authority, authenticator);
                }
            }
        } else {
            if (secCommon.traceEnabled())
                SecCommon.getLog().printASCII(1034, getName());
            authenticator = SecProfile.getLocalAuthenticator();
        }
    }

    /**
     * Constructor to set up a user object with a given authenticator
     * @param sc, SecCommon instance - need it to set static reference to it
     * @param p_pwdDefined, boolean: password is defined or not defined
     * @param p_userName, String: simple user name
     * @param p_userPwd, String: user password
     * @param p_authenticator, SecAuthenticator: authenticator for this user
     */
    protected SecUser(SecCommon sc, boolean p_pwdDefined, String p_userName, String p_userPwd,
                    SecAuthenticator p_authenticator) {
        if (secCommon == null)
            secCommon = sc;
        userName = p_userName;
        // Users built with a given authenticator get an empty surrogate key rather than null.
        surrKey = "";
        pwdDefined = p_pwdDefined;
        if (pwdDefined)
            setTruePwd(p_userPwd);
        else
            setPassword(null);
        authenticator = p_authenticator;
        // The authenticator is dereferenced even with tracing off, so p_authenticator must not be
        // null.
        String authenticatorName = authenticator.getFullName();
        if (secCommon.traceEnabled())
            SecCommon.getLog().printASCII(1078, userName, authenticatorName);
    }

    /**
     * Compares the password of the local session with the user's password.
     * @return boolean true if the passwords match or no authentication is needed, false if not.
     **/
    protected boolean authenticatedLocally() {
        boolean success = true;
        if (!mustAuthenticate())
            return success;
        Session sess = SecCommon.getCommon().getLocal();
        String pwd = sess.getPassword();
        // The session password is compared with the stored form from getPassword(), which is
        // mangled when the password was defined.
        success = pwd.equals(getPassword());
        if (secCommon.traceEnabled()) {
            if (success)
                SecCommon.getLog().printASCII(1058, getName());
            else
                SecCommon.getLog().printASCII(1059, getName());
        }
        return success;
    }

    /**
     * Encapsulates authentication of a user.
     * Anonymous users are rejected, local users are checked against the session
     * password, all others are passed to their authenticator.
     * @return boolean, true if authenticator deems this user ok
     **/
    protected boolean authenticated() {
        boolean success = true;
        // Runs first, so a user with a defined empty password is accepted even under the anonymous
        // authenticator.
        if (!mustAuthenticate())
            return success;

        // Identity comparison: only the profile's own anonymous and local instances select these
        // branches.
        if (authenticator == SecProfile.getAnonymousAuthenticator()) {
            if (secCommon.traceEnabled())
                SecCommon.getLog().printASCII(1103, getName());
            success = false;
            return success;
        } else if (authenticator != SecProfile.getLocalAuthenticator())
            success = authenticator.authenticated(getName());
        else {
            // Returns early because authenticatedLocally() writes its own trace messages; the
            // messages below are only for external authenticators.
            success = authenticatedLocally();
            return success;
        }
        if (secCommon.traceEnabled())
            if (success)
                SecCommon.getLog().printASCII(1056, getName(), authenticator.getFullName());
            else
                SecCommon.getLog().printASCII(1057, getName(), authenticator.getFullName());
        return success;
    }

    /**
     * Convenience conversion for specific encription- obscuring mechanisms.
     * No way a mechanism of this strength can be deployed somewhere where industrial
     * and national security require good encryption
     */
    private final static char[] ende = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

    /**
     * mangles clear string into HEX by either encoding to HEX(7bit) or by converting to DBCS (unicode)
     * @param str
     * @return String
     */
    protected static String mangle(String str) {
        // Null and empty values pass through unchanged, so an undefined (null) or empty password
        // keeps that form when stored.
        if (str == null || str.length() == 0)
            return str;
        else {
            // The choice of form is recorded in the result itself: the ASCII form consists of
            // lowercase hex digits, while the other form starts with 'm', which demangle() checks.
            if (isASCII(str))
                return hexAsc(strHex(endeStr(str)));
            else
                return "m" + toUniHex(str);
        }
    }

    /**
     * reverses mangle(): a leading 'm' marks the unicode hex form, anything else the ASCII form
     * @param str
     * @return String
     */
    protected static String demangle(String str) {
        if (str == null || str.length() == 0)
            return str;
        else {
            // Output of the ASCII branch of mangle() starts with a hex digit or 'g', never 'm', so
            // the first character alone selects the reverse path.
            if (str.charAt(0) != 'm') // hex, ascii
                return endeStr(hexStr(ascHex(str)));
            else
                return fromUniHex(str.substring(1));
        }
    }

    /**
     * encodes a string according to a hard coded approach.
     * Usually this obscuring mechanism has a standard vendor-specific hard coded twist
     * that allows re-conversion of the passwords again. Of course this is not very
     * sophisticated and does not withstand brutal force attacks
     * @param str String, string to be encoded
     * @return String, encoded string
     */
    private static String endeStr(String str) {
        StringBuffer sb = new StringBuffer(str);
        int j = 0;
        // XOR with the key repeating cyclically, so character 11 uses key index 0 again. Applying
        // this twice restores the input, which is why mangle() and demangle() share it.
        for (int i = 0; i < str.length(); i++) {
            if (j >= ende.length)
                j = 0;
            sb.setCharAt(i, (char) (str.charAt(i) ^ ende[j]));
            j++;
        }
        return sb.toString();
    }

    /**
     * converts a string (usually a dbcs string) into a hex representation String
     * e.g. ABCD -> A is converted to 0041, B --> 0042, etc
     * @param str String, string to convert
     * @return String, String containing HEX representation
     */
    private static String strHex(String str) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // Each character becomes exactly four lowercase hex digits, e.g. "A" -> "0041".
            // hexStr() relies on that fixed width.
            sb.append(String.format("%04x", str.codePointAt(i)));
        }
        return sb.toString();
    }

    /**
     * converts a String containing a Hex representation (e.g., 0xABCD) to a String
     * (including e.g. multibyte characters, where each multibyte character is represented by a 2 byte Hex pattern)
     * @param str String containing HEX
     * @return String
     */
    private static String hexStr(String str) {
        Integer iVal;
        StringBuffer sb = new StringBuffer();
        // The input length must be a multiple of 4, each group of four digits being one character,
        // e.g. "0041" -> "A".
        for (int i = 0; i < str.length(); i += 4) {
            iVal = Integer.parseInt(str.substring(i, i + 4), 16);
            sb.append(String.format("%c", iVal));
        }
        return sb.toString();
    }

    /**
     * convert a Hex containing String to a String, where each 2 byte hex is represented by 1 char...
     * this will work for ASCII7 extended charset only. multibyte characters will not work, since a single multibyte
     * char is represented by a two byte Hex.
     * The approach aims at reducing the length of a string by encoding characters that are certainly
     * located in a "pervasively interoperable" characters set region, as far as OS and or I/Os are concerned
     * @param str String to convert
     * @return String containing compressed code
     */
    private static String hexAsc(String str) {
        String utf;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i += 4) {
            utf = str.substring(i, i + 4);
            // A leading "00" is dropped to halve the length, e.g. "0041" -> "41"; other groups are
            // kept whole behind a 'g' marker.
            if (utf.startsWith("00"))
                sb.append(utf.substring(2));
            else {
                sb.append("g");
                sb.append(utf);
            }
        }
        return sb.toString();
    }

    /**
     * convert a containing String to a de-compressed ASCII7-Hex String representation
     * @param str
     * @return String
     */
    private static String ascHex(String str) {
        String asc;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i += 2) {
            asc = str.substring(i, i + 2);
            if (asc.startsWith("g")) {
                i++;
                asc = str.substring(i, i + 4);
                sb.append(asc);
            } else {
                // Restores the "00" removed by hexAsc(), e.g. "41" -> "0041", so hexStr() again
                // sees four digits per character.
                sb.append("00");
                sb.append(asc);
            }
        }
        return sb.toString();
    }

    /**
     * given a String, determine whether a String belongs or contains an extended charachter set.
     * We only need to know this for passwords to distiguish whether mangling will leave ASCII7 or
     * go to hex or multibyte
     * @param str String to evaluate
     * @return boolean True for ASCII7 compliance, false for extended code pattern
     */
    private static boolean isASCII(String str) {
        boolean itIs = true;

        // The loop stops at the first character above 0x7F. One such character sends the whole
        // string to the UTF-8 hex form.
        for (int i = 0; itIs && i < str.length(); i++)
            if (str.codePointAt(i) > 0x7F)
                itIs = false;
        return itIs;
    }

    /**
     * Convert a String (including e.g. multibyte characters) to a String with a Hex representation
     * of its UTF-8 bytes
     * @param target String to convert
     * @return String containing HexRepresentation
     */
    private static String toUniHex(String target) {
        byte aBuffer[] = null;

        try
        {
            // Every Java platform must support UTF-8, so the platform-default fallback below is
            // not reached in practice.
            aBuffer = target.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e2) {
            aBuffer = target.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aBuffer.length; i++) {
            sb.append(String.format("%x", aBuffer[i]));
        }
        return sb.toString();
    }

    /**
     * Convert a String containing a Hex representation of UTF-8 bytes to a String
     * @param target String to convert
     * @return String
     */
    private static String fromUniHex(String target) {
        if (target.length() == 0)
            return target;

        // Two hex digits per byte, so the input must have even length; e.g. "c3a9" fills a 2-byte
        // buffer.
        byte buf[] = new byte[target.length() / 2];
        Integer iVal;

        for (int i = 0; i < target.length(); i += 2) {
            iVal = Integer.parseInt(target.substring(i, i + 2), 16);
            // byteValue() keeps the low 8 bits, so "c3" (195) is stored as the signed byte -61
            // that UTF-8 decoding expects.
            buf[i / 2] = iVal.byteValue();
        }
        String str = null;
        try {
            str = new String(buf, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            str = new String(buf);
        }
        return str;
    }
}
