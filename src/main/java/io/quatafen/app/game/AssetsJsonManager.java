/*
 * Loads game art described by a remote assets JSON and serves skin data by id. reload fetches and
 * parses the JSON. A single worker thread then prunes the local assets folder and downloads
 * missing textures under hashed names, and a Scheduler task loads those files as Textures and
 * rebuilds every lookup dictionary through initAssets. Success sets isLoaded before running the
 * update listeners; a failure reaching onError runs them too, with isLoaded false. Lookups fall
 * back to an unknown entry for absent ids, including before the first load.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import io.quatafen.app.utils.Scheduler;
import io.quatafen.app.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetsJsonManager {

    /**
     * Listeners run when a load attempt finishes in success or in onError, so each must check
     * isLoaded itself.
     */
    private final List<Runnable> updateListenerArray = new ArrayList<Runnable>();

    /**
     * Holds one Texture per texture id, kept across reloads; texturePaths records which local file
     * each one was loaded from.
     */
    private final Map<String, Texture> textures = new HashMap<String, Texture>();
    private final Map<String, String> texturePaths = new HashMap<String, String>();

    /**
     * Has a single thread, so downloads run one at a time and a later reload's work waits behind
     * any earlier task still running.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private boolean isLoaded = false;

    private AssetsJson assetsJson = null;

    private Map<Byte, PortionSkinData> portionSkinDict = new HashMap<Byte, PortionSkinData>();
    /**
     * These placeholders hold null or empty regions until initAssets replaces them from the JSON's
     * unknown entries.
     */
    private PortionSkinData portionSkinUnknown = new PortionSkinData(null, null);

    private Map<Byte, AbilitySkinData> abilitySkinDict = new HashMap<Byte, AbilitySkinData>();
    private AbilitySkinData abilitySkinUnknown = new AbilitySkinData(null);

    private Map<Short, WormSkinData> wormSkinDict = new HashMap<Short, WormSkinData>();
    private WormSkinData wormSkinUnknown = new WormSkinData(
            Color.WHITE,
            new Region[0],
            new Region[0]
    );

    private Map<Byte, TeamSkinData> teamSkinDict = new HashMap<Byte, TeamSkinData>();
    /**
     * Declared after wormSkinUnknown and portionSkinUnknown, so both are already set here.
     * initAssets never rebuilds this field, so it keeps pointing at these first placeholders even
     * after those two fields are reassigned.
     */
    private TeamSkinData teamSkinUnknown = new TeamSkinData(
            new HashMap<String, String>(),
            wormSkinUnknown,
            portionSkinUnknown
    );

    private Map<Short, WearSkinData> eyesSkinDict = new HashMap<Short, WearSkinData>();
    private WearSkinData eyesSkinUnknown = new WearSkinData(
            new Region[0]
    );

    private Map<Short, WearSkinData> mouthSkinDict = new HashMap<Short, WearSkinData>();
    private WearSkinData mouthSkinUnknown = new WearSkinData(
            new Region[0]
    );

    private Map<Short, WearSkinData> glassesSkinDict = new HashMap<Short, WearSkinData>();
    private WearSkinData glassesSkinUnknown = new WearSkinData(
            new Region[0]
    );

    private Map<Short, WearSkinData> hatSkinDict = new HashMap<Short, WearSkinData>();
    private WearSkinData hatSkinUnknown = new WearSkinData(
            new Region[0]
    );

    public AssetsJsonManager(final GameApp app) {
    }

    public void initialize() {
        reload();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public AssetsJson getAssetsJson() {
        return assetsJson;
    }

    /**
     * Clearing first means callers see isLoaded false while a fetch is in flight.
     */
    public void reload() {
        assetsJson = null;
        isLoaded = false;

        System.err.println("ASSETS JSON LOADER: r");

        Net.HttpRequest httpRequest = new Net.HttpRequest("GET");
        httpRequest.setUrl("https://gateway.game.example/pub/assets/assets.json");
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                System.err.println("ASSETS JSON LOADER: s");

                try {
                    // Parsing happens in the network callback; only the folder and download work
                    // is handed to the worker.
                    String rawJson = httpResponse.getResultAsString();

                    // Parse errors, and anything thrown while handing off to the worker, end in
                    // onError, on the render thread like the success path.
                    assetsJson = GameApp.GSON.fromJson(rawJson, AssetsJson.class);
                    onAssetsJson();
                } catch (Throwable e) {
                    postError(e);
                }
            }

            @Override
            public void failed(Throwable t) {
                System.err.println("ASSETS JSON LOADER: f");
                postError(t);
            }

            // Only logs: listeners are not run and isLoaded stays false.
            @Override
            public void cancelled() {
                System.err.println("ASSETS JSON LOADER: c");
            }
        });
    }

    /**
     * Listeners are never removed and run in the order they were added.
     */
    public void addUpdateListener(Runnable listener) {
        updateListenerArray.add(listener);
    }

    /**
     * Before a load, and for ids the JSON lacks, this returns the unknown entry rather than null;
     * the other getters follow the same pattern.
     */
    public WormSkinData getWormSkinById(short skinId) {
        WormSkinData wormSkin = wormSkinDict.get(skinId);
        if (wormSkin != null) {
            return wormSkin;
        }

        return wormSkinUnknown;
    }

    public TeamSkinData getTeamSkinById(byte teamId) {
        TeamSkinData skin = teamSkinDict.get(teamId);
        if (skin != null) {
            return skin;
        }

        return teamSkinUnknown;
    }

    public WearSkinData getEyesSkinById(short wearSkinId) {
        WearSkinData skin = eyesSkinDict.get(wearSkinId);
        if (skin != null) {
            return skin;
        }

        return eyesSkinUnknown;
    }

    public WearSkinData getMouthSkinById(short wearSkinId) {
        WearSkinData skin = mouthSkinDict.get(wearSkinId);
        if (skin != null) {
            return skin;
        }

        return mouthSkinUnknown;
    }

    public WearSkinData getGlassesSkinById(short wearSkinId) {
        WearSkinData skin = glassesSkinDict.get(wearSkinId);
        if (skin != null) {
            return skin;
        }

        return glassesSkinUnknown;
    }

    public WearSkinData getHatSkinById(short wearSkinId) {
        WearSkinData skin = hatSkinDict.get(wearSkinId);
        if (skin != null) {
            return skin;
        }

        return hatSkinUnknown;
    }

    public PortionSkinData getPortionSkinById(byte portionId) {
        PortionSkinData skin = portionSkinDict.get(portionId);
        if (skin != null) {
            return skin;
        }

        return portionSkinUnknown;
    }

    public AbilitySkinData getAbilitySkinById(byte abilityId) {
        AbilitySkinData skin = abilitySkinDict.get(abilityId);
        if (skin != null) {
            return skin;
        }

        return abilitySkinUnknown;
    }

    /**
     * Every caller runs inside a Scheduler task, so listeners run on the render thread.
     */
    private void notifyReady() {
        for (Runnable listener : updateListenerArray) {
            listener.run();
        }
    }

    /**
     * Dictionaries and textures from an earlier successful load are left in place, so the getters
     * keep answering from them while isLoaded reads false.
     */
    private void onError(Throwable t) {
        t.printStackTrace();
        assetsJson = null;
        isLoaded = false;
        notifyReady();
    }

    /**
     * Runs onError in a Scheduler task, on the render thread, from the network or worker thread.
     */
    private void postError(final Throwable t) {
        Scheduler.post(new Scheduler.Task() {
            @Override
            public void run() {
                onError(t);
            }
        });
    }

    /**
     * Texture ids already present are reused as loaded, even after a reload, unless their file
     * changed with their URL; only those and new ids are read from disk.
     */
    private void onLocalDownloaded(final Map<String, String> map) {
        try {
            // Ids missing from this map are not removed from textures and keep their Texture.
            for (String textureId : map.keySet()) {
                String localPath = map.get(textureId);
                // A stored path that differs means the id is new or its file name changed. The old
                // Texture is disposed before being replaced, which frees its GPU memory.
                if (!localPath.equals(texturePaths.get(textureId))) {
                    if (textures.containsKey(textureId)) {
                        textures.get(textureId).dispose();
                    }

                    // Mipmaps are generated here because the MipMapLinearLinear filter set on the
                    // next line needs them.
                    Texture texture = new Texture(
                            Gdx.files.local(localPath),
                            Pixmap.Format.RGBA8888,
                            true
                    );
                    texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
                    textures.put(textureId, texture);
                    texturePaths.put(textureId, localPath);
                }
            }

            // isLoaded is set only after initAssets finishes and before notifyReady, so listeners
            // see the new dictionaries.
            initAssets();

            isLoaded = true;
            notifyReady();
        } catch (Throwable e) {
            // The worker downloads only missing files, so deleting every file in this batch makes
            // the next reload fetch them afresh instead of reusing one that failed to load.
            for (String localPath : map.values()) {
                try {
                    Gdx.files.local(localPath).delete();
                } catch (Throwable ignored) {
                }
            }

            // Called directly because this code already runs inside a Scheduler task.
            onError(e);
        }
    }

    private void onAssetsJson() {
        // Runs off the render thread; the result comes back through Scheduler.post because libGDX
        // Textures must be created on the GL thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileHandle assetFolder = Gdx.files.local("assets/");
                    // A plain file sitting where the folder should be is deleted and replaced by a
                    // directory.
                    if (!assetFolder.exists()) {
                        assetFolder.mkdirs();
                    } else if (!assetFolder.isDirectory()) {
                        assetFolder.delete();
                        assetFolder.mkdirs();
                    }

                    Set<String> allowedAssets = new HashSet<String>();
                    for (AssetsJson.Texture texture : assetsJson.textureDict.values()) {
                        // Names must be built exactly as in the download loop below, gateway
                        // prefix included, or valid files would be pruned.
                        String assetName = urlToHashedFilename(
                                "https://gateway.game.example" + texture.url
                        );
                        allowedAssets.add(assetName);
                        System.err.println("Allowed asset: " + assetName);
                    }

                    // Removes subdirectories and any file that no current texture URL maps to, so
                    // stale downloads do not pile up.
                    for (FileHandle asset : assetFolder.list()) {
                        if (asset.isDirectory()) {
                            System.err.println("Removing invalid asset dir: " + asset);
                            asset.deleteDirectory();
                        } else if (!allowedAssets.contains(asset.name())) {
                            System.err.println("Removing invalid asset: " + asset);
                            asset.delete();
                        }
                    }

                    final Map<String, String> assetIdToLocalPath = new HashMap<String, String>();
                    for (Map.Entry<String, AssetsJson.Texture> entry : assetsJson.textureDict.entrySet()) {
                        String textureId = entry.getKey();
                        final String textureUrl = "https://gateway.game.example" + entry.getValue().url;

                        FileHandle assetFile = assetFolder.child(
                                urlToHashedFilename(textureUrl)
                        );
                        // An existing file is taken as complete. On an IOException the partial
                        // file is deleted before the exception is rethrown, and the stream is
                        // closed either way.
                        if (!assetFile.exists()) {
                            FileOutputStream assetOutputStream = new FileOutputStream(assetFile.file());
                            try {
                                System.err.println("downloading: " + textureUrl + " to " + assetFile.file());
                                Utils.httpGet(textureUrl, assetOutputStream);
                            } catch (IOException e) {
                                assetFile.delete();
                                throw e;
                            } finally {
                                assetOutputStream.close();
                            }
                        }

                        // Every id placed here has its file on disk, since any failure above skips
                        // the Scheduler post and goes to postError.
                        assetIdToLocalPath.put(textureId, assetFile.path());
                    }

                    Scheduler.post(new Scheduler.Task() {
                        @Override
                        public void run() {
                            onLocalDownloaded(assetIdToLocalPath);
                        }
                    });
                } catch (Throwable e) {
                    postError(e);
                }
            }
        });
    }

    private void initAssets() {
        Map<String, Color> colorById = new HashMap<String, Color>();
        for (Map.Entry<String, String> entry : assetsJson.colorDict.entrySet()) {
            String colorId = entry.getKey();
            // Example: "FF8000" parses to 0xFF8000, shifts to 0xFF800000 and gains alpha 0xFF,
            // giving 0xFF8000FF. The int goes negative, which is harmless because Color reads the
            // bits. A string above 7FFFFFFF makes parseInt throw and fails the load.
            String hexColor = entry.getValue();
            // RGB hex string to RGBA8888 with full alpha
            colorById.put(
                    colorId,
                    new Color(
                            (
                                    (Integer.parseInt(hexColor, 16) << 8) |
                                    0xFF
                            )
                    )
            );
        }

        Map<String, Region> regionById = new HashMap<String, Region>();
        for (Map.Entry<String, AssetsJson.Region> entry : assetsJson.regionDict.entrySet()) {
            String regionId = entry.getKey();
            AssetsJson.Region region = entry.getValue();
            // textures.get yields null for a texture id that was not loaded; the Region is built
            // either way.
            regionById.put(
                    regionId,
                    new Region(
                            textures.get(region.texture),
                            region
                    )
            );
        }

        // Each dictionary is cleared just before it is refilled, so an exception partway leaves
        // earlier ones rebuilt and later ones holding the previous load.
        wormSkinDict.clear();
        for (AssetsJson.Skin skin : assetsJson.skinArrayDict) {
            // colorById.get and map give null for unknown ids instead of failing, but a null base
            // or glow array makes map throw.
            wormSkinDict.put(
                    skin.id,
                    new WormSkinData(
                            colorById.get(skin.prime),
                            map(skin.base, regionById),
                            map(skin.glow, regionById)
                    )
            );
        }

        // A missing skinUnknown, or one without base or glow arrays, throws here and fails the
        // load; portionUnknown and abilityUnknown below are required the same way.
        AssetsJson.Skin skinUnknown = assetsJson.skinUnknown;
        wormSkinUnknown = new WormSkinData(
                colorById.get(skinUnknown.prime),
                map(skinUnknown.base, regionById),
                map(skinUnknown.glow, regionById)
        );

        teamSkinDict.clear();
        for (Map.Entry<Byte, AssetsJson.Team> entry : assetsJson.teamDict.entrySet()) {
            byte teamId = entry.getKey();
            AssetsJson.Team team = entry.getValue();

            // Team worm skins carry only a color and glow regions, with a null baseRegion; team
            // portions carry only a glow region.
            teamSkinDict.put(
                    teamId,
                    new TeamSkinData(
                            team.name,
                            new WormSkinData(
                                    colorById.get(team.skin.prime),
                                    null,
                                    map(team.skin.glow, regionById)
                            ),
                            new PortionSkinData(
                                    null,
                                    regionById.get(team.portion.glow)
                            )
                    )
            );
        }

        // The four wear dictionaries are built the same way, each entry taking only the base
        // regions of its Wear.
        eyesSkinDict.clear();
        for (Map.Entry<Short, AssetsJson.Wear> entry : assetsJson.eyesDict.entrySet()) {
            short wearId = entry.getKey();
            AssetsJson.Wear wear = entry.getValue();

            eyesSkinDict.put(
                    wearId,
                    new WearSkinData(
                            map(wear.base, regionById)
                    )
            );
        }

        mouthSkinDict.clear();
        for (Map.Entry<Short, AssetsJson.Wear> entry : assetsJson.mouthDict.entrySet()) {
            short wearId = entry.getKey();
            AssetsJson.Wear wear = entry.getValue();

            mouthSkinDict.put(
                    wearId,
                    new WearSkinData(
                            map(wear.base, regionById)
                    )
            );
        }

        glassesSkinDict.clear();
        for (Map.Entry<Short, AssetsJson.Wear> entry : assetsJson.glassesDict.entrySet()) {
            short wearId = entry.getKey();
            AssetsJson.Wear wear = entry.getValue();

            glassesSkinDict.put(
                    wearId,
                    new WearSkinData(
                            map(wear.base, regionById)
                    )
            );
        }

        hatSkinDict.clear();
        for (Map.Entry<Short, AssetsJson.Wear> entry : assetsJson.hatDict.entrySet()) {
            short wearId = entry.getKey();
            AssetsJson.Wear wear = entry.getValue();

            hatSkinDict.put(
                    wearId,
                    new WearSkinData(
                            map(wear.base, regionById)
                    )
            );
        }

        portionSkinDict.clear();
        for (Map.Entry<String, AssetsJson.Portion> entry : assetsJson.portionDict.entrySet()) {
            // Byte.parseByte throws for a non-numeric key or one outside -128..127, such as "200",
            // which fails the whole load; ability keys below follow the same rule.
            byte portionId = Byte.parseByte(entry.getKey());
            AssetsJson.Portion portion = entry.getValue();
            portionSkinDict.put(
                    portionId,
                    new PortionSkinData(
                            regionById.get(portion.base),
                            regionById.get(portion.glow)
                    )
            );
        }

        AssetsJson.Portion portionUnknown = assetsJson.portionUnknown;
        portionSkinUnknown = new PortionSkinData(
                regionById.get(portionUnknown.base),
                regionById.get(portionUnknown.glow)
        );

        abilitySkinDict.clear();
        for (Map.Entry<String, AssetsJson.Ability> entry : assetsJson.abilityDict.entrySet()) {
            byte abilityId = Byte.parseByte(entry.getKey());
            AssetsJson.Ability ability = entry.getValue();
            abilitySkinDict.put(
                    abilityId,
                    new AbilitySkinData(
                            regionById.get(ability.base)
                    )
            );
        }

        AssetsJson.Ability abilityUnknown = assetsJson.abilityUnknown;
        abilitySkinUnknown = new AbilitySkinData(
                regionById.get(abilityUnknown.base)
        );
    }

    /**
     * Returns an array of the same length, with null wherever an id is not in regionById; a null
     * input array throws NullPointerException.
     */
    private static Region[] map(String[] lst, Map<String, Region> regionById) {
        Region[] result = new Region[lst.length];
        for (int i = 0; i < lst.length; i++) {
            result[i] = regionById.get(lst[i]);
        }
        return result;
    }

    private static Region[] map(AssetsJson.MagicRegion[] lst, Map<String, Region> regionById) {
        Region[] result = new Region[lst.length];
        for (int i = 0; i < lst.length; i++) {
            result[i] = regionById.get(lst[i].region);
        }
        return result;
    }

    private static String urlToHashedFilename(String url) {
        // The extension is the text after the URL's last dot, so ".../b.png" gives the hash plus
        // ".png". Reuse and pruning depend on the same URL always giving the same name.
        String ext = url.substring(url.lastIndexOf(".") + 1);
        return Utils.hash(url) + "." + ext;
    }

    public void dispose() {
        for (Texture texture : textures.values()) {
            texture.dispose();
        }
        // shutdownNow tries to interrupt a running download task and drops any queued ones.
        executorService.shutdownNow();
    }

    public static class WormSkinData {
        public final Color primeColor;
        public final Region[] baseRegion;
        public final Region[] glowRegion;

        public WormSkinData(Color primeColor, Region[] baseRegion, Region[] glowRegion) {
            this.primeColor = primeColor;
            this.baseRegion = baseRegion;
            this.glowRegion = glowRegion;
        }
    }

    public static class TeamSkinData {
        public final Map<String, String> name;
        public final WormSkinData worm;
        public final PortionSkinData portion;

        public TeamSkinData(Map<String, String> name, WormSkinData worm, PortionSkinData portion) {
            this.name = name;
            this.worm = worm;
            this.portion = portion;
        }
    }

    public static class PortionSkinData {
        public final Region baseRegion;
        public final Region glowRegion;

        public PortionSkinData(Region baseRegion, Region glowRegion) {
            this.baseRegion = baseRegion;
            this.glowRegion = glowRegion;
        }
    }

    public static class AbilitySkinData {
        public final Region baseRegion;

        public AbilitySkinData(Region baseRegion) {
            this.baseRegion = baseRegion;
        }
    }

    /**
     * Holds one region per entry in the wear's base list, null where that region id was unknown.
     */
    public static class WearSkinData {
        public final Region[] baseRegion;

        public WearSkinData(Region[] baseRegion) {
            this.baseRegion = baseRegion;
        }
    }
}
