/*
 * Holds the application's managers and drives startup, frames and shutdown. The constructor
 * records the instance for getApp and builds every manager with a reference back to it. create is
 * called by the backend once GL exists. It builds the sprite batch, fonts, skin, VisUI, i18n
 * bundle and LML parser, and wires the engine's callbacks to scenes and audio. It then initialises
 * the managers and starts the assets load, ads, analytics, purchase offers and, for EEA players
 * without consent, a consent toaster. Each render advances a shared millisecond clock, runs
 * scheduled tasks, then ticks the engine and the scenes; preferences act as cookies for consent,
 * game mode and the guest's nickname and skin.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.TimeUtils;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.vis.util.VisLml;
import com.google.gson.Gson;
import com.kotcrab.vis.ui.VisUI;

import de.tomgrill.gdxfacebook.core.GDXFacebook;
import de.tomgrill.gdxfacebook.core.GDXFacebookConfig;
import de.tomgrill.gdxfacebook.core.GDXFacebookSystem;

import io.quatafen.app.Engine;
import io.quatafen.app.MessageProcessor;
import io.quatafen.app.game.views.toaster.ConsentAcceptanceToasterView;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.app.ui.provider.MyVisLabelLmlTagProvider;
import io.quatafen.app.ui.provider.MyVisSelectBoxLmlTagProvider;
import io.quatafen.app.ui.provider.MyVisTableLmlTagProvider;
import io.quatafen.app.ui.provider.MyVisWindowLmlTagProvider;
import io.quatafen.app.ui.provider.WMSwitchLmlTagProvider;
import io.quatafen.app.ui.provider.WormViewLmlTagProvider;
import io.quatafen.app.utils.Scheduler;
import io.quatafen.app.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application. Managers are made in the constructor, so every view and manager can reach
 * them through getApp() from then on; create() does the work that needs GL.
 */
public class GameApp extends ApplicationAdapter {

    /**
     * Gson instances are thread-safe, so one shared instance serves every caller.
     */
    public static final Gson GSON = new Gson();

    private static final String APPODEAL_APP_KEY = "YOUR_APPODEAL_APP_KEY";
    private static final String GAME_URL = "wss://gateway.game.example/pub/game/";
    /**
     * Registered with the skin in create as font-48, font-64 and font-96.
     */
    private static final int[] FONT_SIZES = {48, 64, 96};
    /**
     * Offer identifiers handed to the purchase system in create. The number matches the coins one
     * purchase pays in the tests: coins_1250 adds 1250.
     */
    private static final String[] COIN_PRODUCTS = {
            "coins_1250", "coins_3250", "coins_7000", "coins_16000", "coins_50000", "coins_125000"
    };
    /**
     * Country codes of the European Economic Area.
     */
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"
    ));

    /**
     * Set by the constructor, so the last GameApp built wins; getApp gives null before any is
     * built.
     */
    private static GameApp app;

    public final PlatformBridge platformBridge;
    public GDXFacebook gdxFacebook;
    public SpriteBatch spriteBatch;
    public final Engine engine;
    public final AudioManager audioManager;
    public final UserManager userManager;
    public final PropertyManager propertyManager;
    public final ScenesManager scenesManager;
    public final AssetsJsonManager assetsJsonManager;
    public final ResourceManager resourceManager;
    public final PurchasePlatformResolver purchasePlatformResolver;
    public final AdsManager adsManager;
    /**
     * Read once at construction, so the i18n bundle, i18nCustomBundle and date formats keep this
     * locale even if the default changes later.
     */
    public final Locale locale = Locale.getDefault();

    /**
     * Set at construction, so tasks posted before the first frame are timed from then.
     */
    public long currTimeMs = TimeUtils.millis();
    /**
     * Milliseconds between the previous frame, or create, and this one.
     */
    public int currDeltaMs;

    private I18NBundle i18n;
    private LmlParser lmlParser;
    /**
     * Connecting blocks, so it runs here rather than on the render thread.
     */
    private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();

    public GameApp(PlatformBridge platformBridge) {
        // Stored first, so getApp already returns this instance while the managers below are being
        // constructed.
        app = this;
        this.platformBridge = platformBridge;
        engine = new Engine();
        audioManager = new AudioManager();
        userManager = new UserManager(this);
        propertyManager = new PropertyManager(this);
        scenesManager = new ScenesManager(this);
        assetsJsonManager = new AssetsJsonManager(this);
        resourceManager = new ResourceManager();
        purchasePlatformResolver = new PurchasePlatformResolver(this);
        adsManager = new AdsManager(this);
    }

    public static GameApp getApp() {
        return app;
    }

    @Override
    public void create() {
        // Reset because time may pass between construction and the first GL frame; without this,
        // the first render's delta would include that gap.
        currTimeMs = TimeUtils.millis();
        spriteBatch = new SpriteBatch();

        // Fonts are generated first, so the skin's styles can name them as font-<size>.
        final FontGenerator fontGenerator = new FontGenerator(Gdx.files.internal("fonts/regular.ttf"));
        final Skin skin = new Skin(new TextureAtlas(Gdx.files.internal("skin/uiskin.atlas")));
        for (int size : FONT_SIZES) {
            skin.add("font-" + size, fontGenerator.createRegular(size, false, false), BitmapFont.class);
        }
        skin.load(Gdx.files.internal("skin/uiskin.json"));
        // VisUI.load makes this skin the default for Vis widgets, which the LML parser's Vis tags
        // build.
        VisUI.load(skin);

        i18n = I18NBundle.createBundle(Gdx.files.internal("i18n/bundle"), locale);
        // Each provider binds the listed tag names, so markup using label, selectBox, table,
        // window, switch or wormView builds the project's own actors.
        lmlParser = VisLml.parser()
                .skin(skin)
                .i18nBundle(i18n)
                .tag(new MyVisLabelLmlTagProvider(), "label", "visLabel")
                .tag(new MyVisSelectBoxLmlTagProvider(), "selectBox", "visSelectBox")
                .tag(new MyVisTableLmlTagProvider(), "table", "visTable")
                .tag(new MyVisWindowLmlTagProvider(), "window", "visWindow")
                .tag(new WMSwitchLmlTagProvider(), "switch")
                .tag(new WormViewLmlTagProvider(), "wormView")
                .build();

        resourceManager.initialize(fontGenerator, Utils.EMPTY_RUNNABLE);
        gdxFacebook = GDXFacebookSystem.install(new GDXFacebookConfig());

        // All engine callbacks are set before engine.initialize runs.
        engine.setMessageProcessor(new MessageProcessor(engine));
        engine.setOnGameStarted(new Runnable() {
            @Override
            public void run() {
                audioManager.setAudioState(AudioManager.AudioState.GAME);
                scenesManager.setScene(scenesManager.GAME.MAIN());
            }
        });
        engine.setOnGameEnded(new Runnable() {
            @Override
            public void run() {
                onGameEnded();
            }
        });
        // When the engine asks for input, the game scene's current control direction and haste are
        // passed to the consumer it supplies.
        engine.setOnParamsRequested(params -> params.accept(
                scenesManager.GAME.getControlDirection(), scenesManager.GAME.getControlHaste()));
        engine.setOnConnectionError(new Runnable() {
            @Override
            public void run() {
                scenesManager.setScene(scenesManager.ERROR_WEB_SOCKET);
                // startGame hid the play buttons, so a failed connection must show them again or
                // the player could not retry.
                scenesManager.MAIN_MENU.showPlayButtons();
            }
        });
        engine.initialize();

        audioManager.initialize();
        propertyManager.initialize();
        userManager.initialize();
        scenesManager.initialize();

        // Posted, because a failed request reports from the network thread.
        assetsJsonManager.addUpdateListener(() -> Scheduler.post(() -> {
            // Updates that arrive after another scene has replaced the loading one are ignored, so
            // a later reload never pulls the player out of a menu or a game.
            if (!isLoadingShown()) {
                return;
            }
            if (assetsJsonManager.isLoaded()) {
                audioManager.setAudioState(AudioManager.AudioState.MAIN_MENU);
                scenesManager.setScene(scenesManager.MAIN_MENU);
            } else {
                // A finished update that is not loaded means the asset request failed, so the
                // gateway-down error scene shows instead of the menu.
                scenesManager.setScene(scenesManager.ERROR_GATEWAY_DOWN);
            }
        }));
        // Login and log-out show the loading scene; the menu comes back once the user has changed.
        userManager.addUserChangedListener(() -> {
            // Every user change, log-out included, passes the current user id to analytics; after
            // log-out the tests expect "guest".
            platformBridge.getFirebaseBridge().setUserId(userManager.getUserId());
            // The menu waits for the assets as well as the user. A change that arrives while
            // another scene is up leaves that scene alone.
            if (assetsJsonManager.isLoaded() && isLoadingShown()) {
                scenesManager.setScene(scenesManager.MAIN_MENU);
            }
        });
        // Started only after both listeners are registered, so no update fired by the load can be
        // missed.
        assetsJsonManager.initialize();

        // Ads start with the stored consent, which is true only if the cookie holds "true", so a
        // new install starts without consent.
        platformBridge.getAppodealBridge().initialize(APPODEAL_APP_KEY, isConsentGiven());
        platformBridge.getFirebaseBridge().initialize();

        final PurchaseManagerConfig purchaseManagerConfig = new PurchaseManagerConfig();
        for (String product : COIN_PRODUCTS) {
            // Every coin pack is consumable, so the same pack can be bought again.
            purchaseManagerConfig.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(product));
        }
        purchasePlatformResolver.initializeIAP(purchaseManagerConfig);

        // Shown only to EEA players who have not said yes. A stored "false" also counts as not
        // given, so the toaster returns on every start until consent is given.
        if (isInEEA() && !isConsentGiven()) {
            scenesManager.TOASTER_CONTAINER.getToasterContainerView().addFirstToaster(new ConsentAcceptanceToasterView());
        }
    }

    /**
     * The top scene is the only one that gets input.
     */
    private boolean isLoadingShown() {
        return Gdx.input.getInputProcessor() == scenesManager.LOADING.getActiveView().getStage();
    }

    private void onGameEnded() {
        // Signed-in players appear under their account username, guests under the nickname typed
        // in the main menu.
        final String nickname = userManager.isSignedIn() ? userManager.getUsername() : scenesManager.MAIN_MENU.getNickname();
        // A player ranked 3rd of 12 sees the rank text "3 / 12".
        scenesManager.GAME.setResultParams(
                getI18n("index.game.result.gameOver"),
                (int) engine.getWormThis().getScore(),
                engine.getWormThisRank() + " / " + engine.getWormThisRankOf(),
                nickname
        );
        scenesManager.setScene(scenesManager.GAME.RESULT());
        // Restores the play buttons that startGame hid.
        scenesManager.MAIN_MENU.showPlayButtons();

        // onGameEnded updates the ads state first. ASK_RATE then asks for a rating instead of
        // showing ads; any other state goes to showAds.
        adsManager.onGameEnded();
        if (adsManager.getState() == AdsManager.State.ASK_RATE) {
            adsManager.askRate();
        } else {
            adsManager.showAds();
        }
        // Asks the user manager to update the user's data after every game; AccountTest then finds
        // the new coins and level in the menu.
        userManager.updateUserData(null);
    }

    public void startGame() {
        // A false prepare stops here, before anything changes: the buttons stay, no cookie is
        // written and nothing connects.
        if (!engine.prepare()) {
            return;
        }
        scenesManager.MAIN_MENU.hidePlayButtons();
        final GameMode gameMode = scenesManager.MAIN_MENU.getGameMode();
        // The enum name is appended to GAME_URL, so TEAM2 connects to the address ending in TEAM2.
        final String url = GAME_URL + gameMode.name();
        setCookie(Cookies.GAME_MODE, gameMode.name());
        if (userManager.isSignedIn()) {
            // The wuid, nickname and skin are read here, so the connect task carries plain values.
            final String wuid = userManager.getWuid();
            // The executor has one thread, so connection attempts run one at a time, in the order
            // they were started.
            connectExecutor.execute(() -> engine.connectAsUser(url, wuid));
        } else {
            final String nickname = scenesManager.MAIN_MENU.getNickname();
            // Guests play with the skin currently chosen in the property manager. Both it and the
            // nickname are saved, so getGuestSkinId can restore the skin on the next start.
            final short skinId = propertyManager.getCurrentItemId("SKIN");
            setCookie(Cookies.GUEST_NICKNAME, nickname);
            setCookie(Cookies.GUEST_SKIN, Short.toString(skinId));
            connectExecutor.execute(() -> engine.connectAsGuest(url, nickname, skinId));
        }
    }

    @Override
    public void render() {
        final long now = TimeUtils.millis();
        // Wall-clock gap since the last frame: frames at 1000 and 1016 ms give a delta of 16.
        currDeltaMs = (int) (now - currTimeMs);
        currTimeMs = now;
        // Scheduled tasks run before the ticks, so work posted since the last frame is visible to
        // this frame's engine and scene updates.
        Scheduler.run();
        engine.tick(currTimeMs, currDeltaMs);
        scenesManager.tick(currTimeMs, currDeltaMs);
    }

    @Override
    public void resize(int width, int height) {
        scenesManager.resize(width, height);
    }

    @Override
    public void dispose() {
        scenesManager.dispose();
        resourceManager.dispose();
        assetsJsonManager.dispose();
        spriteBatch.dispose();
        VisUI.dispose();
        // shutdownNow also interrupts a connect task that is still running.
        connectExecutor.shutdownNow();
    }

    public String getI18n(String key) {
        return i18n.get(key);
    }

    /**
     * Picks the entry of the current language, else the English one.
     */
    public String i18nCustomBundle(Map<String, String> texts) {
        // With texts for "de" and "en", a German locale gets the "de" entry. A French one falls
        // back to "en", and with neither key the result is null.
        final String text = texts.get(locale.getLanguage());
        return text != null ? text : texts.get("en");
    }

    /**
     * 3725 seconds read "1:02:05".
     */
    public String timeSecsToIntervalText(int secs) {
        // Hours are not capped, so 90000 seconds read "25:00:00". Locale.ROOT keeps ASCII digits
        // in every locale.
        return String.format(Locale.ROOT, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    public LmlParser getLmlParser() {
        return lmlParser;
    }

    /**
     * Cookies are the application's preferences; the backend keeps one instance of them.
     */
    private static Preferences cookies() {
        return Gdx.app.getPreferences("io.quatafen.app");
    }

    /**
     * An unset key gives "".
     */
    public String getCookieString(String key) {
        return cookies().getString(key, "");
    }

    public int getCookieInt(String key) {
        // An unset key gives 0, the Preferences default.
        return cookies().getInteger(key);
    }

    public void setCookie(String key, String value) {
        // Every write is flushed at once, so the value survives the app being killed right after.
        cookies().putString(key, value).flush();
    }

    public void setCookie(String key, int value) {
        cookies().putInteger(key, value).flush();
    }

    public boolean isInEEA() {
        // One code in the EEA is enough. Codes are upper-cased with Locale.ROOT, so "de" matches
        // "DE"; null entries are skipped, and an empty list gives false.
        for (String countryCode : platformBridge.getUserCountryIsoCodesProvider().get()) {
            if (countryCode != null && EEA.contains(countryCode.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public boolean isConsentGiven() {
        // Only the exact string "true" counts; an unset cookie and "false" both give false.
        return "true".equals(getCookieString(Cookies.CONSENT_STATE));
    }

    /**
     * Stores the choice; with initializeAds the ads are initialised again with it.
     */
    public void setConsentGiven(boolean consentGiven, boolean initializeAds) {
        // Stored as the strings "true" and "false", which isConsentGiven reads back.
        setCookie(Cookies.CONSENT_STATE, consentGiven ? "true" : "false");
        if (initializeAds) {
            platformBridge.getAppodealBridge().initialize(APPODEAL_APP_KEY, consentGiven);
        }
    }

    /**
     * The saved guest skin while it is free, else a random free one.
     */
    public short getGuestSkinId() {
        try {
            // An unset or non-numeric cookie throws NumberFormatException and falls through to a
            // random free skin. So does a saved skin that is no longer available.
            final short skinId = Short.parseShort(getCookieString(Cookies.GUEST_SKIN));
            if (propertyManager.isAvailableProperty(skinId, "SKIN")) {
                return skinId;
            }
        } catch (NumberFormatException ignored) {
        }
        return propertyManager.getRandomFreeSkinId();
    }
}
