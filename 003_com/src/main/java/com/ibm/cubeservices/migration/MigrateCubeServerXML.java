package com.ibm.cubeservices.migration;

import com.ibm.cubeservices.mdx.common.AdminMessage;
import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.jndisp.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Migrates cubeserver.xml in an install directory so its database password is stored as
 * db_password.protected, encrypted with CryptUtils, with a marker comment that makes later runs
 * no-ops.
 */
public class MigrateCubeServerXML {

    public static void main(String[] args) {
        // the install folder holding cubeserver.xml
        MigrateCubeServerXML migration = new MigrateCubeServerXML();
        migration.setInstallDir(new File(args[0]));
        migration.go();
    }

    private File installDir;
    private static final String COMMENT_TEXT = "IBM installer migrated to DES password";
    private static final String COMMENT = "<!-- " + COMMENT_TEXT + " -->\n";
    /**
     * Group 1 stops at the next quote, so a second quoted attribute after the password on the
     * same line is left out of the captured value.
     */
    private static String PASSPROT = "db_password\\.protected\\s*=\\s*\""
            + "([^\"]*)" + "\"";
    /**
     * This pattern also matches inside "db_password.protected = ..." only if the text
     * "db_password" is directly followed by optional spaces and "=", so the protected form is
     * never mistaken for the clear one.
     */
    private static String PASSCLEAR = "db_password\\s*=\\s*\"" + "([^\"]*)"
            + "\"";

    /**
     * Set the "install dir".
     */
    public void setInstallDir(File installLoc) {
        this.installDir = installLoc;
    }

    /**
     * go validates the install dir and cubeserver.xml, backs the file up and
     * migrates its password, unless the file was already migrated.
     */
    public void go() {
        // Fail fast.
        if (!installDir.exists()) {
            String msg = AdminMessage.getMessage("NOT_A_DIRECTORY", installDir
                    .getAbsolutePath());
            throw new IllegalArgumentException(msg);
        }
        if (!installDir.canWrite()) {
            String msg = AdminMessage.getMessage("NOT_WRITEABLE", installDir
                    .getAbsolutePath());
            throw new IllegalArgumentException(msg);
        }
        if (!installDir.canRead()) {
            String msg = AdminMessage.getMessage("NOT_READABLE", installDir
                    .getAbsolutePath());
            throw new IllegalArgumentException(msg);
        }
        // installDir is checked for existence, not for being a directory, so a plain file here
        // fails later at the missing-file check.
        File fCsXml = new File(installDir, File.separator + "cubeserver.xml");
        if (!fCsXml.exists()) {
            String msg = AdminMessage.getMessage("MISSING_FILE", fCsXml
                    .getAbsolutePath());
            throw new IllegalStateException(msg);
        }
        if (!fCsXml.canRead()) {
            String msg = AdminMessage.getMessage("NOT_READABLE", fCsXml
                    .getAbsolutePath());
            throw new IllegalStateException(msg);
        }
        // Can be run multiple times; an already migrated file is left alone
        if (checkMigration(fCsXml)) {
            return;
        }
        // The backup is taken before convert rewrites the file in place; if the copy fails, the
        // original is left untouched.
        File fCsBack = getBackup(installDir);
        try {
            copy(fCsXml, fCsBack);
        } catch (IOException e) {
            String msg = AdminMessage.getMessage("COPY_FAILED", fCsXml
                    .getAbsolutePath(), fCsBack.getAbsolutePath());
            throw new RuntimeException(msg, e);
        }
        // now, do the real work
        convert(fCsXml);
    }

    /**
     * checkMigration checks the xml file to see if migration has already been
     * completed for this xml file.
     * 
     * @param csXml
     * @return whether or not a migration comment exists in the xml file.
     */
    private boolean checkMigration(File csXml) {
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new FileReader(csXml));
            String str;
            int i = 0;
            while ((str = in.readLine()) != null) {
                // Lines are joined with "\n" and no trailing newline, so the rewritten file ends
                // without one and any "\r\n" endings become "\n".
                sb.append((i > 0 ? "\n" : "") + str);
                i++;
            }
            in.close();
        } catch (IOException e) {
            String msg = AdminMessage.getMessage("READ_FAILED", csXml
                    .getAbsolutePath());
            throw new RuntimeException(msg, e);
        }
        // Any occurrence of the marker text counts, even outside an XML comment.
        return findMigration(sb);
    }

    /*
     * convert is used to do the file processing. It looks at the contents
     * of the file and determines the case of password existence. The three
     * cases are: 1. There is a cleartext password and optionally a protected
     * password. 2. There is a protected password but no cleartext. 3. There is
     * no usable password, which raises an IllegalStateException.
     */
    private void convert(File csXml) {
        // Read in the full file as one StringBuffer
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new FileReader(csXml));
            String str;
            int i = 0;
            while ((str = in.readLine()) != null) {
                sb.append((i > 0 ? "\n" : "") + str);
                i++;
            }
            in.close();
        } catch (IOException e) {
            String msg = AdminMessage.getMessage("READ_FAILED", csXml
                    .getAbsolutePath());
            throw new RuntimeException(msg, e);
        }
        // Check for both prot and clear passwords
        String pwClear = findPWClear(sb);
        String pwEncrypt = findPWCrypt(sb);
        String newPW = "";
        // Case 1 is handled first:
        boolean foundClear = (pwClear != null && pwClear.length() > 0);
        if (foundClear) {
            // Transform clear password to protected password
            newPW = CryptUtils.encryptString(pwClear);
        } else if (pwEncrypt != null && pwEncrypt.length() > 0) {
            // has protected password, so decode from base 64 and re-encrypt
            String temp = null;
            try {
                // The protected value is only base64-decoded here, then re-encrypted with
                // CryptUtils below.
                temp = decryptBase64Password(pwEncrypt);
            } catch (IOException e) {
                String msg = AdminMessage.getMessage("DECRYPTION_FAILED",
                        csXml.getAbsolutePath());
                throw new RuntimeException(msg, e);
            }
            if (temp != null) {
                newPW = CryptUtils.encryptString(temp);
            }
        } else {
            String msg = AdminMessage.getMessage("PASSWORD_MISSING", csXml
                    .getAbsolutePath());
            throw new IllegalStateException(msg);
        }
        // If decoding yields null or encryption yields an empty value, the file is left unchanged
        // and no marker is written, so the next run tries again.
        if (newPW != null && newPW.length() > 0) {
            rewriteFile(newPW, foundClear, sb, csXml);
        }
    }

    /**
     * Writes the file contents back with the migration comment prepended and
     * the password replaced by the new protected password.
     */
    private void rewriteFile(String newPW, boolean foundClear, StringBuffer sb,
            File outFile) {
        // The marker goes first, after any XML declaration, so checkMigration finds it on any
        // later run.
        String body = sb.toString();
        int decl = body.startsWith("<?xml") ? body.indexOf("?>") + 2 : 0;
        String s = body.substring(0, decl) + (decl > 0 ? "\n" : "") + COMMENT
                + body.substring(decl);
        // In the clear case an existing db_password.protected is removed first, so only the new
        // one remains.
        if (foundClear) {
            s = s.replaceAll("\\s*" + PASSPROT, "");
        }
        Pattern p = Pattern.compile(foundClear ? PASSCLEAR : PASSPROT);
        // newPW is used as a regex replacement, so a "$" or "\\" in it would be read as a group
        // reference or escape.
        String repl = "db_password.protected" + "=" + "\"" + newPW + "\"";
        // assume match
        Matcher m = p.matcher(s);
        boolean b = m.find();
        assert (b);
        // replaceAll rewrites every matching line, not just the first found.
        String newS = m.replaceAll(repl);
        BufferedWriter out = null;
        try {
            // FileWriter truncates the original before writing; the backup from go() is the only
            // copy if the write fails partway.
            out = new BufferedWriter(new FileWriter(outFile));
            out.write(newS);
            out.close();
            out = null;
        } catch (IOException e) {
            String msg = AdminMessage.getMessage("WRITE_FAILED", outFile
                    .getAbsolutePath());
            throw new RuntimeException(msg, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * @param sb
     * @return the protected password from the xml file
     */
    private String findPWCrypt(StringBuffer sb) {
        Pattern p = Pattern.compile(PASSPROT);
        Matcher m = p.matcher(sb.toString());
        if (!m.find()) {
            return null;
        } else {
            return m.group(1);
        }
    }

    /**
     * @param sb
     * @return the clear password from the xml file, or null if there is none.
     */
    private String findPWClear(StringBuffer sb) {
        Pattern p = Pattern.compile(PASSCLEAR);
        Matcher m = p.matcher(sb.toString());
        if (!m.find()) {
            return null;
        } else {
            return m.group(1);
        }
    }

    /**
     * @param sb
     * @return whether the migrated comment has been found in the xml file
     */
    private boolean findMigration(StringBuffer sb) {
        // COMMENT_TEXT is compiled as a regex; it holds no special characters, so it matches
        // literally.
        Pattern p = Pattern.compile(COMMENT_TEXT);
        Matcher m = p.matcher(sb.toString());
        if (!m.find()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param baseDir
     * @return An unused backup filename
     */
    private File getBackup(File baseDir) {
        File ret = null;
        String baseName = "cubeserver.xml" + ".backup";
        int count = 0;
        // Tries cubeserver.xml.backup, then .backup1, .backup2 and so on until a name is free, so
        // earlier backups are never overwritten.
        while (ret == null) {
            String name = baseName
                    + (count == 0 ? "" : Integer.toString(count));
            ret = new File(baseDir, File.separator + name);
            if (!ret.exists()) {
                break;
            } else {
                ret = null;
                count++;
            }

        }
        return ret;
    }

    /**
     * @param src
     * @param dst -
     *            must be unused!
     * @throws IOException
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // Copy the content
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file; 0 cannot occur for a non-empty buffer, so "> 0" stops
        // only at the end.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        // Streams are not closed if read or write throws.
        in.close();
        out.close();
    }

    /**
     * decryptBase64Password decrypts a base64 password
     * 
     * @param str
     *            The target string
     * @return a String containing clear text password
     * @throws IOException
     */
    public static String decryptBase64Password(String str) throws IOException {

        Base64 decoder = new Base64();
        return decoder.decode(str);

    }

    /**
     * encryptBase64Password encrypts a base64 password
     * 
     * @param str
     *            The target string
     * @return a String containing base64 encrypted clear text password
     * @throws IOException
     */
    public static String encryptBase64Password(String str) throws IOException {

        Base64 decoder = new Base64();
        return decoder.encode(str);

    }

}
