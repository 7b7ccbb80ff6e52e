/*
 * Feeds MessageProcessor hand-built binary messages and checks what Engine keeps of them, then
 * runs one whole Engine session against StubServer and counts its callbacks. The app is started
 * once for the class, so both tests borrow its thread and resources, and each test builds a fresh
 * Engine wired to its processor both ways. Messages are written big-endian with DataOutputStream
 * through message. size and i24 give the count and coordinate encodings, while createWorm and
 * showWorm give whole worm records. Every pushMessage is followed by consume before anything is
 * asserted.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.graphics.Pixmap;

import io.quatafen.app.Engine;
import io.quatafen.app.MessageProcessor;
import io.quatafen.app.Portion;
import io.quatafen.app.Worm;
import io.quatafen.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game protocol under the play jobs: MessageProcessor's record layouts (hand-made messages,
 * records of unknown worms read past) and Engine's session state machine (against the stand-in).
 * Each test has its own Engine; the app only gives them assets, views and the Scheduler.
 */
public class ProtocolTest {

    private static StubServer server;
    private static GameApp app;

    @BeforeClass
    public static void startApp() throws Exception {
        server = StubServer.start();
        app = HeadlessGame.start(HeadlessGame.bridge("US"));
        waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void recordsOfATeam2GameAndTheSkippedRecordsOfUnknownWorms() throws Exception {
        // Everything, the asserts included, runs inside one onApp call, so Engine and the minimap
        // Pixmap are only touched on the app's thread.
        onApp(() -> {
            final Engine engine = new Engine();
            final MessageProcessor processor = new MessageProcessor(engine);
            engine.setMessageProcessor(processor);

            // setGameParams: mode TEAM2, own worm 7, world radius 40.
            processor.pushMessage(message(d -> {
                d.writeByte(0);
                d.writeByte(1);
                d.writeShort(7);
                d.writeFloat(40);
                d.writeFloat(4000);
                d.writeFloat(7000);
            }));
            processor.consume();
            assertEquals(GameMode.TEAM2, engine.getGameParams().gameMode);
            assertEquals(7, engine.getGameParams().wormThisId);
            assertEquals(7, engine.getWormThis().getConfig().id);
            assertEquals(40, engine.getGameParams().worldRadius, 0);

            processor.pushMessage(message(d -> {
                d.writeByte(1);
                d.writeShort(0);
                // portions created: one, of team 2, its place in its id
                size(d, 1);
                // The id's two 16-bit halves carry the portion's place; the asserts below expect
                // it at (-20.4, 20.4).
                d.writeInt(0xC000 << 16 | 0x4000);
                d.writeByte(2);
                i24(d, 0.5f);
                d.writeByte(3);
                // portions deleted, eaten: an unknown one, none
                size(d, 1);
                // An id that was never created must be read past without disturbing the records
                // that follow it.
                d.writeInt(12345);
                size(d, 0);
                // worms created: the own worm and worm 20
                size(d, 2);
                createWorm(d, 7, 1, 2, "Me");
                createWorm(d, 20, 2, 3, "Other");
                // worms deleted: an unknown one
                size(d, 1);
                d.writeShort(99);
                // worms shown: unknown 98 with 130 points (a two-byte count), then 20 and the own worm
                size(d, 3);
                // Worm 98 was never created, so its whole record must be skipped: a float weight,
                // then 130 points of two 24-bit values each, 780 bytes. A count read as a single
                // byte would misalign every record after it.
                d.writeShort(98);
                d.writeFloat(5);
                size(d, 130);
                for (int i = 0; i < 130 * 2; i++) {
                    i24(d, 9999);
                }
                // Worm 20 is shown with weight 2 but moves with weight 3 below, and its expected
                // score of 150 follows the moved weight.
                showWorm(d, 20, 2, 5, 5);
                showWorm(d, 7, 1, 0, 0);
                // worms hidden: none
                size(d, 0);
                // worms moved: unknown 97 (weight, two abilities), the own id (read, not applied), 20
                size(d, 3);
                // The records after an unknown worm's move line up only if its weight, its head
                // and its two ability pairs are skipped by their lengths.
                d.writeShort(97);
                d.writeByte(0x3);
                d.writeFloat(50);
                i24(d, 1);
                i24(d, 1);
                size(d, 2);
                d.write(new byte[]{1, 10, 2, 20});
                // The own worm's entry in the moved list is consumed but not applied, which is why
                // its weight 9 leaves the score at the 50 of the shown weight.
                d.writeShort(7);
                d.writeByte(0x2);
                d.writeFloat(9);
                i24(d, 1);
                i24(d, 1);
                size(d, 0);
                d.writeShort(20);
                d.writeByte(0x2);
                d.writeFloat(3);
                i24(d, 6);
                i24(d, 5);
                // One ability pair, id 5 with 50, which is expected back as 0.5 done.
                size(d, 1);
                d.write(new byte[]{5, 50});
                // the own worm: haste, view multiplier, head, one ability below 0
                d.writeByte(0x5);
                d.writeFloat(10);
                i24(d, 1);
                i24(d, 0);
                size(d, 1);
                // Ability 3 with -20 is expected to come out at 0 done, not negative.
                d.write(new byte[]{3, -20});
            }));
            processor.consume();

            final Portion portion = engine.getPortionsDict().get(0xC000 << 16 | 0x4000);
            assertEquals(-20.4f, portion.pointX, 1e-3);
            assertEquals(20.4f, portion.pointY, 1e-3);
            assertEquals(2, portion.getConfig().team);
            assertEquals(0.5f, portion.getConfig().radius, 1e-3);
            assertEquals(3, portion.getConfig().skin);

            // Only worm 20 is a key: the own worm 7 is kept out of the dictionary, and the unknown
            // ids 97, 98 and 99 add nothing.
            assertEquals(Arrays.asList((short) 20), Arrays.asList(engine.getWormsDict().keySet().toArray()));
            final Worm other = engine.getWormsDict().get((short) 20);
            assertEquals("Other", other.getConfig().name);
            assertEquals(2, other.getConfig().team);
            assertEquals(3, other.getConfig().skin);
            assertTrue(other.isVisible());
            assertEquals(150, other.getScore(), 1e-3);
            assertEquals(0.5f, other.getAbilities().get((byte) 5).getPercentDone(), 1e-6);

            final Worm me = engine.getWormThis();
            assertEquals("Me", me.getConfig().name);
            assertEquals(1, me.getConfig().team);
            assertTrue(me.isHaste());
            assertEquals("weight 1 as shown", 50, me.getScore(), 1e-3);
            assertEquals(0, me.getAbilities().get((byte) 3).getPercentDone(), 0);

            // Score board: 3rd of 50; an unknown worm's entry is read past.
            processor.pushMessage(message(d -> {
                d.writeByte(3);
                // The shorts 50 and 3 come out as rank 3 of 50. Three player entries of id and
                // score follow, then two team entries of team byte and score.
                d.writeShort(50);
                d.writeShort(3);
                d.writeByte(3);
                d.writeShort(20);
                d.writeFloat(300);
                // Unknown worm 96 leaves its slot, index 1, empty rather than moving the own worm
                // up. Team scores fill their slots in message order, team 2 first.
                d.writeShort(96);
                d.writeFloat(250);
                d.writeShort(7);
                d.writeFloat(50);
                d.writeByte(2);
                d.writeByte(2);
                d.writeFloat(300);
                d.writeByte(1);
                d.writeFloat(100);
            }));
            processor.consume();
            assertEquals(3, engine.getWormThisRank());
            assertEquals(50, engine.getWormThisRankOf());
            assertEquals("Other 300 false", entry(engine, 0));
            assertFalse(engine.playerScoreModel[1].exists);
            assertEquals("Me 50 true", entry(engine, 2));
            assertFalse(engine.playerScoreModel[3].exists);
            assertEquals(300, engine.teamScoreModel[0].score, 0);
            assertEquals(100, engine.teamScoreModel[1].score, 0);
            assertFalse(engine.teamScoreModel[2].exists);

            // Minimap: the first bit is row 0's first cell (34, 0); bit 12 opens row 1 at (29, 1).
            processor.pushMessage(message(d -> {
                final byte[] bits = new byte[628];
                // Bits are taken least significant first within a byte, so 0x1 in byte 0 is bit 0
                // and 0x10 in byte 1 is bit 12. Row 0 holds 12 cells, x 34 to 45, which makes bit
                // 12 the first cell of row 1.
                bits[0] = 0x1;
                bits[1] = 0x10;
                d.writeByte(2);
                d.write(bits);
            }));
            processor.consume();
            final Pixmap minimap = app.resourceManager.miniMapPixmap;
            assertEquals(0xFFFFFFFF, minimap.getPixel(34, 0));
            assertEquals(0xFFFFFFFF, minimap.getPixel(29, 1));
            // (35, 0) and (45, 0) are the second and last cells of row 0, whose bits are clear.
            assertEquals(0, minimap.getPixel(35, 0));
            assertEquals(0, minimap.getPixel(45, 0));
            return null;
        });
    }

    @Test
    public void oneSessionStartsOnceEndsOnceAndItsCloseAfterGameOverIsNoError() throws Exception {
        // The requests counter is used at the end to tell when the engine has stopped asking for
        // params.
        final AtomicInteger started = new AtomicInteger(), ended = new AtomicInteger(), errors = new AtomicInteger(),
                requests = new AtomicInteger();
        final Engine engine = onApp(() -> {
            final Engine e = new Engine();
            e.setMessageProcessor(new MessageProcessor(e));
            e.setOnGameStarted(started::incrementAndGet);
            e.setOnGameEnded(ended::incrementAndGet);
            e.setOnConnectionError(errors::incrementAndGet);
            // Straight on east, with haste.
            e.setOnParamsRequested(params -> {
                requests.incrementAndGet();
                params.accept(0f, true);
            });
            return e;
        });
        final long[] clock = {0};
        // One tick, at least 100 ms after the last one, so it asks for params while a session lasts.
        final Callable<Void> tick = () -> {
            // If the wall clock has not moved 101 ms since the last tick, the tick time is pushed
            // forward: a last tick at 1000 with the clock at 1050 gives 1101.
            clock[0] = Math.max(System.currentTimeMillis(), clock[0] + 101);
            engine.tick(clock[0], 16);
            return null;
        };

        // prepare returns true when no session is under way and false while one is being set up or
        // is online.
        assertTrue(onApp(engine::prepare));
        assertFalse("prepare while establishing", onApp(engine::prepare));
        // Every wait below calls tick on each poll, so the engine keeps running and asking for
        // params while the test waits.
        engine.connectAsGuest("wss://gateway.game.example/pub/game/ARENA", "Engine", (short) 1);

        waitFor("frames", () -> {
            tick.call();
            return engine.getWormsDict().size() == 3 && engine.getWormThis().getScore() > 51;
        }, 10000);
        assertEquals("game started once, for many frames", 1, started.get());
        assertFalse("prepare while online", onApp(engine::prepare));

        waitFor("game over", () -> {
            tick.call();
            return ended.get() > 0;
        }, 10000);
        // A second game-over call after the ended callback has fired must not fire it again.
        onApp(engine::onGameOver);
        assertEquals("game ended once", 1, ended.get());

        // The stand-in closes the socket 1 s after game over; then the engine asks for nothing more.
        waitFor("the close", () -> {
            final int before = requests.get();
            tick.call();
            return requests.get() == before;
        }, 5000);
        // The close after game over is not reported as a connection error, and the engine can
        // prepare a new session afterwards.
        assertEquals(0, errors.get());
        assertTrue(onApp(engine::prepare));
    }

    private interface Writer {
        void write(DataOutputStream d) throws IOException;
    }

    private static byte[] message(Writer writer) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Four zero shorts follow the skin. The name goes as its char count in one byte, then two
     * bytes per char, so the count byte limits names to 255 chars.
     */
    private static void createWorm(DataOutputStream d, int id, int team, int skin, String name) throws IOException {
        d.writeShort(id);
        d.writeByte(team);
        d.writeShort(skin);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(name.length());
        d.writeChars(name);
    }

    /**
     * Three points in a row westwards from the head.
     */
    private static void showWorm(DataOutputStream d, int id, float weight, float x, float y) throws IOException {
        d.writeShort(id);
        d.writeFloat(weight);
        size(d, 3);
        for (int i = 0; i < 3; i++) {
            i24(d, x - i);
            i24(d, y);
        }
    }

    /**
     * A count as readSize4 reads it: 7 bits a byte, most significant first, high bit = more.
     */
    private static void size(DataOutputStream d, int n) throws IOException {
        // Counts from 128 to 16383 take two bytes: 130 gives 0x81 (the more flag plus 130 >> 7 =
        // 1), then 0x02 (130 & 0x7F). Smaller counts take only the second byte.
        if (n >= 1 << 7) {
            d.writeByte(0x80 | n >> 7);
        }
        d.writeByte(n & 0x7F);
    }

    /**
     * A coordinate as unsigned 24 bits over [-10000, 10000).
     */
    private static void i24(DataOutputStream d, float v) throws IOException {
        // Maps the value onto 2^23 around the midpoint: 0 gives 8388608, written as bytes 0x80
        // 0x00 0x00, and -10000 gives 0. writeByte keeps only the low 8 bits of each shift.
        final int u = Math.round((v / 10000f + 1f) * 8388608f);
        d.writeByte(u >> 16);
        d.writeByte(u >> 8);
        d.writeByte(u);
    }

    private static String entry(Engine engine, int i) {
        // Joins the slot's name, whole score and own flag into one string, or returns none for an
        // empty slot.
        return engine.playerScoreModel[i].exists ? engine.playerScoreModel[i].name + " " + (int) engine.playerScoreModel[i].score
                + " " + engine.playerScoreModel[i].isThis : "none";
    }
}
