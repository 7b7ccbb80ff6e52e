/*
 * Runs the client side of an online match. It owns the websocket, the match lifecycle, and the
 * maps of worms and portions that are advanced every frame. Socket events are posted to the
 * Scheduler, where incoming bytes go into the MessageProcessor. tick drains the processor, sends
 * throttled control bytes and pings, then advances and prunes the entities. The state goes from
 * IDLE to ESTABLISHMENT in prepare, to ONLINE on the first onFrame and to COMPLETION in
 * onGameOver. It returns to IDLE after a delay or on a socket failure. The message processor and
 * all four callbacks must be set before prepare or tick is used.
 */
package io.quatafen.app;

import com.cb.websocket.WebSocketClient;

import io.quatafen.app.jdk8.BiConsumer;
import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.utils.Scheduler;
import io.quatafen.app.utils.Utils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Engine {

    /**
     * prepare starts a new match only from IDLE or COMPLETION.
     */
    public static enum State {
        STATE_IDLE,
        STATE_ESTABLISHMENT,
        STATE_ONLINE,
        STATE_COMPLETION
    }

    private volatile State state = State.STATE_IDLE;

    private Runnable onGameStarted;
    private Runnable onGameEnded;
    private Consumer<BiConsumer<Float, Boolean>> onParamsRequested;
    private Runnable onConnectionError;

    /**
     * Each listener callback compares its own socket with this field, so late events from a
     * replaced or cleared connection are dropped.
     */
    private volatile WebSocketClient ws;

    /**
     * These use the same milliseconds as tick's timeMs and space pings more than 5000 ms apart and
     * control sends more than 100 ms apart.
     */
    private long lastPingTimeMs = 0;
    private long lastSentTimeMs = 0;

    protected MessageProcessor messageProcessor;

    /**
     * sendParams skips a byte equal to this one. It starts at 0, so a first byte of 0 (step 0,
     * flag off) is never sent.
     */
    private byte lastSentParamsByte = 0;

    public final ScoreChange.Manager scoreChangeManager = new ScoreChange.Manager();

    private final GameParams gameParams = new GameParams();

    protected final HashMap<Integer, Portion> portionsDict = new HashMap<>();

    protected final HashMap<Short, Worm> wormsDict = new HashMap<>();

    /**
     * Ten entries in each array, filled in the constructor so no slot is null.
     */
    public final ScoreEntry[] playerScoreModel = new ScoreEntry[10];
    public final ScoreEntry[] teamScoreModel   = new ScoreEntry[10];


    /**
     * Each tick recomputes viewRadius as this multiplier times the own worm's radius plus 4; with
     * the default 12.5 and radius 2 that gives 29.
     */
    private float viewMultiplier = 100.0f / 8.0f;
    private float viewRadius = 40;

    private float viewExpansion = 1;

    protected float viewBorderLeft = -1;
    protected float viewBorderRight = 1;
    protected float viewBorderBottom = -1;
    protected float viewBorderTop = 1;

    /**
     * The visible rectangle widened by viewExpansion on every side; visibilityPredicate tests
     * against these values. They start with bottom above top, so no point passes until
     * updateViewBorderExpanded first runs.
     */
    protected float viewBorderExpandedLeft = -1;
    protected float viewBorderExpandedRight = 1;
    protected float viewBorderExpandedBottom = 1;
    protected float viewBorderExpandedTop = -1;

    private int wormThisRank = 500;
    private int wormThisRankOf = 500;

    protected final Worm wormThis;

    public Engine() {

        for (int i = 0; i < playerScoreModel.length; i++) {
            playerScoreModel[i] = new ScoreEntry();
        }
        for (int i = 0; i < teamScoreModel.length; i++) {
            teamScoreModel[i] = new ScoreEntry();
        }

        // The own worm is built with this same GameParams instance, so later changes to it reach
        // the worm's reference too.
        gameParams.worldRadius = 500;
        wormThis = new Worm(gameParams);
    }


    /**
     * The expanded rectangle is recomputed at once, so visibility tests use the new borders
     * straight away.
     */
    public void setViewBorder(float left, float right, float bottom, float top) {
        viewBorderLeft = left;
        viewBorderRight = right;
        viewBorderBottom = bottom;
        viewBorderTop = top;

        updateViewBorderExpanded();
    }

    /**
     * Sets the margin added on every side; updateDynamics passes three times the largest visible
     * worm radius.
     */
    private void setViewExpansion(float wormRadius) {
        viewExpansion = wormRadius;

        updateViewBorderExpanded();
    }

    private void updateViewBorderExpanded() {

        viewBorderExpandedLeft = viewBorderLeft - viewExpansion;
        viewBorderExpandedRight = viewBorderRight + viewExpansion;

        viewBorderExpandedBottom = viewBorderBottom - viewExpansion;
        viewBorderExpandedTop = viewBorderTop + viewExpansion;
    }


    /**
     * Queued messages are applied first, outgoing data is sent next, the entities are then
     * advanced on that fresh state, and viewRadius is derived from the own worm last.
     */
    public void tick(long timeMs, int deltaMs) {

        messageProcessor.consume();

        // Stops after draining messages when there is no socket and no match is running; a socket,
        // or the state ONLINE or COMPLETION, lets sending and simulation go on.
        if ((ws == null) && !(state == State.STATE_ONLINE || state == State.STATE_COMPLETION)) {
            return;
        }
        // The callback supplies the angle and the flag through the BiConsumer. The timestamp
        // advances only if it returns without throwing, so a failing callback is tried again on
        // the next tick.
        if (timeMs > lastSentTimeMs + 100) {
            try {
                onParamsRequested.accept(new BiConsumer<Float, Boolean>() {
                    @Override
                    public void accept(Float wormAngleView, Boolean astraling) {
                        sendParams(wormAngleView, astraling);
                    }
                });
                lastSentTimeMs = timeMs;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // ping handles its own send failures. lastPingTimeMs advances even when ping sends nothing
        // because no socket is connected.
        if (timeMs > lastPingTimeMs + 5000) {
            try {
                ping();
                lastPingTimeMs = timeMs;
            } catch (Throwable e) {
                System.out.println("Socket ping error: " + Utils.traceStack(e));
                closeOrErrorReceived();
            }
        }
        updateDynamics(timeMs, deltaMs);

        viewRadius = viewMultiplier * wormThis.getRadiusWorm() + 4;
    }

    private boolean visibilityPredicate(float x, float y) {
        return x > viewBorderExpandedLeft && x < viewBorderExpandedRight &&
               y > viewBorderExpandedBottom && y < viewBorderExpandedTop;
    }

    /**
     * Every worm's appearance is updated, but kinematics run only for visible worms, and only
     * those count toward maxRadius. A dead worm is removed once it has faded below 0.005 opacity
     * or is no longer visible. An eaten portion is removed once faded or outside the expanded
     * view. The new margin is applied after the worm loop, so portions in this tick use it while
     * worms used the previous one.
     */
    private void updateDynamics(long timeMs, int deltaMs) {
        wormThis.updateAppearance(timeMs, deltaMs);
        wormThis.updateKinematics(timeMs, deltaMs, this::visibilityPredicate);

        float maxRadius = 0;
        // The explicit iterator allows entries to be removed while the loop runs.
        Iterator<Map.Entry<Short, Worm>> iter = wormsDict.entrySet().iterator();
        while (iter.hasNext()) {
            Worm e = iter.next().getValue();
            e.updateAppearance(timeMs, deltaMs);
            if (e.isVisible()) {
                e.updateKinematics(timeMs, deltaMs, this::visibilityPredicate);
                if (e.getRadiusWorm() > maxRadius) {
                    maxRadius = e.getRadiusWorm();
                }
            }
            if (!e.isAlive() && (e.getOpacityDrawen() < 0.005 || !e.isVisible())) {
                iter.remove();
            }
        }
        setViewExpansion(maxRadius * 3);
        Iterator<Map.Entry<Integer, Portion>> iter2 = portionsDict.entrySet().iterator();
        while (iter2.hasNext()) {
            Portion p = iter2.next().getValue();
            p.updateAppearance(timeMs, deltaMs);
            p.updateKinematics(timeMs, deltaMs, this::visibilityPredicate);
            if (p.isEaten() && (p.getOpacityDrawen() < 0.005 || !visibilityPredicate(p.pointX, p.pointY))) {
                iter2.remove();
            }
        }

        scoreChangeManager.tick(timeMs, deltaMs);
    }


    /**
     * The first frame after prepare moves ESTABLISHMENT to ONLINE and fires onGameStarted once;
     * later frames change nothing.
     */
    public void onFrame() {
        if (state == State.STATE_ESTABLISHMENT) {
            state = State.STATE_ONLINE;
            onGameStarted.run();
        }
    }

    /**
     * Only the first call in a match has an effect. The current socket is captured now and dropped
     * after 5000 ms only if it is still the current one, so a connection made in the meantime is
     * left alone. The state goes back to IDLE only if nothing has moved it on.
     */
    public void onGameOver() {
        if (state == State.STATE_ESTABLISHMENT || state == State.STATE_ONLINE) {
            state = State.STATE_COMPLETION;
            final WebSocketClient wsAtGameOver = this.ws;
            Scheduler.post(new Scheduler.Task() {
                               @Override
                               public void run() {
                                   if (state == State.STATE_COMPLETION) {
                                       state = State.STATE_IDLE;
                                   }
                                   if (wsAtGameOver == ws && wsAtGameOver != null) {
                                       ws.disconnect();
                                       ws = null;
                                   }
                               }
                           }, 5000);
            onGameEnded.run();
        }
    }

    //  true to continue
    public boolean prepare() {
        // Refuses while a match is establishing or online. It clears queued messages, entities and
        // the own worm before dropping any old socket. It returns false only if disconnecting
        // throws, and the state stays ESTABLISHMENT even then.
        if (!(state == State.STATE_IDLE || state == State.STATE_COMPLETION)) {
            return false;
        }
        state = State.STATE_ESTABLISHMENT;
        messageProcessor.clear();
        wormsDict.clear();
        portionsDict.clear();
        wormThis.setDefaults();
        try {
            if (ws != null) {
                ws.disconnect();
                ws = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void connectAsUser(String url, final String wuid) {
        // The handshake is built in onOpen, so it is sent only after the listener's onConnect runs
        // for this socket.
        initSocket(url, new Runnable() {
            @Override
            public void run() {
                int wuidlen = Math.min(2048, wuid.length());
                // Layout: type byte, version short, mode byte, length short, then UTF-16 chars,
                // big-endian by ByteBuffer default. A 10-char id gives 1+2+1+2+20 = 26 bytes, and
                // ids longer than 2048 chars are cut.
                ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 1 + 2 + wuidlen * 2);

                // (1 & 0xFF) | 0x80 evaluates to 0x81.
                buffer.put((byte) ((1 & 0xFF) | 0x80));                     //  type
                buffer.putShort((short) 2700);                           //  version
                buffer.put((byte) 1);                                       //  userMode
                buffer.putShort((short) wuidlen);                           //  wuid len
                for (int m = 0; m < wuidlen; m++) {
                    buffer.putChar(wuid.charAt(m));
                }
                send(buffer.array());
            }
        });
    }

    public void connectAsGuest(String url, final String name, final short wormSkinId) {
        initSocket(url, new Runnable() {
            @Override
            public void run() {
                // Differs from the user handshake by mode 0, a skin short and a one-byte length.
                // Names are cut to 32 chars, so a 5-char name gives 1+2+1+2+1+10 = 17 bytes.
                int namelen = Math.min(32, name.length());
                ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 1 + 2 + 1 + namelen * 2);
                buffer.put((byte) ((1 & 0xFF) | 0x80));                     //  type
                buffer.putShort((short) 2700);                           //  version
                buffer.put((byte) 0);                                       //  userMode
                buffer.putShort(wormSkinId);
                buffer.put((byte) namelen);
                for (int m = 0; m < namelen; m++) {
                    buffer.putChar(name.charAt(m));
                }
                send(buffer.array());
            }
        });
    }


    /**
     * Shared teardown for send, ping and socket failures. It drops the socket reference, clears
     * queued messages and reports an error unless the match was already completing, then ends in
     * IDLE.
     */
    private void closeOrErrorReceived() {
        ws = null;
        messageProcessor.clear();
        if (state != State.STATE_COMPLETION) {
            onConnectionError.run();
        }
        state = State.STATE_IDLE;
    }

    /**
     * The bytes are silently dropped when no socket is connected; any send exception tears the
     * connection down.
     */
    private void send(byte[] bytes) {
        try {
            if (ws != null && ws.isConnected()) {
                ws.sendBinary(bytes);
            }
        } catch (Throwable e) {
            System.out.println("Socket send error: " + Utils.traceStack(e));
            closeOrErrorReceived();
        }
    }

    private boolean ping() {
        try {
            if (ws != null && ws.isConnected()) {
                ws.sendPing();
                return true;
            }
        } catch (Throwable e) {
            System.out.println("Socket send error: " + Utils.traceStack(e));
            closeOrErrorReceived();
        }
        return false;
    }

    // Packs the view angle into the low 7 bits and the boolean flag into the high bit
    private void sendParams(Float wormAngleView, Boolean astraling) {
        // The angle from Utils.normDir is divided by 2π and scaled to 128 steps: a result of π/2
        // gives 0.25*128 = 32, and with the flag set the byte is 0x80|32 = 0xA0. The 0x7F mask
        // keeps the step within 0..127.
        int dir = (int) (Utils.normDir(wormAngleView) / (float) (2 * Math.PI) * 128);
        byte paramsByte = (byte) ((((astraling ? 0x80 : 0) | (dir & 0x7F)) & 0xFF));
        if (lastSentParamsByte != paramsByte) {
            send(new byte[]{paramsByte});
            lastSentParamsByte = paramsByte;
        }
    }

    private void initSocket(String url, final Runnable onOpen) {
        try {
            final WebSocketClient socket = new WebSocketClient(new URI(url));
            // ws is set before connecting, so the listener's ws == socket checks pass for this
            // socket and fail for any earlier one.
            ws = socket;
            socket.setListener(new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    if (ws == socket) {
                        System.out.println("Socket opened");
                        onOpen.run();
                    }
                }

                @Override
                public void onDisconnect(final int code, final String reason) {
                    if (ws == socket) {
                        // The task checks ws again when it runs, because prepare or another
                        // connect may have replaced the socket in between.
                        Scheduler.post(new Scheduler.Task() {
                            @Override
                            public void run() {
                                if (ws == socket) {
                                    System.out.println("Socket closed: " + code + ":" + reason);
                                    closeOrErrorReceived();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(final Exception error) {
                    if (ws == socket) {
                        Scheduler.post(new Scheduler.Task() {
                            @Override
                            public void run() {
                                if (ws == socket) {
                                    System.out.println("Socket error");
                                    error.printStackTrace(System.err);
                                    closeOrErrorReceived();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onMessage(final String message) {
                }

                @Override
                public void onMessage(final byte[] data) {
                    if (ws == socket) {
                        Scheduler.post(new Scheduler.Task() {
                            @Override
                            public void run() {
                                if (ws == socket) {
                                    messageProcessor.pushMessage(data);
                                }
                            }
                        });
                    }
                }
            });

            // Exceptions from parsing the URI or connecting are only printed; no error callback
            // runs from here.
            socket.connectBlocking();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void initialize() {

    }

    public void setOnGameStarted(Runnable onGameStarted) {
        this.onGameStarted = onGameStarted;
    }

    public void setOnGameEnded(Runnable onGameEnded) {
        this.onGameEnded = onGameEnded;
    }

    /**
     * The consumer is handed a BiConsumer to call with the angle and the flag; tick invokes it
     * only after more than 100 ms since the last successful call.
     */
    public void setOnParamsRequested(Consumer<BiConsumer<Float, Boolean>> onParamsRequested) {
        this.onParamsRequested = onParamsRequested;
    }

    public void setOnConnectionError(Runnable onConnectionError) {
        this.onConnectionError = onConnectionError;
    }

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }


    public GameParams getGameParams() {
        return gameParams;
    }

    public Worm getWormThis() {
        return wormThis;
    }


    public HashMap<Integer, Portion> getPortionsDict() {
        return portionsDict;
    }

    public HashMap<Short, Worm> getWormsDict() {
        return wormsDict;
    }


    public void setViewMultiplier(float viewMultiplier) {
        this.viewMultiplier = viewMultiplier;
    }

    public float getViewRadius() {
        return viewRadius;
    }


    public int getWormThisRankOf() {
        return wormThisRankOf;
    }

    public void setWormThisRankOf(int wormThisRankOf) {
        this.wormThisRankOf = wormThisRankOf;
    }

    public int getWormThisRank() {
        return wormThisRank;
    }

    public void setWormThisRank(int wormThisRank) {
        this.wormThisRank = wormThisRank;
    }

}
