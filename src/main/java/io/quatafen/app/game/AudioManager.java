/*
 * Plays sound effects and fades background music in and out, depending on the current AudioState
 * and two user toggles. An effect request is checked against the state's flag for its category,
 * then against the effects toggle, then against asset loading, and one recorded variant is picked
 * at random. ShuffleContainer cycles a shuffled track list with timed crossfades, while
 * MainThemeContainer loops a single track. Both change volume only through MusicWrapper, whose
 * fades run as repeating Scheduler tasks and share state with any fade started after them.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.audio.Sound;

import io.quatafen.app.utils.Scheduler;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AudioManager {

    /**
     * Each constant fixes four flags, in this order: game theme, main theme, UI effects and game
     * effects. GAME is the only state that allows game effects or the game theme, and ADS allows
     * nothing.
     */
    public enum AudioState {
        LOADING(/*gameThemeAllowed*/false,  /*mainThemeAllowed*/false,   /*uiSfxAllowed*/true,   /*gameSfxAllowed*/false),
        MAIN_MENU(/*gameThemeAllowed*/false, /*mainThemeAllowed*/true,  /*uiSfxAllowed*/true,  /*gameSfxAllowed*/false ),
        GAME(/*gameThemeAllowed*/true,   /*mainThemeAllowed*/false,      /*uiSfxAllowed*/false,  /*gameSfxAllowed*/true),
        CONGRATULATIONS(false, false, true, false),
        ADS(false, false, false, false);
        private final boolean gameThemeAllowed;
        private final boolean mainThemeAllowed;
        private final boolean uiSfxAllowed;
        private final boolean gameSfxAllowed;

        AudioState(boolean gameThemeAllowed, boolean mainThemeAllowed, boolean uiSfxAllowed, boolean gameSfxAllowed) {
            this.gameThemeAllowed = gameThemeAllowed;
            this.mainThemeAllowed = mainThemeAllowed;
            this.uiSfxAllowed = uiSfxAllowed;
            this.gameSfxAllowed = gameSfxAllowed;
        }
    }

    /**
     * Starts in LOADING with music and effects off until the setters below are called.
     */
    private AudioState audioState = AudioState.LOADING;
    private boolean bgMusicEnabled = false;
    private boolean sfxEnabled = false;

    private ShuffleContainer gameMusicContainer = null;
    private MainThemeContainer mainThemeContainer = null;

    public void onWormAppeared(float pan, short fastIdx) {
    }

    public void onWormDisappeared(short fastIdx) {
    }

    public void onWormMoved(float pan, short fastIdx, boolean ownPlayer) {
    }

    /**
     * Only stores the flag, with no reapply. playSFXByName reads it on every play, so the change
     * takes effect with the next effect.
     */
    public void setSFXEnabled(boolean sfxEnabled) {
        this.sfxEnabled = sfxEnabled;
    }

    public void setAudioState(AudioState audioState) {
        this.audioState = audioState;
        applyAudioState();
    }

    public void initialize() {
    }

    public void setBackgroundMusicEnabled(boolean bgMusicEnabled) {
        this.bgMusicEnabled = bgMusicEnabled;
        applyAudioState();
    }

    public void applyAudioState() {
    }

    /**
     * Returns null until assets are loaded, or when the name has no list or an empty one.
     * Math.random() lies in [0,1), so with three variants the index is always 0, 1 or 2.
     */
    private Sound getSFXByName(Map<String, List<Sound>> whichMap, String name) {
        if (!GameApp.getApp().assetsJsonManager.isLoaded()) {
            return null;
        }
        List<Sound> soundList = whichMap.get(name);
        if (soundList == null || soundList.isEmpty()) {
            return null;
        }
        return soundList.get((int) (Math.random() * soundList.size()));
    }

    private void playSFXByName(Map<String, List<Sound>> whichMap, String name, float volume) {
        // Zero or negative volume plays nothing, and volumes above 1 are clamped below, so 1.7
        // plays at 1.
        if (!sfxEnabled || volume <= 0)
            return;

        Sound sfx = getSFXByName(whichMap, name);
        if (sfx != null) {
            sfx.play(Math.min(1, volume));
        }
    }

    public void playGameSFXByName(String name, float volume) {
        // The state flag is checked before the effects toggle, so in MAIN_MENU game effects stay
        // silent even when effects are enabled.
        if (audioState.gameSfxAllowed) {
            playSFXByName(GameApp.getApp().resourceManager.gameSoundMap, name, volume);
        }
    }

    public void playUISFXByName(String name, float volume) {
        if (audioState.uiSfxAllowed) {
            playSFXByName(GameApp.getApp().resourceManager.uiSoundMap, name, volume);
        }
    }

    public void playGameMagnetField(float volume) {
    }

    public void playGameEatMagnetic(float volume) {
    }

    public void playGameEatVelocity(float volume) {
    }

    public void playGameEatFlexible(float volume) {
    }

    public void playGameEatZoom(float volume) {
    }

    public void playGameEatEnergy(float volume) {
    }

    public void playGameAlarm(float volume) {
    }

    public void playGameEatX10(float volume) {
    }

    public void playGameEatX2(float volume) {
    }

    public void playGameEatX5(float volume) {
    }

    public void playGameEatCoin(float volume) {
    }

    public void playGameEat(float volume) {
    }

    public void playGameHeadshot(float volume) {
    }

    public void playGameDeath(float volume) {
    }

    public void playUiCongrats() {
    }

    public void playUiSwipe() {
    }

    public void playUiClick() {
    }

    public void playUiError() {
    }

    public void playUiLevelUp() {
    }

    public void playUiCoinsReward() {
    }

    public void playGameEatTyped(float volume, boolean owner, byte typeId) {
    }


    /**
     * Plays its tracks one after another in shuffled order. Each track is scheduled to fade out
     * crossFadePeriodMs before its end, while the next one fades in.
     */
    private static class ShuffleContainer {
        private List<MusicWrapper> musicList = new LinkedList<>();
        private MusicWrapper current;
        private Scheduler.Task faderTask;
        private boolean isPlaying;
        private int crossFadePeriodMs;

        /**
         * Every track is wrapped at master volume 0.4 and the whole list is shuffled once. The
         * crossfade lasts 10 s.
         */
        public ShuffleContainer(List<ResourceManager.MusicDescriptor> mList) {
            for (ResourceManager.MusicDescriptor mDesc : mList) {
                musicList.add(new MusicWrapper(mDesc, 0.4f));
            }
            shufflePart(musicList, 0, musicList.size());
            current = null;
            faderTask = null;
            isPlaying = false;
            crossFadePeriodMs = 10_000;
        }

        public void toggle(boolean enable) {
            if (enable) {
                play();
            } else {
                pause();
            }
        }

        public void play() {
            if (isPlaying)
                return;

            isPlaying = true;
            innerStartCurrent(1500);
        }

        /**
         * Fades out over 800 ms in 50 ms steps, which is 16 steps of 1/16. Clearing isPlaying also
         * makes any pending fader task do nothing.
         */
        public void pause() {
            if (!isPlaying) {
                return;
            }

            isPlaying = false;
            if (current != null) {
                current.fadeOut(400 * 2, 50);
            }
        }

        private void innerStartCurrent(int fadeInPeriod) {
            if (!isPlaying)
                return;

            if (current == null) {
                current = getNextAndShuffle();
            }
            // If less than the crossfade period is left, the track is switched and rewound now,
            // since the delay below would otherwise be negative. For example, 175 s into a 180 s
            // track with a 10 s crossfade triggers the switch.
            if (current.musicDesc.music.getPosition() + crossFadePeriodMs / 1000f > current.musicDesc.durationSec) {
                current = getNextAndShuffle();
                current.musicDesc.music.setPosition(0);
            }
            // A track 180 s long at position 30 s gives (180 - 30) * 1000 - 10000 = 140000 ms
            // before the fade-out starts.
            long fadeOutDelayMs = (long) ((current.musicDesc.durationSec - current.musicDesc.music.getPosition()) * 1000 - crossFadePeriodMs);
            System.err.println("Current track '" + current + "', change in (ms) " + fadeOutDelayMs);

            current.localVolume = 0;
            current.fadeIn(fadeInPeriod, 100);

            // fade out start
            faderTask = Scheduler.post(new Scheduler.Task() {
                @Override
                public void run() {
                    // The this == faderTask check drops a task left over from an earlier start, so
                    // pausing and playing again cannot make two switches.
                    if (isPlaying && this == faderTask) {
                        // The outgoing track fades out over the same period that the next one
                        // fades in, so the two overlap.
                        current.fadeOut(crossFadePeriodMs, 100);

                        current = getNextAndShuffle();
                        current.musicDesc.music.setPosition(0);
                        innerStartCurrent(crossFadePeriodMs);
                    }
                }
            }, fadeOutDelayMs);
        }

        /**
         * Takes the head, shuffles the back part of the list, then moves the head to the tail.
         * With 6 tracks, indices 3 to 5 are shuffled, and the played track ends up in the back
         * half, so it cannot come next. An empty list throws on get(0).
         */
        private MusicWrapper getNextAndShuffle() {
            MusicWrapper item = musicList.get(0);
            int start = Math.max(1, musicList.size() / 2);
            shufflePart(musicList, start, musicList.size());
            musicList.add(musicList.remove(0));
            return item;
        }

        /**
         * Fisher-Yates shuffle limited to [start, endEx): each i picks j in [start, i], and calls
         * with fewer than two items change nothing.
         */
        private static void shufflePart(List<MusicWrapper> ls, int start, int endEx) {
            // shuffle from the end
            for (int i = endEx - 1; i > start; i--) {
                int j = (int) (Math.random() * (i - start + 1)) + start;
                MusicWrapper tmp = ls.get(i);
                ls.set(i, ls.get(j));
                ls.set(j, tmp);
            }
        }
    }

    /**
     * Loops one track at master volume 0.5, fading in and out over 1500 ms in 100 ms steps.
     */
    private static class MainThemeContainer {
        private MusicWrapper musicWrapper;
        private boolean isPlaying;

        public MainThemeContainer(ResourceManager.MusicDescriptor mDesc) {
            musicWrapper = new MusicWrapper(mDesc, 0.5f);
            musicWrapper.musicDesc.music.setLooping(true);
        }

        public void toggle(boolean enable) {
            if (enable) {
                play();
            } else {
                pause();
            }
        }

        public void play() {
            if (isPlaying)
                return;

            isPlaying = true;
            musicWrapper.localVolume = 0; //play on 0
            musicWrapper.fadeIn(1500, 100);
        }

        public void pause() {
            if (!isPlaying) {
                return;
            }

            isPlaying = false;
            musicWrapper.fadeOut(1500, 100);
        }
    }

    /**
     * Keeps a fade level localVolume in 0..1. The volume actually set on the track is localVolume
     * * masterVolume.
     */
    private static class MusicWrapper {
        private final ResourceManager.MusicDescriptor musicDesc;
        private final float masterVolume;

        private float localVolume;
        private Scheduler.Task animationTask;
        private boolean isAnimating;

        public MusicWrapper(ResourceManager.MusicDescriptor mDesc, float masterVolume) {
            this.musicDesc = mDesc;
            this.masterVolume = masterVolume;

            this.localVolume = 0;
            mDesc.music.setVolume(0);

            animationTask = null;
            isAnimating = false;
        }

        public void fadeIn(int totalDurationMs, int periodMs) {
            System.err.println("fade IN " + musicDesc);
            innerFade(true, totalDurationMs, periodMs);
        }

        public void fadeOut(int totalDurationMs, int periodMs) {
            System.err.println("fade OUT " + musicDesc);
            innerFade(false, totalDurationMs, periodMs);
        }

        private void innerFade(boolean fadeIn, int totalDurationMs, int periodMs) {
            // L O C K
            if (isAnimating)
                Scheduler.clear(animationTask);

            // Step size is the period divided by the total duration. With 1500 ms and 100 ms that
            // is 1/15, so a full fade takes 15 runs.
            final float volumeStep = 1.0f / ((float) totalDurationMs / periodMs);

            animationTask = Scheduler.post(new Scheduler.Task() {
                @Override
                public void run() {
                    // weak L O C K
                    if (isAnimating && this != animationTask)
                        Scheduler.clear(this);

                    // Each run moves localVolume one step, stops at the bound and clears itself. A
                    // fade-in holds at 1, while a fade-out pauses the track at 0.
                    if (fadeIn) {
                        localVolume = Math.min(1, localVolume + volumeStep);
                        musicDesc.music.setVolume(localVolume * masterVolume);
                        if (localVolume >= 1) {
                            // U N L O C K
                            isAnimating = false;
                            Scheduler.clear(this);
                        }
                    } else {
                        localVolume = Math.max(0, localVolume - volumeStep);
                        musicDesc.music.setVolume(localVolume * masterVolume);
                        if (localVolume <= 0) {
                            musicDesc.music.pause();
                            // U N L O C K
                            isAnimating = false;
                            Scheduler.clear(this);
                        }
                    }
                }
            }, 0, periodMs);
            // Set after posting, so the next innerFade call clears this task before starting its
            // own.
            isAnimating = true;

            // Called in both directions, so a fade-out keeps playing until its volume reaches 0.
            musicDesc.music.play();
        }
    }
}
