/*
 * Tracks whether the player is signed in through Facebook or Google or is a guest, and exposes
 * profile getters that return guest defaults while signed out. Each provider token is prefixed
 * ("fb_" or "gg_") to form a wuid, which onWuid sends to the gateway's login endpoint. On success
 * the parsed UserData, wuid and account type are stored, the type is saved in the account_type
 * cookie and listeners fire; any failure ends in logout. tryRestore reads that cookie to sign in
 * again, and initialize hooks it to every asset JSON update. updateUserData and buyProperty reuse
 * the stored wuid to refresh data and raise level and coin toasters.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.utils.Array;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tomgrill.gdxfacebook.core.GDXFacebook;
import de.tomgrill.gdxfacebook.core.GDXFacebookCallback;
import de.tomgrill.gdxfacebook.core.GDXFacebookError;
import de.tomgrill.gdxfacebook.core.SignInMode;
import de.tomgrill.gdxfacebook.core.SignInResult;

import io.quatafen.app.UserData;
import io.quatafen.app.game.views.toaster.CoinsToasterView;
import io.quatafen.app.game.views.toaster.LevelUpToasterView;
import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.utils.Scheduler;
import io.quatafen.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UserManager {

    /**
     * These tags are the values written to the account_type cookie and later read by tryRestore;
     * NONE marks a guest.
     */
    private static final String FACEBOOK = "facebook";
    private static final String GOOGLE = "google";
    private static final String NONE = "none";
    /**
     * Serves as the wuid while signed out and is what getUserId returns for guests.
     */
    public static final String GUEST_WUID = "guest";

    private final GameApp app;

    /**
     * Change listeners run on every sign-in and sign-out, and each such run is followed by the
     * update listeners.
     */
    private List<Runnable> onUserChangedListeners = new ArrayList<>();
    /**
     * Update listeners also run alone after each successful data refresh in updateUserData.
     */
    private List<Runnable> onUserUpdatedListeners = new ArrayList<>();
    /**
     * Set to true only after a successful login response in onWuid and reset by logout; all
     * getters below check it before reading userData.
     */
    private boolean signedIn = false;
    private String wuid = GUEST_WUID;
    private UserData userData = new UserData();
    private String accountType = NONE;

    public UserManager(GameApp app) {
        this.app = app;
    }

    /**
     * Google results arrive only through this sign-change listener, and session restore is
     * deferred to each asset JSON update, which first notifies listeners and then calls
     * tryRestore.
     */
    public void initialize() {
        app.platformBridge.getGoogleAuthResolver().addOnSignChangeListener(new Runnable() {
            @Override
            public void run() {
                if (app.platformBridge.getGoogleAuthResolver().isSignedIn()) {
                    onWuid(GOOGLE, "gg_" + app.platformBridge.getGoogleAuthResolver().getToken());
                } else {
                    onLoginFail();
                }
            }
        });
        app.assetsJsonManager.addUpdateListener(new Runnable() {
            @Override
            public void run() {
                onUserChanged();
                tryRestore();
            }
        });
    }

    /**
     * While signed out these getters return guest defaults instead of userData fields, e.g. a
     * guest is level 1 with 0 of 50 experience.
     */
    public String getUserId() {
        return signedIn ? userData.userId : GUEST_WUID;
    }

    public String getUsername() {
        return signedIn ? userData.username : "";
    }

    public String getNickname() {
        return signedIn ? userData.nickname : "";
    }

    public String getAvatarUrl() {
        return signedIn ? userData.avatarUrl : "";
    }

    public boolean isBuyer() {
        return signedIn && userData.isBuyer;
    }

    public boolean isConsentGiven() {
        return signedIn && userData.isConsentGiven;
    }

    public long getCoins() {
        return signedIn ? userData.coins : 0;
    }

    public int getLevel() {
        return signedIn ? userData.level : 1;
    }

    public int getExpOnLevel() {
        return signedIn ? userData.expOnLevel : 0;
    }

    public int getExpToNext() {
        return signedIn ? userData.expToNext : 50;
    }

    public short getSkinId() {
        return signedIn ? userData.skinId : 0;
    }

    public short getEyesId() {
        return signedIn ? userData.eyesId : 0;
    }

    public short getMouthId() {
        return signedIn ? userData.mouthId : 0;
    }

    public short getGlassesId() {
        return signedIn ? userData.glassesId : 0;
    }

    public short getHatId() {
        return signedIn ? userData.hatId : 0;
    }

    public int getHighScore() {
        return signedIn ? userData.highScore : 0;
    }

    public int getBestSurvivalTimeSec() {
        return signedIn ? userData.bestSurvivalTimeSec : 0;
    }

    public int getKills() {
        return signedIn ? userData.kills : 0;
    }

    public int getHeadshots() {
        return signedIn ? userData.headShots : 0;
    }

    public int getGamesPlayed() {
        return signedIn ? userData.sessionsPlayed : 0;
    }

    public int getTotalTimeSpentSec() {
        return signedIn ? userData.totalPlayTimeSec : 0;
    }

    /**
     * A guest's registration date is today's date, computed anew on each call.
     */
    public UserData.LocalDate getRegistrationDate() {
        return signedIn ? userData.regDate : UserData.LocalDate.now();
    }

    public void addUserChangedListener(Runnable runnable) {
        onUserChangedListeners.add(runnable);
    }

    public void addUserUpdatedListener(Runnable runnable) {
        onUserUpdatedListeners.add(runnable);
    }

    /**
     * Reads userData even when signed out, when it is a fresh UserData; a null property list
     * counts as owning nothing, and a match needs both the id and the type to agree.
     */
    public boolean hasProperty(short id, String type) {
        if (userData.propertyList == null) {
            return false;
        }
        for (final UserData.Property property : userData.propertyList) {
            if (Short.valueOf(property.id).shortValue() == id && Utils.equals(property.type, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stricter than the signedIn field: the provider SDK must also still report a session, and an
     * account of type NONE is never signed in.
     */
    public boolean isSignedIn() {
        if (!signedIn) {
            return false;
        }
        if (FACEBOOK.equals(accountType)) {
            return app.gdxFacebook.isSignedIn();
        }
        if (GOOGLE.equals(accountType)) {
            return app.platformBridge.getGoogleAuthResolver().isSignedIn();
        }
        return false;
    }

    public String getWuid() {
        return wuid;
    }

    /**
     * When signed out this returns without running the runnable at all; otherwise the runnable
     * runs after the fetch, even if it brought no data.
     */
    public void updateUserData(Runnable runnable) {
        if (!signedIn) {
            return;
        }
        userDataSupplier(userData -> {
            if (userData != null) {
                // Old values are read through the getters before the swap so that the toasters
                // below compare the same view of the data.
                final long oldCoins = getCoins();
                final int oldLevel = getLevel();
                this.userData = userData;
                onUserUpdated();
                final long newCoins = getCoins();
                final int newLevel = getLevel();
                // No toaster at level 1; a level change, e.g. 3 to 4, queues one
                // LevelUpToasterView.
                if (newLevel > 1 && newLevel != oldLevel) {
                    app.scenesManager.TOASTER_CONTAINER.getToasterContainerView()
                            .addLastToaster(new LevelUpToasterView(newLevel));
                }
                final int delta = (int) (newCoins - oldCoins);
                // Only gains of 20 or more coins raise a toaster, e.g. 130 to 175 gives 45 and
                // shows one, while 130 to 145 gives 15 and shows none.
                if (delta >= 20) {
                    app.scenesManager.TOASTER_CONTAINER.getToasterContainerView()
                            .addLastToaster(new CoinsToasterView(delta));
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    /**
     * Any parse error or network failure logs the user out and never calls callback, so
     * updateUserData's runnable is then skipped too.
     */
    private void userDataSupplier(Consumer<UserData> callback) {
        Utils.httpGetRequest(
                "https://gateway.example/pub/wuid/" + wuid + "/getUserData",
                new Consumer<String>() {
                    @Override
                    public void accept(String json) {
                        try {
                            final JsonParser parser = new JsonParser();
                            final JsonElement element = parser.parse(json);
                            final JsonObject object = element.getAsJsonObject();
                            // A missing user_data yields null here, Gson turns that into a null
                            // UserData, and updateUserData skips null data.
                            final JsonElement userDataElement = object.getAsJsonObject("user_data");
                            final UserData userData = GameApp.GSON.fromJson(userDataElement, UserData.class);
                            callback.accept(userData);
                        } catch (Throwable ex) {
                            onLoginFail();
                        }
                    }
                },
                new Consumer<Exception>() {
                    @Override
                    public void accept(Exception ex) {
                        onLoginFail();
                    }
                }
        );
    }

    /**
     * id and type go into the query string as given, and the outcome reaches the caller only
     * through callback.
     */
    public void buyProperty(short id, String type, Runnable callback) {
        Utils.httpGetRequest(
                "https://gateway.example/pub/wuid/" + wuid + "/buyProperty?id=" + id + "&type=" + type,
                new Consumer<String>() {
                    @Override
                    public void accept(String json) {
                        int code;
                        try {
                            code = new JsonParser().parse(json).getAsJsonObject().get("code").getAsInt();
                        } catch (Throwable ex) {
                            code = 0;
                        }
                        // 1200 is treated as success: user data is refreshed, then the callback
                        // runs. Any other code, an unreadable answer or a network error runs the
                        // callback at once.
                        if (code == 1200) {
                            app.userManager.updateUserData(callback);
                        } else {
                            callback.run();
                        }
                    }
                },
                new Consumer<Exception>() {
                    @Override
                    public void accept(Exception e) {
                        callback.run();
                    }
                }
        );
    }

    /**
     * An unavailable or unloaded SDK logs out at once; an existing session reuses its token on
     * this thread; otherwise sign-in asks for READ with no permissions.
     */
    public void loginFacebook(boolean silent) {

        final GDXFacebook facebook = app.gdxFacebook;

        if (facebook == null || !facebook.isLoaded()) {
            System.err.println("Login failed: " + facebook);
            onLoginFail();
            return;
        }

        if (facebook.isSignedIn()) {
            onWuid(FACEBOOK, "fb_" + facebook.getAccessToken().getToken());
            return;
        }

        facebook.signIn(SignInMode.READ, new Array<>(new String[]{}), new GDXFacebookCallback<SignInResult>() {
            @Override
            public void onSuccess(SignInResult result) {
                System.out.println("onSuccess : " + Thread.currentThread().getName());
                // The SDK callbacks hand their work to Scheduler tasks through the ThreadSafe
                // helpers instead of running login logic inside the callback.
                onWuidThreadSafe(FACEBOOK, "fb_" + result.getAccessToken().getToken());
            }

            @Override
            public void onError(GDXFacebookError error) {
                System.out.println("Facebook : Error : " + error.getErrorMessage());
                onLoginFailThreadSafe();
            }

            @Override
            public void onCancel() {
                System.out.println("Facebook : Cancel");
                onLoginFailThreadSafe();
            }

            @Override
            public void onFail(Throwable t) {
                System.out.println("Facebook : Fail");
                t.printStackTrace();
                onLoginFailThreadSafe();
            }
        });
    }

    public void loginGoogle(boolean silent) {
        // The result is not returned here; it arrives through the sign-change listener registered
        // in initialize.
        app.platformBridge.getGoogleAuthResolver().signIn(silent);
    }

    /**
     * Signs the user out, leaving them a guest.
     */
    public void loginVkontakte(boolean silent) {
        logout();
    }

    /**
     * A guest only triggers the change listeners; otherwise the state is reset to guest and the
     * cookie cleared before the provider is signed out, and each branch fires onUserChanged once.
     */
    public void logout() {
        System.out.println("iSI: " + signedIn);
        if (!signedIn) {
            onUserChanged();
            return;
        }
        // Saved before the reset because the switch below needs the old type after accountType
        // becomes NONE.
        final String prevAccountType = accountType;
        signedIn = false;
        wuid = GUEST_WUID;
        userData = new UserData();
        accountType = NONE;
        app.setCookie("account_type", "");
        switch (prevAccountType) {
            case FACEBOOK:
                logoutFacebook();
                break;
            case GOOGLE:
                logoutGoogle();
                break;
            default:
                onUserChanged();
                break;
        }
    }

    /**
     * An empty or unknown cookie value falls to logout, which still notifies the listeners.
     */
    public void tryRestore() {
        if (FACEBOOK.equals(app.getCookieString("account_type"))) {
            System.out.println("rs:fb");
            loginFacebook(true);
        } else if (GOOGLE.equals(app.getCookieString("account_type"))) {
            System.out.println("rs:gg");
            loginGoogle(true);
        } else {
            logout();
        }
    }

    /**
     * Update listeners run after the change listeners, so they also see every sign-in and
     * sign-out.
     */
    private void onUserChanged() {
        for (final Runnable listener : onUserChangedListeners) {
            listener.run();
        }
        onUserUpdated();
    }

    private void onUserUpdated() {
        for (final Runnable listener : onUserUpdatedListeners) {
            listener.run();
        }
    }

    /**
     * The wuid parameter shadows the field, and the field is overwritten only after the response
     * parses; requireNonNull turns a missing user_data into a login failure.
     */
    private void onWuid(String type, String wuid) {
        Utils.httpGetRequest(
                "https://gateway.example/pub/wuid/" + wuid + "/login",
                new Consumer<String>() {
                    @Override
                    public void accept(String json) {
                        try {
                            final JsonParser parser = new JsonParser();
                            final JsonElement element = parser.parse(json);
                            final JsonObject object = element.getAsJsonObject();
                            final JsonElement userDataElement = Utils.requireNonNull(object.getAsJsonObject("user_data"));
                            final UserData userData = GameApp.GSON.fromJson(userDataElement, UserData.class);
                            UserManager.this.signedIn = true;
                            UserManager.this.wuid = wuid;
                            UserManager.this.userData = userData;
                            UserManager.this.accountType = type;
                            // The stored type lets tryRestore pick the same provider on the next
                            // asset update.
                            app.setCookie("account_type", UserManager.this.accountType);
                            onUserChanged();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            onLoginFail();
                        }
                    }
                },
                new Consumer<Exception>() {
                    @Override
                    public void accept(Exception ex) {
                        onLoginFail();
                    }
                }
        );
    }

    /**
     * Every login failure ends as a logout, so the user becomes a guest and listeners are told.
     */
    private void onLoginFail() {
        logout();
    }

    private void onWuidThreadSafe(final String type, final String wuid) {
        Scheduler.post(new Scheduler.Task() {
            @Override
            public void run() {
                System.err.println("onWuid in task");
                onWuid(type, wuid);
            }
        });
    }

    private void onLoginFailThreadSafe() {
        Scheduler.post(new Scheduler.Task() {
            @Override
            public void run() {
                System.err.println("onLoginFail in task");
                onLoginFail();
            }
        });
    }

    /**
     * The SDK sign-out comes before the listeners fire, so they see the provider already signed
     * out.
     */
    private void logoutFacebook() {
        System.out.println("lo:fb");
        app.gdxFacebook.signOut(false);
        onUserChanged();
    }

    private void logoutGoogle() {
        System.out.println("lo:gg");
        app.platformBridge.getGoogleAuthResolver().signOut();
        onUserChanged();
    }

    private void logoutVkontakte() {
        System.out.println("lo:vk");
        onUserChanged();
    }

}
