package com.ibm.bi.platform.moser.expressions.v5.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 *
 * Manages formatting symbols like the list separator that are required for expression creation. <br>
 *
 * The list is not synchronized.
 *
 */
public class FormatSymbols {

    /**
     * Holds locale ids in lowercase with "_" separators; getListSeparator normalizes its input to
     * the same form before the lookup.
     */
    private final static Set<String> localeWithSemicolon;

    private final static String COMMA = ",";
    private final static String SEMICOLON = ";";

    /**
     *
     * Initialize list of locales that have semicolon as default list separator.
     */
    static {
        localeWithSemicolon = new HashSet<String>();
        // Entries must be lowercase and use "_" to match the normalized key. Locales not listed
        // fall back to comma.
        String[] localeStrings = {
                "ar" // Arabic
                , "ar_ae" // Arabic United Arab Emirates
                , "ar_bh" // Arabic Bahrain
                , "ar_dz" // Arabic Algeria
                , "ar_eg" // Arabic Egypt
                , "ar_iq" // Arabic Iraq
                , "ar_jo" // Arabic Jordan
                , "ar_kw" // Arabic Kuwait
                , "ar_lb" // Arabic Lebanon
                , "ar_ly" // Arabic Libya
                , "ar_ma" // Arabic Morocco
                , "ar_om" // Arabic Oman
                , "ar_qa" // Arabic Qatar
                , "ar_sa" // Arabic Saudi Arabia
                , "ar_sd" // Arabic Sudan
                , "ar_sy" // Arabic Syria
                , "ar_tn" // Arabic Tunisia
                , "ar_ye" // Arabic Yemen
                , "be" // Belarusian
                , "be_by" // Belarusian Belarus
                , "bg" // Bulgarian
                , "bg_bg" // Bulgarian Bulgaria
                , "bn_in" // Bengali India
                , "ca" // Catalan
                , "ca_es" // Catalan Spain
                , "ca_es_preeuro" // Catalan Spain pre-Euro
                , "cs" // Czech
                , "cs_cz" // Czech Czech Republic
                , "cs_cz_preeuro" // Czech Czechia pre-Euro
                , "da" // Danish
                , "da_dk" // Danish Denmark
                , "de" // German
                , "de_at" // German Austria
                , "de_at_preeuro" // German Austria pre-Euro
                , "de_ch" // German Switzerland
                , "de_de" // German Germany
                , "de_de_preeuro" // German Germany pre-Euro
                , "de_gr" // German Greece
                , "de_lu" // German Luxembourg
                , "de_lu_preeuro" // German Luxembourg pre-Euro
                , "el" // Greek
                , "el_cy" // Greek Cyprus
                , "el_cy_preeuro" // Greek Cyprus pre-Euro
                , "el_gr" // Greek Greece
                , "el_gr_preeuro" // Greek Greece pre-Euro
                , "en_be" // English Belgium
                , "en_be_preeuro" // English Belgium pre-Euro
                , "en_hk" // English Hong Kong S.A.R.
                , "en_in" // English India
                , "en_mt" // English Malta
                , "en_ph" // English Philippines
                , "en_sg" // English Singapore
                , "en_za" // English South Africa
                , "es" // Spanish
                , "es_ar" // Spanish Argentina
                , "es_bo" // Spanish Bolivia
                , "es_cl" // Spanish Chile
                , "es_co" // Spanish Colombia
                , "es_cr" // Spanish Costa Rica
                , "es_cu" // Spanish Cuba
                , "es_ec" // Spanish Ecuador
                , "es_es" // Spanish Spain
                , "es_es_preeuro" // Spanish Spain pre-Euro
                , "es_gt" // Spanish Guatemala
                , "es_hn" // Spanish Honduras
                , "es_ni" // Spanish Nicaragua
                , "es_pe" // Spanish Peru
                , "es_pr" // Spanish Puerto Rico
                , "es_py" // Spanish Paraguay
                , "es_sv" // Spanish El Salvador
                , "es_us" // Spanish United States
                , "es_uy" // Spanish Uruguay
                , "es_ve" // Spanish Venezuela
                , "et" // Estonian
                , "et_ee" // Estonian Estonia
                , "et_ee_preeuro" // Estonian Estonia pre-Euro
                , "fi" // Finnish
                , "fi_fi" // Finnish Finland
                , "fi_fi_preeuro" // Finnish Finland pre-Euro
                , "fr" // French
                , "fr_be" // French Belgium
                , "fr_be_preeuro" // French Belgium pre-Euro
                , "fr_ca" // French Canada
                , "fr_ch" // French Switzerland
                , "fr_fr" // French France
                , "fr_fr_preeuro" // French France pre-Euro
                , "fr_lu" // French Luxembourg
                , "fr_lu_preeuro" // French Luxembourg pre-Euro
                , "ga" // Irish
                , "ga_ie" // Irish Ireland
                , "gu" // Gujarati
                , "gu_in" // Gujarati India
                , "hr" // Croatian
                , "hr_hr" // Croatian Croatia
                , "hu" // Hungarian
                , "hu_hu" // Hungarian Hungary
                , "hu_hu_preeuro" // Hungarian Hungary pre-Euro
                , "in" // Indonesian
                , "in_id" // Indonesian Indonesia
                , "is" // Icelandic
                , "is_is" // Icelandic Iceland
                , "it" // Italian
                , "it_ch" // Italian Switzerland
                , "it_it" // Italian Italy
                , "it_it_preeuro" // Italian Italy pre-Euro
                , "kk" // Kazakh
                , "kk_kz" // Kazakh Kazakhstan
                , "kn" // Kannada
                , "kn_in" // Kannada India
                , "lt" // Lithuanian
                , "lt_lt" // Lithuanian Lithuania
                , "lt_lt_preeuro" // Lithuanian Lithuania pre-Euro
                , "lv" // Latvian
                , "lv_lv" // Latvian Latvia
                , "lv_lv_preeuro" // Latvian Latvia pre-Euro
                , "mk" // Macedonian
                , "mk_mk" // Macedonian Former Yugoslav Republic Of Macedonia
                , "ml_in" // Malayalam India
                , "mr" // Marathi
                , "mr_in" // Marathi India
                , "ms" // Malay
                , "ms_my" // Malay Malaysia
                , "mt" // Maltese
                , "mt_mt" // Maltese Malta
                , "mt_mt_preeuro" // Maltese Malta pre-Euro
                , "nb_no" // Norwegian Bokmal Norway
                , "nl" // Dutch
                , "nl_be" // Dutch Belgium
                , "nl_be_preeuro" // Dutch Belgium pre-Euro
                , "nl_nl" // Dutch Netherlands
                , "nl_nl_preeuro" // Dutch Netherlands pre-Euro
                , "no" // Norwegian
                , "no_no" // All Norwegian
                , "no_no_ny" // Norwegian Norway, Nynorsk
                , "or_in" // Oriya India
                , "pa" // Punjabi
                , "pa_in" // Punjabi India
                , "pl" // Polish
                , "pl_pl" // Polish Poland
                , "pl_pl_preeuro" // Polish Poland pre-Euro
                , "pt" // Portuguese
                , "pt_br" // Portuguese Brazil
                , "pt_pt" // Portuguese Portugal
                , "pt_pt_preeuro" // Portuguese Portugal pre-Euro
                , "ro" // Romanian
                , "ro_ro" // Romanian Romania
                , "ru" // Russian
                , "ru_ru" // Russian Russia
                , "sh" // Serbo-Croatian
                , "sh_cs" // Serbo-Croatian Old Yugoslavia
                , "sk" // Slovak
                , "sk_sk" // Slovak Slovakia
                , "sk_sk_preeuro" // Slovak Slovakia pre-Euro
                , "sl" // Slovenian
                , "sl_si" // Slovenian Slovenia
                , "sl_si_preeuro" // Slovenian Slovenia pre-Euro
                , "sq" // Albanian
                , "sq_al" // Albanian Albania
                , "sr" // Serbian
                , "sr_ba" // Serbian Bosnia & Herzegovina
                , "sr_ba_#latn" // Serbian Bosnia & Herzegovina, Latin
                , "sr_cs" // Serbian (Cyrillic) Old Yugoslavia
                , "sr_me" // Serbian (Cyrillic) Montenegro
                , "sr_me_#latn" // Serbian (Latin) Montenegro
                , "sr_rs" // Serbian (Cyrillic) Serbia
                , "sr_rs_#latn" // Serbian (Latin) Serbia
                , "sr__#latn" // Serbian (Latin)
                , "sv" // Swedish
                , "sv_se" // Swedish Sweden
                , "sv_se_preeuro" // Swedish Sweden pre-Euro
                , "ta" // Tamil
                , "ta_in" // Tamil India
                , "te" // Telugu
                , "te_in" // Telugu (India)
                , "th" // Thai
                , "th_th" // All Thai
                , "th_th_th_#u_nu_thai" // Thai (Thai digits)
                , "tr" // Turkish
                , "tr_tr" // Turkish Turkey
                , "uk" // Ukrainian
                , "uk_ua" // Ukrainian Ukraine
                , "vi" // Vietnamese
                , "vi_vn" // Vietnamese Viet Nam
        };

        // Filled once in the static initializer and never changed afterwards, so reads need no
        // locking.
        for (String localeString : localeStrings) {
            localeWithSemicolon.add(localeString);
        }
    }

    private FormatSymbols() {
    }

    /**
     *
     * Return the std list symbol for a locale <br>
     *
     * @param localeString String
     * @return String
     */
    public static String getListSeparator(String localeString) {

        // A null locale falls back to the JVM default locale, whose toString already uses "_",
        // e.g. "de_DE".
        String localeId = (localeString == null) ? Locale.getDefault().toString() : localeString;
        // Language tags such as "de-DE" become "de_DE" so that they match the set.
        localeId = localeId.replaceAll("-", "_");

        // Lowercasing lets "de_DE" match the entry "de_de". Exact ids only: "de_DE_x" would not
        // match and gets a comma.
        return (localeWithSemicolon.contains(localeId.toLowerCase())) ? SEMICOLON : COMMA;
    }
}
