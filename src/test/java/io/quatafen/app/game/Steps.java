/*
 * Gives the account, store and popup tests direct access to StubServer through one shared HTTP/1.1
 * client, plus small UI steps built on HeadlessGame's actor lookup, clicks and waits. get parses
 * any gateway reply as a JSON object, and user, credit and buy build on it. send turns every
 * failure into an AssertionError, so the calling test fails. game plays a whole session over a raw
 * WebSocket without the app.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tomgrill.gdxfacebook.core.GDXFacebook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * Helpers of the account and popup tests: the gateway and game server reached as any client
 * reaches them, and taps on actors that have no id.
 */
final class Steps {
    /** The wuid of the desktop Facebook stand-in's session. */
    static final String WUID = "fb_" + GDXFacebook.TOKEN;
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private Steps() {
    }

    static JsonObject get(String path) {
        // The reply body is parsed whatever its HTTP status; a body that isn't a JSON object makes
        // Gson throw.
        return JsonParser.parseString(send(HttpRequest.newBuilder(URI.create("https://gateway.example" + path)).build())).getAsJsonObject();
    }

    /** The user as the gateway has it now; a first call creates it. */
    static JsonObject user(String wuid) {
        return get("/pub/wuid/" + wuid + "/login").getAsJsonObject("user_data");
    }

    /** A paid store transaction of that product, posted as the client posts one. */
    static void credit(String wuid, String product) {
        // The order id joins wuid and product, so every crediting of one product to one user
        // carries the same id.
        final String body = "{\"identifier\":\"" + product + "\",\"purchaseTime\":\"now\",\"orderId\":\"" + wuid + product + "\"}";
        // The user's id is fetched first, and that call creates the user on the gateway if it
        // doesn't exist yet.
        send(HttpRequest.newBuilder(URI.create("https://gateway.game.example/pub/user/" + user(wuid).get("userId").getAsString()
                + "/main/unknown/purchase/apply")).POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    static void buy(String wuid, int id, String type) {
        // Expects code 1200 in the reply; any other code fails the calling test.
        assertEquals(1200, get("/pub/wuid/" + wuid + "/buyProperty?id=" + id + "&type=" + type).get("code").getAsInt());
    }

    private static String send(HttpRequest request) {
        try {
            return HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Checked and unchecked failures alike, interruption included, end the test as a
            // failed assertion.
            throw new AssertionError(e);
        }
    }

    /**
     * One game of that user, steered straight east or west with haste; completes once the server
     * has closed the game (it credits the game before that).
     */
    static CompletableFuture<Void> game(String wuid, boolean east) {
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        // Six header bytes (a byte, a short, a byte and the length short), then two bytes per wuid
        // char: a wuid of 10 chars makes 26 bytes.
        final ByteBuffer connect = ByteBuffer.allocate(6 + 2 * wuid.length());
        connect.put((byte) 0x81).putShort((short) 2700).put((byte) 1).putShort((short) wuid.length());
        // putChar writes each UTF-16 unit big-endian, which matches the length short, since it
        // counts chars, not bytes.
        wuid.chars().forEach(c -> connect.putChar((char) c));
        // flip, after all the puts, rewinds the buffer so that sendBinary sends the whole message;
        // the steering byte is 0x80 for east and 0xC0 for west.
        HTTP.newWebSocketBuilder().buildAsync(URI.create("wss://gateway.game.example/pub/game/ARENA"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                closed.complete(null);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                closed.completeExceptionally(error);
            }
        }).thenCompose(ws -> ws.sendBinary(connect.flip(), true))
                .thenCompose(ws -> ws.sendBinary(ByteBuffer.wrap(new byte[]{(byte) (0x80 | (east ? 0 : 64))}), true))
                .exceptionally(e -> {
                    // A failed connect or send also completes the future, so a waiting test fails
                    // instead of hanging.
                    closed.completeExceptionally(e);
                    return null;
                });
        return closed;
    }

    static String text(String labelId) {
        final Label label = actor(labelId);
        return onApp(() -> label.getText().toString());
    }

    static boolean visible(String id) {
        final Actor actor = actor(id);
        return onApp(actor::isVisible);
    }

    static void waitVisible(String id, boolean visible) {
        final Actor actor = actor(id);
        waitFor(id + (visible ? " shown" : " hidden"), () -> actor.isVisible() == visible, 5000);
    }

    static void open(String buttonId, io.quatafen.app.game.controllers.BaseViewController scene) {
        click(buttonId);
        waitFor(buttonId + "'s scene", () -> shows(scene), 5000);
    }

    /** Waits for the toaster shown alone, checks its value and continues. */
    static void toaster(GameApp app, String value) {
        waitFor("a toaster", () -> shows(app.scenesManager.TOASTER_CONTAINER), 10000);
        final Stack stack = actor("toaster-stack");
        // Only a single visible toaster counts, so one queued behind another is never the one
        // checked.
        waitFor("the toaster " + value, () -> stack.getChildren().size == 1 && stack.getChildren().first().isVisible(), 5000);
        assertEquals(value, text("value"));
        click("continue");
    }
}
