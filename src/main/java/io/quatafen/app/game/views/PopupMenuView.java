/*
 * Runs the popup menu screen, with six tabs (profile, store chooser, coins, skins, leaders and
 * settings) whose tables and labels LML binds by the ids in the annotations. Each public show
 * method goes through setTab, which makes the tab current, shows the loading overlay until the
 * tab's preload calls back, swaps the visible content and enters the POPUP_MENU UI state. Skin
 * data arrives through an assets listener into skinGroupList and skinDict. The selected group's
 * pointer picks a skin id, and every change passes through onItemChange to the registered
 * listeners that update the preview and the use, buy and current controls. afterInitiated must run
 * before any show method, because it creates the Tab and SortBy objects those methods use.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;
import com.kotcrab.vis.ui.widget.VisTable;

import io.quatafen.app.UserData;
import io.quatafen.app.game.App;
import io.quatafen.app.game.AssetsJson;
import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.ui.actor.MyVisTable;
import io.quatafen.app.ui.actor.WormView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupMenuView extends MyView {

    @LmlActor("popup-coins-box")
    private VisImageButton popupCoinsBox;

    @LmlActor("popup-coins-box-label")
    private VisLabel popupCoinsBoxLabel;

    @LmlActor("tab-label")
    private VisLabel tabLabel;

    @LmlActor("loading-tab")
    private MyVisTable loadingTab;

    // region - Store

    @LmlActor("store-tab")
    private MyVisTable storeTab;

    @LmlActor("store-groups")
    private VisTable storeGroups;

    @LmlActor("store-view-canv")
    private WormView storeWormView;

    @LmlActor("store-use-button")
    private VisImageTextButton storeUseButton;

    @LmlActor("store-buy-button")
    private VisImageTextButton storeBuyButton;

    @LmlActor("store-buy-button-price")
    private VisLabel storeBuyButtonPrice;

    @LmlActor("store-current-label")
    private VisLabel storeCurrentLabel;

    @LmlActor("store-buy-price-coins_125000")
    private VisLabel storeBuyPrice_coins_125000;

    @LmlActor("store-buy-price-coins_50000")
    private VisLabel storeBuyPrice_coins_50000;

    @LmlActor("store-buy-price-coins_16000")
    private VisLabel storeBuyPrice_coins_16000;

    @LmlActor("store-buy-price-coins_7000")
    private VisLabel storeBuyPrice_coins_7000;

    @LmlActor("store-buy-price-coins_3250")
    private VisLabel storeBuyPrice_coins_3250;

    @LmlActor("store-buy-price-coins_1250")
    private VisLabel storeBuyPrice_coins_1250;

    // endregion - Store

    // region - Coins

    @LmlActor("coins-tab")
    private MyVisTable coinsTab;

    @LmlActor("popup-login-cont")
    private MyVisTable popupLoginCont;

    @LmlActor("popup-logout")
    private MyVisTable popupLogout;

    // endregion - Coins

    // region - Skins

    @LmlActor("skins-tab")
    private MyVisTable skinsTab;

    // endregion - Skins

    // region - Profile

    @LmlActor("profile-tab")
    private MyVisTable profileTab;

    @LmlActor("profile-username")
    private VisLabel profileUsername;

    @LmlActor("profile-avatar")
    private VisImage profileAvatar;

    @LmlActor("profile-experience-bar")
    private VisProgressBar profileExperienceBar;

    @LmlActor("profile-experience-val")
    private VisLabel profileExperienceVal;

    @LmlActor("profile-level")
    private VisLabel profileLevel;

    @LmlActor("profile-stat-highScore")
    private VisLabel profileStatHighScore;

    @LmlActor("profile-stat-bestSurvivalTime")
    private VisLabel profileStatBestSurvivalTime;

    @LmlActor("profile-stat-kills")
    private VisLabel profileStatKills;

    @LmlActor("profile-stat-headshots")
    private VisLabel profileStatHeadshots;

    @LmlActor("profile-stat-gamesPlayed")
    private VisLabel profileStatGamesPlayed;

    @LmlActor("profile-stat-totalTimeSpent")
    private VisLabel profileStatTotalTimeSpent;

    @LmlActor("profile-stat-registrationDate")
    private VisLabel profileStatRegistrationDate;

    // endregion - Profile

    // region - Leaders

    @LmlActor("leaders-tab")
    private MyVisTable leadersTab;

    @LmlActor("leaders-button-level")
    private VisImageTextButton leadersButtonLevel;

    @LmlActor("leaders-button-highscore")
    private VisImageTextButton leadersButtonHighscore;

    @LmlActor("leaders-button-kills")
    private VisImageTextButton leadersButtonKills;

    @LmlActor("highscore-table")
    private VisTable highscoreTable;

    // endregion - Leaders

    // region - Settings

    @LmlActor("settings-tab")
    private MyVisTable settingsTab;

    // endregion

    private Tab PROFILE;
    /**
     * Each of these is set once in afterInitiated and stays null until then, so calling a show
     * method earlier passes null to setTab.
     */
    private Tab STORE;
    private Tab COINS;
    private Tab SKINS;
    private Tab LEADERS;
    private Tab SETTINGS;

    /**
     * These pair a leaders toggle button with the array key read from the leaders response.
     */
    private SortBy LEVEL;
    private SortBy HIGHSCORE;
    private SortBy KILLS;

    /**
     * Kept in creation order, which is the order setTab's loop fades each tab's content out.
     */
    private final List<Tab> tabs = new ArrayList<Tab>();
    private final List<SortBy> sortBy = new ArrayList<SortBy>();

    /**
     * Stays null until the skins tab has been opened with at least one group, and getCurrentSkinId
     * returns 0 while it is null.
     */
    private SkinGroup currentGroup;
    private Tab currentTab;
    private SortBy currentSortBy;

    /**
     * Each listener runs, in registration order, on every onItemChange.
     */
    private List<Runnable> onItemChangeListenerArray = new ArrayList<Runnable>();

    /**
     * Filled by the assets update listener and keyed by skin id, and used for price lookups and
     * the store button state.
     */
    private Map<Short, AssetsJson.Skin> skinDict = new HashMap<Short, AssetsJson.Skin>();
    private List<SkinGroup> skinGroupList = new ArrayList<SkinGroup>();

    /**
     * Holds the last parsed leaders response, so a re-sort rebuilds the table from it without
     * another request.
     */
    private JsonObject leadersJson;

    private final App app;

    public PopupMenuView(final App app, Viewport viewport, SpriteBatch batch) {
        super("popup-menu", viewport, batch);

        this.app = app;
    }

    @Override
    public void afterInitiated() {
        // The six coin pack labels get fixed price texts here. The ids the buy actions send are
        // separate literal strings.
        storeBuyPrice_coins_125000.setText("$99.99");
        storeBuyPrice_coins_50000.setText("$49.99");
        storeBuyPrice_coins_16000.setText("$19.99");
        storeBuyPrice_coins_7000.setText("$9.99");
        storeBuyPrice_coins_3250.setText("$4.99");
        storeBuyPrice_coins_1250.setText("$1.99");

        // Tabs

        tabs.add(PROFILE = new Tab(app.getI18n("index.game.popup.menu.profile.tab"), true, profileTab) {
            @Override
            protected void preload(final Runnable callback) {
                // The date format follows the app locale, so the registration date is rendered in
                // the user's own medium style.
                final DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, app.getLocale());
                final UserData.LocalDate regRate = app.getUserManager().getRegistrationDate();
                final String regDateStr = format.format(regRate.getAsCalendar().getTime());

                profileUsername.setText(app.getUserManager().getUsername());
                // The guest avatar shows at once, and the asynchronous lookup below swaps in the
                // user's avatar when it delivers a region.
                profileAvatar.setDrawable(new TextureRegionDrawable(app.getTextures().getGuestAvatarRegion()));
                app.getTextures().getAvatarFor(app.getUserManager().getAvatarUrl(), true, new Consumer<TextureRegion>() {
                    @Override
                    public void accept(TextureRegion region) {
                        profileAvatar.setDrawable(new TextureRegionDrawable(region));
                    }
                });
                // The bar runs from 0 to the experience needed for the next level. With 40 gained
                // and 100 needed, the bar is 40% full and the label reads "40 / 100".
                profileExperienceBar.setRange(0F, app.getUserManager().getExpToNext());
                profileExperienceBar.setValue(app.getUserManager().getExpOnLevel());
                profileExperienceVal.setText(app.getUserManager().getExpOnLevel() + " / " + app.getUserManager().getExpToNext());
                profileLevel.setText(Integer.toString(app.getUserManager().getLevel()));
                profileStatHighScore.setText(Integer.toString(app.getUserManager().getHighScore()));
                profileStatBestSurvivalTime.setText(app.timeSecsToIntervalText(app.getUserManager().getBestSurvivalTimeSec()));
                profileStatKills.setText(Integer.toString(app.getUserManager().getKills()));
                profileStatHeadshots.setText(Integer.toString(app.getUserManager().getHeadshots()));
                profileStatGamesPlayed.setText(Integer.toString(app.getUserManager().getGamesPlayed()));
                profileStatTotalTimeSpent.setText(app.timeSecsToIntervalText(app.getUserManager().getTotalTimeSpentSec()));
                profileStatRegistrationDate.setText(regDateStr);

                // Everything above is synchronous, so the loading overlay opened by setTab is
                // closed as soon as the labels are filled.
                callback.run();
            }
        });

        // The store chooser keeps the base preload, so its overlay closes at once.
        tabs.add(STORE = new Tab(app.getI18n("index.game.popup.menu.store.tab"), true, storeTab));
        // The coins and settings tabs pass false, so setTab hides the coin box while they are
        // shown.
        tabs.add(COINS = new Tab(app.getI18n("index.game.popup.menu.coins.tab"), false, coinsTab) {
        });
        tabs.add(SKINS = new Tab(app.getI18n("index.game.popup.menu.skins.tab"), true, skinsTab) {
            @Override
            protected void preload(final Runnable callback) {
                // The group buttons are rebuilt on each visit, which picks up any groups the
                // assets listener has added since.
                applySkinsGroups();

                callback.run();
            }
        });
        tabs.add(LEADERS = new Tab(app.getI18n("index.game.popup.menu.leaders.tab"), true, leadersTab) {
            @Override
            protected void preload(final Runnable callback) {
                // The overlay stays until one of the two consumers runs. Success parses and
                // renders the board; failure closes the overlay and then reports a connection
                // error.
                app.httpGetRequest("https://gateway.example/pub/leaders", new Consumer<String>() {
                    @Override
                    public void accept(String data) {
                        // The sort chosen earlier is kept across reloads; LEVEL is only the
                        // default for the first load. An unreadable answer runs the callback too.
                        try {
                            leadersJson = new JsonParser().parse(data).getAsJsonObject();
                            setLeadersSortBy(currentSortBy != null ? currentSortBy : LEVEL);
                        } finally {
                            callback.run();
                        }
                    }
                }, new Consumer<Exception>() {
                    @Override
                    public void accept(Exception reason) {
                        callback.run();
                        app.onConnectionError();
                    }
                });
            }
        });
        tabs.add(SETTINGS = new Tab(app.getI18n("index.game.popup.menu.settings.tab"), false, settingsTab));

        // The keys must match the array names in the leaders response, because setLeadersSortBy
        // reads the array by this key.
        sortBy.add(LEVEL = new SortBy(leadersButtonLevel, "byLevel"));
        sortBy.add(HIGHSCORE = new SortBy(leadersButtonHighscore, "byHighScore"));
        sortBy.add(KILLS = new SortBy(leadersButtonKills, "byKillsAndHeadShots"));

        // Listeners

        app.getAssetsJsonManager().addUpdateListener(new Runnable() {
            @Override
            public void run() {
                // A null asset set is ignored. Otherwise each asset group is wrapped without a
                // button, since applySkinsGroups attaches one later, and each skin is indexed by
                // id.
                AssetsJson assetsJson = app.getAssetsJsonManager().getAssetsJson();
                if (assetsJson != null) {
                    for (AssetsJson.SkinGroup assetGroup : assetsJson.skinGroupArrayDict) {
                        SkinGroup group = new SkinGroup(assetGroup, null);

                        skinGroupList.add(group);
                    }

                    for (AssetsJson.Skin assetSkin : assetsJson.skinArrayDict) {
                        skinDict.put(assetSkin.id, assetSkin);
                    }
                }
            }
        });

        app.getUserManager().addUserUpdatedListener(new Runnable() {
            @Override
            public void run() {
                // Signed-out users always see 0 coins, whatever value the user manager holds.
                if (app.getUserManager().isSignedIn())
                    popupCoinsBoxLabel.setText(Long.toString(app.getUserManager().getCoins()));
                else popupCoinsBoxLabel.setText("0");
            }
        });

        // addItemChangeListener runs onItemChange right away. With no group chosen yet, the
        // preview is set to skin id 0 during this call.
        addItemChangeListener(new Runnable() {
            @Override
            public void run() {
                storeWormView.setSkinId(getCurrentSkinId());
            }
        });

        // A change of the equipped skin elsewhere refreshes the store buttons, because the
        // "current" label depends on it.
        app.getPropertyManager().addCurrentSkinChangeListener(new Runnable() {
            @Override
            public void run() {
                onSkinChangeListener();
            }
        });

        addItemChangeListener(new Runnable() {
            @Override
            public void run() {
                onSkinChangeListener();
            }
        });

        app.getUserManager().addUserChangedListener(new Runnable() {
            @Override
            public void run() {
                // Exactly one of the login container and the logout control is shown, depending on
                // the sign-in state.
                popupLoginCont.toggle(!app.getUserManager().isSignedIn(), 300);
                popupLogout.toggle(app.getUserManager().isSignedIn(), 300);
            }
        });

        addItemChangeListener(new Runnable() {
            @Override
            public void run() {
                storeWormView.setSkinId(getCurrentSkinId());
            }
        });
    }

    /**
     * This shows the same overlay setTab uses, so a later tab preload callback can fade it out
     * again.
     */
    public void showPleaseWait() {
        loadingTab.fadeIn(300);
    }

    public void hidePleaseWait() {
        loadingTab.fadeOut(300);
    }

    // region - Store

    @LmlAction("store-use-button-click")
    private void storeUseButton() {
        // This equips the skin being previewed. The use button is only visible when that skin is
        // free or already owned, as onSkinChangeListener decides.
        app.getPropertyManager().setCurrentSkinId(getCurrentSkinId());
    }

    @LmlAction("store-buy-button-click")
    private void storeBuyButton() {
        // The id is captured once, so the callback checks ownership of the skin that was bought
        // even if the preview moves during the purchase.
        final short skinId = getCurrentSkinId();
        final int price = skinDict.get(skinId).price;

        // With 1000 coins and a price of 1500 nothing happens, not even the overlay.
        if (app.getUserManager().getCoins() >= price) {
            loadingTab.fadeIn(300);

            app.getUserManager().buySkin(skinId, new Runnable() {
                @Override
                public void run() {
                    // The skin is equipped only if the purchase really added it, and the overlay
                    // closes either way.
                    if (app.getUserManager().hasSkinId(skinId)) {
                        app.getPropertyManager().setCurrentSkinId(skinId);
                    }
                    loadingTab.fadeOut(300);
                }
            });
        }
    }

    @LmlAction("store-view-prev-click")
    private void storeViewPrevClick() {
        // Only reachable from the skins tab, after applySkinsGroups has set a group.
        currentGroup.prevItem();
    }

    @LmlAction("store-view-next-click")
    private void storeViewNextClick() {
        currentGroup.nextItem();
    }

    @LmlAction("store-buy-coins_125000-click")
    private void storeBuyCoins125000Click() {
        // Each coin pack button sends its own literal product id to the platform purchase
        // resolver.
        app.getPurchasePlatformResolver().requestPurchase("coins_125000");
    }

    @LmlAction("store-buy-coins_50000-click")
    private void storeBuyCoins50000Click() {
        app.getPurchasePlatformResolver().requestPurchase("coins_50000");
    }

    @LmlAction("store-buy-coins_16000-click")
    private void storeBuyCoins16000Click() {
        app.getPurchasePlatformResolver().requestPurchase("coins_16000");
    }

    @LmlAction("store-buy-coins_7000-click")
    private void storeBuyCoins7000Click() {
        app.getPurchasePlatformResolver().requestPurchase("coins_7000");
    }

    @LmlAction("store-buy-coins_3250-click")
    private void storeBuyCoins3250Click() {
        app.getPurchasePlatformResolver().requestPurchase("coins_3250");
    }

    @LmlAction("store-buy-coins_1250-click")
    private void storeBuyCoins1250Click() {
        app.getPurchasePlatformResolver().requestPurchase("coins_1250");
    }

    // endregion - Store

    @LmlAction("back-button-click")
    private void backButton() {
        // currentTab is null only before the first setTab. Every Tab shown here keeps the base
        // back, which returns to the main menu.
        if (currentTab != null) {
            currentTab.back();
        } else {
            app.getUiStateManager().setState(app.getUiStateManager().MAIN_MENU);
        }
    }

    @LmlAction("popup-coins-box-click")
    private void popupCoinsBoxClick() {
        // Signed-out users get no response from the coin box.
        if (app.getUserManager().isSignedIn()) {
            showStoreCoins();
        }
    }

    @LmlAction("store-go-coins-click")
    private void goCoinsStore() {
        showStoreCoins();
    }

    @LmlAction("store-go-skins-click")
    private void goSkinsStore() {
        showStoreSkins();
    }

    @LmlAction("popup-login-gg-click")
    private void popupLoginGoogleClick() {
        // The UI switches to the loading state before login starts, so the popup is hidden while
        // the sign-in flow runs.
        app.getUiStateManager().setState(app.getUiStateManager().LOADING);
        app.getUserManager().loginGoogle(false);
    }

    @LmlAction("popup-login-fb-click")
    private void popupLoginFacebookClick() {
        app.getUiStateManager().setState(app.getUiStateManager().LOADING);
        app.getUserManager().loginFacebook(false);
    }

    @LmlAction("popup-logout-click")
    private void popupLogoutClick() {
        // Logout goes through the same loading state as login.
        app.getUiStateManager().setState(app.getUiStateManager().LOADING);
        app.getUserManager().logout();
    }

    @LmlAction("leaders-button-level-click")
    private void leadersButtonLevel() {
        // The sort can be changed before data has arrived. The choice is remembered and used when
        // the leaders preload finishes.
        setLeadersSortBy(LEVEL);
    }

    @LmlAction("leaders-button-highscore-click")
    private void leadersButtonHighscore() {
        setLeadersSortBy(HIGHSCORE);
    }

    @LmlAction("leaders-button-kills-click")
    private void leadersButtonKills() {
        setLeadersSortBy(KILLS);
    }

    public void showProfile() {
        setTab(PROFILE);
    }

    public void showStoreChooser() {
        setTab(STORE);
    }

    public void showStoreCoins() {
        setTab(COINS);
    }

    public void showStoreSkins() {
        setTab(SKINS);
    }

    public void showLeaders() {
        setTab(LEADERS);
    }

    public void showSettings() {
        setTab(SETTINGS);
    }

    public void addItemChangeListener(Runnable listener) {
        // The listener is added first and then onItemChange runs, so the new listener and all
        // earlier ones fire at once. During the third registration in afterInitiated, all three
        // listeners run.
        onItemChangeListenerArray.add(listener);

        onItemChange();
    }

    public short getCurrentSkinId() {
        // This falls back to 0 when no group is set. The store buttons then hide, unless skinDict
        // has an entry for id 0.
        return currentGroup != null ? currentGroup.getSkinId() : 0;
    }

    private void setTab(final Tab tab) {
        // The tab must be current before preload, because preload can call back later (leaders)
        // and must find this tab set.
        currentTab = tab;

        // The overlay fades in before preload, so a synchronous preload fades it out straight
        // after.
        loadingTab.fadeIn(100);
        currentTab.preload(new Runnable() {
            @Override
            public void run() {
                loadingTab.fadeOut(100);
            }
        });

        popupCoinsBox.setVisible(tab.showCoinsBox);

        // All tab contents fade out, the chosen one included. Its fade-in follows, so only the
        // chosen tab ends visible.
        for (Tab t : tabs) {
            t.content.fadeOut(300);
        }
        currentTab.content.fadeIn(300);

        tabLabel.setText(currentTab.name);
        // This state is entered on every tab switch, including switches made while the popup is
        // already open.
        app.getUiStateManager().setState(app.getUiStateManager().POPUP_MENU);
    }

    private void setLeadersSortBy(SortBy sortBy) {
        // The choice is stored and the buttons are updated before the null check, so a click
        // before the data arrives still takes effect.
        currentSortBy = sortBy;

        for (SortBy t : this.sortBy)
            t.button.setChecked(false);
        currentSortBy.button.setChecked(true);

        // Before a response has arrived there is nothing to sort.
        if (leadersJson == null) return;
        // Rows are rebuilt from scratch. Place numbers start at 1, and index 0 gets the
        // "profile-stats-odd" background, so backgrounds alternate from the first row.
        JsonArray leaders = leadersJson.getAsJsonArray(sortBy.jsonKey);

        highscoreTable.clearChildren();
        for (int i = 0; i < leaders.size(); i++) {
            JsonObject leader = leaders.get(i).getAsJsonObject();

            VisTable row = newLeaderRow(i % 2 == 0, i + 1, leader);
            highscoreTable.add(row).height(40).padBottom(10).row();
        }
    }

    private VisTable newLeaderRow(boolean odd, int placeInt, JsonObject leader) {
        // Column widths add up to a fixed row width: 10 + 80 + (32 + 9 + 9) + 230 + 80 + 170 + 170
        // + 10 = 800.
        final VisTable row = new VisTable();
        row.setBackground(odd ? "profile-stats-odd" : "profile-stats-even");

        Separator leftSeparator = new Separator();
        // The invisible separators only take up 10 of padding at each end of the row.
        leftSeparator.setVisible(false);
        row.add(leftSeparator).width(10);

        VisLabel place = new VisLabel(Integer.toString(placeInt), Align.center);
        place.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        place.setEllipsis(true);
        row.add(place).width(80);

        VisImage avatar = new VisImage();
        avatar.setDrawable(VisUI.getSkin().getDrawable("avatar-silhouette"));
        // Only a weak reference reaches the asynchronous avatar callback, so rows cleared by a
        // re-sort can be collected, and a late callback then changes nothing.
        final WeakReference<VisImage> avatarReference = new WeakReference<VisImage>(avatar);
        final String avatarUrl = leader.get("avatarUrl").getAsString();
        app.getTextures().getAvatarFor(avatarUrl, false, new Consumer<TextureRegion>() {
            @Override
            public void accept(TextureRegion region) {
                VisImage avatar = avatarReference.get();
                if (avatar != null) {
                    avatar.setDrawable(new TextureRegionDrawable(region));
                }
            }
        });
        row.add(avatar).size(32).pad(4, 9, 4, 9);

        VisLabel username = new VisLabel(leader.get("username").getAsString(), Align.left);
        username.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        username.setEllipsis(true);
        row.add(username).width(230);

        VisLabel level = new VisLabel(leader.get("level").getAsString(), Align.center);
        level.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        level.setEllipsis(true);
        row.add(level).width(80);

        VisLabel highscore = new VisLabel(leader.get("highScore").getAsString(), Align.right);
        highscore.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        highscore.setEllipsis(true);
        row.add(highscore).width(170);

        // The last column reads headShots first, then kills, joined by " / ".
        VisLabel headshotsAndKills = new VisLabel(leader.get("headShots").getAsString() + " / " + leader.get("kills").getAsString(), Align.right);
        headshotsAndKills.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        headshotsAndKills.setEllipsis(true);
        row.add(headshotsAndKills).width(170);

        Separator rightSeparator = new Separator();
        rightSeparator.setVisible(false);
        row.add(rightSeparator).width(10);

        return row;
    }

    private void applySkinsGroups() {
        // The group buttons are rebuilt each time the skins tab is shown, and each group's button
        // reference is replaced with the new one; no group is current until one is set below.
        storeGroups.clearChildren();
        // Clearing the current group makes the setGroup call below pass its equality check, so the
        // first button gets checked and onItemChange fires even if that group was already current.
        currentGroup = null;
        for (final SkinGroup group : skinGroupList) {
            VisImageTextButton button = new VisImageTextButton(group.getName(), "button-24-brand-blue");
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    setGroup(group);
                }
            });
            // The new button replaces any earlier one, so setGroup checks the button that is now
            // on screen.
            group.button = button;

            storeGroups.add(button).size(300, 60).pad(10, 10, 0, 10).row();
        }
        // The first group keeps its position on reopening, as setGroup leaves its pointer.
        if (skinGroupList.size() > 0) {
            setGroup(skinGroupList.get(0));
        }
    }

    private void setGroup(SkinGroup group) {
        // Choosing the group that is already current does nothing, so no listeners run.
        if (currentGroup != group) {
            currentGroup = group;

            // The cast holds because applySkinsGroups puts only VisImageTextButtons into
            // storeGroups.
            for (Actor actor : storeGroups.getChildren())
                ((VisImageTextButton) actor).setChecked(false);
            if (currentGroup.button != null)
                currentGroup.button.setChecked(true);

            onItemChange();
        }
    }

    /**
     * Four cases. An unknown skin hides everything. A priced skin that is not owned shows buy, so
     * a 500 skin shows buy until it is bought. The equipped skin shows the current label. Any
     * other free or owned skin shows use.
     */
    private void onSkinChangeListener() {
        final short storeSkinId = getCurrentSkinId();
        final AssetsJson.Skin storeSkin = skinDict.get(storeSkinId);

        if (storeSkin == null) {
            storeUseButton.setVisible(false);
            storeBuyButton.setVisible(false);
            storeCurrentLabel.setVisible(false);
        } else if (storeSkin.price != 0 && !app.getUserManager().hasSkinId(storeSkinId)) {
            storeUseButton.setVisible(false);
            storeBuyButton.setVisible(true);
            storeCurrentLabel.setVisible(false);
        } else if (storeSkinId == app.getPropertyManager().getCurrentSkinId()) {
            storeUseButton.setVisible(false);
            storeBuyButton.setVisible(false);
            storeCurrentLabel.setVisible(true);
        } else {
            storeUseButton.setVisible(true);
            storeBuyButton.setVisible(false);
            storeCurrentLabel.setVisible(false);
        }
    }

    private void onItemChange() {
        final short skinId = getCurrentSkinId();
        final AssetsJson.Skin skin = skinDict.get(skinId);
        // The price label keeps its old text when the id has no skin entry, and it is updated
        // before the listeners run.
        if (skin != null)
            storeBuyButtonPrice.setText(Integer.toString(skin.price));

        for (Runnable listener : onItemChangeListenerArray)
            listener.run();
    }

    private String getNameLocalized(Map<String, String> miniBundle) {
        final String lang = app.getLocale().getLanguage();
        // The lookup tries the locale language first, then "en", then the "x" key, and yields null
        // if none of them is present.
        return miniBundle.containsKey(lang) ? miniBundle.get(lang) : miniBundle.containsKey("en") ? miniBundle.get("en") : miniBundle.get("x");
    }

    private class SkinGroup {

        /**
         * The index into the group's id list starts at 0 and is kept while the group object lives,
         * across rebuilds of the buttons.
         */
        private int pointer;
        private AssetsJson.SkinGroup groupAssetJson;
        private VisImageTextButton button;

        public SkinGroup(AssetsJson.SkinGroup groupAssetJson, VisImageTextButton button) {
            this.groupAssetJson = groupAssetJson;
            this.button = button;
        }

        public void prevItem() {
            // Movement wraps around: in a three-skin group, prev from 0 goes to 2 and next from 2
            // goes to 0.
            pointer--;
            if (pointer < 0) {
                pointer = groupAssetJson.list.size() - 1;
            }
            onItemChange();
        }

        public void nextItem() {
            pointer++;
            if (pointer >= groupAssetJson.list.size()) {
                pointer = 0;
            }
            onItemChange();
        }

        public String getName() {
            return getNameLocalized(groupAssetJson.name);
        }

        public short getSkinId() {
            // The list holds numbers that are narrowed to short to match the skinDict keys.
            return groupAssetJson.list.get(pointer).shortValue();
        }
    }

    private class Tab {
        protected final String name;
        protected final boolean showCoinsBox;
        protected final MyVisTable content;

        public Tab(String title, boolean showCoinsBox, MyVisTable content) {
            this.name = title;
            this.showCoinsBox = showCoinsBox;
            this.content = content;
        }

        /**
         * The default preload has nothing to load, so the overlay closes at once. Tabs override it
         * to fill their content first.
         */
        protected void preload(final Runnable callback) {
            callback.run();
        }

        protected void back() {
            app.getUiStateManager().setState(app.getUiStateManager().MAIN_MENU);
        }
    }

    /**
     * Pairs a leaders toggle button with its array key, and setLeadersSortBy uses both.
     */
    private class SortBy {

        protected final VisImageTextButton button;
        protected final String jsonKey;

        public SortBy(VisImageTextButton button, String jsonKey) {
            this.button = button;
            this.jsonKey = jsonKey;
        }
    }
}
