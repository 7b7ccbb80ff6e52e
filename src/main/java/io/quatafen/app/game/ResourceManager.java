/*
 * Loads and owns the game's shared textures, fonts and audio containers, and keeps an avatar
 * atlas. The atlas scales avatar images fetched by URL into 85-pixel slots of one 1024×1024
 * texture and reuses a slot once its entry expires. initialize must run before any avatar call,
 * because it creates the atlas and stores the guest avatar. getAvatarFor answers from the atlas
 * when it can. Otherwise it downloads on a four-thread pool, then posts the atlas update and
 * callback through Scheduler. dispose releases everything once and stops the pool, and downloads
 * that finish afterwards are dropped.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Filter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;
import com.github.czyzby.kiwi.util.gdx.asset.Disposables;

import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.utils.Scheduler;
import io.quatafen.app.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceManager {

	public static class AvatarAtlas implements Disposable {
		public class Place {
			private final int x, y, w, h;
			private String name;
			/**
			 * Starts at 0 and name starts null, so unused slots count as expired and are filled
			 * first, in grid order.
			 */
			private long bestBeforeTimeMs;

			public Place(int x, int y, int w, int h) {
				super();
				this.x = x;
				this.y = y;
				this.w = w;
				this.h = h;
			}

			/**
			 * Each call makes a new region over the shared atlas texture; later writes to this
			 * slot change what it shows.
			 */
			private TextureRegion asRegion() {
				return new TextureRegion(avatarAtlasTexture, x, y, w, h);
			}
		}

		private Pixmap avatarAtlasPixmap = new Pixmap(AVATAR_ATLAS_WIDTH, AVATAR_ATLAS_HEIGHT, Pixmap.Format.RGBA8888);
		private Texture avatarAtlasTexture = new Texture(avatarAtlasPixmap, false);
		{
			avatarAtlasTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		private Map<String, Place> map = new HashMap<String, AvatarAtlas.Place>();
		private Place[] places;
		{
			// Lay the avatar slots out row by row as a grid over the atlas
			places = new Place[(AVATAR_ATLAS_WIDTH / AVATAR_SIZE) * (AVATAR_ATLAS_HEIGHT / AVATAR_SIZE)];
			// With 85-pixel slots, 12 fit across 1024 pixels (1020 used), so the loop fills 12
			// rows of 12. That makes exactly the 144 entries the array was sized for. At x=1020,
			// the check 85+1020 > 1024 starts a new row, and at y=1020 the loop ends.
			int x = 0, y = 0;
			int placeIndex = 0;
			for (;;) {
				if (y + AVATAR_SIZE <= AVATAR_ATLAS_HEIGHT) {
					if (AVATAR_SIZE + x <= AVATAR_ATLAS_WIDTH) {
						places[placeIndex++] = new Place(x, y, AVATAR_SIZE, AVATAR_SIZE);
						x += AVATAR_SIZE;
					} else {
						x = 0;
						y += AVATAR_SIZE;
					}
				} else {
					break;
				}
			}
		}

		public AvatarAtlas() {
			super();
		}

		@Override
		public void dispose() {
			avatarAtlasPixmap.dispose();
			avatarAtlasTexture.dispose();
		}

		public Place get(String url) {
			return map.get(url);
		}

		public Place put(String url, byte avatarBytes[], long bestBeforeTimeMs) {
			// The decoded image is temporary; the finally block frees it even if storing it fails.
			Pixmap p = new Pixmap(avatarBytes, 0, avatarBytes.length);
			try {
				return put(url, p, bestBeforeTimeMs);
			} finally {
				p.dispose();
			}
		}

		// Reuses the first expired slot, otherwise the one that expires soonest
		public Place put(String url, Pixmap sourcePixmap, long bestBeforeTimeMs) {
			// Returns on the first expired slot. Otherwise it keeps the slot with the smallest
			// expiry seen, starting from slot 0.
			final long currentTimeMillis = System.currentTimeMillis();
			Place place = places[0];
			for (Place p : places) {
				if (p.bestBeforeTimeMs < currentTimeMillis) {
					place = p;
					break;
				}
				if (p.bestBeforeTimeMs < place.bestBeforeTimeMs) {
					place = p;
				}
			}
			// Removes the evicted URL so that looking it up misses instead of returning someone
			// else's image.
			map.remove(place.name);
			map.put(url, place);
			place.name = url;
			place.bestBeforeTimeMs = bestBeforeTimeMs;
			avatarAtlasPixmap.setFilter(Filter.BiLinear);
			// Scales the source image into the slot with bilinear filtering, then uploads the
			// whole atlas pixmap to the texture.
			avatarAtlasPixmap.drawPixmap(sourcePixmap, 0, 0, sourcePixmap.getWidth(), sourcePixmap.getHeight(),
					place.x, place.y, place.w, place.h);
			avatarAtlasTexture.draw(avatarAtlasPixmap, 0, 0);
			return place;
		}
	}

	public static class MusicDescriptor {
		public final Music music;
		public final String name;
		public final float durationSec;

		public MusicDescriptor(Music music, String name, float durationSec) {
			super();
			this.music = music;
			this.name = name;
			this.durationSec = durationSec;
		}

		/**
		 * The path doubles as the descriptor's name, and the duration is taken as given.
		 */
		public static MusicDescriptor internal(String path, float durationSec) {
			return new MusicDescriptor(Gdx.audio.newMusic(Gdx.files.internal(path)), path, durationSec);
		}
	}

	/**
	 * Four avatar downloads can run at once; any more wait in the pool's queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(4);
	private AvatarAtlas avatarAtlas;
	private static final String GUEST_AVATAR_NAME = "~~~guest";

	public Texture bgObstacle, bgArena, bgTeam2;
	public Texture wearAbilityAtlas;
	public Texture lens;

	private static final int AVATAR_ATLAS_WIDTH = 1024;
	private static final int AVATAR_ATLAS_HEIGHT = 1024;
	private static final int AVATAR_SIZE = 85;

	/**
	 * Each key maps to a list of sound variants loaded under that key.
	 */
	public Map<String, List<Sound>> uiSoundMap, gameSoundMap;
	public BitmapFont gameWormNameFont;
	public BitmapFont gameScoreChangeFont;

	public List<MusicDescriptor> gameMusicList;
	public MusicDescriptor mainTheme;
	public Region flexRegion, magnetRegion, velocityRegion;
	public Pixmap miniMapPixmap;
	public Texture miniMapTexture;
	public TextureRegion miniMapTextureRegion;

	public void initialize(FontGenerator fontGenerator, Runnable progressUpdater) {
		gameWormNameFont = fontGenerator.createRegular(20, true, false);
		gameScoreChangeFont = fontGenerator.createRegular(200, true, true);
		bgObstacle = new Texture(Gdx.files.internal("obstacle.png"), true);
		bgObstacle.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
		bgArena = new Texture(Gdx.files.internal("bg-pattern-ARENA.png"), true);
		bgArena.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
		bgArena.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
		bgTeam2 = new Texture(Gdx.files.internal("bg-pattern-TEAM2.png"), true);
		bgTeam2.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
		bgTeam2.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);

		lens = new Texture(Gdx.files.internal("lens.png"), false);
		lens.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		lens.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);

		wearAbilityAtlas = new Texture(Gdx.files.internal("wear-ability.png"), true);
		wearAbilityAtlas.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
		wearAbilityAtlas.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);

		// All three regions share a 128×128 placement box. Pivots beyond the box move the centre
		// left; for magnet, smx = (33.5 + 64 - 148) / 128 ≈ -0.39.
		flexRegion = new Region(wearAbilityAtlas, 4, 4, 146, 146, 63.5f, 63.5f, 128, 128);
		magnetRegion = new Region(wearAbilityAtlas, 158, 86, 67, 124, 148, 63.5f, 128, 128);
		velocityRegion = new Region(wearAbilityAtlas, 158, 4, 87, 74, 203, 63.5f, 128, 128);

		// An 80×80 pixmap that backs the minimap texture; the region covers the whole texture.
		miniMapPixmap = new Pixmap(80, 80, Pixmap.Format.RGBA4444);
		miniMapTexture = new Texture(miniMapPixmap, false);
		miniMapTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		miniMapTextureRegion = new TextureRegion(miniMapTexture, 80, 80);

		avatarAtlas = new AvatarAtlas();
		Pixmap p = new Pixmap(Gdx.files.internal("guest-avatar-xmas2020.png"));
		// Long.MAX_VALUE keeps the guest slot from ever expiring. Every other expiry is finite, so
		// it is never chosen as the soonest either, and it stays cached.
		avatarAtlas.put(GUEST_AVATAR_NAME, p, Long.MAX_VALUE);
		p.dispose();

		uiSoundMap = new HashMap<String, List<Sound>>();
		gameSoundMap = new HashMap<String, List<Sound>>();
		gameMusicList = new ArrayList<MusicDescriptor>();
		// The sound maps and music list start empty, and mainTheme starts null.
		mainTheme = null;

		progressUpdater.run();
	}

	/**
	 * The key is the name up to its last dot, and each sound is read from sounds/<name>.wav. For
	 * example, "hit.1" and "hit.2" both add to the list under "hit". A name without a dot makes
	 * substring throw.
	 */
	private Map<String, List<Sound>> loadSounds(String names[]) {
		Map<String, List<Sound>> sounds = new HashMap<String, List<Sound>>();
		for (String name : names) {
			String key = name.substring(0, name.lastIndexOf("."));
			Sound sound = Gdx.audio.newSound(Gdx.files.internal("sounds/" + name + ".wav"));
			List<Sound> list = sounds.get(key);
			if (list == null) {
				sounds.put(key, list = new ArrayList<Sound>());
			}
			list.add(sound);
		}
		return sounds;
	}

	private boolean disposed = false;

	/**
	 * The disposed flag makes repeated calls do nothing, and it also tells pending avatar tasks
	 * not to touch the freed atlas. shutdownNow drops queued downloads.
	 */
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		Disposables.disposeOf(gameWormNameFont);
		Disposables.disposeOf(gameScoreChangeFont);
		Disposables.disposeOf(bgObstacle);
		Disposables.disposeOf(bgArena);
		Disposables.disposeOf(bgTeam2);
		Disposables.disposeOf(lens);
		Disposables.disposeOf(wearAbilityAtlas);
		Disposables.disposeOf(miniMapPixmap);
		Disposables.disposeOf(miniMapTexture);
		Disposables.disposeOf(avatarAtlas);
		executorService.shutdownNow();
	}

	public TextureRegion getGuestAvatarRegion() {
		return avatarAtlas.get(GUEST_AVATAR_NAME).asRegion();
	}

	/**
	 * A cached URL calls back immediately on the calling thread. A failed download returns
	 * silently, so the callback is never called.
	 */
	public void getAvatarFor(final String url, final boolean permanent, final Consumer<TextureRegion> callback) {
		AvatarAtlas.Place place = avatarAtlas.get(url);
		if (place != null) {
			callback.accept(place.asRegion());
			return;
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				final byte[] avatarBytes;
				{
					try {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						Utils.httpGet(url, os);
						avatarBytes = os.toByteArray();
					} catch (Throwable e) {
						return;
					}
				}
				Scheduler.post(new Scheduler.Task() {
					@Override
					public void run() {
						if (disposed) {
							return;
						}
						AvatarAtlas.Place place = avatarAtlas.put(url, avatarBytes,
								System.currentTimeMillis() + (permanent ? 3000000000L : 30000L));
						callback.accept(place.asRegion());
					}
				});
			}
		});
	}
}
