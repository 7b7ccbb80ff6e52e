/*
 * Plain fields that Gson fills from the assets JSON in AssetsJsonManager. Strings inside skins,
 * teams, portions, abilities and wears are keys into regionDict or colorDict, and each region
 * names a textureDict key.
 */
package io.quatafen.app.game;

import java.util.List;
import java.util.Map;

public class AssetsJson {

    public int revision;

    public List<AssetsJson.Skin> skinArrayDict;

    /**
     * Each url is a path that the manager appends to the gateway host before downloading. The keys
     * are the texture ids that Region.texture names.
     */
    public Map<String, AssetsJson.Texture> textureDict;

    public Map<String, AssetsJson.Region> regionDict;

    /**
     * Team ids arrive directly as Byte keys. portionDict and abilityDict keep String keys that the
     * manager parses with Byte.parseByte, so those keys must be numeric strings within the byte
     * range.
     */
    public Map<Byte, AssetsJson.Team> teamDict;

    /**
     * Values are RGB hex strings; the manager adds full alpha when it turns them into colors.
     */
    public Map<String, String> colorDict;

    public Map<String, AssetsJson.Portion> portionDict;
    public Portion portionUnknown;

    public Map<String, AssetsJson.Ability> abilityDict;
    public Ability abilityUnknown;

    public Map<Short, AssetsJson.Wear> hatDict;
    public short[][] hatVariantArray;

    public Map<Short, AssetsJson.Wear> glassesDict;
    public short[][] glassesVariantArray;

    public Map<Short, AssetsJson.Wear> eyesDict;
    public short[][] eyesVariantArray;

    public Map<Short, AssetsJson.Wear> mouthDict;
    public short[][] mouthVariantArray;

    public List<SkinGroup> skinGroupArrayDict;

    /**
     * Stands in for any worm skin id that is absent from skinArrayDict.
     */
    public Skin skinUnknown;

    public static class Texture {
        public String url;
    }

    public static class Region {
        public String texture;

        public int x;
        public int y;
        public int w;
        public int h;

        public float px;
        public float py;
        public int pw;
        public int ph;
    }

    public static class Team {
        public Map<String, String> name;
        public Skin skin;
        public Portion portion;

        public static class Skin {
            public String prime;
            public String[] glow;
        }

        public static class Portion {
            public String glow;
        }
    }

    public static class Skin
            implements Valuable {
        public short id;

        /**
         * prime is a colorDict key, and base and glow list regionDict keys. A missing array makes
         * the manager's load fail.
         */
        public String prime;
        public String[] base;
        public String[] glow;

        public int price;
        public int priceBefore;

        /**
         * Stays false when the JSON omits it, because Gson keeps the field initializer of this
         * class, which has a no-argument constructor.
         */
        public boolean nonbuyable = false;

        public Map<String, String> nonbuyableReason;

        @Override
        public int getPrice() {
            return price;
        }

        @Override
        public boolean isNonbuyable() {
            return nonbuyable;
        }

        @Override
        public Map<String, String> getNonbuyableReason() {
            return nonbuyableReason;
        }
    }

    public static class Portion {
        public String base;
        public String glow;
    }

    public static class Ability {
        public String base;
    }

    public static class MagicRegion {
        public String region;
    }

    public static class Wear
            implements Valuable {
        public MagicRegion[] base;

        /**
         * A colorDict key: the tint that stands for this item among its variants.
         */
        public String prime;

        public int price;
        public int priceBefore;

        public boolean nonbuyable = false;

        public Map<String, String> nonbuyableReason;

        @Override
        public int getPrice() {
            return price;
        }

        @Override
        public boolean isNonbuyable() {
            return nonbuyable;
        }

        @Override
        public Map<String, String> getNonbuyableReason() {
            return nonbuyableReason;
        }
    }

    public static class SkinGroup {
        public String id;
        public Map<String, String> name;
        /**
         * Short ids, the same type as Skin.id.
         */
        public List<Short> list;
    }
}
