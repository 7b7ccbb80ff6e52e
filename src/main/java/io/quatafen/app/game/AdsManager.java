/*
 * After each finished game, raises a games-played cookie and picks one state: a rating prompt, an
 * interstitial, or nothing. showAds and askRate act only in their matching state. Which games show
 * an ad depends on whether the user is a guest, signed in, or a buyer.
 */
package io.quatafen.app.game;

public class AdsManager {

    private final GameApp app;

    private State state = State.IDLE;

    public AdsManager(GameApp app) {
        this.app = app;
    }

    public State getState() {
        return state;
    }

    public void onGameEnded() {
        int gamesPlayedCounter;
        // The stored value is clamped to 0..10000, and any read failure counts as 0. Once it
        // reaches 10000 it writes 10001 but reads back as 10000, so it stays there.
        try {
            gamesPlayedCounter = Math.max(
                    0, Math.min(
                            10000,
                            app.getCookieInt("gamesPlayedCounter")
                    )
            );
        } catch (Throwable ignored) {
            gamesPlayedCounter = 0;
        }
        app.setCookie("gamesPlayedCounter", gamesPlayedCounter + 1);

        // Checked before ads, so at stored counts 18, 38, 58 and so on the prompt wins over any ad
        // until the alreadyRated cookie is "true".
        if (couldAskRate(gamesPlayedCounter)) {
            state = State.ASK_RATE;
        } else if (couldShowAds(gamesPlayedCounter)) {
            state = State.SHOW_ADS;
        } else {
            state = State.IDLE;
        }
    }

    public void showAds() {
        if (state != State.SHOW_ADS) {
            return;
        }
        app.platformBridge.getAppodealBridge().showInterstitial();
    }

    public void askRate() {
        if (state != State.ASK_RATE) {
            return;
        }
        // Switching to SHOW_ADS lets the showAds guard pass; the state stays SHOW_ADS afterwards.
        state = State.SHOW_ADS;
        showAds();
    }

    private boolean couldShowAds(int gamesPlayedCounter) {
        RoundRobin<Boolean> robin = !app.userManager.isSignedIn()
                ? ROBIN_GUEST
                : (!app.userManager.isBuyer()
                   ? ROBIN_USER
                   : ROBIN_BUYER
                );
        return robin.get(gamesPlayedCounter);
    }

    private boolean couldAskRate(int gamesPlayedCounter) {
        if (gamesPlayedCounter % 20 != 18) {
            return false;
        }
        return !"true".equals(app.getCookieString("alreadyRated"));
    }

    public enum State {
        IDLE,
        SHOW_ADS,
        ASK_RATE
    }

    /**
     * The first five games never show an ad. For a guest, count 5 maps to loop index 0 (true), 8
     * to index 3 (false), and 9 wraps back to index 0.
     */
    private static final RoundRobin<Boolean> ROBIN_GUEST = new RoundRobin<Boolean>(
            new Boolean[]{false, false, false, false, false},
            new Boolean[]{true,  true,  true,  false       }
    );
    private static final RoundRobin<Boolean> ROBIN_USER  = new RoundRobin<Boolean>(
            new Boolean[]{false, false, false, false, false},
            new Boolean[]{true,  true,  false, true,  false}
    );
    private static final RoundRobin<Boolean> ROBIN_BUYER = new RoundRobin<Boolean>(
            new Boolean[]{false, false, false, false, false},
            new Boolean[]{true,  false, false, true,  false}
    );

    // Yields the first round once, then cycles through the loop round.
    private static class RoundRobin<T> {

        private final T[] firstRound;
        private final T[] loopRound;

        public RoundRobin(T[] firstRound, T[] loopRound) {
            this.firstRound = firstRound;
            this.loopRound = loopRound;
        }

        public T get(int n) {
            if (n < firstRound.length) {
                return firstRound[n];
            }
            return loopRound[(n - firstRound.length) % loopRound.length];
        }

    }

}
