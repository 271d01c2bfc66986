/*
 * Checks that toSmallCaps turns letters into small capitals, keeps each § code with its letter
 * plus digits and punctuation, and is idempotent.
 */
package com.peldetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextStylesTest {
    @Test
    void lettersBecomeSmallCapsColourCodesSurviveAndTwiceIsOnce() {
        String once = TextStyles.toSmallCaps("§6§lNoobini Pizza §AQx 2!");
        assertEquals("§6§lɴᴏᴏʙɪɴɪ ᴘɪᴢᴢᴀ §Aǫx 2!", once);
        assertEquals(once, TextStyles.toSmallCaps(once));
    }
}
