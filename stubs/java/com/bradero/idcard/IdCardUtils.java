// Stand-in for the scanner library's ID-card recogniser: it reads, from the frame's bytes, an
// 18-character mainland ID number whose check character (ISO 7064 MOD 11-2) is right.
package com.bradero.idcard;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdCardUtils {
    private static Pattern dict;

    public static String recognize(byte[] frame) {
        if (dict == null) {
            dict = Pattern.compile("(?<![0-9])[0-9]{17}[0-9X](?![0-9X])");
        }
        Matcher m = dict.matcher(new String(frame, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            String num = m.group();
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (num.charAt(i) - '0') * ((1 << (17 - i)) % 11);
            }
            if ("10X98765432".charAt(sum % 11) == num.charAt(17)) {
                return num;
            }
        }
        return null;
    }

    public static void clearDict() {
        dict = null;
    }
}
