package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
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

/** Popup view of the skin store. */
public class SkinsView extends BasePopupMenuView {
    /**
     * Rebuilt from scratch on every assets update, in the asset order; the group buttons follow it
     * only on the next viewWillAppear.
     */
    private final List<SkinGroup> skinGroupList = new ArrayList<>();
    /**
     * Keyed by skin id; if the asset data repeats an id, the later entry wins.
     */
    private final Map<Short, AssetsJson.Skin> skinDict = new HashMap<>();

    @LmlActor("skins-store-buy-button")
    private VisImageTextButton skinStoreBuyButton;
    @LmlActor("skins-store-buy-button-price")
    private VisLabel skinStoreBuyButtonPrice;
    @LmlActor("skins-store-locked-bar")
    private VisLabel skinStoreLockedBar;
    @LmlActor("skins-store-view-canv")
    private WormView skinStoreWormView;
    @LmlActor("skins-store-groups")
    private VisTable storeGroups;

    private SkinGroup currentSkinGroup;

    /**
     * Constructs a {@code SkinsView} object.
     * @param viewport the viewport used by this view.
     */
    public SkinsView(final Viewport viewport) {
        super("skins", viewport, app.getI18n("index.game.popup.menu.skins.tab"), true);

        // When no asset data is loaded yet, the previous lists are kept instead of being emptied.
        app.assetsJsonManager.addUpdateListener(new Runnable() {
            @Override
            public void run() {
                final AssetsJson assetsJson = app.assetsJsonManager.getAssetsJson();

                if (assetsJson == null)
                    return;

                skinGroupList.clear();

                for (final AssetsJson.SkinGroup skinGroup : assetsJson.skinGroupArrayDict) {
                    skinGroupList.add(new SkinGroup(skinGroup));
                }

                skinDict.clear();

                for (final AssetsJson.Skin skin : assetsJson.skinArrayDict) {
                    skinDict.put(skin.id, skin);
                }
            }
        });
        // No group is selected yet at this point, so this only sets the accessories on the preview
        // and returns before the skin part.
        notifyStoreItemChange(false);
        // Passes false so a change of worn items refreshes the preview without calling
        // wearProperty again.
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

        applySkinsGroups();
    }

    @LmlAction("skins-store-buy-button-click")
    private void skinStoreBuyButton() {
        app.audioManager.playUiClick();

        buyStoreSkin();
    }

    @LmlAction("skins-store-view-prev-click")
    private void skinStoreViewPrevClick() {
        app.audioManager.playUiClick();

        currentSkinGroup.prevItem();
    }

    @LmlAction("skins-store-view-next-click")
    private void skinStoreViewNextClick() {
        app.audioManager.playUiClick();

        currentSkinGroup.nextItem();
    }

    /** Fills the group table with a button per skin group and selects the group holding the current skin. */
    private void applySkinsGroups() {
        // Each time the view appears, the buttons are rebuilt and each group's button reference is
        // replaced; no group is selected until one is chosen below, so its new button is checked.
        storeGroups.clearChildren();
        currentSkinGroup = null;

        for (final SkinGroup skinGroup : skinGroupList) {
            final VisImageTextButton button = new VisImageTextButton(skinGroup.getName(), "button-toggle-24-brand-blue");
            button.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    app.audioManager.playUiClick();

                    setSkinGroup(skinGroup);
                }
            });
            skinGroup.button = button;
            storeGroups.add(button).size(960.0f, 192.0f).pad(32.0f, 32.0f, 0.0f, 32.0f).row();
        }

        // Picks the first group holding the worn skin and points it at that skin; otherwise the
        // first group keeps its own pointer.
        if (skinGroupList.size() > 0) {
            final short currentItemId = app.propertyManager.getCurrentItemId("SKIN");

            for (final SkinGroup skinGroup : skinGroupList) {
                final List<Short> list = skinGroup.groupAssetJson.list;

                for (int i = 0; i < list.size(); i++) {
                    // One side is a primitive short, so the Short is unboxed and values are
                    // compared, not references.
                    if (list.get(i) == currentItemId) {
                        skinGroup.pointer = i;
                        setSkinGroup(skinGroup);

                        return;
                    }
                }
            }
            setSkinGroup(skinGroupList.get(0));
        }
    }

    /**
     * Updates the current group of skins.
     * @param skinGroup the group of skins.
     */
    private void setSkinGroup(final SkinGroup skinGroup) {
        // Choosing the selected group again does nothing, so its shown skin is not worn a second
        // time.
        if (currentSkinGroup == skinGroup) {
            return;
        }
        currentSkinGroup = skinGroup;

        // The cast holds because applySkinsGroups only adds VisImageTextButton children.
        for (final Actor actor : storeGroups.getChildren()) {
            ((VisImageTextButton) actor).setChecked(false);
        }

        if (currentSkinGroup.button != null) {
            currentSkinGroup.button.setChecked(true);
        }
        // True here: choosing a group also wears the skin it currently shows.
        notifyStoreItemChange(true);
    }

    /**
     * Get the ID of the skin shown in the store.
     * @return the ID of the skin shown in the store.
     */
    private Optional<Short> getStoreSkinId() {
        return currentSkinGroup == null
                ? Optional.<Short>empty()
                : currentSkinGroup.getItemId();
    }

    /** Purchase the skin shown in the store. */
    private void buyStoreSkin() {
        getStoreSkinId().ifPresent(new Consumer<Short>() {
            @Override
            public void accept(Short id) {
                buySkin(id);
            }
        });
    }

    /**
     * Purchase of the specified skin.
     * @param skinId the identifier of the skin.
     */
    private void buySkin(final short skinId) {
        final int price = skinDict.get(skinId).price;

        // Too few coins ends the purchase silently, with no wait indicator.
        if (app.userManager.getCoins() < price) {
            return;
        }
        showPleaseWait();

        // Worn items are captured before the purchase so the callback can put them back.
        final short prevSkin = app.propertyManager.getCurrentItemId("SKIN");
        final short prevEyes = app.propertyManager.getCurrentItemId("EYES");
        final short prevMouth = app.propertyManager.getCurrentItemId("MOUTH");
        final short prevGlasses = app.propertyManager.getCurrentItemId("GLASSES");
        final short prevHat = app.propertyManager.getCurrentItemId("HAT");

        app.userManager.buyProperty(skinId, "SKIN", new Runnable() {
            @Override
            public void run() {
                // Restores the captured set, then wears the bought skin only if the purchase
                // actually granted it.
                app.propertyManager.wearProperty(prevSkin, "SKIN");
                app.propertyManager.wearProperty(prevEyes, "EYES");
                app.propertyManager.wearProperty(prevMouth, "MOUTH");
                app.propertyManager.wearProperty(prevGlasses, "GLASSES");
                app.propertyManager.wearProperty(prevHat, "HAT");

                if (app.userManager.hasProperty(skinId, "SKIN"))
                    app.propertyManager.wearProperty(skinId, "SKIN");
                // The wait indicator is hidden only here, so it stays up until buyProperty calls
                // back.
                hidePleaseWait();
            }
        });
    }

    /**
     * Refreshes the worm preview and the buy/locked controls for the skin shown in the store.
     * @param wear whether the shown skin is also put on.
     */
    private void notifyStoreItemChange(final boolean wear) {
        // Accessories are refreshed even when no skin is shown.
        skinStoreWormView.setEyesId(app.propertyManager.getCurrentItemId("EYES"), false, false);
        skinStoreWormView.setMouthId(app.propertyManager.getCurrentItemId("MOUTH"), false, false);
        skinStoreWormView.setGlassesId(app.propertyManager.getCurrentItemId("GLASSES"), false, false);
        skinStoreWormView.setHatId(app.propertyManager.getCurrentItemId("HAT"), false, false);

        final Optional<Short> storeSkinId = getStoreSkinId();

        if (!storeSkinId.isPresent()) {
            return;
        }
        final short skinId = storeSkinId.get();
        final Valuable valuable = skinDict.get(skinId);
        // Becomes true only in the locked branch and is passed to setSkinId.
        boolean locked = false;

        // An available skin shows neither the bar nor the button, even if it is marked
        // non-buyable.
        if (app.propertyManager.isAvailableProperty(skinId, "SKIN")) {
            skinStoreLockedBar.setVisible(false);
            skinStoreBuyButton.setVisible(false);
        } else if (valuable == null || valuable.isNonbuyable()) {
            skinStoreLockedBar.setVisible(true);
            skinStoreBuyButton.setVisible(false);
            locked = true;

            if (valuable != null && valuable.isNonbuyable() && valuable.getNonbuyableReason() != null) {
                skinStoreLockedBar.setText(app.i18nCustomBundle(valuable.getNonbuyableReason()));
            } else {
                skinStoreLockedBar.setText(app.getI18n("index.game.popup.menu.store.locked"));
            }
        } else {
            skinStoreLockedBar.setVisible(false);
            skinStoreBuyButton.setVisible(true);
            skinStoreBuyButtonPrice.setText(Integer.toString(valuable.getPrice()));
        }
        skinStoreWormView.setSkinId(skinId, true, locked);

        // Wears the shown skin even when it is locked or not owned.
        if (wear)
            app.propertyManager.wearProperty(skinId, "SKIN");
    }

    /** Represents a group of skins in the store. */
    private class SkinGroup {
        private VisImageTextButton button;
        private final AssetsJson.SkinGroup groupAssetJson;
        /**
         * Index into the group's list, starting at 0 for a new group.
         */
        private int pointer;

        /**
         * Constructs a {@code SkinGroup} object.
         * @param groupAssetJson the asset data of the group of skins.
         */
        public SkinGroup(final AssetsJson.SkinGroup groupAssetJson) {
            this.groupAssetJson = groupAssetJson;
        }

        /** Set the worm to the previous skin of the group. */
        public void prevItem() {
            // Wraps to the end: with 5 skins, pointer 0 becomes 4.
            if (--pointer < 0) {
                pointer = groupAssetJson.list.size() - 1;
            }
            notifyStoreItemChange(true);
        }

        /** Set the worm to the next skin of the group. */
        public void nextItem() {
            // Wraps to the start: with 5 skins, pointer 4 becomes 0.
            if (++pointer >= groupAssetJson.list.size()) {
                pointer = 0;
            }
            notifyStoreItemChange(true);
        }

        /**
         * Get the skin group name.
         * @return the group name of the skin.
         */
        public String getName() {
            return app.i18nCustomBundle(groupAssetJson.name);
        }

        /**
         * Get the identifier of the current skin.
         * @return the optional current skin.
         */
        public Optional<Short> getItemId() {
            // Covers a pointer past the end, such as 0 in an empty list, by returning empty.
            if (pointer >= groupAssetJson.list.size()) {
                return Optional.empty();
            }
            return Optional.of(groupAssetJson.list.get(pointer));
        }
    }
}
