/*
 * Picks the build's edition from the bundled edition.properties resource and exposes its base and
 * conveyor limits: FREE allows 5 bases and 1 conveyor, while PAID uses Integer.MAX_VALUE as an
 * effective no-limit. A missing resource, a read error or an unknown edition name all fall back to
 * FREE and log a severe message.
 */
package com.peldetec.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public enum PluginEdition {
    FREE(5, 1),
    PAID(Integer.MAX_VALUE, Integer.MAX_VALUE);

    private final int maxBases;
    private final int maxConveyors;

    PluginEdition(int maxBases, int maxConveyors) {
        this.maxBases = maxBases;
        this.maxConveyors = maxConveyors;
    }

    public int getMaxBases() {
        return maxBases;
    }

    public int getMaxConveyors() {
        return maxConveyors;
    }

    public boolean isPaid() {
        return this == PAID;
    }

    /**
     * The "edition" key defaults to FREE and is trimmed and upper-cased, so " paid " selects PAID,
     * while "gold" makes valueOf throw and returns FREE.
     */
    public static PluginEdition load(ClassLoader loader, Logger logger) {
        Properties properties = new Properties();
        try (InputStream stream = loader.getResourceAsStream("edition.properties")) {
            if (stream == null) {
                logger.severe("edition.properties nao foi empacotado; usando edicao FREE por seguranca.");
                return FREE;
            }
            properties.load(stream);
            return PluginEdition.valueOf(properties.getProperty("edition", "FREE").trim().toUpperCase(Locale.ROOT));
        } catch (IOException | IllegalArgumentException exception) {
            logger.severe("Edicao do plugin invalida; usando FREE por seguranca: " + exception.getMessage());
            return FREE;
        }
    }
}
