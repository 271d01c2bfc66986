// Stand-in for the Paper/Bukkit server API (not the real server): the type conversions shared by metadata values.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public abstract class MetadataValueAdapter implements MetadataValue {
    private final Plugin owningPlugin;

    protected MetadataValueAdapter(Plugin owningPlugin) {
        if (owningPlugin == null) {
            throw new IllegalArgumentException("owningPlugin cannot be null");
        }
        this.owningPlugin = owningPlugin;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public double asDouble() {
        Object value = value();
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public long asLong() {
        Object value = value();
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value == null) {
            return 0;
        }
        String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Bukkit returns 0 when the text is not a whole number, but here decimal text such as
            // "2.7" falls back to asDouble and gives 2.
            return (long) asDouble();
        }
    }

    @Override
    public String asString() {
        Object value = value();
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        return asString();
    }
}
