/*
 * Maps Windows locale ids to ICU locales through a table that is filled once, when the class
 * loads. The table writes its keys as four hex digits and parses them to ints. Lookups keep only
 * the low 16 bits of the id, so bits above them don't stop a match.
 */
package com.ibm.cognos.aurora.core.util;

import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Windows locale ids (as spreadsheet formats write them, e.g. 0x409) and the locales they stand
 * for. The table holds the locales whose currencies spreadsheets commonly show.
 */
public final class LCID
{
    /**
     * Keys are the 16-bit ids; values are locale names in ICU's underscore form.
     */
    private static final Map<Integer, String> LOCALES = new HashMap<Integer, String>();

    static
    {
        // Several ids may share one locale name, as the two es_ES entries do.
        String[][] table = {
            { "0409", "en_US" }, { "0809", "en_GB" }, { "0c09", "en_AU" }, { "1009", "en_CA" }, { "1409", "en_NZ" },
            { "1809", "en_IE" }, { "1c09", "en_ZA" }, { "4009", "en_IN" }, { "4809", "en_SG" }, { "3c09", "en_HK" },
            { "0407", "de_DE" }, { "0807", "de_CH" }, { "0c07", "de_AT" }, { "1007", "de_LU" },
            { "040c", "fr_FR" }, { "080c", "fr_BE" }, { "0c0c", "fr_CA" }, { "100c", "fr_CH" }, { "140c", "fr_LU" },
            { "0410", "it_IT" }, { "0810", "it_CH" }, { "0413", "nl_NL" }, { "0813", "nl_BE" },
            { "0c0a", "es_ES" }, { "040a", "es_ES" }, { "080a", "es_MX" }, { "2c0a", "es_AR" }, { "340a", "es_CL" },
            { "240a", "es_CO" }, { "280a", "es_PE" }, { "0416", "pt_BR" }, { "0816", "pt_PT" },
            { "0406", "da_DK" }, { "041d", "sv_SE" }, { "0414", "nb_NO" }, { "040b", "fi_FI" }, { "040f", "is_IS" },
            { "0415", "pl_PL" }, { "0405", "cs_CZ" }, { "041b", "sk_SK" }, { "040e", "hu_HU" }, { "0418", "ro_RO" },
            { "0402", "bg_BG" }, { "041a", "hr_HR" }, { "0424", "sl_SI" }, { "0408", "el_GR" }, { "041f", "tr_TR" },
            { "0419", "ru_RU" }, { "0422", "uk_UA" }, { "0425", "et_EE" }, { "0426", "lv_LV" }, { "0427", "lt_LT" },
            { "040d", "he_IL" }, { "0401", "ar_SA" }, { "0c01", "ar_EG" }, { "3801", "ar_AE" },
            { "0411", "ja_JP" }, { "0412", "ko_KR" }, { "0804", "zh_CN" }, { "0404", "zh_TW" }, { "0c04", "zh_HK" },
            { "1004", "zh_SG" }, { "041e", "th_TH" }, { "042a", "vi_VN" }, { "0421", "id_ID" }, { "043e", "ms_MY" },
            { "0439", "hi_IN" },
        };
        for (String[] e : table)
        {
            // Parses in base 16, so "0c09" becomes 3081; a repeated key would keep the later
            // entry.
            LOCALES.put(Integer.valueOf(Integer.parseInt(e[0], 16)), e[1]);
        }
    }

    private LCID()
    {
    }

    /**
     * @return the locale of the id (its low 16 bits), or null for an id the table doesn't know.
     */
    public static ULocale toLocale(int lcid)
    {
        // Example: 0x20409 masked with 0xffff gives 0x409, which finds en_US; an id the table
        // lacks returns null, and each hit builds a new ULocale.
        String name = LOCALES.get(Integer.valueOf(lcid & 0xffff));
        return name == null ? null : new ULocale(name);
    }
}
