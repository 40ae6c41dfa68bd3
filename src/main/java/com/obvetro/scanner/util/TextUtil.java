/*
 * Stateless static string helpers: JSON and regex accessors, URL host extraction and removal,
 * locale tags, byte-limited splitting, initial letters through pinyin, slash-separated path
 * lookups, and phone number cleanup, masking and dash formatting. The phone helpers pair with
 * getAdjustedCursor, which compares the digits-only forms of an edit field and its reformatted
 * text to decide where the cursor goes. The SYN_* strings are lock objects: UpdateManager
 * synchronizes on SYN_UPDATE, and every reader reaches the same String object through the static
 * field.
 */
package com.obvetro.scanner.util;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONObject;

public class TextUtil {
    /**
     * Each key is the class name plus a suffix, which keeps the keys distinct from one another.
     */
    public static final String SYN_PERMIT = TextUtil.class.getName() + ".SYN_PERMIT";
    public static final String SYN_PKGMNG = TextUtil.class.getName() + ".SYN_PKGMNG";
    public static final String SYN_ISOVER = TextUtil.class.getName() + ".SYN_ISOVER";
    public static final String SYN_UPDATE = TextUtil.class.getName() + ".SYN_UPDATE";
    public static final String SYN_JSON = TextUtil.class.getName() + ".SYN_JSON";
    public static final String SYN_CREATE = TextUtil.class.getName() + ".SYN_CREATE";

    public static final String SYN_INIT_FOLD = TextUtil.class.getName() + ".SYN_INIT_FOLD";
    public static final String SYN_FORBID_RE_CREATE = TextUtil.class.getName() + ".SYN_FORBID_RE_CREATE";
    public static final String SYN_SAFE_TAKE = TextUtil.class.getName() + ".SYN_SAFE_TAKE";
    public static final String SYN_WRITE_INTO_HANDLEPATH = TextUtil.class.getName() + ".SYN_WRITE_INTO_HANDLEPATH";
    public static final String SYN_DOWNLOAD = TextUtil.class.getName() + ".SYN_DOWNLOAD";
    public static final String SYN_INTO_CAMERA = TextUtil.class.getName() + ".SYN_INTO_CAMERA";
    public static final String SYN_PLAY = TextUtil.class.getName() + ".SYN_PLAY";
    public static final String[] AD_PLATFORMS = new String[]{"gdt", "toutiao"};


    /**
     * isNull is true both for a missing key and for a JSON null, so both give "" instead of
     * optString's text "null" for a JSON null.
     */
    public static String optStringOrEmpty(final JSONObject json, final String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match; a null input
     * returns false instead of throwing.
     */
    public static boolean matchesRegex(final String pattern, final String str) {
        if (str == null) {
            return false;
        }
        final Pattern p = Pattern.compile(pattern);
        final Matcher m = p.matcher(str);
        return m.matches();
    }

    public static String extractHost(final String domain) {
        if (domain == null) {
            return "";
        }
        String param = domain;
        try {
            // 使用正则提取http://或https://以外的域名
            final Pattern pattern = Pattern.compile("^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/|$)");
            final Matcher matcher = pattern.matcher(domain);
            // If nothing matches, group() throws IllegalStateException, which the catch prints, so
            // the input is returned unchanged.
            matcher.find();
            param = matcher.group();
            param = param.replaceAll("((http://)|(https://))?", "");
            param = param.replaceAll(":\\d+", "");
            param = param.replaceAll("/", "");
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

        return param;
    }

    public static String stripUrls(String text) {
        String regex = ".*?(((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*)";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(text);

        // The matcher keeps scanning the original string while text is rebuilt, so removals never
        // shift the positions being matched.
        while (matcher.find()) {
            String sub = matcher.group();
            int index = sub.lastIndexOf(" ");
            if (index + 1 < sub.length()) {
                // The URL part cannot contain a space, so the last space, if any, is before it. The
                // first suffix that matches at its start is removed, at every place it occurs in
                // text.
                for (int i = index + 1; i < sub.length(); i++) {
                    String tmp = sub.substring(i);
                    String regex2 = "^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*";
                    Matcher matcher2 = Pattern.compile(regex2).matcher(tmp);
                    if (matcher2.find()) {
                        String tp = matcher2.group();
                        text = text.replace(tp, "");
                        break;
                    }
                }
            }
        }

        return text;
    }

    /**
     * Builds a tag such as "zh_CN" from the system configuration's primary locale, not the app's;
     * the underscore is added only when both parts are non-empty, so a language-only locale gives
     * e.g. "en".
     */
    public static String getLocaleTag() {
        Locale locale;
        // API 24 introduced the locale list; older versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        else {
            locale = Resources.getSystem().getConfiguration().locale;
        }

        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "";
        }
        String country = locale.getCountry();
        if (TextUtils.isEmpty(country)) {
            country = "";
        }

        return language + ((TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) ? "" : "_") + country;
    }

    /**
     * Splits source into chunks below 6000 bytes in the default charset, adding one UTF-16 char at
     * a time; the char that brings the count to 6000 starts the next chunk. E.g. with 3-byte
     * chars, 1999 chars make 5997 bytes, the 2000th reaches 6000, so the first chunk holds 1999
     * chars. An empty source gives an empty list.
     */
    public static List<String> splitByByteLimit(String source) {
        List<String> list = new ArrayList<>();
        String tmp = "";
        int bytelen = 0;
        for (int i = 0; i < source.length(); i++) {
            String sub = source.substring(i, i + 1);
            bytelen += sub.getBytes().length;
            if (bytelen >= 6000) { // 累计字节数达到6000时切分，当前字符放入下一段
                list.add(tmp);
                tmp = sub;
                bytelen = sub.getBytes().length;
            }
            else {
                tmp += sub;
            }


            // The last chunk is added once the final char has been placed.
            if (i == source.length() - 1 && bytelen < 6000) {
                list.add(tmp);
            }
        }

        return list;
    }


    /**
     * Returns "" for empty input, the uppercased first char if it is a Latin letter, otherwise the
     * uppercased first letter of the char's first pinyin reading, or "#" when it has none.
     */
    public static String getInitialLetter(final String str) {
        String initialLetter;
        if (TextUtils.isEmpty(str)) {
            initialLetter = "";
        }
        else {
            final String firstLetter = str.substring(0, 1);
            // "^[a-zA-Z]*" would also accept an empty string, but firstLetter always holds one
            // char here, so only a single Latin letter passes.
            if (matchesRegex("^[a-zA-Z]*", firstLetter)) {
                initialLetter = firstLetter.toUpperCase(Locale.ENGLISH);
            }
            else {
                final String pingyin = getPinyinInitial(str.charAt(0));
                initialLetter = TextUtils.isEmpty(pingyin) ? "#" : pingyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
            }
        }

        return initialLetter;
    }

    /**
     * Asks pinyin4j for toneless readings and keeps only the first, so a character with several
     * readings uses one of them; null when none is returned or the format is rejected.
     */
    private static String getPinyinInitial(final char c) {
        String[] pinyin;
        final HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
        outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        try {
            pinyin = PinyinHelper.toHanyuPinyinStringArray(c, outputFormat);
        }
        catch (final BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            pinyin = null;
        }

        return pinyin == null ? null : pinyin[0];
    }

    /**
     * Reads jsonObject[key] as an object of per-language strings and picks "zh_Hant", "zh_CN" or
     * "en" by device locale; a missing object, a missing field or an empty value all fall back to
     * defVal. isTaiwanLocale is tested before isChineseLanguage, so the traditional text wins when
     * both hold.
     */
    public static String getLocalizedText(final JSONObject jsonObject, final String key, final String defVal) {
        String val = "";
        if (null != jsonObject) {
            final JSONObject jsonForKey = jsonObject.optJSONObject(key);
            if (null != jsonForKey) {
                if (DeviceUtils.isTaiwanLocale()) {
                    val = jsonForKey.optString("zh_Hant");
                }
                else if (DeviceUtils.isChineseLanguage()) {
                    val = jsonForKey.optString("zh_CN");
                }
                else {
                    val = jsonForKey.optString("en");
                }
            }
        }

        return TextUtils.isEmpty(val) ? defVal : val;
    }

    /**
     * True when any '/'-separated segment of path equals value exactly, e.g. "b" hits in "a/b/c"
     * but not in "a/bc"; path must not be null.
     */
    public static boolean containsPathSegment(final String value, String path) {
        // The trailing slash lets the regex below, which needs each part to end in '/', accept
        // paths written without one.
        if (!path.endsWith("/")) {
            path += "/";
        }
        boolean hit = false;
        // An empty path has become "/", which fails the regex because a segment needs at least one
        // char, so the result is false.
        if (!TextUtils.isEmpty(path) && TextUtil.matchesRegex("([\\s\\S]+/)+", path)) {
            final String[] suffixArr = path.split("/");
            for (int i = 0; i < suffixArr.length; i++) {
                if (suffixArr[i] != null && suffixArr[i].equals(value)) {
                    hit = true;
                    break;
                }
            }
        }

        return hit;
    }

    /**
     * Returns the value of a "key:value" segment in a '/'-separated path, e.g. key "id" in
     * "a:1/id:42" gives "42"; "" when absent or when the value is empty.
     */
    public static String getPathSegmentValue(final String key, final String path) {
        String value = "";
        if (!TextUtils.isEmpty(path) && TextUtil.matchesRegex("([\\s\\S]+:[\\s\\S]+/)+", path + "/")) {
            final String[] suffixArr = path.split("/");
            for (int i = 0; i < suffixArr.length; i++) {
                // The search stops at the first segment that merely starts with key: for
                // "idx:5/id:42" and key "id", "idx:5" is hit first, its colon is at 3 rather than
                // 2, and "" is returned.
                if (suffixArr[i] != null && suffixArr[i].startsWith(key)) {
                    final int index = suffixArr[i].indexOf(":");
                    if (index + 1 < suffixArr[i].length() && key.length() == index) {
                        value = suffixArr[i].substring(index + 1);
                    }

                    break;
                }
            }
        }

        return value;
    }

    public static String removeSpacesAndDashes(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        return phone.replace(" ", "").replace("-", "");
    }

    /**
     * Drops a leading "+86" or "0086" and then every non-digit, e.g. "+86 138-0013-8000" gives
     * "13800138000".
     */
    public static String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        if (phone.startsWith("+86")) {
            phone = phone.substring(3, phone.length());
        }
        if (phone.startsWith("0086")) {
            phone = phone.substring(4, phone.length());
        }
        // Non-digits become spaces, at every occurrence, and spaces are removed at the end;
        // replacing with a single char keeps the length, so index i stays in range.
        for (int i = 0; i < phone.length(); i++) {
            final String str = phone.substring(i, i + 1);
            if (!str.matches("^[0-9]*")) {
                phone = phone.replace(str, " ");
            }
        }

        return phone.replace(" ", "");
    }

    /**
     * Keeps the first 3 and last 4 chars with "****" between, e.g. "13800138000" gives
     * "138****8000"; anything shorter than 7 chars is returned unchanged.
     */
    public static String maskPhone(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        return phone.length() >= 7 ?
               phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length()) : phone;
    }

    /**
     * For country code "86", groups as 3-4-rest and adds a dash as soon as a group is complete,
     * e.g. "1380013" gives "138-0013-" and "13800138000" gives "138-0013-8000".
     */
    public static String formatPhoneNumber(String phone, final String countryCode) {
        if (countryCode.equals("86")) {
            if (phone.length() >= 8) {
                phone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7);
            }
            else if (phone.length() >= 7) {
                phone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-";
            }
            else if (phone.length() >= 4) {
                phone = phone.substring(0, 3) + "-" + phone.substring(3);
            }
            else if (phone.length() >= 3) {
                phone = phone.substring(0, 3) + "-";
            }
        }
        else {
            // Other codes use groups of 3, each followed by a dash, plus the remainder: "1234567"
            // gives "123-456-7", "123456" gives "123-456-", and under 3 digits substring(0) keeps
            // the whole string.
            final int numGroup = phone.length() / 3;
            String groupStr = "";
            for (int i = 0; i < numGroup; i++) {
                groupStr += phone.substring(i * 3, i * 3 + 3) + "-";
            }
            if (phone.length() % 3 != 0) {
                groupStr += phone.substring(3 + 3 * (numGroup - 1));
            }
            phone = groupStr;
        }

        return phone;
    }

    /**
     * Keeps only the ASCII digits '0' to '9', in order.
     */
    public static String extractDigits(final String param) {
        if (TextUtils.isEmpty(param)) {
            return "";
        }
        String digit = "";
        for (int i = 0; i < param.length(); i++) {
            if (param.charAt(i) >= '0' && param.charAt(i) <= '9') {
                digit += param.charAt(i);
            }
        }

        return digit;
    }

    /**
     * Moves the cursor from the edit field into the reformatted curStr. If the digit sequences
     * differ, digits were changed and the cursor goes to the end. Otherwise it counts the digits
     * before the cursor and advances past curStr's separators up to that many digits.
     */
    public static int getAdjustedCursor(final String curStr, final EditText editText) {
        final String editStr = editText.getText().toString();
        // getSelectionStart gives -1 when there is no cursor, so it is clamped to 0.
        int cursor = editText.getSelectionStart();
        if (cursor < 0) {
            cursor = 0;
        }
        final int upperLimit = curStr.length(); // 上限，甚至已经到了最后
        final String editStrNum = extractDigits(editStr);
        final String curStrNum = extractDigits(curStr);
        if (!editStrNum.equals(curStrNum)) { // 当用户途中或直接输入字符时
            return upperLimit;
        }

        // E.g. editStr "13800" with the cursor after "1380" gives 4. In curStr "138-00" the dash
        // is at digit index 3 ≤ 4, so pos becomes 5, between "138-0" and "0".
        int extra_front = cursor;
        for (int i = 0; i < cursor; i++) {
            if (editStr.charAt(i) == '-' || editStr.charAt(i) == ' ') { // 用户之间输入了空字符不能算在内
                extra_front--;
            }
        }
        final List<Integer> index = new ArrayList<>();
        int pos = extra_front;
        for (int i = 0; i < curStr.length(); i++) {
            if (curStr.charAt(i) == '-' || curStr.charAt(i) == ' ') {
                // Subtracting the separators already seen turns the position in curStr into a
                // count of digits before this separator.
                final int idx = i - index.size();
                if (idx > extra_front) {
                    break;
                }
                pos++;
                index.add(idx);
            }
        }

        // Clamps the result to 0..curStr.length().
        return pos < 0 ? 0 : (pos > upperLimit ? upperLimit : pos);
    }
}
