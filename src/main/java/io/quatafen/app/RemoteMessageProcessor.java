/*
 * Collects remote work on a thread-safe queue, either plain tasks or raw binary messages, and runs
 * at most ten of them per process() call on whichever thread calls it. Each binary message starts
 * with a one-byte command id that selects a decoder. The decoders read fields in a fixed order
 * from the ByteBuffer, which is big-endian by default, and write the results into app.engine
 * (worms, portions, rank, scores, timing) or into the minimap pixmap and texture. A frame message
 * is a chain of sections, each led by a variable-length count, so every record must be read in
 * full, even for unknown worms, or every later field is misread. Positions arrive either as 24-bit
 * fixed-point values or packed into portion ids.
 */
package io.quatafen.app;

import io.quatafen.app.game.App;
import io.quatafen.app.game.Textures;
import io.quatafen.app.jdk8.FloatSupplier;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteMessageProcessor {

    /**
     * Left inset of each of the 80 minimap rows: row y covers x from the inset up to 80 minus the
     * inset, giving a rounded shape. The insets sum to 688, so the rows hold 6400 - 2*688 = 5024
     * pixels, exactly the 628 bytes times 8 bits read by bin_updateMiniMap.
     */
    private static final int[] MINI_MAP_OFFSET = {
        34, 29, 26, 24, 22, 20, 18, 17, 15, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 20, 22, 24, 26, 29, 34
    };

    /**
     * Unbounded, so add never blocks or fails for capacity, and tasks and messages run in arrival
     * order.
     */
    private final BlockingQueue<Runnable> remoteMessageQueue = new LinkedBlockingQueue<>();
    private final App app;

    public RemoteMessageProcessor(App app) {
        this.app = app;
    }

    public void remoteTaskReceived(Runnable task) {
        remoteMessageQueue.add(task);
    }

    /**
     * ByteBuffer.wrap shares the array rather than copying it, so the caller must not reuse the
     * array before the task has run.
     */
    public void remoteMessageReceived(final byte[] data) {
        remoteMessageQueue.add(new Runnable() {
            @Override
            public void run() {
                processByteBuffer(ByteBuffer.wrap(data));
            }
        });
    }

    public void clear() {
        remoteMessageQueue.clear();
    }

    /**
     * Stops early when the queue is empty; anything beyond ten tasks waits for the next call.
     */
    public void process() {
        for(int i = 0; i < 10; i++) {
            Runnable task = remoteMessageQueue.poll();
            if(task == null) break;
            // Catching Throwable keeps one bad task from aborting the batch; a truncated message
            // throws BufferUnderflowException here, and whatever it had already applied to the
            // engine stays applied.
            try {
                task.run();
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void processByteBuffer(ByteBuffer view) {
        byte commandId = view.get();
        // Unknown ids fall to default, and the rest of that message is ignored.
        switch (commandId) {
            case 0x00: //bin_setGameParams
                bin_setGameParams(view);
                break;
            case 0x01: //bin_frame
                bin_frame(view);
                break;
            case 0x02: //bin_updateMiniMap
                bin_updateMiniMap(view);
                break;
            case 0x03: //bin_updateScoreBoard
                bin_updateScoreBoard(view);
                break;
            case 0x04: //bin_error
                bin_error(view);
                break;
            case 0x05: //bin_gameOver
                bin_gameOver(view);
                break;
            case 0x06: //bin_wormKilled
                bin_wormKilled(view);
                break;
            default:
                break;
        }
    }

    private void bin_setGameParams(ByteBuffer view) {
        app.engine.getWormThis().setId(view.getShort());
        app.engine.setWORLD_RADIUS(view.getFloat());
        app.engine.setWORM_WEIGHT_MAX(view.getFloat());
        app.engine.setWORM_WEIGHT_SIGMA(view.getFloat());
    }

    /**
     * deltaMs comes from a signed short, so it ranges from -32768 to 32767. The sections must be
     * read in exactly this order because each starts where the previous one ended.
     */
    private void bin_frame(ByteBuffer view) {
        int deltaMs = view.getShort();
        app.engine.incRemoteDelta(deltaMs);
        int i, count;

        //== createPortion
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_createPortion(view);
        }
        //== deletePortion
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_deletePortion(view);
        }
        //== eatPortion
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_eatPortion(view);
        }
        //== createWorm
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_createWorm(view);
        }
        //== deleteWorm
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_deleteWorm(view);
        }
        //== showWorm
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_showWorm(view);
        }
        //== hideWorm
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_hideWorm(view);
        }
        //== moveWorm
        count = readSize4(view);
        for(i = 0; i < count; i++) {
            bin_moveWorm(view);
        }
        // The player's own record follows the last section with no id and no count.
        bin_moveWormThis(view);

        app.engine.frameReceived();
    }

    /**
     * Returns the player's own worm when the id matches; otherwise looks the id up and registers a
     * new Worm when it is missing, so a repeated create reuses the same object.
     */
    private Worm getOrCreateWorm(short id) {
        Worm wormThis = app.engine.getWormThis();
        if(wormThis.getId() == id) return wormThis;
        else {
            Worm w = app.engine.getWormsDict().get(id);
            if(w == null) {
                w = new Worm(app.engine, id);
                app.engine.getWormsDict().put(id, w);
            }
            return w;
        }
    }

    /**
     * Unlike getOrCreateWorm, returns null for an unknown id and never adds to the dictionary.
     */
    private Worm getWorm(short id) {
        Worm wormThis = app.engine.getWormThis();
        if(wormThis.getId() == id) return wormThis;
        else return app.engine.getWormsDict().get(id);
    }

    //[short id][short skin][byte nameLength][char name]
    private void bin_createWorm(ByteBuffer view) {
        short id = view.getShort();
        Worm worm = getOrCreateWorm(id);
        worm.setSkin(view.getShort());
        int nameLength = (int) view.get();
        StringBuilder nameBuilder = new StringBuilder(nameLength);
        for(int i = 0; i < nameLength; i++) {
            // Each character is a two-byte UTF-16 unit, so the name takes 2 * nameLength bytes.
            nameBuilder.append(view.getChar());
        }
        worm.setName(nameBuilder.toString());
    }

    //[short id]
    private void bin_deleteWorm(ByteBuffer view) {
        short id = view.getShort();
        Worm worm = getWorm(id);
        if(worm != null) {
            worm.setAlive(false);
        }
    }

    //[short id][byte controls][float weight=4][float x=3][float y=3][byte num=1]<[byte abilityId][byte percLeft=1]>
    private void bin_moveWorm(ByteBuffer view) {
        short id = view.getShort();
        // Only the dictionary is consulted, so the player's own id finds nothing here. Every field
        // below is still read when the worm is null, to keep the buffer aligned.
        Worm worm = app.engine.getWormsDict().get(id);
        byte info = view.get();
        // Bit 0 carries haste and bit 1 says whether a weight float follows.
        boolean haste = (info & 0x01) != 0;
        boolean changeWeight = (info & 0x02) != 0;
        if(changeWeight) {
            float weight = view.getFloat();
            if(worm != null) {
                worm.setWeight(weight);
            }
        }
        //[float x=3][float y=3]
        float x = int24ToFloat32(view.get(), view.get(), view.get());
        float y = int24ToFloat32(view.get(), view.get(), view.get());
        if(worm != null) {
            worm.step(app.engine.getRemoteTimeMs(), x, y, haste);
        }
        //[byte num]
        int abilitiesCount = readSize4(view);
        //[byte abilityId][byte percLeft=1]
        if(worm != null) for(Ability ability : worm.getAbilities().values()) {
            ability.setEnabled(false); //disable all previous abilities
        }
        for(int i = 0; i < abilitiesCount; i++) {
            byte abilityType = view.get();
            byte abilityPercLeft = view.get();
            if(worm != null) {
                Ability ability = worm.getAbilities().get(abilityType);
                if(ability == null) {
                    ability = new Ability(abilityType);
                    worm.getAbilities().put(abilityType, ability);
                }
                ability.setEnabled(true);
                // A signed byte divided by 100 and clamped: 50 gives 0.5, and 0xC8 reads as -56,
                // which clamps to 0.
                ability.setPercentLeft(Math.min(1f, Math.max(0f, ((float)abilityPercLeft) / 100f)));
            }
        }
    }

    //[byte controls][float weight=4][float viewMultiplier=4][float x=3][float y=3][byte num=1]<[byte abilityId][byte percLeft=1]>
    private void bin_moveWormThis(ByteBuffer view) {
        Worm wormThis = app.engine.getWormThis();
        byte info = view.get();
        boolean haste = (info & 0x01) != 0;
        boolean changeWeight = (info & 0x02) != 0;
        // Bit 2 says whether a view-multiplier float follows the weight.
        boolean changeViewMultiplier = (info & 0x04) != 0;
        if(changeWeight) {
            // Score is sampled before and after the weight change, and only a gain is reported:
            // 120 becoming 135 reports 15, while any drop reports nothing.
            float scoreChange = wormThis.getScore();
            wormThis.setWeight(view.getFloat());
            scoreChange = wormThis.getScore() - scoreChange;
            if(scoreChange > 0f) {
                app.engine.scoreChangeManager.weightChanged(scoreChange);
            }
        }
        if(changeViewMultiplier) {
            app.engine.setViewMultiplier(view.getFloat());
        }
        //[float x=3][float y=3]
        float x = int24ToFloat32(view.get(), view.get(), view.get());
        float y = int24ToFloat32(view.get(), view.get(), view.get());
        wormThis.step(app.engine.getRemoteTimeMs(), x, y, haste);
        //[byte num]
        int abilitiesCountThis = readSize4(view);
        //[byte abilityId][byte percLeft=1]
        for(Ability ability : wormThis.getAbilities().values()) {
            ability.setEnabled(false); //disable all previous abilities
        }
        for(int i = 0; i < abilitiesCountThis; i++) {
            byte abilityType = view.get();
            byte abilityPercLeft = view.get();
            System.out.println("Aby id: " + abilityType);
            Ability ability = wormThis.getAbilities().get(abilityType);
            if(ability == null) {
                ability = new Ability(abilityType);
                wormThis.getAbilities().put(abilityType, ability);
            }
            ability.setEnabled(true);
            ability.setPercentLeft(Math.min(1f, Math.max(0f, ((float)abilityPercLeft) / 100f)));
        }
    }

    private void bin_showWorm(ByteBuffer view) {
        short id = view.getShort();
        Worm worm = getWorm(id);
        float weight = view.getFloat();
        int countPoints = readSize4(view);
        if(worm != null) {
            worm.setWeight(weight);
            // The supplier reads three bytes from the shared view on each call, so the buffer
            // stays aligned only if setPoints calls get twice per point.
            worm.setPoints(app.engine.getRemoteTimeMs(), new FloatSupplier() {
                @Override
                public float get() {
                    //[float x=3][float y=3]
                    return int24ToFloat32(view.get(), view.get(), view.get());
                }
            }, countPoints);
            worm.setVisible(true);
        } else for(int i = 0; i < countPoints * 6; i++) {
            view.get(); //skip points
        }
    }

    private void bin_hideWorm(ByteBuffer view) {
        short id = view.getShort();
        Worm worm = app.engine.getWormsDict().get(id);
        // Unknown or dead worms are left untouched.
        if(worm == null || !worm.isAlive()) return;
        worm.setVisible(false);
    }

    //[int id][float radius=3][byte skin]
    private void bin_createPortion(ByteBuffer view) {
        int portionId = view.getInt();
        float radius = int24ToFloat32(view.get(), view.get(), view.get());
        byte skinId = view.get();
        Portion portion = new Portion(portionId);
        portion.setOpacity(1);
        portion.setRadius(radius);
        // The position is not sent separately; it is unpacked from the id, with x from the low 16
        // bits and y from the high 16 bits.
        portion.setPoint(int32ToX(portionId), int32ToY(portionId), true);
        portion.setSkin(skinId);
        app.engine.getPortionsDict().put(portionId, portion);
    }
    
    //[int id]
    private void bin_deletePortion(ByteBuffer view) {
        int portionId = view.getInt();
        Portion portion = app.engine.getPortionsDict().get(portionId);
        if(portion == null) return;
        // The portion stays in the dictionary with opacity 0 and 1.5 times its radius, flagged as
        // eaten.
        portion.setOpacity(0);
        portion.setRadius(portion.getRadius() * 1.5f);
        portion.setEaten(true);
    }

    //[int id][short worm]
    private void bin_eatPortion(ByteBuffer view) {
        int portionId = view.getInt();
        short wormId = view.getShort();
        Portion portion = app.engine.getPortionsDict().get(portionId);
        if(portion == null) return;
        portion.setOpacity(0);
        // Shrinks to a tenth of its radius, and moves to the eater's first draw point only when
        // that worm is known and visible.
        portion.setRadius(portion.getRadius() * 0.1f);
        portion.setEaten(true);
        Worm worm = getWorm(wormId);
        if(worm != null && worm.isVisible()) {
            portion.setPoint(worm.drawPoints3d[0], worm.drawPoints3d[1], false);
        }
    }

    private void bin_updateMiniMap(ByteBuffer view) {
        Textures textures = app.getTextures();
        // Clears to transparent before drawing, so bits that are 0 leave their pixels empty.
        textures.miniMapPixmap.setColor(0,0,0,0);
        textures.miniMapPixmap.fill();
        textures.miniMapPixmap.setColor(1,1,1,1);
        int x = MINI_MAP_OFFSET[0];
        int maxX = 80 - x;
        int y = 0;
        for(int i = 0; i < 628; i++) {
            byte bite = view.get();
            for(int b = 0; b < 8; b++) {
                // Bits are taken least-significant first, and the bit stream runs on across byte
                // boundaries from one row to the next.
                boolean pixel = ((bite >> b) & 0x01) != 0;
                if(pixel) textures.miniMapPixmap.drawPixel(x,y);

                x++;
                // Row 0 starts at x 34 and ends before 46, which gives 12 pixels, then row 1
                // starts at 29 with 22 pixels.
                if(x >= maxX) {
                    y++;
                    // Because the bits total exactly the row widths, y reaches 80 on the very last
                    // bit; the guard keeps MINI_MAP_OFFSET from being indexed past its end.
                    if(y < 80) {
                        x = MINI_MAP_OFFSET[y];
                        maxX = 80 - x;
                    }
                }
            }
        }
        textures.miniMapTexture.draw(textures.miniMapPixmap, 0, 0);
    }

    private void bin_error(ByteBuffer view) {
        int errorCode = view.getInt();
        // The code is printed to standard error only; engine state is not changed.
        System.err.println("Wormy Error: " + errorCode);
    }

    private void bin_gameOver(ByteBuffer view) {
        app.engine.gameOverReceived();
    }

    //[short killer][byte playerVisible]
    private void bin_wormKilled(ByteBuffer view) {
        // Consumes the killer id and the visibility byte, and applies neither of them.
        view.getShort();
        if(view.get() != 0) {
        }
    }
    
    private void bin_updateScoreBoard(ByteBuffer view) {
        int wormThisRankOf = view.getShort();
        int wormThisRank = view.getShort();
        // Read as a signed byte, so a count above 127 becomes negative; the first loop then does
        // nothing and the second clears from slot 0.
        int count = view.get();

        app.engine.setWormThisRankOf(wormThisRankOf);
        app.engine.setWormThisRank(wormThisRank);

        ScoreEntry[] scoreModel = app.engine.getScoreModel();



        for(int i = 0; i < count; i++) {
            short id = view.getShort();
            double scoreInt = view.getFloat();

            // Entries beyond the model's length are still read so the buffer stays aligned, then
            // dropped.
            if(i >= scoreModel.length) continue;
            scoreModel[i].exists = true;
            scoreModel[i].wormId = id;
            // The fraction is dropped: 152.9 is stored as 152.
            scoreModel[i].score = (float) Math.floor(scoreInt);
        }
        // Marks the slots from count up to 9 as absent, which requires the score model to hold at
        // least 10 entries.
        for(int i = Math.max(0, count); i < 10; i++)
            scoreModel[i].exists = false;

    }

    private float int24ToFloat32(byte b0, byte b1, byte b2) {
        // Big-endian unsigned 24-bit value; the masks stop the sign extension of the bytes from
        // leaking into the higher bits.
        int int24 = b2 & 0xff | b1 << 8 & 0xff00  | b0 << 16 & 0xff0000;
        // Maps 0 to 16777215 onto -1 up to just under 1, then scales by 10000: bytes 80 00 00 give
        // 0, 00 00 00 give -10000, and C0 00 00 give 5000.
        return ((int24 & 0xffffff) / 8388608f - 1f) * 10000f;
    }

    private float int32ToX(int int32) {
        // The low 16 bits over 32768, minus 1, give a value from -1 up to just under 1, scaled by
        // the bordered world radius: a low half of 0x8000 gives x 0.
        return ((int32 & 0xffff) / 32768f - 1f) * app.engine.getWORLD_RADIUS_BORDERED();
    }

    private float int32ToY(int int32) {
        // Shifting and then masking takes the high 16 bits as unsigned, whatever the id's sign.
        return (((int32 >> 16) & 0xffff) / 32768f - 1f) * app.engine.getWORLD_RADIUS_BORDERED();
    }

    // variable-length size: up to 4 bytes, 7 bits each, high bit marks continuation
    private int readSize4(ByteBuffer view) {
        int t;
        t = view.get();

        if ((t & 0x80) != 0) {
            byte b1 = view.get();
            if ((b1 & 0x80) == 0) {
                t = (t << 7 & 0x3f80) | b1;
            } else {
                byte b2 = view.get();
                if ((b2 & 0x80) == 0) {
                    t = (b1 << 7 & 0x3f80) | b2 | (t << 14 & 0x1fc000);
                } else {
                    byte b3 = view.get();
                    if ((b3 & 0x80) == 0) {
                        t = (b2 << 7 & 0x3f80) | b3 | (b1 << 14 & 0x1fc000) | (t << 21 & 0xfe00000);
                    } else {
                        t = -1;
                    }
                }
            }
        }
        return t;
    }
}
