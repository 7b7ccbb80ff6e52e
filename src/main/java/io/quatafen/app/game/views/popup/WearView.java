/*
 * Drives the wear store popup, where the player previews and buys eyes, mouth, glasses and hat
 * items on a worm preview. Each of the four WearType tabs holds a grid of item ids (groups of
 * colour variants) plus a group pointer and a variant pointer. Prev and next step through groups,
 * and the tint radio buttons pick a variant. Each variant change calls
 * notifyStoreItemChange(true), which redraws the preview, shows the owned, locked or price state,
 * and wears the selection through the property manager. Buying restores the outfit captured before
 * the request and then wears the bought item if it is now owned.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import io.quatafen.app.game.AssetsJson;
import io.quatafen.app.game.Valuable;
import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.jdk8.Optional;
import io.quatafen.app.ui.actor.WormView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearView extends BasePopupMenuView {
    private final List<WearType> wearType = new ArrayList<>();
    /**
     * Id-to-item lookups used for prices and the buy/locked state; the asset update listener
     * replaces them, so they stay empty until assets load.
     */
    private Map<Short, AssetsJson.Wear> eyesDict = new HashMap<>();
    private Map<Short, AssetsJson.Wear> mouthDict= new HashMap<>();
    private Map<Short, AssetsJson.Wear> glassesDict= new HashMap<>();
    private Map<Short, AssetsJson.Wear> hatDict= new HashMap<>();
    /**
     * Colour key to colour string, read by Color.valueOf when the tint buttons are built.
     */
    private Map<String, String> colorDict = new HashMap<>();
    private WearType EYES = new WearType("EYES", this.wearButtonEyes);
    private WearType MOUTH;
    private WearType GLASSES;
    private WearType HAT;
    @LmlActor("wear-store-view-canv")
    private WormView wearStoreWormView;
    @LmlActor("wear-store-locked-bar")
    private VisLabel wearStoreLockedBar;
    @LmlActor("wear-store-tint-chooser")
    private VisTable wearStoreTintChooser;
    @LmlActor("wear-store-buy-button")
    private VisImageTextButton wearStoreBuyButton;
    @LmlActor("wear-store-buy-button-price")
    private VisLabel wearStoreBuyButtonPrice;
    @LmlActor("wear-button-eyes")
    private VisImageButton wearButtonEyes;
    @LmlActor("wear-button-mouth")
    private VisImageButton wearButtonMouth;
    @LmlActor("wear-button-glasses")
    private VisImageButton wearButtonGlasses;
    @LmlActor("wear-button-hat")
    private VisImageButton wearButtonHat;
    /**
     * Null until the first setWearType; getStoreItem treats null as no item to show.
     */
    private WearType currentWearType;

    public WearView(Viewport viewport) {
        super("wear", viewport, app.getI18n("index.game.popup.menu.wear.tab"), true);

        wearType.add(EYES);

        MOUTH = new WearType("MOUTH", wearButtonMouth);
        wearType.add(MOUTH);

        GLASSES = new WearType("GLASSES", wearButtonGlasses);
        wearType.add(GLASSES);

        HAT = new WearType("HAT", wearButtonHat);
        wearType.add(HAT);

        // Each asset update replaces the lookups and pushes each slot's variant grid and lookup
        // into its WearType, so tabs built later read fresh data.
        app.assetsJsonManager.addUpdateListener(new Runnable() {
            @Override
            public void run() {
                AssetsJson j = app.assetsJsonManager.getAssetsJson();
                if (j == null) return;

                eyesDict = j.eyesDict;
                mouthDict = j.mouthDict;
                glassesDict = j.glassesDict;
                hatDict = j.hatDict;
                colorDict = j.colorDict;

                EYES.setVariantArray(j.eyesVariantArray);
                EYES.setDict(eyesDict);

                MOUTH.setVariantArray(j.mouthVariantArray);
                MOUTH.setDict(mouthDict);

                GLASSES.setVariantArray(j.glassesVariantArray);
                GLASSES.setDict(glassesDict);

                HAT.setVariantArray(j.hatVariantArray);
                HAT.setDict(hatDict);
            }
        });
        // currentWearType is still null here, so this only paints the preview with the worn outfit
        // and leaves the buy and locked widgets untouched.
        notifyStoreItemChange(false);
        app.propertyManager.addOnWearListener(new Runnable() {
            @Override
            public void run() {
                notifyStoreItemChange(false);
            }
        });
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
        // Reopening keeps the last tab; the first opening starts on eyes.
        setWearType(currentWearType == null ? EYES : currentWearType);
    }

    @LmlAction("wear-store-buy-button-click")
    private void wearStoreBuyButton() {
        app.audioManager.playUiClick();
        buyStoreItem();
    }

    @LmlAction("wear-store-view-prev-click")
    private void wearStoreViewPrevClick() {
        app.audioManager.playUiClick();
        currentWearType.prevGroup();
    }

    @LmlAction("wear-store-view-next-click")
    private void wearStoreViewNextClick() {
        app.audioManager.playUiClick();
        currentWearType.nextGroup();
    }

    @LmlAction("wear-button-eyes-click")
    private void wearButtonEyesClick() {
        app.audioManager.playUiClick();
        setWearType(EYES);
    }

    @LmlAction("wear-button-mouth-click")
    private void wearButtonMouthClick() {
        app.audioManager.playUiClick();
        setWearType(MOUTH);
    }

    @LmlAction("wear-button-glasses-click")
    private void wearButtonGlassesClick() {
        app.audioManager.playUiClick();
        setWearType(GLASSES);
    }

    @LmlAction("wear-button-hat-click")
    private void wearButtonHatClick() {
        app.audioManager.playUiClick();
        setWearType(HAT);
    }

    /**
     * Unchecks every tab button before checking the chosen one so exactly one tab looks selected.
     * apply then moves the pointers to the worn item, which rebuilds the tint row and refreshes
     * the preview.
     */
    private void setWearType(WearType wearType) {
        currentWearType = wearType;
        for (WearType t : this.wearType)
            t.button.setChecked(false);
        wearType.button.setChecked(true);
        currentWearType.apply();
    }

    private Optional<Item> getStoreItem() {
        if (currentWearType == null)
            return Optional.empty();
        return Optional.of(new Item(currentWearType.getItemId(), currentWearType.type));
    }

    private void buyStoreItem() {
        getStoreItem().ifPresent(new Consumer<Item>() {
            @Override
            public void accept(Item item) {
                buyProperty(item.id, item.type);
            }
        });
    }

    /**
     * Silently does nothing for an unknown type or when coins are below the price, e.g. 40 coins
     * against a price of 50.
     */
    private void buyProperty(short id, String type) {
        int price;
        switch (type) {
            case "EYES": price = eyesDict.get(id).price;     break;
            case "MOUTH": price = mouthDict.get(id).price;   break;
            case "GLASSES": price = glassesDict.get(id).price; break;
            case "HAT": price = hatDict.get(id).price;       break;
            default: return;
        }
        if (app.userManager.getCoins() < price)
            return;
        showPleaseWait();

        // Captures the worn id of all five slots before the request so the callback can put the
        // same outfit back.
        final short oSkin = app.propertyManager.getCurrentItemId("SKIN");
        final short oEyes = app.propertyManager.getCurrentItemId("EYES");
        final short oMouth = app.propertyManager.getCurrentItemId("MOUTH");
        final short oGlasses = app.propertyManager.getCurrentItemId("GLASSES");
        final short oHat = app.propertyManager.getCurrentItemId("HAT");

        app.userManager.buyProperty(id, type, new Runnable() {
            @Override
            public void run() {
                app.propertyManager.wearProperty(oSkin, "SKIN");
                app.propertyManager.wearProperty(oEyes, "EYES");
                app.propertyManager.wearProperty(oMouth, "MOUTH");
                app.propertyManager.wearProperty(oGlasses, "GLASSES");
                app.propertyManager.wearProperty(oHat, "HAT");

                // The bought item is worn only if ownership is confirmed after the request;
                // otherwise the restored outfit stays.
                if (app.userManager.hasProperty(id, type))
                    app.propertyManager.wearProperty(id, type);
                hidePleaseWait();
            }
        });
    }

    /**
     * Returns null for any type other than the four wear slots; notifyStoreItemChange treats null
     * as locked.
     */
    private Valuable getValuable(short id, String type) {
        switch (type) {
            case "EYES": return eyesDict.get(id);
            case "MOUTH": return mouthDict.get(id);
            case "GLASSES": return glassesDict.get(id);
            case "HAT": return hatDict.get(id);
        }
        return null;
    }

    /**
     * Refreshes the preview in two passes. It first sets every slot to what is worn, with no
     * highlight. It then overlays the selected store item with the highlight and locked flags.
     * With sync true the selection is also worn, which fires the wear listener and calls this
     * method again with sync false.
     */
    private void notifyStoreItemChange(boolean sync) {
        wearStoreWormView.setSkinId(app.propertyManager.getCurrentItemId("SKIN"), false, false);
        wearStoreWormView.setEyesId(app.propertyManager.getCurrentItemId("EYES"), false, false);
        wearStoreWormView.setMouthId(app.propertyManager.getCurrentItemId("MOUTH"), false, false);
        wearStoreWormView.setGlassesId(app.propertyManager.getCurrentItemId("GLASSES"), false, false);
        wearStoreWormView.setHatId(app.propertyManager.getCurrentItemId("HAT"), false, false);

        Optional<Item> itemOpt = getStoreItem();
        if (!itemOpt.isPresent()) return;
        Item item = itemOpt.get();

        Valuable valuable = getValuable(item.id, item.type);
        boolean locked = false;

        // Three states: already available hides both the bar and the button; missing or
        // non-buyable shows the locked bar with the item's own reason or a generic text; otherwise
        // it shows the buy button with the price.
        if (app.propertyManager.isAvailableProperty(item.id, item.type)) {
            wearStoreLockedBar.setVisible(false);
            wearStoreBuyButton.setVisible(false);
        } else if (valuable == null || valuable.isNonbuyable()) {
            wearStoreLockedBar.setVisible(true);
            wearStoreBuyButton.setVisible(false);
            locked = true;
            if (valuable != null && valuable.isNonbuyable() && valuable.getNonbuyableReason() != null)
                wearStoreLockedBar.setText(app.i18nCustomBundle(valuable.getNonbuyableReason()));
            else wearStoreLockedBar.setText(app.getI18n("index.game.popup.menu.store.locked"));
        } else {
            wearStoreLockedBar.setVisible(false);
            wearStoreBuyButton.setVisible(true);
            wearStoreBuyButtonPrice.setText(Integer.toString(valuable.getPrice()));
        }

        switch (item.type) {
            case "EYES": wearStoreWormView.setEyesId(item.id, true, locked);      break;
            case "MOUTH": wearStoreWormView.setMouthId(item.id, true, locked);    break;
            case "GLASSES": wearStoreWormView.setGlassesId(item.id, true, locked);break;
            case "HAT": wearStoreWormView.setHatId(item.id, true, locked);        break;
        }
        if (sync)
            app.propertyManager.wearProperty(item.id, item.type);
    }

    /**
     * Immutable id and slot-type pair naming the item currently under the store pointers.
     */
    private static class Item {
        public final short id;
        public final String type;

        public Item(short id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * One wear slot's store state. variantArray[g][v] is the item id of variant v in group g.
     */
    private class WearType {
        private final String type;
        private final VisImageButton button;
        private TextureRegionDrawable checkedRadio = (TextureRegionDrawable) VisUI.getSkin().getDrawable("button-radio-checked");
        private TextureRegionDrawable uncheckedRadio = (TextureRegionDrawable) VisUI.getSkin().getDrawable("button-radio-unchecked");
        private Map<Short, AssetsJson.Wear> dict = new HashMap<>();
        /**
         * One empty group by default, so the length is 1 and the group bounds checks pass before
         * assets load.
         */
        private short[][] variantArray = new short[][]{new short[]{}};
        /**
         * Start at -10, an index outside the grid, until apply sets real positions.
         */
        private int grpPointer = -10;
        private int varPointer = -10;

        public WearType(String type, VisImageButton button) {
            this.type = type;
            this.button = button;
        }

        public void setVariantArray(short[][] variantArray) {
            this.variantArray = variantArray;
        }

        public void setDict(Map<Short, AssetsJson.Wear> dict) {
            this.dict = dict;
        }

        /**
         * Finds the worn id anywhere in the grid and points at it, or falls back to group 0,
         * variant 0. The group is set first because setVariantPointer checks bounds against the
         * current group and checks a button from the row that setGroupPointer builds.
         */
        public void apply() {
            short id = app.propertyManager.getCurrentItemId(type);
            for (int g = 0; g < variantArray.length; g++)
                for (int v = 0; v < variantArray[g].length; v++)
                    if (variantArray[g][v] == id) {
                        setGroupPointer(g);
                        setVariantPointer(v);
                        return;
                    }
            setGroupPointer(0);
            setVariantPointer(0);
        }

        /**
         * Wraps from the first group to the last. The old variant index is kept modulo the new
         * group's size, e.g. variant 3 moving into a 2-variant group becomes 3 % 2 = 1.
         */
        public void prevGroup() {
            int p = grpPointer - 1;
            if (p < 0) p = variantArray.length - 1;
            setGroupPointer(p);
            if (variantArray[p].length > 0) setVariantPointer(varPointer % variantArray[p].length);
        }

        /**
         * Wraps from the last group back to group 0 with the same modulo carry-over of the variant
         * index.
         */
        public void nextGroup() {
            int p = grpPointer + 1;
            if (p >= variantArray.length) p = 0;
            setGroupPointer(p);
            if (variantArray[p].length > 0) setVariantPointer(varPointer % variantArray[p].length);
        }

        public void setGroupPointer(int grpPointer) {
            // Out-of-range indexes are ignored and leave the pointer and tint row unchanged.
            if (grpPointer < 0 || grpPointer >= variantArray.length) return;
            this.grpPointer = grpPointer;

            wearStoreTintChooser.clearChildren();

            short[] arr = variantArray[this.grpPointer];
            // A single-variant group leaves the tint row empty, since there is no colour to
            // choose.
            if (arr.length > 1)
                for (int i = 0; i < arr.length; i++) {
                    // Each button is tinted with the colour of the variant's prime key, looked up
                    // through colorDict.
                    Color color = Color.valueOf(colorDict.get(dict.get(arr[i]).prime));
                    Drawable checkedTinted = checkedRadio.tint(color);
                    Drawable uncheckedTinted = uncheckedRadio.tint(color);
                    VisImageButton b = new VisImageButton(new VisImageButton.VisImageButtonStyle(uncheckedTinted, checkedTinted, checkedTinted, uncheckedTinted, checkedTinted, checkedTinted));
                    // Copies the loop index into a final local so the click listener selects its
                    // own variant.
                    final int    i0 = i;
                    b.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            app.audioManager.playUiClick();
                            setVariantPointer(i0);
                        }
                    });
                    wearStoreTintChooser.add(b)
                            .size(192).pad(0, 24, 0, 24);
                }
        }

        public void setVariantPointer(int varPointer) {
            // Ignores indexes outside the current group, so a click on a stale index changes
            // nothing.
            if (varPointer < 0 || variantArray.length == 0 || varPointer >= variantArray[grpPointer].length) return;
            this.varPointer = varPointer;

            SnapshotArray<Actor> children = wearStoreTintChooser.getChildren();
            for (Actor c : children)
                ((Button)c).setChecked(false);
            // The tint row is empty for single-variant groups, so a button is checked only when
            // the row has children.
            if (children.size > 0)
                ((Button)children.get(varPointer)).setChecked(true);
            notifyStoreItemChange(true);
        }

        /**
         * Valid only after apply has set both pointers inside the grid.
         */
        public short getItemId() {
            return variantArray[grpPointer][varPointer];
        }
    }
}
