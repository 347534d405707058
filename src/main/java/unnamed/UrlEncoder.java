package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * An URL encoder class.
 */
public final class UrlEncoder {

    /**
     * Indexed by char value; lookups are guarded to chars below 256.
     */
    private static boolean[] safeChars;

    private static String defaultEncoding = "";

    /**
     * Constructs an <code>UrlEncoder</code>.
     */
    private UrlEncoder() {
    }

    static {
        safeChars = new boolean[256];
        //将小写字母映射为true
        for (int i = 'a'; i <= 'z'; i++) {
            safeChars[i] = true;
        }
        //将大写字母映射为true
        for (int i = 'A'; i <= 'Z'; i++) {
            safeChars[i] = true;
        }
        //将整数映射为true
        for (int i = '0'; i <= '9'; i++) {
            safeChars[i] = true;
        }
        // 空格在编码时转换为 '+'
        safeChars[' '] = true;

        //将其他字符映射为true
        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;
        safeChars['*'] = true;

        // If the default encoding is undefined, let's assume UTF-8
        if ((defaultEncoding = System.getProperty("microedition.encoding")) == null
                || defaultEncoding.trim().length() == 0) {
            // A missing or blank microedition.encoding falls back to UTF-8.
            defaultEncoding = "UTF-8";
        }
    }

    /**
     * Translates a string into <code>application/x-www-form-urlencoded</code> format. This method uses the given encoding, falling back to the default encoding if it is not supported.
     *
     * @param s An <code>String</code> to be translated to URL encoding.
     * @param enc The character encoding to use.
     * @return The translated <code>String</code>.
     */
    public static String encode(String s, String enc) {
        // Returns s itself when no character was escaped or turned into '+'.
        char character;
        boolean converted = false;


        // 安全字符之后需要重新创建 writer
        boolean needToInitialiseWriter = false;


        StringBuffer result = new StringBuffer(s.length());

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10);

        OutputStreamWriter writer = null;
        try {
            // An unsupported enc falls back to the default encoding.
            writer = new OutputStreamWriter(buffer, enc);
        } catch (UnsupportedEncodingException e) {
            //此系统不支持编码 enc，使用默认编码代替
            try {
                // enc names the encoding in use from here on, also for the writers made after a safe
                // character.
                writer = new OutputStreamWriter(buffer, enc = defaultEncoding);
            } catch (UnsupportedEncodingException ignore) {
                //字符编码有问题
            }
        }
//deal with string
        for (int i = 0; i < s.length(); i++) {
            character = s.charAt(i);
            if (character < 256 && safeChars[character]) {
                if (character == ' ') {
                    character = '+';
                    converted = true;
                }

                result.append(character);
                needToInitialiseWriter = true;
            } else {
                try {
                    if (needToInitialiseWriter) {
                        writer = new OutputStreamWriter(buffer, enc);
                        //看设备能支持不
                        needToInitialiseWriter = false;
                    }
                    if (writer != null) {
                        writer.write(character);
                    }

                    // A high surrogate followed by a low one is written as a pair before flushing,
                    // so U+1F600 comes out in UTF-8 as %F0%9F%98%80.
                    if ((character >= 0xd800) && (character <= 0xdbff)) {
                        if (i + 1 < s.length()) {
                            // highSurrogate
                            int lowSurrogate = s.charAt(i + 1);
                            if ((lowSurrogate >= 0xdc00) && (lowSurrogate <= 0xdfff)) {
                                writer.write(lowSurrogate);
                                i++;
                            }
                        }
                    }

                    writer.flush();
                } catch (IOException e) {
                    // The partial bytes are discarded and the character is left out of the result.
                    buffer.reset();
                    continue;
                }

                byte[] ba = buffer.toByteArray();

                for (int j = 0; j < ba.length; j++) {
                    // Converting each byte in the buffer
                    result.append('%');
                    // The mask undoes sign extension: byte 0xE9 is -23, -23 >> 4 is -2, and -2 &
                    // 0xF is 0xE. Subtracting 0x20 turns 'e' into 'E', giving %E9.
                    char ch = toHexDigit(((ba[j] >> 4) & 0xF));
                    if (isAsciiLetter(ch)) {
                        ch -= 0x20;
                    }
                    result.append(ch);
                    ch = toHexDigit(ba[j] & 0xF);
                    if (isAsciiLetter(ch)) {
                        ch -= 0x20;
                    }
                    result.append(ch);
                }
                buffer.reset();
                converted = true;
            }
        }

        // Set by any '+' or escape, so unchanged input returns the original object.
        if (converted) {
            return result.toString();
        } else {
            return s;
        }
    }

    private static boolean isAsciiLetter(char ch) {
        return ((ch >= 'a') && (ch <= 'z') || (ch >= 'A') && (ch <= 'Z'));
    }

    /**
     * Returns char 0 outside 0 to 15; callers pass masked nibbles, which always fall within that
     * range.
     */
    private static char toHexDigit(int digit) {
        char ch = 0;

        if (digit >= 16 || digit < 0) {
            //超出十六进制范围
        } else if (digit < 10) {
            ch = (char) ('0' + digit);
        } else {
            ch = (char) ('a' + digit - 10);
        }
        return ch;
    }
}
