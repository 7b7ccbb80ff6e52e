/*
 * Tracks which cosmetic item id is worn in each of five slots (skin, hat, mouth, eyes, glasses)
 * and allows an id to be worn only if the loaded assets know it and it is either free and buyable
 * or owned by the user. Every change to a worn id runs all registered wear listeners in turn.
 * Listeners also run when they are added and, once initialize has been called, after every assets
 * update. Skins keep the order of the assets skin list, so nextSkin and prevSkin step through it
 * with wraparound. The other slots are looked up by id in per-type dictionaries.
 */
package io.quatafen.app.game;

import java.util.ArrayList;
import java.util.List;

public class PropertyManager {

    private final GameApp app;
    /**
     * Every slot starts at id 0, the same value getCurrentItemId returns for an unknown type.
     */
    private short skinId = 0;
    private short eyesId = 0;
    private short mouthId = 0;
    private short glassesId = 0;
    private short hatId = 0;

    /**
     * Listeners are never removed, and they run synchronously in the order they were added.
     */
    private List<Runnable> onWearListenerArray = new ArrayList<>();

    public PropertyManager(GameApp app) {
        this.app = app;
    }

    public void initialize() {
        // Listeners run again after each assets load, so an id that was worn before the load and
        // stays worn after it shows its loaded data too.
        app.assetsJsonManager.addUpdateListener(new Runnable() {
            @Override
            public void run() {
                notifyOnWear();
            }
        });
    }

    /**
     * Type strings must match the upper-case names exactly; any other string gives 0.
     */
    public short getCurrentItemId(String type) {
        switch (type) {
            case "SKIN":
                return skinId;
            case "HAT":
                return hatId;
            case "MOUTH":
                return mouthId;
            case "EYES":
                return eyesId;
            case "GLASSES":
                return glassesId;
        }
        return 0;
    }

    /**
     * Runs every registered listener, not just the new one, so existing listeners fire again with
     * unchanged state.
     */
    public void addOnWearListener(Runnable runnable) {
        onWearListenerArray.add(runnable);
        notifyOnWear();
    }

    /**
     * Collects every available skin and picks one uniformly, without wearing it. For example, with
     * 3 candidates and Math.random() = 0.7, the index is (int) 2.1 = 2. Returns 0 if assets are
     * not loaded or no skin is available.
     */
    public short getRandomFreeSkinId() {
        if (!app.assetsJsonManager.isLoaded()) {
            return 0;
        }
        List<AssetsJson.Skin> skinList = new ArrayList<>();
        for (AssetsJson.Skin skin : app.assetsJsonManager.getAssetsJson().skinArrayDict) {
            if (isAvailableProperty(skin.id, "SKIN")) {
                skinList.add(skin);
            }
        }
        if (skinList.isEmpty()) {
            return 0;
        }
        return skinList.get((int) (skinList.size() * Math.random())).id;
    }

    /**
     * Searches forward from the current skin's index, then wraps to the start and stops before the
     * current skin. For example, with 4 skins and the current one at index 2, it checks 3, then 0
     * and 1. If the current id is not in the list, or no other skin is available, skinId is
     * unchanged and no listener runs.
     */
    public void nextSkin() {
        if (!app.assetsJsonManager.isLoaded()) {
            return;
        }
        final List<AssetsJson.Skin> skinArrayDict = app.assetsJsonManager.getAssetsJson().skinArrayDict;
        final int skinArrayDictPointer = getSkinArrayDictPointer(skinId);
        if (skinArrayDictPointer < 0) {
            return;
        }
        for (int i = skinArrayDictPointer + 1; i < skinArrayDict.size(); i++) {
            if (isAvailableProperty(skinArrayDict.get(i).id, "SKIN")) {
                skinId = skinArrayDict.get(i).id;
                notifyOnWear();
                return;
            }
        }
        for (int i = 0; i < skinArrayDictPointer; i++) {
            if (isAvailableProperty(skinArrayDict.get(i).id, "SKIN")) {
                skinId = skinArrayDict.get(i).id;
                notifyOnWear();
                return;
            }
        }
    }

    /**
     * Mirror of nextSkin: with 4 skins and the current one at index 2, it checks 1 and 0, then
     * wraps to 3.
     */
    public void prevSkin() {
        if (!app.assetsJsonManager.isLoaded()) {
            return;
        }
        final List<AssetsJson.Skin> skinArrayDict = app.assetsJsonManager.getAssetsJson().skinArrayDict;
        final int skinArrayDictPointer = getSkinArrayDictPointer(skinId);
        if (skinArrayDictPointer < 0) {
            return;
        }
        for (int i = skinArrayDictPointer - 1; i >= 0; i--) {
            if (isAvailableProperty(skinArrayDict.get(i).id, "SKIN")) {
                skinId = skinArrayDict.get(i).id;
                notifyOnWear();
                return;
            }
        }
        for (int i = skinArrayDict.size() - 1; i > skinArrayDictPointer; i--) {
            if (isAvailableProperty(skinArrayDict.get(i).id, "SKIN")) {
                skinId = skinArrayDict.get(i).id;
                notifyOnWear();
                return;
            }
        }
    }

    /**
     * Unavailable ids are ignored. Listeners run only when the slot's id actually changes, and an
     * unknown type does nothing.
     */
    public void wearProperty(short id, String type) {
        if (!isAvailableProperty(id, type)) {
            return;
        }
        switch (type) {
            case "SKIN":
                if (skinId != id) {
                    skinId = id;
                    notifyOnWear();
                }
                return;
            case "HAT":
                if (hatId != id) {
                    hatId = id;
                    notifyOnWear();
                }
                return;
			case "MOUTH":
				if (mouthId != id) {
					mouthId = id;
					notifyOnWear();
				}
				return;
            case "EYES":
                if (eyesId != id) {
                    eyesId = id;
                    notifyOnWear();
                }
                return;
            case "GLASSES":
                if (glassesId != id) {
                    glassesId = id;
                    notifyOnWear();
                }
                return;
        }
    }

    /**
     * An item is usable when it costs 0 and is not flagged nonbuyable, or when the user owns it.
     * An id that is unknown or not yet loaded gives false.
     */
    public boolean isAvailableProperty(short id, String type) {
        final Valuable valuable = getValuable(id, type);
        if (valuable == null) {
            return false;
        }
        return (valuable.getPrice() == 0 && !valuable.isNonbuyable()) || app.userManager.hasProperty(id, type);
    }

    /**
     * The isLoaded check must come first, because getSkinArrayDictPointer reads the assets without
     * checking. Skins are found by a linear search of the list, and the other types by a
     * dictionary lookup on the id.
     */
    private Valuable getValuable(short id, String type) {
        if (!app.assetsJsonManager.isLoaded()) {
            return null;
        }
        final AssetsJson assetsJson = app.assetsJsonManager.getAssetsJson();
        if ("SKIN".equals(type)) {
            int skinArrayDictPointer = getSkinArrayDictPointer(id);
            if (skinArrayDictPointer < 0) {
                return null;
            }
            return assetsJson.skinArrayDict.get(skinArrayDictPointer);
        }
        switch (type) {
            case "EYES":
                return assetsJson.eyesDict.get(id);
            case "MOUTH":
                return assetsJson.mouthDict.get(id);
            case "GLASSES":
                return assetsJson.glassesDict.get(id);
            case "HAT":
                return assetsJson.hatDict.get(id);
        }
        return null;
    }

    /**
     * Linear scan that returns the index of the first skin with this id, or -1 if none has it. It
     * expects the assets to be loaded.
     */
    private int getSkinArrayDictPointer(short id) {
        final List<AssetsJson.Skin> skinArrayDict = app.assetsJsonManager.getAssetsJson().skinArrayDict;
        for (int i = 0; i < skinArrayDict.size(); i++) {
            if (skinArrayDict.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Listeners run on the calling thread, so a slow listener delays the caller.
     */
    private void notifyOnWear() {
        for (Runnable r : onWearListenerArray) {
            r.run();
        }
    }
}
