// Stand-in game server session, one per WebSocket connection: reads the client's connect message
// and params bytes, and plays a small game in the client's binary protocol (world radius 30, own
// worm from the centre heading east at 4 units/s, 8 with haste; three circling bots; portions).
package io.quatafen.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GameSession {

    public interface Out { void send(byte[] data); void close(); }

    public interface Credit { void gameOver(String wuid, int score); }

    public static final float WORLD_RADIUS = 30f;
    public static final float SPEED = 4f, HASTE_SPEED = 8f;   // units/s, as the client predicts
    public static final float TURN_RATE = 4f;                 // rad/s
    public static final int FRAME_MS = 100;
    public static final int CLOSE_DELAY_MS = 1000;            // game over -> out.close()
    static final short PLAYER_ID = 1;
    static final float EAT_DISTANCE = 0.8f, VIEW_RANGE = 20f, DT = FRAME_MS / 1000f;
    static final int PORTIONS_AROUND = 30;

    // Row starts of the 80x80 minimap, as the client lays the bits out.
    private static final int[] MINI_MAP_OFFSET = {
            34, 29, 26, 24, 22, 20, 18, 17, 15, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9,
            10, 11, 12, 13, 14, 15, 17, 18, 20, 22, 24, 26, 29, 34
    };

    private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(2, r -> {
        Thread t = new Thread(r, "game-session-timer");
        t.setDaemon(true);
        return t;
    });

    static {
        TIMER.setRemoveOnCancelPolicy(true);
    }

    /** A worm: weight, body points (head first, moved like the client moves them), bot circle. */
    static final class W {
        final short id;
        byte team;
        short skin;
        short[] wear = new short[4];                  // eyes, mouth, glasses, hat
        String name;
        float weight, radius, tail, dir;
        int count;
        final float[] p = new float[400];
        float cx, cy, rc, a;
        boolean visible, weightChanged;

        W(short id, byte team, short skin, String name) {
            this.id = id; this.team = team; this.skin = skin; this.name = name;
        }

        void setWeight(float w) {
            weight = w;
            float width = (float) Math.sqrt(25 + 4 * Math.pow(5 * w, 0.707106781186548));
            float total = Math.min(200, Math.max(3, 5 * (width - 5) + 1));
            int old = count;
            radius = 0.025f * (5f + 0.9f * width);
            count = (int) total;
            tail = total - count;
            for (int i = old; old > 0 && i < count; i++) {   // new points start on the old tail
                p[2 * i] = p[2 * old - 2];
                p[2 * i + 1] = p[2 * old - 1];
            }
        }

        void place(float x, float y) {
            for (int i = 0; i < count; i++) { p[2 * i] = x; p[2 * i + 1] = y; }
        }

        void follow(float hx, float hy) {
            float px = p[0], py = p[1];
            float dist = (float) Math.hypot(px - hx, py - hy);
            if (dist <= 0) return;
            p[0] = hx; p[1] = hy;
            float k = radius / (radius + dist), nm = 1 - 2 * k;
            for (int i = 1; i < count - 1; i++) {
                float cx0 = p[2 * i], cy0 = p[2 * i + 1];
                p[2 * i] = p[2 * i - 2] * nm + (px + cx0) * k;
                p[2 * i + 1] = p[2 * i - 1] * nm + (py + cy0) * k;
                px = cx0; py = cy0;
            }
            k = tail * radius / (tail * radius + dist);
            nm = 1 - 2 * k;
            int t = count * 2;
            p[t - 2] = p[t - 4] * nm + (p[t - 2] + px) * k;
            p[t - 1] = p[t - 3] * nm + (p[t - 1] + py) * k;
        }

        void circleStep() {
            a += SPEED * DT / rc;
            follow(cx + rc * (float) Math.cos(a), cy + rc * (float) Math.sin(a));
        }

        float score() { return 50f * weight; }
    }

    private final boolean team2;
    private final Out out;
    private final Credit credit;
    private final Random rnd = new Random(7);

    private String wuid;
    private boolean user, started, over, closed;
    private ScheduledFuture<?> timer;
    private float targetDir = 0;
    private boolean haste;
    private int frame;

    private W player;
    private final List<W> bots = new ArrayList<>();
    /** id -> {x, y, radius, skin, team, expiry frame (0: never)} */
    private final Map<Integer, float[]> portions = new LinkedHashMap<>();
    private final List<Integer> created = new ArrayList<>(), deleted = new ArrayList<>(), eaten = new ArrayList<>();

    public GameSession(String mode, Out out, Credit credit) {
        this.team2 = "TEAM2".equalsIgnoreCase(mode);
        this.out = out;
        this.credit = credit;
    }

    /** The connect message (0x81, version, user mode, wuid or skin + name) or a params byte. */
    public synchronized void onBinary(byte[] data) {
        try {
            if (data == null || closed || over) return;
            if (data.length == 1) {
                int b = data[0] & 0xFF;
                haste = (b & 0x80) != 0;
                targetDir = (float) ((b & 0x7F) * 2 * Math.PI / 128);
            } else if (!started && data.length >= 6 && data[0] == (byte) 0x81) {
                connect(ByteBuffer.wrap(data));
            }
        } catch (Throwable e) {
            System.err.println("GameSession: ignored message: " + e);
        }
    }

    public synchronized void onClose() {
        closed = true;
        stopTimer();
    }

    private void connect(ByteBuffer b) throws IOException {
        b.get();
        b.getShort();                                 // version 2700
        user = b.get() == 1;
        String name;
        short skin = 0;
        short[] wear = new short[4];
        if (user) {
            wuid = chars(b, b.getShort() & 0xFFFF);
            name = "Player";
            StubServer.User u = StubServer.login(wuid, false);   // dressed as the gateway knows it
            if (u != null) {
                name = u.nickname;
                skin = u.skinId;
                wear = new short[]{u.eyesId, u.mouthId, u.glassesId, u.hatId};
            }
        } else {
            skin = b.getShort();
            name = chars(b, b.get() & 0xFF);
            if (name.isEmpty()) name = "Guest";
        }
        started = true;
        setUpWorld(name, skin, wear);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(0);
        d.writeByte(team2 ? 1 : 0);
        d.writeShort(PLAYER_ID);
        d.writeFloat(WORLD_RADIUS);
        d.writeFloat(4000f);                          // wormWeightMax
        d.writeFloat(7000f);                          // wormWeightSigma
        send(bo.toByteArray());
        timer = TIMER.scheduleAtFixedRate(this::tick, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private static String chars(ByteBuffer b, int n) {
        StringBuilder s = new StringBuilder(n);
        for (int i = 0; i < n; i++) s.append(b.getChar());
        return s.toString();
    }

    private void setUpWorld(String name, short skin, short[] wear) {
        player = new W(PLAYER_ID, (byte) 1, skin, name.length() > 32 ? name.substring(0, 32) : name);
        player.wear = wear;
        player.setWeight(1f);
        player.place(-6f, 0f);
        for (int i = 1; i <= 20; i++) player.follow(-6f + i * SPEED * DT, 0f);   // head ends at (2, 0)
        float[][] circles = {{8, 7, 5}, {-9, -6, 6}, {-12, 9, 4}};
        String[] names = {"Bot Amber", "Bot Basil", "Bot Cobalt"};
        for (int i = 0; i < circles.length; i++) {
            W w = new W((short) (10 + i), (byte) (i % 2 == 0 ? 2 : 1), (short) (i + 1), names[i]);
            w.setWeight(2f + 3f * i);
            w.cx = circles[i][0]; w.cy = circles[i][1]; w.rc = circles[i][2];
            w.a = i * 2f;
            w.place(w.cx + w.rc * (float) Math.cos(w.a), w.cy + w.rc * (float) Math.sin(w.a));
            for (int k = 0; k < 40; k++) w.circleStep();
            bots.add(w);
        }
        for (float x = 4; x < WORLD_RADIUS - 1; x += 2) addPortion(x, 0, 0.4f, 1, 0);   // on the way out
        for (int i = 0; i < PORTIONS_AROUND; i++) spawnAround();
    }

    private void addPortion(float x, float y, float r, int skin, int expiry) {
        float rb = WORLD_RADIUS * 1.02f;
        int ix = Math.max(0, Math.min(0xFFFF, Math.round((x / rb + 1) * 32768)));
        int iy = Math.max(0, Math.min(0xFFFF, Math.round((y / rb + 1) * 32768)));
        int id = (iy << 16) | ix;
        if (portions.containsKey(id)) return;
        int team = team2 ? rnd.nextInt(3) : 0;
        portions.put(id, new float[]{(ix / 32768f - 1) * rb, (iy / 32768f - 1) * rb, r, skin, team, expiry});
        created.add(id);
    }

    private void spawnAround() {
        for (int tries = 0; tries < 20; tries++) {
            double ang = rnd.nextDouble() * 2 * Math.PI, dist = 3 + rnd.nextDouble() * 9;
            float x = player.p[0] + (float) (Math.cos(ang) * dist), y = player.p[1] + (float) (Math.sin(ang) * dist);
            if (Math.hypot(x, y) < WORLD_RADIUS - 1) {
                addPortion(x, y, 0.2f + rnd.nextFloat() * 0.3f, 1 + rnd.nextInt(4), frame + 40 + rnd.nextInt(80));
                return;
            }
        }
    }

    private synchronized void tick() {
        if (over || closed) return;
        try {
            frame++;
            boolean first = frame == 1;
            if (!first) move();
            byte[] f = frame(first);
            created.clear(); deleted.clear(); eaten.clear();
            for (W w : bots) w.weightChanged = false;
            player.weightChanged = false;
            send(f);
            if (frame % 10 == 1) send(scoreBoard());
            if (frame % 10 == 6) send(miniMap());
            if (Math.hypot(player.p[0], player.p[1]) > WORLD_RADIUS) gameOver();
        } catch (Throwable e) {
            System.err.println("GameSession: frame failed: " + e);
            stopTimer();
        }
    }

    private void move() {
        float diff = (float) Math.IEEEremainder(targetDir - player.dir, 2 * Math.PI);
        player.dir += Math.max(-TURN_RATE * DT, Math.min(TURN_RATE * DT, diff));
        float v = (haste ? HASTE_SPEED : SPEED) * DT;
        player.follow(player.p[0] + v * (float) Math.cos(player.dir), player.p[1] + v * (float) Math.sin(player.dir));
        for (W w : bots) {
            w.circleStep();
            if (frame % 20 == 0) { w.setWeight(w.weight + 0.1f); w.weightChanged = true; }
        }
        float hx = player.p[0], hy = player.p[1];
        for (Iterator<Map.Entry<Integer, float[]>> it = portions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, float[]> e = it.next();
            float[] q = e.getValue();
            if (Math.hypot(q[0] - hx, q[1] - hy) < EAT_DISTANCE + q[2]) {
                eaten.add(e.getKey());
                player.setWeight(player.weight + 0.05f * q[2] + 0.01f);
                player.weightChanged = true;
                it.remove();
            } else if (q[5] > 0 && q[5] <= frame) {
                deleted.add(e.getKey());
                it.remove();
            }
        }
        int around = 0;
        for (float[] q : portions.values()) if (q[5] > 0) around++;
        for (int i = around; i < PORTIONS_AROUND && i < around + 3; i++) spawnAround();
    }

    /** bin_frame: portions created / deleted / eaten, worms created / deleted / shown / hidden / moved, own worm. */
    private byte[] frame(boolean first) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(1);
        d.writeShort(0);                              // server time offset, ms
        size(d, created.size());
        for (int id : created) {
            float[] q = portions.get(id);
            d.writeInt(id);
            if (team2) d.writeByte((int) q[4]);
            i24(d, q[2]);
            d.writeByte((int) q[3]);
        }
        size(d, deleted.size());
        for (int id : deleted) d.writeInt(id);
        size(d, eaten.size());
        for (int id : eaten) { d.writeInt(id); d.writeShort(PLAYER_ID); }
        List<W> all = new ArrayList<>();
        all.add(player);
        all.addAll(bots);
        size(d, first ? all.size() : 0);
        if (first) for (W w : all) {
            d.writeShort(w.id);
            if (team2) d.writeByte(w.team);
            d.writeShort(w.skin);
            for (short id : w.wear) d.writeShort(id);
            d.writeByte(w.name.length());
            d.writeChars(w.name);
        }
        size(d, 0);                                   // worms deleted
        List<W> shown = new ArrayList<>(), hidden = new ArrayList<>(), moved = new ArrayList<>();
        if (first) shown.add(player);
        for (W w : bots) {
            double dist = Math.hypot(w.p[0] - player.p[0], w.p[1] - player.p[1]);
            if (!w.visible && dist < VIEW_RANGE) { w.visible = true; shown.add(w); }
            else if (w.visible && dist > VIEW_RANGE + 2) { w.visible = false; hidden.add(w); }
            if (w.visible) moved.add(w);
        }
        size(d, shown.size());
        for (W w : shown) {
            d.writeShort(w.id);
            d.writeFloat(w.weight);
            size(d, w.count);
            for (int i = 0; i < w.count * 2; i++) i24(d, w.p[i]);
        }
        size(d, hidden.size());
        for (W w : hidden) d.writeShort(w.id);
        size(d, moved.size());
        for (W w : moved) {
            d.writeShort(w.id);
            d.writeByte(w.weightChanged ? 2 : 0);
            if (w.weightChanged) d.writeFloat(w.weight);
            i24(d, w.p[0]);
            i24(d, w.p[1]);
            size(d, 0);                               // abilities
        }
        d.writeByte((haste ? 1 : 0) | (player.weightChanged ? 2 : 0) | (first ? 4 : 0));
        if (player.weightChanged) d.writeFloat(player.weight);
        if (first) d.writeFloat(100f / 8f);           // view multiplier
        i24(d, player.p[0]);
        i24(d, player.p[1]);
        size(d, 0);
        return bo.toByteArray();
    }

    private byte[] scoreBoard() throws IOException {
        List<W> all = new ArrayList<>(bots);
        all.add(player);
        all.sort((x, y) -> Float.compare(y.weight, x.weight));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(3);
        d.writeShort(all.size());                     // players online
        d.writeShort(all.indexOf(player) + 1);        // own rank
        d.writeByte(Math.min(10, all.size()));
        for (int i = 0; i < Math.min(10, all.size()); i++) {
            d.writeShort(all.get(i).id);
            d.writeFloat(all.get(i).score());
        }
        if (team2) {
            float[] t = new float[3];
            for (W w : all) t[w.team] += w.score();
            d.writeByte(2);
            int best = t[1] >= t[2] ? 1 : 2;
            d.writeByte(best); d.writeFloat(t[best]);
            d.writeByte(3 - best); d.writeFloat(t[3 - best]);
        } else {
            d.writeByte(0);
        }
        return bo.toByteArray();
    }

    /** 628 bytes, bit set where a bot's body lies; row y spans MINI_MAP_OFFSET[y] .. 80 - that. */
    private byte[] miniMap() {
        boolean[][] cell = new boolean[80][80];
        for (W w : bots)
            for (int i = 0; i < w.count; i++) {
                int cx = (int) ((w.p[2 * i] / WORLD_RADIUS + 1) * 40), cy = (int) ((w.p[2 * i + 1] / WORLD_RADIUS + 1) * 40);
                if (cx >= 0 && cx < 80 && cy >= 0 && cy < 80) cell[cy][cx] = true;
            }
        byte[] m = new byte[1 + 628];
        m[0] = 2;
        int bit = 0;
        for (int y = 0; y < 80; y++)
            for (int x = MINI_MAP_OFFSET[y]; x < 80 - MINI_MAP_OFFSET[y]; x++, bit++)
                if (cell[y][x]) m[1 + bit / 8] |= (byte) (1 << (bit % 8));
        return m;
    }

    private void gameOver() throws IOException {
        over = true;
        stopTimer();
        send(scoreBoard());
        send(new byte[]{5});
        int score = (int) player.score();
        if (user && wuid != null && credit != null) {
            try { credit.gameOver(wuid, score); } catch (Throwable e) { System.err.println("GameSession: credit failed: " + e); }
        }
        TIMER.schedule(() -> {
            synchronized (GameSession.this) {
                if (closed) return;
                closed = true;
            }
            try { out.close(); } catch (Throwable ignored) { }
        }, CLOSE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void stopTimer() {
        if (timer != null) timer.cancel(false);
    }

    private void send(byte[] data) {
        try {
            out.send(data);
        } catch (Throwable e) {
            System.err.println("GameSession: send failed: " + e);
            closed = true;
            stopTimer();
        }
    }

    /** The client's readSize4: 7 bits a byte, most significant first, high bit = more follow. */
    static void size(DataOutputStream d, int n) throws IOException {
        if (n >= 1 << 21) d.writeByte(0x80 | (n >> 21) & 0x7F);
        if (n >= 1 << 14) d.writeByte(0x80 | (n >> 14) & 0x7F);
        if (n >= 1 << 7) d.writeByte(0x80 | (n >> 7) & 0x7F);
        d.writeByte(n & 0x7F);
    }

    /** A coordinate as the client's int24ToFloat32 reads it: unsigned 24 bits over [-10000, 10000). */
    static void i24(DataOutputStream d, float v) throws IOException {
        int u = Math.max(0, Math.min(0xFFFFFF, Math.round((v / 10000f + 1f) * 8388608f)));
        d.writeByte(u >> 16);
        d.writeByte(u >> 8);
        d.writeByte(u);
    }
}
