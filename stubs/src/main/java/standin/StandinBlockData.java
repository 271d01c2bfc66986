// Stand-in server (not the real server): block data as text, "minecraft:oak_stairs[facing=east,half=bottom]"; states kept in order.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandinBlockData implements BlockData {
    private final Material material;
    private final LinkedHashMap<String, String> states;

    public StandinBlockData(Material material) { this(material, new LinkedHashMap<>()); }

    private StandinBlockData(Material material, LinkedHashMap<String, String> states) {
        this.material = material;
        this.states = states;
    }

    /** Parses "minecraft:stone", "stone" or "oak_stairs[facing=east]"; IllegalArgumentException on bad text or a non-block. */
    public static StandinBlockData parse(String text) {
        if (text == null) throw new IllegalArgumentException("Block data cannot be null");
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        Material m = name.matches("(minecraft:)?[a-z0-9_]+") ? Material.matchMaterial(name) : null;
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        LinkedHashMap<String, String> states = new LinkedHashMap<>();
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            String body = s.substring(open + 1, s.length() - 1).trim();
            if (!body.isEmpty()) for (String pair : body.split(",")) {
                String[] kv = pair.split("=", -1);
                if (kv.length != 2 || !kv[0].trim().matches("[a-z0-9_]+") || !kv[1].trim().matches("[a-z0-9_]+"))
                    throw new IllegalArgumentException("Could not parse data: " + text);
                states.put(kv[0].trim(), kv[1].trim());
            }
        }
        return new StandinBlockData(m, states);
    }

    /** Stand-in only: one state value, or null. */
    public String getState(String key) { return states.get(key); }

    /** Stand-in only: a copy with one state changed. */
    public StandinBlockData withState(String key, String value) {
        LinkedHashMap<String, String> copy = new LinkedHashMap<>(states);
        copy.put(key, value);
        return new StandinBlockData(material, copy);
    }

    @Override public Material getMaterial() { return material; }

    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!states.isEmpty()) {
            sb.append('[');
            for (Map.Entry<String, String> e : states.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append(',');
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    @Override public StandinBlockData clone() { return new StandinBlockData(material, new LinkedHashMap<>(states)); }
    @Override public boolean equals(Object o) { return o instanceof StandinBlockData d && material == d.material && states.equals(d.states); }
    @Override public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }
    @Override public String toString() { return "BlockData{" + getAsString() + "}"; }
}
