/*
 * Draws an animated worm preview as a scene2d widget, with skin, eyes, mouth, glasses and hat each
 * chosen by id. Every setter stores an id plus its flicker and phantom flags and rebuilds the
 * sprite tree's skin data. sizeChanged derives the radius and segment count from the widget size.
 * draw then lays the segments along a wave driven by the clock, sets each part's alpha from its
 * flags and hands the actual drawing to the tree.
 */
package io.quatafen.app.ui.actor;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

import io.quatafen.app.SpriteNode;
import io.quatafen.app.WormSpriteTree;
import io.quatafen.app.game.AssetsJsonManager;
import io.quatafen.app.game.GameApp;
import io.quatafen.app.game.GameMode;

public class WormView extends Widget {

  /**
   * Read from GameApp.getApp() when the widget is built, so the app must already exist before any
   * WormView is created.
   */
  private final AssetsJsonManager assetsJsonManager = GameApp.getApp().assetsJsonManager;

  private float canvActW = 1, canvActH = 1;
  private final WormSpriteTree tree = new WormSpriteTree();

  private float radius = 1;
  private short skinId = 0;
  private short eyesId = 0;
  private short mouthId = 0;
  private short glassesId = 0;
  private short hatId = 0;

  private boolean skinFlickering = false;
  private boolean eyesFlickering = false;
  private boolean mouthFlickering = false;
  private boolean glassesFlickering = false;
  private boolean hatFlickering = false;

  private boolean skinPhantom = false;
  private boolean eyesPhantom = false;
  private boolean mouthPhantom = false;
  private boolean glassesPhantom = false;
  private boolean hatPhantom = false;

  public WormView() {
    super();
    // Loads skin data for all parts at id 0 so the tree has something to draw before any setter
    // runs.
    updateAppearance();
  }

  private void updateAppearance() {
    // Looks up all five part skins again on each call, so changing one part still rebuilds the
    // whole tree's skin data.
    tree.setSkinData(
      assetsJsonManager.getWormSkinById(skinId),
      assetsJsonManager.getEyesSkinById(eyesId),
      assetsJsonManager.getMouthSkinById(mouthId),
      assetsJsonManager.getGlassesSkinById(glassesId),
      assetsJsonManager.getHatSkinById(hatId),
      null,
      GameMode.ARENA
    );
  }

  /**
   * Replaces the id and both flags for one part; the flags only take effect in the next draw,
   * which reads them every frame.
   */
  public void setSkinId(short skinId, boolean flick, boolean phantom) {
    this.skinId = skinId;
    this.skinFlickering = flick;
    this.skinPhantom = phantom;
    updateAppearance();
  }

  public void setEyesId(short eyesId, boolean flick, boolean phantom) {
    this.eyesId = eyesId;
    this.eyesFlickering = flick;
    this.eyesPhantom = phantom;
    updateAppearance();
  }

  public void setMouthId(short mouthId, boolean flick, boolean phantom) {
    this.mouthId = mouthId;
    this.mouthFlickering = flick;
    this.mouthPhantom = phantom;
    updateAppearance();
  }

  public void setGlassesId(short glassesId, boolean flick, boolean phantom) {
    this.glassesId = glassesId;
    this.glassesFlickering = flick;
    this.glassesPhantom = phantom;
    updateAppearance();
  }

  public void setHatId(short hatId, boolean flick, boolean phantom) {
    this.hatId = hatId;
    this.hatFlickering = flick;
    this.hatPhantom = phantom;
    updateAppearance();
  }

  @Override
  protected void sizeChanged() {
    super.sizeChanged();
    canvActW = getWidth();
    canvActH = getHeight();
    // Example: a height of 100 gives a radius of 25.
    radius = canvActH / 4.0f;

    // The cast truncates before doubling; width 300, radius 25 gives 12 * 2 - 5 = 19, then kept
    // between 1 and the array length.
    int newSegCount = MathUtils.clamp((int) (canvActW / radius) * 2 - 5, 1, tree.segmentArray.length);

    if (tree.segmentCount != newSegCount) {
      // Hides every segment slot from the new count upward so that none of them is left showing
      // beyond the new length.
      for (int si = newSegCount; si < tree.segmentArray.length; si++) {
        tree.segmentArray[si].hide();
      }
      tree.segmentCount = newSegCount;
    }

    tree.alpha = 1.0f;
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    super.draw(batch, parentAlpha);
    // super.draw still runs, but nothing of the worm is drawn until the assets are loaded.
    if (!assetsJsonManager.isLoaded()) return;
    // Throws ClassCastException if the batch passed in is not a SpriteBatch.
    SpriteBatch gdxBatch = (SpriteBatch)batch;

    double timeNow = System.currentTimeMillis();
    // The phase advances one radian every 200 ms; sinA swings between -1 and 1.
    double angleRad = timeNow / 200.0;
    float sinA = (float) Math.sin(angleRad);

    float wormR = radius;
    float wormRY = radius * 1.5f;

    // Centres the worm horizontally with segment 0 on the right; width 300, radius 25, 19
    // segments: the span is 225, so segment 0 sits at x + 262.5 and the last one at x + 37.5.
    float scrX = getX() + canvActW - (canvActW - radius * (tree.segmentCount - 1) * 0.5f) * 0.5f;
    float scrY = getY() + canvActH * 0.5f;

    // previous segment position, used to orient the current segment
    float prevX = 0, prevY = 0;
    // Starts at -1 so that prevX and prevY hold a point before segment 0, which gives segment 0 an
    // angle too; index -1 itself is never drawn.
    for (int i = -1; i < tree.segmentCount; i++) {
      float factorX = 1.0f * i / 12.0f;
      // The amplitude factor 1 - 16^(-i/12) is 0 at i = 0, so segment 0 stays on the centre line,
      // and reaches 0.9375 at i = 12; the phase shifts by pi every 12 segments.
      float segY = (float) (Math.cos(-angleRad + (Math.PI * factorX)) * (1.0 - Math.pow(16.0, -factorX)));
      if (i >= 0) {
        // After the first pass prevX is always i - 1, so the x difference in atan2 is 1.
        tree.segmentArray[i].showFlipped(
          scrX + (-wormR * 0.5f) * i,
          scrY + radius * 0.5f * segY,
          wormR * 2.0f,
          wormRY * 2.0f, MathUtils.atan2((prevY - segY), i - prevX));

        // Flicker with phantom oscillates between 0.2 and 0.6, flicker alone between 0.8 and 1.0,
        // phantom alone stays at 0.4, and with neither flag alpha is 1.0.
        float baseAlpha;
        if (skinFlickering) {
          baseAlpha = skinPhantom ? ((sinA * 0.2f) + 0.4f) : ((sinA * 0.1f) + 0.9f);
        } else {
          baseAlpha = skinPhantom ? 0.4f : 1.0f;
        }
        tree.segmentArray[i].baseNode.setAlpha(baseAlpha);
        tree.segmentArray[i].glowNode.setAlpha(baseAlpha);
      }
      prevX = i;
      prevY = segY;
    }

    // Eyes, mouth, glasses and hat apply the same alpha rule, each using its own flags.
    for (SpriteNode eyesNode : tree.face.eyesNodeArray) {
      float baseAlpha;
      if (eyesFlickering) {
        baseAlpha = eyesPhantom ? ((sinA * 0.2f) + 0.4f) : ((sinA * 0.1f) + 0.9f);
      } else {
        baseAlpha = eyesPhantom ? 0.4f : 1.0f;
      }
      eyesNode.setAlpha(baseAlpha);
    }

    for (SpriteNode mouthNode : tree.face.mouthNodeArray) {
      float baseAlpha;
      if (mouthFlickering) {
        baseAlpha = mouthPhantom ? ((sinA * 0.2f) + 0.4f) : ((sinA * 0.1f) + 0.9f);
      } else {
        baseAlpha = mouthPhantom ? 0.4f : 1.0f;
      }
      mouthNode.setAlpha(baseAlpha);
    }

    for (SpriteNode glassesNode : tree.face.glassesNodeArray) {
      float baseAlpha;
      if (glassesFlickering) {
        baseAlpha = glassesPhantom ? ((sinA * 0.2f) + 0.4f) : ((sinA * 0.1f) + 0.9f);
      } else {
        baseAlpha = glassesPhantom ? 0.4f : 1.0f;
      }
      glassesNode.setAlpha(baseAlpha);
    }

    for (SpriteNode hatNode : tree.face.hatNodeArray) {
      float baseAlpha;
      if (hatFlickering) {
        baseAlpha = hatPhantom ? ((sinA * 0.2f) + 0.4f) : ((sinA * 0.1f) + 0.9f);
      } else {
        baseAlpha = hatPhantom ? 0.4f : 1.0f;
      }
      hatNode.setAlpha(baseAlpha);
    }

    // Runs last so that the tree draws with the positions and alphas set above.
    tree.drawWorm(gdxBatch, parentAlpha);

  }

  @Override
  public String toString() {
    // Lists only the five ids; the flicker and phantom flags are left out.
    return "WormView{" +
      "skinId=" + skinId +
      ", eyesId=" + eyesId +
      ", mouthId=" + mouthId +
      ", glassesId=" + glassesId +
      ", hatId=" + hatId +
      '}';
  }
}
