/*
 * Renders the in-game screen: a sky background, a world-border tint, portions and worms in a
 * camera that follows the player's worm, and then a screen-space overlay. The overlay holds player
 * names, a minimap, active ability icons, the leaderboard and floating score-change captions.
 * draw() clears the frame and calls renderGame, which recomputes zoom, hue and border-proximity
 * state and then calls renderGameUI. The two methods share the camera, the batch and the shape
 * renderer, and renderGameUI reads parentAlpha and relativeCanvasScale as set earlier in the same
 * frame. Two repeating scheduler tasks created in the constructor play looping sounds while the
 * player's worm is alive; the alarm task reads bgSinPower.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.kotcrab.vis.ui.VisUI;

import io.quatafen.app.Ability;
import io.quatafen.app.Color;
import io.quatafen.app.GameParams;
import io.quatafen.app.Portion;
import io.quatafen.app.ScoreChange;
import io.quatafen.app.ScoreEntry;
import io.quatafen.app.SpriteNode;
import io.quatafen.app.Worm;
import io.quatafen.app.WormSpriteTree;
import io.quatafen.app.game.GameMode;
import io.quatafen.app.utils.Scheduler;
import io.quatafen.app.utils.Utils;

public class GameView extends MyView {


    /**
     * Closeness to the world border, from 0 to 1, computed in renderGame. The alarm task passes it
     * to the audio manager, so it is 0 while the worm is more than 10 units inside the border.
     */
    public float bgSinPower;
    /**
     * Opacity of the zoom lens overlay; the easing in renderGame keeps it near 0.1 at most while
     * the zoom ability is on.
     */
    public float lensAlpha;
    private boolean showPlayerNames;

    /**
     * Frame alpha saved by renderGame so renderGameUI can fade the overlay without taking it as a
     * parameter.
     */
    private float parentAlpha;

    /**
     * Starts at a random hue in degrees; renderGame advances it and wraps it back below 360.
     */
    public float bgHue = MathUtils.random() * 360f;

    private Color bgColorTint = new Color(0, 0, 0);
    private float bgColorAlpha = 0.1f;

    public float bgSin = 0;


    /**
     * Divisor of sceneSize that gives pixels per world unit; a larger value shows more of the
     * world.
     */
    public float relativeCanvasScale = 15.0f;
    /**
     * Reference length in pixels that resize sets from the stage size.
     */
    public float sceneSize = 0.5f;
    private OrthographicCamera gameCameraOrtho;

    private Viewport gameViewport;
    private ShapeRenderer shapeRenderer;
    private Drawable minimapBgDrawable;

    public GameView(Viewport viewport) {
        super("game", viewport);

        showPlayerNames = true;

        bgSinPower = 0;
        lensAlpha = 0;

        relativeCanvasScale = 15.0f;

        gameCameraOrtho = new OrthographicCamera();
        gameViewport = getViewport();
        shapeRenderer = new ShapeRenderer();
        minimapBgDrawable = VisUI.getSkin().getDrawable("minimap-bg");

        // Runs with arguments 0L and 1200; 1200 also sets bgSin's period in milliseconds. Each run
        // plays the alarm at the current border closeness.
        Scheduler.post(new Scheduler.Task() {
            @Override
            public void run() {
                if (app.engine.getWormThis().isAlive()) {
                    app.audioManager.playGameAlarm(bgSinPower);
                }
            }
        }, 0L, 1200);
        // Plays the magnet field sound on each run while the player's worm is alive and its
        // magnetic ability is present and enabled.
        Scheduler.post(new Scheduler.Task() {
            @Override
            public void run() {
                if (app.engine.getWormThis().isAlive()) {
                    Ability ability = app.engine.getWormThis().getAbilities().get(Ability.MAGNETIC_TYPE);
                    if (ability != null && ability.isEnabled()) {
                        app.audioManager.playGameMagnetField(1);
                    }
                }
            }
        }, 0L, 1000);
    }

    @Override
    public void draw(float alpha) {
        // A nearly transparent view is skipped entirely, including the clear, so whatever was
        // drawn before stays on screen.
        if (alpha < 0.002)
            return;
        SpriteBatch batch = (SpriteBatch) getStage().getBatch();
        long currTimeMs = app.currTimeMs;

        int currDeltaMs = app.currDeltaMs;

        // The viewport is applied before clearing so the clear and the drawing that follows target
        // this view's area.
        gameViewport.apply();
        // clears window
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        renderGame(batch, currTimeMs, currDeltaMs, alpha);
    }

    public void updateParams(GameParams params, boolean showPlayerNames) {
        // Restarts the scale at 15 before renderGame's per-frame update. The params argument is
        // not read here.
        relativeCanvasScale = 15;
        this.showPlayerNames = showPlayerNames;
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        float stageWidth = getStage().getWidth();
        float stageHeight = getStage().getHeight();
        // Takes the shorter side, capped at 0.625 of the longer side. Example: 1280x720 gives
        // min(720, 800) = 720, and a square 1000x1000 gives min(1000, 625) = 625.
        this.sceneSize = Math.min(Math.min(stageWidth, stageHeight), Math.max(stageWidth, stageHeight) * 0.625f);
    }

    private void renderGame(SpriteBatch batch, long currTimeMs, int currDeltaMs, float alpha) {

        float gameViewportWidth = gameViewport.getWorldWidth();
        float gameViewportHeight = gameViewport.getWorldHeight();
        this.parentAlpha = alpha;
        Worm wormThis = app.engine.getWormThis();

        float viewW = getStage().getWidth();
        float viewH = getStage().getHeight();

        // Updated each frame from its previous value, the engine's view radius and the frame
        // delta, so the zoom level changes over several frames.
        this.relativeCanvasScale = Utils.timeDeltaIncrement(this.relativeCanvasScale, app.engine.getViewRadius(), currDeltaMs, 0.002f);

        // ----------------

        float scale = this.sceneSize / this.relativeCanvasScale;
        // Pixels per world unit. Example: sceneSize 720 and relativeCanvasScale 15 give 48.
        Ability zoomAbility = wormThis.getAbilities().get(Ability.ZOOM_TYPE);
        boolean isZoom = zoomAbility != null && zoomAbility.isEnabled();

        float transitionSpeed = (currDeltaMs / 1000.0f);
        // Moves lensAlpha by the fraction delta/1000 of its gap to 0.1 when zoom is on, or to 0
        // when it is off. Example: a 16 ms frame from 0 with zoom on gives 0.016 * 0.1 = 0.0016.
        this.lensAlpha = Utils.minmax(this.lensAlpha + transitionSpeed * ((isZoom ? 1 : 0) * 0.1f - this.lensAlpha), 0.0f, 1.0f);


        // calc background color shift
        this.bgHue += (currDeltaMs * 0.01f);
        // Adding 0.01 per millisecond turns the hue by 10 degrees per second.
        if (this.bgHue > 360) {
            this.bgHue %= 360;
        }
        // A sine with a 1200 ms period, ranging from -1 to 1, that drives the border tint pulse.
        this.bgSin = MathUtils.sin(currTimeMs / 1200.0f * 2 * MathUtils.PI);

        float wormX = wormThis.currPoints2f[0];
        float wormY = wormThis.currPoints2f[1];
        float distFromCenter = (float) Math.hypot(wormX, wormY);

        // Half of the visible width in world units. Example: an 1280-wide stage at scale 48 gives
        // 1280 / 48 / 2 ≈ 13.3.
        float visibleGameAreaWidth = viewW / scale / 2;
        float visibleGameAreaHeight = viewH / scale / 2;

        // visible canvas area (with padding for not too visible sprite disappearance);
        float bufferSimulationScale = 1.3f;
        float bufferedAreaWidth = visibleGameAreaWidth * bufferSimulationScale;
        float bufferedAreaHeight = bufferSimulationScale * visibleGameAreaHeight;
        // Hands the engine a region 1.3 times the visible half-extents around the worm, so sprites
        // are handled a little before they scroll into view.
        app.engine.setViewBorder(wormX - bufferedAreaWidth, wormX + bufferedAreaWidth, wormY - bufferedAreaHeight, wormY + bufferedAreaHeight);

        float radius = app.engine.getGameParams().worldRadius;

        // Zoom is the inverse of scale, so one world unit spans scale pixels. setToOrtho with
        // y-down resets the position, so the camera is re-centred on the worm after it.
        gameCameraOrtho.zoom = 1f / scale;
        gameCameraOrtho.setToOrtho(true, gameViewportWidth, gameViewportHeight);

        gameCameraOrtho.position.set(wormX, wormY, 0);
        gameCameraOrtho.update();

        batch.setProjectionMatrix(this.gameCameraOrtho.combined);
        shapeRenderer.setProjectionMatrix(this.gameCameraOrtho.combined);

        // The same 1.3 padding as the engine border, used here to bound the background quad.
        double leftWorld = wormX - visibleGameAreaWidth * 1.3;
        double rightWorld = wormX + visibleGameAreaWidth * 1.3;
        double topWorld = wormY - visibleGameAreaHeight * 1.3;
        double bottomWorld = wormY + visibleGameAreaHeight * 1.3;

        // Maps world x in -radius..radius to 0..2*147.8 and world y to 0..512, then truncates to
        // integer indices. The +1 on the far edges widens the range for non-negative results.
        int x0 = (int) (147.80185973009665 * ((leftWorld / radius + 1)));
        int x1 = (int) (147.80185973009665 * ((rightWorld / radius + 1))) + 1;
        int y0 = (int) (256 * ((topWorld / radius + 1)));
        int y1 = (int) (256 * ((bottomWorld / radius + 1))) + 1;

        // Converts the integer indices back to world coordinates, so the quad edges sit exactly on
        // index boundaries. Example: leftWorld 0 gives x0 = 147, which maps back to radius * (147
        // / 147.80 - 1), slightly left of 0.
        leftWorld = radius * (x0 / 147.80185973009665 - 1);
        topWorld = radius * (y0 / 256.0 - 1);
        rightWorld = radius * (x1 / 147.80185973009665 - 1);
        bottomWorld = radius * (y1 / 256.0 - 1);


        // ----------------
        // Draw Game Background Sky

        batch.begin();
        batch.setColor(1, 1, 1, alpha * 0.3f);

        // Arena mode uses its own sky texture; every other mode uses the second team texture.
        Texture bgRegion = app.engine.getGameParams().gameMode == GameMode.ARENA ? app.resourceManager.bgArena : app.resourceManager.bgTeam2;
        // Draws the chosen sky over the snapped world rectangle, passing the matching integer
        // indices.
        batch.draw(bgRegion, (float) leftWorld, (float) topWorld, (float) (rightWorld - leftWorld), (float) (bottomWorld - topWorld), x0, y0, x1, y1);
        batch.end();


        // ----------------
        // Draw Game-world Border and background fill

        if (distFromCenter > app.engine.getGameParams().worldRadius - 10.0f) {
            // Ramps from 0 at 10 units inside the border to 1 at the border, and stays at 1
            // outside. Example: distance R - 5 gives 0.5.
            this.bgSinPower = MathUtils.clamp((distFromCenter - app.engine.getGameParams().worldRadius) / 10.0f + 1.0f, 0, 1);

            // blend the current hue towards hue 0 the closer the worm gets to the border
            float ax = MathUtils.cos(this.bgHue * MathUtils.PI2 / 360);
            float ay = MathUtils.sin(this.bgHue * MathUtils.PI2 / 360);

            // Blends the hue as unit vectors toward (1, 0), which is hue 0, so atan2 takes the
            // short way round the circle. Example: hue 90 at power 0.5 gives cx = cy = 0.5, which
            // is 45 degrees.
            float cx = ax * (1 - this.bgSinPower) + this.bgSinPower * 1.0f;
            float cy = ay * (1 - this.bgSinPower);

            // Adding 2π before the modulo keeps atan2's negative angles in 0..360.
            float convertHue = (MathUtils.atan2(cy, cx) + MathUtils.PI2) % MathUtils.PI2 * 360 / MathUtils.PI2;
            this.bgColorTint.setHSB(convertHue, 0.5f + this.bgSinPower * 0.5f, 1);
            // Base alpha 0.1, plus up to 0.2 * bgSinPower pulsed by bgSin remapped to 0..1.
            this.bgColorAlpha = this.bgSinPower * (this.bgSin * 0.5f + 0.5f) * 0.2f + 0.1f;
        } else {
            this.bgSinPower = 0;
            this.bgColorTint.setHSB(this.bgHue, 0.5f, 1);
            this.bgColorAlpha = 0.1f;
        }

        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Additive blending lightens the sky under the tint instead of covering it.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        this.shapeRenderer.setColor(this.bgColorTint.getRed(), this.bgColorTint.getGreen(), this.bgColorTint.getBlue(), this.bgColorAlpha);
        // Only the unpadded visible area needs the tint, since it is drawn in screen-filling world
        // coordinates.
        this.shapeRenderer.rect(wormX - visibleGameAreaWidth, wormY - visibleGameAreaHeight, visibleGameAreaWidth * 2, visibleGameAreaHeight * 2);
        this.shapeRenderer.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);


        Gdx.gl.glEnable(GL20.GL_BLEND);
        // This sets the batch's blend function for later batch passes; the border circle drawn by
        // the shape renderer relies on the GL blend state enabled just above.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        Gdx.gl.glLineWidth(8);
        this.shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        this.shapeRenderer.setColor(1, 0, 0, 0.3f);
        // The world border is a circle of the world radius around the origin, built from 160
        // segments.
        this.shapeRenderer.circle(0, 0, radius, 160);
        this.shapeRenderer.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);


        // ----------------
        // Draw Portions

        batch.begin();

        // Two passes put every portion's additive glow under every portion's base, whatever order
        // the dictionary iterates in.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (Portion portion : app.engine.getPortionsDict().values()) {
            // Null values in the portion dictionary are skipped.
            if (portion != null) {
                portion.getSpriteTree().drawPortionGlow(batch, alpha);
            }
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        for (Portion portion : app.engine.getPortionsDict().values()) {
            if (portion != null) {
                portion.getSpriteTree().drawPortionBase(batch, alpha);
            }

        }
        batch.end();

        // ----------------
        // Draw Worms

        batch.begin();
        // The player's worm is drawn first and does not go through the null check on its sprite
        // tree that other worms get.
        if (wormThis.isVisible()) {
            wormThis.getSpriteTree_opt().drawWorm(batch, alpha);
        }
        for (Worm worm : app.engine.getWormsDict().values()) {
            if (worm.isVisible()) {
                WormSpriteTree wormSpriteTree = worm.getSpriteTree_opt();
                if (wormSpriteTree != null) {
                    wormSpriteTree.drawWorm(batch, alpha);
                }
            }
        }
        batch.end();


        // ----------------
        // Draw Pulse Lens (top layer that can emit a pulse to show that current player is Zooming in)

        if (this.lensAlpha > 0) {
            // Switches to an unzoomed screen-space camera; setToOrtho also re-centres it on the
            // viewport, so the lens covers the whole view.
            gameCameraOrtho.zoom = 1;
            gameCameraOrtho.setToOrtho(true, gameViewportWidth, gameViewportHeight);
            batch.setProjectionMatrix(this.gameCameraOrtho.combined);
            shapeRenderer.setProjectionMatrix(this.gameCameraOrtho.combined);

            batch.begin();

            Gdx.gl.glEnable(GL20.GL_BLEND);
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            // Multiplied by the frame alpha so the lens fades together with the view.
            batch.setColor(1.0f, 1.0f, 1.0f, this.lensAlpha * alpha);

            Texture t = app.resourceManager.lens;
            // Lens ZoomIn Art highlight (image that represents Zoom effect)
            batch.draw(t, 0, 0, gameViewportWidth, gameViewportHeight, 0, 0, t.getWidth(), t.getHeight(), false, true);

            // GL blending is turned off before batch.end flushes, and the batch's blend function
            // is left as additive for the UI pass, which resets it before its own blended draws.
            Gdx.gl.glDisable(GL20.GL_BLEND);
            batch.end();
        }

        this.renderGameUI(batch, currTimeMs);
    }

    /**
     * Draws the overlay in pixel coordinates with y pointing down. It depends on renderGame having
     * set relativeCanvasScale and parentAlpha in the same frame.
     */
    private void renderGameUI(SpriteBatch batch, long currTimeMs) {
        float gameViewportWidth = gameViewport.getWorldWidth();
        float gameViewportHeight = gameViewport.getWorldHeight();
        float halfGameViewportHeight = gameViewportHeight * 0.5f;
        float halfGameViewportWidth = gameViewportWidth * 0.5f;

        // Recomputes the same scale renderGame used, so world positions convert to pixels
        // consistently with the world camera.
        float scale = this.sceneSize / this.relativeCanvasScale;

        float wormX = app.engine.getWormThis().currPoints2f[0];
        float wormY = app.engine.getWormThis().currPoints2f[1];
        float radius = app.engine.getGameParams().worldRadius;

        gameCameraOrtho.zoom = 1;
        gameCameraOrtho.setToOrtho(true, gameViewportWidth, gameViewportHeight);
        batch.setProjectionMatrix(this.gameCameraOrtho.combined);
        shapeRenderer.setProjectionMatrix(this.gameCameraOrtho.combined);


        batch.begin();
        // ----------------
        // Draw Worm Names

        if (this.showPlayerNames) {
            batch.setColor(1.0f, 1.0f, 1.0f, 1.0f * this.parentAlpha);
            for (Worm worm : app.engine.getWormsDict().values()) {
                if ((worm == null) || (!worm.isVisible())) {
                    continue;
                }
                WormSpriteTree wormSpriteTree = worm.getSpriteTree_opt();
                if (wormSpriteTree == null) {
                    continue;
                }
                WormSpriteTree.Segment headSegment = wormSpriteTree.segmentArray[0];
                if (headSegment.isVisible()) {
                    // Converts a head position to pixels the way the worm-centred camera does:
                    // offset from the player's worm, times scale, plus half the viewport.
                    float posX = (headSegment.getX() - wormX) * scale + halfGameViewportWidth;
                    float posY = (headSegment.getY() - wormY) * scale + halfGameViewportHeight;
                    com.badlogic.gdx.graphics.Color color;
                    // Arena name colours come from each worm's skin; other modes use its team's
                    // worm colour.
                    if (app.engine.getGameParams().gameMode == GameMode.ARENA) {
                        color = app.assetsJsonManager.getWormSkinById(worm.getConfig().skin).primeColor;
                    } else {
                        color = app.assetsJsonManager.getTeamSkinById(worm.getConfig().team).worm.primeColor;
                    }

                    app.resourceManager.gameWormNameFont.setColor(color.r, color.g, color.b, 0.6f * worm.getOpacityDrawen() * this.parentAlpha);
                    // The text box is as wide as the viewport and starts half a viewport left of
                    // posX, so centre alignment puts the name on posX. It sits two worm radii
                    // below the head.
                    this.drawText(batch, worm.getConfig().name, app.resourceManager.gameWormNameFont, posX - gameViewportWidth / 2, posY + worm.getRadiusWorm() * 2 * scale, gameViewportWidth, Align.center);
                }
            }
        }


        // ----------------
        // Draw Minimap Circle

        float minimapRadius = 80;
        float minimapCenterPadding = 20;
        // The minimap is a 160-pixel square whose top-left corner is 20 pixels from the top-left
        // of the view.
        float xx = minimapCenterPadding, yy = minimapCenterPadding;

        batch.setColor(1.0f, 1.0f, 1.0f, 0.8f * this.parentAlpha);
        minimapBgDrawable.draw(batch, xx, yy, minimapRadius * 2, minimapRadius * 2);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        batch.setColor(1.0f, 1.0f, 1.0f, 0.5f * this.parentAlpha);

        // draw world minimap texture, flipped vertically around its center
        batch.draw(app.resourceManager.miniMapTextureRegion, xx, yy, minimapRadius, minimapRadius, minimapRadius * 2, minimapRadius * 2, 1f, -1f, 0f);

        Gdx.gl.glDisable(GL20.GL_BLEND);

        batch.end();

        // draw current player position on the minimap
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Drawn 0.8 pixels wider than the orange dot on top, leaving a thin dark ring.
        float minimapCircleBlackOutlineRadius = 4.7999997f;
        shapeRenderer.setColor(0.0f, 0.0f, 0.0f, 0.5f * this.parentAlpha);
        // Maps world -radius..radius onto the 160-pixel square. Example: wormX = radius / 2 gives
        // x = 20 + 80 + 40 = 140.
        shapeRenderer.circle(xx + minimapRadius + (wormX / radius) * minimapRadius, yy + minimapRadius + (wormY / radius) * minimapRadius, minimapCircleBlackOutlineRadius);

        shapeRenderer.setColor(0.96f, 0.58f, 0.11f, 0.9f * this.parentAlpha);
        shapeRenderer.circle(xx + minimapRadius + (wormX / radius) * minimapRadius, yy + minimapRadius + (wormY / radius) * minimapRadius, 4.0f);

        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);


        batch.begin();

        // ----------------
        // Draw Active Abilities

        float featureIconSize = 60;
        // A cosine with a 1.6 s period, remapped to 0..1.
        float boost = MathUtils.cos(((float) ((currTimeMs / 1000.0 / 1.6) % 1)) * 2 * MathUtils.PI) * 0.5f + 0.5f;
        float xPos_iconCenter = 80;
        float yPos_iconCenter = 220;

        for (Ability ability : app.engine.getWormThis().getAbilities().values()) {
            if (ability.isEnabled()) {
                float percent = ability.getPercentDone();
                // Alpha blends from solid 1 at percent 0 to fully pulsing at percent 1. Example:
                // percent 0.5 with boost 0 gives 0.5.
                batch.setColor(1.0f, 1.0f, 1.0f, (percent * boost + (1 - percent)) * this.parentAlpha);
                SpriteNode.drawRegion(batch, app.assetsJsonManager.getAbilitySkinById(ability.getType()).baseRegion, xPos_iconCenter, yPos_iconCenter, featureIconSize, 0f);

                // Only enabled abilities take a slot, so icons stack 80 pixels apart from y = 220
                // with no gaps.
                yPos_iconCenter += 80;
            }
        }

        batch.end();

        // ----------------
        // Draw Leaderboard

        batch.begin();
        // set default color
        batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        float columnLayoutSpacing;
        float rowHeight = 18;

        // The leaderboard is anchored 335 pixels from the right edge, so it follows the viewport
        // width.
        float xPos_0 = gameViewportWidth - 335;
        float yPos_0 = 5;

        BitmapFont font = app.resourceManager.gameWormNameFont;
        font.setColor(1.0f, 1.0f, 1.0f, 1.0f * this.parentAlpha);
        columnLayoutSpacing = 0;

        // draw leaderboard text

        this.drawText(batch, app.getI18n("index.game.leader.top10"), font, xPos_0 + 40, yPos_0 + columnLayoutSpacing, 160, Align.left);
        font.setColor(1.0f, 1.0f, 1.0f, 0.6f * this.parentAlpha);
        // The count shown before "online" comes from getWormThisRankOf.
        this.drawText(batch, "(" + app.engine.getWormThisRankOf() + " online)", font, xPos_0 + 40 + 170, yPos_0 + columnLayoutSpacing, 120, Align.right);
        columnLayoutSpacing += 30;

        float nameRowOffset = 50;
        float scoreRowOffset = xPos_0 + 200;

        // draw team scores if any

        if (app.engine.getGameParams().gameMode == GameMode.TEAM2) {
            for (int i = 0; i < app.engine.teamScoreModel.length; i++) {
                ScoreEntry teamScore = app.engine.teamScoreModel[i];

                // Rows are read in order until the first entry that does not exist, so later
                // entries are never drawn.
                if (!teamScore.exists) {
                    break;
                }
                font.setColor(teamScore.color.r, teamScore.color.g, teamScore.color.b, 1 * this.parentAlpha);
                this.drawText(batch, teamScore.name, font, xPos_0 + nameRowOffset, yPos_0 + columnLayoutSpacing, 145, Align.left);
                this.drawText(batch, String.valueOf((int) (teamScore.score)), font, scoreRowOffset, yPos_0 + columnLayoutSpacing, 120, Align.right);
                columnLayoutSpacing += rowHeight;
            }
            columnLayoutSpacing += 12f;
        }

        // iterate through players and draw their score

        int rank = 0;
        for (ScoreEntry playerScore : app.engine.playerScoreModel) {

            if (!playerScore.exists) break;

            String name;
            // The player's own row is white and framed by an extra 12-pixel gap above (unless it
            // is first) and below. Example: at rank 3, rows 1 and 2 are 18 pixels apart, then 12
            // extra before and after row 3.
            if (playerScore.isThis) {
                if (rank > 0) {
                    columnLayoutSpacing += 12f;
                }
                font.setColor(1, 1, 1, 1.0f * this.parentAlpha);
                name = playerScore.name;
            } else {
                font.setColor(playerScore.color.r, playerScore.color.g, playerScore.color.b, 0.6f * this.parentAlpha);
                // With names hidden, other players show as "---" but the player's own name stays.
                name = this.showPlayerNames ? playerScore.name : "---";
            }
            // The rank is the entry's position in playerScoreModel, counted from 1.
            rank++;
            this.drawText(batch, rank, font, xPos_0, yPos_0 + columnLayoutSpacing, 45, Align.right);
            this.drawText(batch, name, font, xPos_0 + nameRowOffset, yPos_0 + columnLayoutSpacing, 145, Align.left);
            this.drawText(batch, String.valueOf((int) (playerScore.score)), font, scoreRowOffset, yPos_0 + columnLayoutSpacing, 120, Align.right);

            if (playerScore.isThis) {
                columnLayoutSpacing += 12f;
            }
            columnLayoutSpacing += rowHeight;
        }

        // if our worm ranks below 10-th, separately add it as a 'last' line
        if (app.engine.getWormThisRank() > 10) {
            font.setColor(1, 1, 1, 1 * this.parentAlpha);
            Integer thisPlayerRank = app.engine.getWormThisRank();
            columnLayoutSpacing += 12f;
            this.drawText(batch, thisPlayerRank, font, xPos_0, yPos_0 + columnLayoutSpacing, 45, Align.right);
            this.drawText(batch, app.engine.getWormThis().getConfig().name, font, xPos_0 + nameRowOffset, yPos_0 + columnLayoutSpacing, 145, Align.left);
            this.drawText(batch, String.valueOf((int) (app.engine.getWormThis().getScore())), font, scoreRowOffset, yPos_0 + columnLayoutSpacing, 120, Align.right);
        }

        // ----------------
        // Draw In-Game Score Change Notifications


        batch.setColor(1.0f, 1.0f, 1.0f, 1.0f * this.parentAlpha);
        BitmapFont fontGameScoreChange = app.resourceManager.gameScoreChangeFont;
        fontGameScoreChange.setColor(1, 1, 1, 0.5f * this.parentAlpha);
        float captionY = halfGameViewportHeight;
        float captionWidth = gameViewportWidth / 2;

        for (ScoreChange entry : app.engine.scoreChangeManager.getEntries()) {
            float entryProgress = entry.getParam();
            float scoreChangeVal = entry.getChangeVal();
            // fade in and out over the entry's lifetime
            setScoreChangeColor(fontGameScoreChange, scoreChangeVal, MathUtils.sin(MathUtils.PI * entryProgress) * 0.5f * this.parentAlpha);
            // Larger changes draw bigger, capped at full size. Example: 60 gives 0.6, and 300 or
            // more gives 1. The scale stays set on the shared font after this loop.
            fontGameScoreChange.getData().setScale(Math.min(1, scoreChangeVal / 600 + 0.5f));
            // Spreads captions horizontally; a getRand() in 0..1 lands in the middle half of the
            // view.
            float captionX = gameViewportWidth * (0.25f + 0.5f * entry.getRand());
            // Each caption rises from mid-height at progress 0 to the top edge at progress 1; its
            // opacity, from sin(π·progress) above, peaks at half progress.
            this.drawText(batch, entry.getChangeStr(), fontGameScoreChange, captionX - captionWidth * 0.5f, captionY * (1 - entryProgress), captionWidth, Align.center);

        }
        batch.end();
    }


    /**
     * A piecewise colour ramp with matching values at 30, 300 and 700. Below 1 it is white, then
     * it lerps to (0.96, 0.82, 0), to (0.93, 0.34, 0.25), and to (0.98, 0, 0.98), where it stays.
     * Example: 165 is halfway through the second ramp, giving (0.945, 0.58, 0.125).
     */
    private static void setScoreChangeColor(BitmapFont font, float scoreChangeVal, float entryOpacity) {
        if (scoreChangeVal < 1) {
            font.setColor(1, 1, 1, entryOpacity);
        } else if (scoreChangeVal < 30) {
            float progress = (scoreChangeVal - 1) / 29;
            float remaining = (1 - progress) * 1;
            font.setColor(0.96f * progress + remaining, 0.82f * progress + remaining, remaining + progress * 0, entryOpacity);
        } else if (scoreChangeVal < 300) {
            float progress = (scoreChangeVal - 30) / 270;
            float remaining = 1 - progress;
            font.setColor(0.96f * remaining + 0.93f * progress, 0.82f * remaining + 0.34f * progress, remaining * 0 + progress * 0.25f, entryOpacity);
        } else if (scoreChangeVal < 700) {
            float progress = (scoreChangeVal - 300) / 400;
            float remaining = 1 - progress;
            float purple = 0.98f * progress;
            font.setColor(0.93f * remaining + purple, 0.34f * remaining + progress * 0, remaining * 0.25f + purple, entryOpacity);
        } else {
            font.setColor(0.98f, 0, 0.98f, entryOpacity);
        }
    }


    /**
     * Accepts any object, such as a boxed rank, and draws null as empty text.
     */
    private GlyphLayout drawText(Batch batch, Object str, BitmapFont font, float tx, float ty, float ww, int align) {
        String text = str != null ? str.toString() : "";
        return this.drawText(batch, text, font, tx, ty, ww, align);
    }

    private GlyphLayout drawText(Batch batch, String str, BitmapFont font, float tx, float ty, float ww, int align) {
        // Draws without wrapping inside width ww and cuts text that does not fit, ending it with
        // "..". It returns the layout the font produced.
        return font.draw(batch, str, tx, ty, 0, str.length(), ww, align, false, "..");
    }
}
