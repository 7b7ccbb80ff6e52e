/*
 * Decodes binary server messages into game state, sound cues and scoreboard and mini-map updates.
 * Raw arrays are queued by pushMessage and drained by consume, which passes each one to
 * processMessage; its first byte picks a bin_ handler that reads the remaining fields in a fixed
 * wire order. All multi-byte fields use the buffer's default big-endian order. A frame message
 * stores remoteTimeMs, which every worm and point update in the same frame then uses as its
 * timestamp. bin_setGameParams must run before frames arrive, because the team byte in worm and
 * portion records is read only when the mode is TEAM2; otherwise every later field is read at the
 * wrong offset.
 */
package io.quatafen.app;

import io.quatafen.app.game.AssetsJsonManager;
import io.quatafen.app.game.GameApp;
import io.quatafen.app.game.GameMode;
import io.quatafen.app.game.ResourceManager;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class MessageProcessor {

    /**
     * Left inset in pixels for each of the 80 mini-map rows; row width is 80 minus twice the
     * inset, so the lit area is a disk. The widths sum to 6400 - 2*688 = 5024 bits, exactly the
     * 628 bytes read by bin_updateMiniMap.
     */
    private static final int[] MINI_MAP_OFFSET = {
            34, 29, 26, 24, 22, 20, 18, 17, 15, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9,
            10, 11, 12, 13, 14, 15, 17, 18, 20, 22, 24, 26, 29, 34
    };

    private final Engine engine;

    /**
     * Holds raw messages in arrival order until consume decodes them.
     */
    private final Queue<ByteBuffer> remoteMessageQueue = new LinkedList<>();
    /**
     * Local wall-clock time shifted by the offset from the latest frame; passed to every worm step
     * and setPoints call made while decoding that frame.
     */
    private long remoteTimeMs = 0;

    public MessageProcessor(Engine engine) {
        this.engine = engine;
    }

    public void pushMessage(byte[] message) {
        remoteMessageQueue.offer(ByteBuffer.wrap(message));
    }

    /**
     * Drops undecoded messages and resets the frame time.
     */
    public void clear() {
        remoteTimeMs = 0;
        remoteMessageQueue.clear();
    }

    /**
     * Decodes at most 10 messages per call and leaves the rest for later calls. An exception in
     * one message is printed and does not stop the remaining messages.
     */
    public void consume() {
        for (int i = 0; i < 10; i++) {
            if (remoteMessageQueue.isEmpty()) {
                return;
            }

            ByteBuffer bytes = remoteMessageQueue.poll();
            try {
                processMessage(bytes);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The leading type byte selects the handler; unknown types are skipped without reading
     * further.
     */
    private void processMessage(ByteBuffer bytes) {
        switch (bytes.get()) {
            case 0:
                bin_setGameParams(bytes);
                break;
            case 1:
                bin_frame(bytes);
                break;
            case 2:
                bin_updateMiniMap(bytes);
                break;
            case 3:
                bin_updateScoreBoard(bytes);
                break;
            case 4:
                bin_error(bytes);
                break;
            case 5:
                bin_gameOver(bytes);
                break;
            case 6:
                bin_wormKilled(bytes);
                break;
        }
    }

    protected void bin_setGameParams(ByteBuffer bytes) {
        // Stores the mode before any frame is parsed; bin_createWorm and bin_createPortion need it
        // to know whether a team byte follows.
        engine.getGameParams().gameMode = GameMode.byId(bytes.get());
        short wormThisId = bytes.getShort();
        engine.getGameParams().wormThisId = wormThisId;
        // The own worm's config takes the same id so that getWorm and later createWorm records
        // match it.
        engine.getWormThis().getConfig().id = wormThisId;
        engine.getGameParams().worldRadius = bytes.getFloat();
        engine.getGameParams().wormWeightMax = bytes.getFloat();
        engine.getGameParams().wormWeightSigma = bytes.getFloat();
        GameApp.getApp().scenesManager.GAME.getGameView().updateParams(engine.getGameParams(), GameApp.getApp().scenesManager.SETTINGS.shouldShowPlayerNames());
    }

    /**
     * Frame layout: a signed 16-bit time offset, then eight sections, each a readSize4 count
     * followed by that many records (portion create, delete, eat; worm create, delete, show, hide,
     * move), then the own worm's move record with no count. The order must match the sender
     * exactly.
     */
    protected void bin_frame(ByteBuffer bytes) {
        short timeOffsetMs = bytes.getShort();
        // An offset of -40 sets remoteTimeMs 40 ms before the current clock.
        remoteTimeMs = System.currentTimeMillis() + timeOffsetMs;

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_createPortion(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_deletePortion(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_eatPortion(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_createWorm(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_deleteWorm(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_showWorm(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_hideWorm(bytes);

        for (int i = 0, sz = readSize4(bytes); i < sz; i++)
            bin_moveWorm(bytes);

        bin_moveWormThis(bytes);

        // Called only after every section has been applied, so the engine sees the whole frame at
        // once.
        engine.onFrame();
    }

    /**
     * Record: id, optional team byte, five 16-bit appearance ids, a length byte and that many
     * two-byte chars for the name.
     */
    protected void bin_createWorm(ByteBuffer bytes) {
        Worm.Config config = new Worm.Config();

        config.id = bytes.getShort();

        // Outside TEAM2 no team byte is on the wire, so the default team is used without reading.
        config.team = engine.getGameParams().gameMode == GameMode.TEAM2 ? bytes.get() : GameParams.TEAM_DEFAULT;

        config.skin = bytes.getShort();
        config.eyes = bytes.getShort();
        config.mouth = bytes.getShort();
        config.glasses = bytes.getShort();
        config.hat = bytes.getShort();

        int nameLen = bytes.get();
        StringBuilder nameString = new StringBuilder(nameLen);
        for (int i = 0; i < nameLen; i++)
            nameString.append(bytes.getChar());
        config.name = nameString.toString();

        // A record for the player's own id replaces that worm's config; any other id gets a new
        // Worm that replaces any entry under the same id.
        if (engine.getGameParams().wormThisId == config.id) {
            engine.getWormThis().setConfig(config);
        } else {
            Worm newWorm = new Worm(engine.getGameParams());
            newWorm.setConfig(config);
            engine.getWormsDict().put(config.id, newWorm);
        }
    }

    /**
     * The worm is only marked dead, not removed from the dictionary; an unknown id is read and
     * ignored.
     */
    protected void bin_deleteWorm(ByteBuffer bytes) {
        short wormId = bytes.getShort();
        Worm worm = getWorm(wormId);
        if (worm != null) {
            float distance = (float) Math.hypot(engine.wormThis.currPoints2f[0] - worm.currPoints2f[0], engine.wormThis.currPoints2f[1] - worm.currPoints2f[1]);
            // Proximity is 1 at zero distance and falls linearly to 0 at half the view radius,
            // e.g. distance 5 with view radius 20 gives 1 - 5/10 = 0.5.
            float proximity = Math.max(0, 1 - distance / (engine.getViewRadius() * 0.5f));
            GameApp.getApp().audioManager.playGameDeath(proximity);
            worm.setAlive(false);
        }
    }

    protected void bin_moveWorm(ByteBuffer bytes) {
        short wormId = bytes.getShort();
        // A record for the own worm is still read in full to keep the buffer aligned, but is not
        // applied here; bin_moveWormThis handles that worm.
        Worm worm = wormId == engine.getGameParams().wormThisId
                ? null
                : engine.getWormsDict().get(wormId);

        // Bit 0 means boosting; bit 1 means a float weight follows.
        byte flags = bytes.get();
        boolean boosting = (flags & 0x1) != 0;
        boolean changeWeight = (flags & 0x2) != 0;

        if (changeWeight) {
            float weight = bytes.getFloat();
            if (worm != null)
                worm.setWeight(weight);
        }

        // Each coordinate is three bytes decoded by int24ToFloat32.
        float newX = int24ToFloat32(bytes.get(), bytes.get(), bytes.get());
        float newY = int24ToFloat32(bytes.get(), bytes.get(), bytes.get());

        if (worm != null) {
            worm.step(remoteTimeMs, newX, newY, boosting);
            float distance = (float) Math.hypot(engine.wormThis.currPoints2f[0] - worm.currPoints2f[0], engine.wormThis.currPoints2f[1] - worm.currPoints2f[1]);
            float proximity = Math.max(0, 1 - distance / (engine.getViewRadius() * 0.5f));
            GameApp.getApp().audioManager.onWormMoved(proximity, wormId, boosting);
        }

        // The ability count is read even when the worm is unknown, so its two-byte entries can
        // still be consumed.
        int sz = readSize4(bytes);
        // All abilities are disabled first, so any ability missing from this record ends up
        // disabled.
        if (worm != null)
            for (Ability ability : worm.getAbilities().values())
                ability.setEnabled(false);
        for (int i = 0; i < sz; i++) {
            byte abilityId = bytes.get();
            // Remaining life as a percentage; 50 becomes 0.5, and values outside 0..100 are
            // clamped to 0..1.
            byte abilityLifeRatio = bytes.get();
            if (worm != null) {
                Ability ability = worm.getAbilities().get(abilityId);
                if (ability == null)
                    worm.getAbilities().put(abilityId, ability = new Ability(abilityId));
                ability.setEnabled(true);
                ability.setPercentDone(Math.min(1, Math.max(0, abilityLifeRatio / 100f)));
            }
        }
    }

    /**
     * Same layout as a move record but without the id. Flag bit 1 carries a weight and bit 2 a
     * view multiplier.
     */
    protected void bin_moveWormThis(ByteBuffer bytes) {
        Worm worm = engine.getWormThis();

        byte flags = bytes.get();
        boolean boosting = (flags & 0x1) != 0;
        boolean changeScore = (flags & 0x2) != 0;
        boolean changeViewMultiplier = (flags & 0x4) != 0;

        if (changeScore) {
            float prevScore = worm.getScore();
            worm.setWeight(bytes.getFloat());
            // Only a rise in score reaches the score-change manager; losses are applied silently.
            float delta = worm.getScore() - prevScore;
            if (delta > 0)
                engine.scoreChangeManager.weightChanged(delta);
        }
        if (changeViewMultiplier)
            engine.setViewMultiplier(bytes.getFloat());

        float newX = int24ToFloat32(bytes.get(), bytes.get(), bytes.get());
        float newY = int24ToFloat32(bytes.get(), bytes.get(), bytes.get());

        worm.step(remoteTimeMs, newX, newY, boosting);
        // The own worm's movement sound uses a fixed proximity of 0.5.
        GameApp.getApp().audioManager.onWormMoved(0.5f, engine.getGameParams().wormThisId, boosting);

        int sz = readSize4(bytes);
        for (Ability ability : worm.getAbilities().values())
            ability.setEnabled(false);
        for (int i = 0; i < sz; i++) {
            byte abilityId = bytes.get();
            byte abilityLifeRatio = bytes.get();
            Ability ability = worm.getAbilities().get(abilityId);
            if (ability == null)
                worm.getAbilities().put(abilityId, ability = new Ability(abilityId));
            ability.setEnabled(true);
            ability.setPercentDone(Math.min(1, Math.max(0, abilityLifeRatio / 100f)));
        }
    }

    /**
     * Record: id, weight, point count, then the points. An unknown worm's points are skipped by
     * byte count.
     */
    protected void bin_showWorm(ByteBuffer bytes) {
        short wormId = bytes.getShort();
        Worm worm = getWorm(wormId);

        float weight = bytes.getFloat();
        int pointsCount = readSize4(bytes);

        if (worm != null) {
            worm.setWeight(weight);
            // The lambda reads the next three bytes each time setPoints calls it, so point bytes
            // are taken straight from the buffer.
            worm.setPoints(remoteTimeMs, () -> int24ToFloat32(bytes.get(), bytes.get(), bytes.get()), pointsCount);
            worm.setVisible(true);
            float distance = (float) Math.hypot(engine.wormThis.currPoints2f[0] - worm.currPoints2f[0], engine.wormThis.currPoints2f[1] - worm.currPoints2f[1]);
            float proximity = Math.max(0, 1 - distance / (engine.getViewRadius() * 0.5f));
            GameApp.getApp().audioManager.onWormAppeared(proximity, wormId);
        } else {
            // The skip assumes six bytes per point, two three-byte coordinates; 10 points skip 60
            // bytes.
            int missedBytes = pointsCount * 3 * 2;
            for (int i = 0; i < missedBytes; i++) bytes.get(); // Skip
        }
    }

    protected void bin_hideWorm(ByteBuffer bytes) {
        short wormId = bytes.getShort();
        // Looks up only the other worms, so the own worm is never hidden here; dead worms are also
        // left as they are.
        Worm worm = engine.getWormsDict().get(wormId);
        if (worm != null && worm.isAlive())
            worm.setVisible(false);
        // The disappear sound call is made even when the id is unknown.
        GameApp.getApp().audioManager.onWormDisappeared(wormId);
    }

    /**
     * Record: 32-bit id, optional team byte, three-byte radius, skin byte. The id also holds the
     * position, decoded by int32ToX and int32ToY.
     */
    protected void bin_createPortion(ByteBuffer bytes) {
        Portion.Config config = new Portion.Config();

        config.id = bytes.getInt();
        config.team = engine.getGameParams().gameMode == GameMode.TEAM2 ? bytes.get() : GameParams.TEAM_DEFAULT;
        config.radius = int24ToFloat32(bytes.get(), bytes.get(), bytes.get());
        config.skin = bytes.get();

        Portion portion = new Portion(config);
        // The position is applied immediately so the portion does not slide in from the origin.
        portion.setPoint(int32ToX(config.id), int32ToY(config.id), true);
        engine.getPortionsDict().put(config.id, portion);
    }

    protected void bin_deletePortion(ByteBuffer bytes) {
        int portionId = bytes.getInt();
        Portion portion = engine.getPortionsDict().get(portionId);
        if (portion != null) {
            // A deleted portion fades out while growing to 1.5 times its target radius, and is
            // flagged as eaten.
            portion.setTargetOpacity(0);
            portion.setTargetRadius(portion.getTargetRadius() * 1.5f);
            portion.setEaten(true);
        }
    }

    protected void bin_eatPortion(ByteBuffer bytes) {
        int portionId = bytes.getInt();
        // Record: portion id followed by the eating worm's id; both are read even if the portion
        // is unknown.
        short wormId = bytes.getShort();

        Portion portion = engine.getPortionsDict().get(portionId);
        if (portion != null) {
            portion.setTargetOpacity(0);
            // An eaten portion shrinks toward a tenth of its radius instead of growing.
            portion.setTargetRadius(portion.getTargetRadius() * 0.1f);
            portion.setEaten(true);

            Worm worm = getWorm(wormId);
            if (worm != null && worm.isVisible()) {
                boolean isThis = worm == engine.wormThis;
                // The own worm counts as distance 0 and proximity 1; other eaters use the
                // portion's distance from the own worm.
                float distance = isThis ? 0 : (float) Math.hypot(engine.wormThis.currPoints2f[0] - portion.pointX, engine.wormThis.currPoints2f[1] - portion.pointY);
                float proximity = isThis ? 1 : Math.max(0, 1 - distance / (engine.getViewRadius() * 0.5f));
                GameApp.getApp().audioManager.playGameEatTyped(proximity, isThis, portion.getConfig().skin);

                // The portion's target moves to the eater's current position while its drawn
                // position stays, so it is drawn sliding into the worm.
                portion.setPoint(worm.currPoints2f[0], worm.currPoints2f[1], false);
            }
        }
    }

    /**
     * Reads 628 bytes of one-bit pixels, least significant bit first, and lights them row by row
     * in an 80x80 disk.
     */
    protected void bin_updateMiniMap(ByteBuffer bytes) {
        ResourceManager resourceManager = GameApp.getApp().resourceManager;

        // Clears the whole pixmap to transparent before drawing white pixels.
        resourceManager.miniMapPixmap.setColor(0f, 0f, 0f, 0f);
        resourceManager.miniMapPixmap.fill();
        resourceManager.miniMapPixmap.setColor(1f, 1f, 1f, 1f);

        int x = MINI_MAP_OFFSET[0];
        // Row 0 spans x 34 to 45: 12 pixels, ending before x2 = 80 - 34 = 46.
        int x2 = 128 - 48 - x;
        int y = 0;
        for (int b = 0; b < 628; b++) {
            byte bit = bytes.get();
            for (int k = 0; k < 8; k++) {
                if (((bit >> k) & 1) != 0)
                    resourceManager.miniMapPixmap.drawPixel(x, y);
                x++;
                // Once the last bit of row 79 is used, y becomes 80 and the inset is no longer
                // read, so the index stays inside the 80-entry table.
                if (x >= x2)
                    if (++y < 128 - 48) {
                        x = MINI_MAP_OFFSET[y];
                        x2 = 128 - 48 - x;
                    }
            }
        }

        // Copies the finished pixmap into the texture.
        resourceManager.miniMapTexture.draw(resourceManager.miniMapPixmap, 0, 0);
    }

    protected void bin_error(ByteBuffer bytes) {
        int errorCode = bytes.getInt();
        System.err.println("Wormy Error: " + errorCode);
    }

    /**
     * The message body is not read.
     */
    protected void bin_gameOver(ByteBuffer bytes) {
        engine.onGameOver();
    }

    protected void bin_wormKilled(ByteBuffer bytes) {
        // The killed worm's id is read and discarded.
        bytes.getShort();
        boolean headshot = bytes.get() != 0;
        if (headshot)
            GameApp.getApp().audioManager.playGameHeadshot(1);
    }

    /**
     * Layout: rank-of and rank shorts, a count byte with id and float score entries, then a count
     * byte with team id and float score entries. Each count must not exceed its model array's
     * length.
     */
    protected void bin_updateScoreBoard(ByteBuffer bytes) {
        engine.setWormThisRankOf(bytes.getShort());
        engine.setWormThisRank(bytes.getShort());

        GameApp GA = GameApp.getApp();

        int playerScoreMax = bytes.get();
        // Slot i follows the order sent, and entries for worms not known locally are marked as
        // missing.
        for (int i = 0; i < playerScoreMax; i++) {
            short wormId = bytes.getShort();
            double score = bytes.getFloat();
            Worm worm = getWorm(wormId);
            if (worm != null) {
                engine.playerScoreModel[i].exists = true;
                engine.playerScoreModel[i].isThis = wormId == engine.getGameParams().wormThisId;
                engine.playerScoreModel[i].name = worm.getConfig().name;
                engine.playerScoreModel[i].score = (int) score;
                // ARENA colors each row by the worm's skin; other modes use its team's color.
                engine.playerScoreModel[i].color = engine.getGameParams().gameMode == GameMode.ARENA
                        ? GA.assetsJsonManager.getWormSkinById(worm.getConfig().skin).primeColor
                        : GA.assetsJsonManager.getTeamSkinById(worm.getConfig().team).worm.primeColor;
            } else {
                engine.playerScoreModel[i].exists = false;
            }
        }
        // Slots after the sent count are cleared; Math.max keeps a negative count from starting
        // below 0.
        for (int i = Math.max(0, playerScoreMax); i < engine.playerScoreModel.length; i++) {
            engine.playerScoreModel[i].exists = false;
        }

        int teamScoreMax = bytes.get();
        for (int i = 0; i < teamScoreMax; i++) {
            byte teamId = bytes.get();
            double score = bytes.getFloat();

            AssetsJsonManager.TeamSkinData teamSkinData = GA.assetsJsonManager.getTeamSkinById(teamId);

            engine.teamScoreModel[i].exists = true;
            // Team names are resolved through the custom i18n bundle using the skin data's name.
            engine.teamScoreModel[i].name = GA.i18nCustomBundle(teamSkinData.name);
            engine.teamScoreModel[i].score = (int) score;
            engine.teamScoreModel[i].color = teamSkinData.worm.primeColor;
        }
        for (int i = Math.max(0, teamScoreMax); i < engine.teamScoreModel.length; i++) {
            engine.teamScoreModel[i].exists = false;
        }
    }


    // ===========================================================
    // Common
    // ===========================================================

    private Worm getWorm(short wormId) {
        // Maps the player's own id to the separate own-worm object, which is not looked up in the
        // dictionary.
        if (wormId == engine.getGameParams().wormThisId) {
            return engine.getWormThis();
        } else {
            return engine.getWormsDict().get(wormId);
        }
    }

    private float int32ToX(int int32) {
        // The low 16 bits of a portion id, read as unsigned, map to [-1, 1) times the bordered
        // world radius; 0x8000 gives 0 and 0 gives -radius.
        return (((int32) & 0xFFFF) / 32768f - 1) * engine.getGameParams().getWorldRadiusBordered();
    }

    private float int32ToY(int int32) {
        // Same as int32ToX using the high 16 bits; id 0x40008000 gives Y = -0.5 times the bordered
        // radius.
        return (((int32 >> 16) & 0xFFFF) / 32768f - 1) * engine.getGameParams().getWorldRadiusBordered();
    }

    /**
     * Reads a variable-length count of 1 to 4 bytes, most significant 7 bits first; a set high bit
     * means another byte follows. Bytes 0x81 0x05 give 1*128 + 5 = 133.
     */
    public static int readSize4(ByteBuffer bytes) {
        byte b1 = bytes.get();
        // A single byte below 0x80 is returned as is, giving 0..127.
        if ((b1 & 0x80) == 0) {
            return b1;
        }

        byte b2 = bytes.get();
        if ((b2 & 0x80) == 0) {
            return (b1 << 7 & 0x00003F80) | b2;
        }

        byte b3 = bytes.get();
        if ((b3 & 0x80) == 0) {
            return (b1 << 14 & 0x001FC000) | (b2 << 7 & 0x00003F80) | b3;
        }

        byte b4 = bytes.get();
        if ((b4 & 0x80) == 0) {
            return (b1 << 21 & 0x0FE00000) | (b2 << 14 & 0x001FC000) | (b3 << 7 & 0x00003F80) | b4;
        }

        // A fourth byte that still has its high bit set yields -1, so loops that use the count run
        // zero times.
        return -1;
    }

    private float int24ToFloat32(byte b1, byte b2, byte b3) {
        // Unsigned 24-bit big-endian value divided by 2^23, minus 1, times 10000, giving [-10000,
        // 10000); bytes 80 00 00 give 0 and 00 00 00 give -10000.
        return (((((b1 << 16) & 0x00FF0000) | ((b2 << 8) & 0x0000FF00) | (b3 & 0x000000FF)) & 0x00FFFFFF) / 8388608f - 1f) * 10000f;
    }

}
