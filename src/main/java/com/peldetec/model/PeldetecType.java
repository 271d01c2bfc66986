/*
 * Catalogues every Peldetec kind with its built-in display name, rarity, base income per second
 * and price. At class load each constant derives four fixed name forms from its given name: the
 * raw text, a fullwidth form, a styled script form and a small-caps form. The small-caps form
 * serves as the default display name. The public getters return config-managed values when the
 * plugin's config manager is available and otherwise fall back to the built-in ones. The
 * getDefault* accessors and the name forms ignore config. Peldetec reads income, price, name and
 * rarity through these getters on every call.
 */
package com.peldetec.model;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.config.PeldetecConfigManager;
import com.peldetec.util.TextStyles;

public enum PeldetecType {

    // ── COMMON ──────────────────────────────────────────────────────────────
    NOOBINI_PIZZANINI       ("Noobini Pizzanini", Rarity.COMMON, 0.02, 25),
    /**
     * Arguments are display name, rarity, base income per second and price. With defaults,
     * Tralalero Tralala repays its price in 30 / 0.025 = 1200 seconds of base income.
     */
    TRALALERO_TRALALA       ("Tralalero Tralala", Rarity.COMMON, 0.025, 30),
    SPAGHETTI_NOOB          ("Spaghetti Noob", Rarity.COMMON, 0.03, 45),
    MINI_SKIBIDINI          ("Mini Skibidini", Rarity.COMMON, 0.035, 50),
    BANANINO_BASIC          ("Bananino Basic", Rarity.COMMON, 0.04, 60),
    TOMATINI                ("Tomatini", Rarity.COMMON, 0.05, 75),
    FORMAGGINO              ("Formaggino", Rarity.COMMON, 0.06, 90),
    PIZZAROTO               ("Pizzaroto", Rarity.COMMON, 0.07, 110),
    BRAINLETTO              ("Brainletto", Rarity.COMMON, 0.08, 125),
    CAPUCCINO_BABY          ("Capuccino Baby", Rarity.COMMON, 0.10, 150),
    CROISSANTINO            ("Croissantino", Rarity.COMMON, 0.12, 175),
    HAMBURGHINO             ("Hamburghino", Rarity.COMMON, 0.14, 200),
    PANETTONE_KID           ("Panettone Kid", Rarity.COMMON, 0.16, 225),
    MINI_BURRATINI          ("Mini Burratini", Rarity.COMMON, 0.18, 260),
    FETTUCCINI_GOOBER       ("Fettuccini Goober", Rarity.COMMON, 0.22, 300),
    MOZZARELLINO            ("Mozzarellino", Rarity.COMMON, 0.26, 350),
    GELATINO_BRAINFREEZE    ("Gelatino Brainfreeze", Rarity.COMMON, 0.32, 420),
    PASTELITO               ("Pastelito", Rarity.COMMON, 0.40, 500),

    // ── RARE ────────────────────────────────────────────────────────────────
    TRIPPI_TROPPI           ("Trippi Troppi", Rarity.RARE, 1.6, 2000),
    MACARONINI              ("Macaronini", Rarity.RARE, 2.0, 2500),
    RISOTTINI_BOOM          ("Risottini Boom", Rarity.RARE, 2.5, 3000),
    LASAGNATOR              ("Lasagnator", Rarity.RARE, 3.5, 4000),
    TIRAMISU_PHANTOM        ("Tiramisu Phantom", Rarity.RARE, 4.5, 5000),
    CANNOLINI_DRIFTER       ("Cannolini Drifter", Rarity.RARE, 6.5, 7000),
    FOCACCIA_RUNNER         ("Focaccia Runner", Rarity.RARE, 9.0, 9000),
    SPAGHETTIRO_TORNADO     ("Spaghettiro Tornado", Rarity.RARE, 12.0, 12000),
    CARBONARA_KNIGHT        ("Carbonara Knight", Rarity.RARE, 16.0, 15000),
    /**
     * With defaults, Pizza Samurai repays its price in 18000 / 20 = 900 seconds.
     */
    PIZZA_SAMURAI           ("Pizza Samurai", Rarity.RARE, 20.0, 18000),

    // ── EPIC ────────────────────────────────────────────────────────────────
    TI_TI_TI_SAHUR          ("Ti Ti Ti Sahur", Rarity.EPIC, 45, 37000),
    /**
     * From this tier on, incomes are written as whole numbers; Java widens these int literals to
     * double for the income parameter.
     */
    RAVIOLORD               ("Raviolord", Rarity.EPIC, 60, 45000),
    CALZONATOR_SUPREME      ("Calzonator Supreme", Rarity.EPIC, 85, 60000),
    PENNE_BLASTER           ("Penne Blaster", Rarity.EPIC, 120, 80000),
    GNOCCHI_DESTROYER       ("Gnocchi Destroyer", Rarity.EPIC, 160, 100000),
    MACARRONATOR_OMEGA      ("Macarronator Omega", Rarity.EPIC, 220, 130000),
    GELATO_CYCLONE          ("Gelato Cyclone", Rarity.EPIC, 270, 150000),
    SPAGHETTIGON            ("Spaghettigon", Rarity.EPIC, 380, 200000),

    // ── LEGENDARY ───────────────────────────────────────────────────────────
    COCOSINI_MAMA           ("Cocosini Mama", Rarity.LEGENDARY, 600, 285000),
    LASAGNA_TITAN           ("Lasagna Titan", Rarity.LEGENDARY, 900, 400000),
    MOZZARELLA_HYDRA        ("Mozzarella Hydra", Rarity.LEGENDARY, 1400, 600000),
    PIZZA_LEVIATHAN         ("Pizza Leviathan", Rarity.LEGENDARY, 2100, 850000),
    PASTAMONIUM_LORD        ("Pastamonium Lord", Rarity.LEGENDARY, 2400, 1200000),
    BURRATA_COLOSSUS        ("Burrata Colossus", Rarity.LEGENDARY, 3200, 1600000),

    // ── MYTHIC ──────────────────────────────────────────────────────────────
    AVOCADORILLA            ("Avocadorilla", Rarity.MYTHIC, 4000, 2000000),
    SPAGHETTI_KRAKEN        ("Spaghetti Kraken", Rarity.MYTHIC, 8000, 4000000),
    GELATO_PHOENIX          ("Gelato Phoenix", Rarity.MYTHIC, 12000, 6000000),
    CARBONARA_DRAGON        ("Carbonara Dragon", Rarity.MYTHIC, 20000, 10000000),
    RAVIOLI_BEHEMOTH        ("Ravioli Behemoth", Rarity.MYTHIC, 36000, 18000000),

    // ── PELDETEC GOD ────────────────────────────────────────────────────────
    TUKANNO_BANANNO         ("Tukanno Bananno", Rarity.PELDETEC_GOD, 45000, 225000000),
    ULTRA_SPAGHETTI_SERPENT ("Ultra Spaghetti Serpent", Rarity.PELDETEC_GOD, 80000, 400000000),
    PIZZA_OVERMIND          ("Pizza Overmind", Rarity.PELDETEC_GOD, 120000, 600000000),
    BURRATA_CELESTIAL_KING  ("Burrata Celestial King", Rarity.PELDETEC_GOD, 180000, 900000000),

    // ── SECRET ──────────────────────────────────────────────────────────────
    STRAWBERRY_ELEPHANT          ("Strawberry Elephant", Rarity.SECRET, 200000, 1000000000),
    /**
     * 2000000000 still fits in an int (maximum 2147483647), so no L suffix is needed here.
     */
    MEOWL                        ("Meowl", Rarity.SECRET, 400000, 2000000000),
    /**
     * 5000000000 exceeds the int range, so this price and each one after it carries the L suffix
     * to compile as a long literal.
     */
    SKIBIDI_TOILET               ("Skibidi Toilet", Rarity.SECRET, 1000000, 5000000000L),
    HYDRA_DRAGON_CANNELLONI      ("Hydra Dragon Cannelloni", Rarity.SECRET, 2000000, 10000000000L),
    DRAGON_GINGERINI             ("Dragon Gingerini", Rarity.SECRET, 3000000, 15000000000L),
    TIGROLIGRE_FRUTONNI          ("Tigroligre Frutonni", Rarity.SECRET, 4000000, 20000000000L),
    ORCALERO_ORCALA              ("Orcalero Orcala", Rarity.SECRET, 6000000, 30000000000L),
    BULBITO_BANDITO_TRATORITO    ("Bulbito Bandito Tratorito", Rarity.SECRET, 10000000, 50000000000L),
    MASTODONTIKO_TELEPIDONE      ("Mastodontiko Telepidone", Rarity.SECRET, 15000000, 75000000000L),
    POP_POP_SAHUR                ("Pop Pop Sahur", Rarity.SECRET, 20000000, 100000000000L),
    LOS_TUNGTUNGTUNGCITOS        ("Los Tungtungtungcitos", Rarity.SECRET, 30000000, 150000000000L),
    LOS_COMBINASIONAS            ("Los Combinasionas", Rarity.SECRET, 50000000, 250000000000L),
    /**
     * With defaults, this top entry repays its price in 500000000000 / 100000000 = 5000 seconds.
     */
    LA_SUPREME_COMBINASION       ("La Supreme Combinasion", Rarity.SECRET, 100000000, 500000000000L);

    /**
     * Holds the constructor's name text unchanged; the three name fields after it are derived from
     * that text once per constant.
     */
    private final String legacyDisplayName;
    private final String previousUnicodeDisplayName;
    private final String previousStyledUnicodeDisplayName;
    /**
     * Used as the display name whenever no config manager is available.
     */
    private final String baseDisplayNameSmallCaps;
    private final Rarity baseRarity;
    private final double baseIncome;
    private final long basePrice;

    /**
     * Runs once per constant during enum initialisation, so the small-caps form and both Unicode
     * forms are computed here rather than on each getter call.
     */
    PeldetecType(String displayName, Rarity rarity, double baseIncome, long price) {
        this.legacyDisplayName = displayName;
        this.previousUnicodeDisplayName = toFullwidthUnicode(displayName);
        this.previousStyledUnicodeDisplayName = toStyledUnicode(displayName);
        this.baseDisplayNameSmallCaps = TextStyles.toSmallCaps(displayName);
        this.baseRarity = rarity;
        this.baseIncome = baseIncome;
        this.basePrice = price;
    }

    /**
     * Each getter looks up the config manager again on every call, so values the manager holds
     * show up on the next call. A null manager falls back to the constructor value.
     */
    public String getDisplayName() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? baseDisplayNameSmallCaps : config.getPeldetecDisplayName(this);
    }

    public Rarity getRarity() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? baseRarity : config.getPeldetecRarity(this);
    }

    public double getBaseIncome() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? baseIncome : config.getPeldetecBaseIncome(this);
    }

    public long getPrice() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? basePrice : config.getPeldetecPrice(this);
    }

    /**
     * Unlike the other getters there is no built-in flag; with no config manager every type counts
     * as enabled.
     */
    public boolean isEnabled() {
        PeldetecConfigManager config = getConfigManager();
        return config == null || config.isPeldetecEnabled(this);
    }

    /**
     * Returns the built-in small-caps name regardless of config, the same value getDisplayName
     * gives when no config manager exists.
     */
    public String getDefaultDisplayName() {
        return baseDisplayNameSmallCaps;
    }

    /**
     * Returns the name exactly as passed to the constructor, e.g. "Noobini Pizzanini".
     */
    public String getLegacyDisplayName() {
        return legacyDisplayName;
    }

    /** Display name written with fullwidth Unicode letters. */
    public String getPreviousUnicodeDisplayName() {
        return previousUnicodeDisplayName;
    }

    /** Display name written with bold script Unicode letters and bold digits. */
    public String getPreviousStyledUnicodeDisplayName() {
        return previousStyledUnicodeDisplayName;
    }

    /**
     * This and the next two getters bypass config and always return the constructor values.
     */
    public Rarity getDefaultRarity() {
        return baseRarity;
    }

    public double getDefaultBaseIncome() {
        return baseIncome;
    }

    public long getDefaultPrice() {
        return basePrice;
    }

    /**
     * Returns null when StealPeldetecPlugin.getInstance() is null or the plugin holds no config
     * manager; the getters treat null as "use built-in values".
     */
    private PeldetecConfigManager getConfigManager() {
        StealPeldetecPlugin plugin = StealPeldetecPlugin.getInstance();
        return plugin == null ? null : plugin.getPeldetecConfigManager();
    }

    /**
     * Shifts each printable ASCII char from '!' (0x21) to '~' (0x7E) by a fixed offset: 'A' (0x41)
     * becomes 0x41 - 0x21 + 0xFF01 = 0xFF21. Spaces and any char outside that range are copied
     * unchanged, so "Noobini Pizzanini" keeps its space.
     */
    private static String toFullwidthUnicode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '!' && c <= '~') {
                sb.append((char) (c - 0x21 + 0xFF01));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Maps A-Z, a-z and 0-9 by their offset from 'A', 'a' and '0' into the matching table, e.g.
     * 'C' - 'A' = 2 selects upper[2]. Spaces, punctuation and any other chars pass through
     * unchanged.
     */
    private static String toStyledUnicode(String text) {
        // The tables hold 26, 26 and 10 entries, matching the index ranges the checks below allow.
        final String[] upper = {"\ud835\udcd0","\ud835\udcd1","\ud835\udcd2","\ud835\udcd3","\ud835\udcd4","\ud835\udcd5","\ud835\udcd6","\ud835\udcd7","\ud835\udcd8","\ud835\udcd9","\ud835\udcda","\ud835\udcdb","\ud835\udcdc","\ud835\udcdd","\ud835\udcde","\ud835\udcdf","\ud835\udce0","\ud835\udce1","\ud835\udce2","\ud835\udce3","\ud835\udce4","\ud835\udce5","\ud835\udce6","\ud835\udce7","\ud835\udce8","\ud835\udce9"};
        final String[] lower = {"\ud835\udcea","\ud835\udceb","\ud835\udcec","\ud835\udced","\ud835\udcee","\ud835\udcef","\ud835\udcf0","\ud835\udcf1","\ud835\udcf2","\ud835\udcf3","\ud835\udcf4","\ud835\udcf5","\ud835\udcf6","\ud835\udcf7","\ud835\udcf8","\ud835\udcf9","\ud835\udcfa","\ud835\udcfb","\ud835\udcfc","\ud835\udcfd","\ud835\udcfe","\ud835\udcff","\ud835\udd00","\ud835\udd01","\ud835\udd02","\ud835\udd03"};
        final String[] digits = {"\ud835\udfce","\ud835\udfcf","\ud835\udfd0","\ud835\udfd1","\ud835\udfd2","\ud835\udfd3","\ud835\udfd4","\ud835\udfd5","\ud835\udfd6","\ud835\udfd7"};
        // Each table entry is a two-char UTF-16 surrogate pair, so mapped text is up to twice the
        // input length; the builder is sized for that.
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (char c : text.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                sb.append(upper[c - 'A']);
            } else if (c >= 'a' && c <= 'z') {
                sb.append(lower[c - 'a']);
            } else if (c >= '0' && c <= '9') {
                sb.append(digits[c - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
