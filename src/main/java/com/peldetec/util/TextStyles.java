package com.peldetec.util;

/**
 * Text helpers with no plugin or config access, so enum constructors can use them.
 */
public final class TextStyles {

    // a..z; q and x have no small capital in Unicode, so the usual stand-ins are used.
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private TextStyles() { }

    /**
     * Latin letters (either case) become small capitals; the character after '§' is kept so
     * colour codes survive. Everything else passes unchanged, so applying it twice changes nothing.
     */
    public static String toSmallCaps(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '§' and the character after it are copied together, so a colour code letter is
            // never turned into a small capital. A '§' at the very end is copied as it is.
            if (c == '§' && i + 1 < text.length()) {
                sb.append(c).append(text.charAt(++i));
            } else if (c >= 'a' && c <= 'z') {
                // The table has 26 entries, indexed 0 to 25. For example, 'c' - 'a' = 2 picks the
                // third entry.
                sb.append(SMALL_CAPS.charAt(c - 'a'));
            } else if (c >= 'A' && c <= 'Z') {
                sb.append(SMALL_CAPS.charAt(c - 'A'));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
