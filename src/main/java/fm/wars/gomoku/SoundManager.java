/*
 * A singleton holding one SoundPool: resume creates the pool and loads both sounds, pause releases
 * it, and the play methods do nothing while it is released.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import fm.wars.reversi.R;

/**
 * The study screens' sounds: a stone being placed and the clock ticks. The sounds are loaded in
 * resume and released in pause, following the screen's lifecycle.
 */
public class SoundManager {
	private static final SoundManager instance = new SoundManager();

	private SoundPool soundPool;
	private int stoneSound;
	private int tickSound;

	static SoundManager getInstance() {
		return instance;
	}

	void resume(Context context) {
		// Returns early, so repeated resumes do not load the sounds twice.
		if (soundPool != null) return;
		// At most two sounds at once, on the music stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		stoneSound = soundPool.load(context, R.raw.koma6, 1);
		tickSound = soundPool.load(context, R.raw.notice, 1);
	}

	void pause() {
		if (soundPool == null) return;
		soundPool.release();
		soundPool = null;
	}

	void playStoneSound() {
		play(stoneSound, 1f);
	}

	void playTick() {
		play(tickSound, 1f);
	}

	/** The tick at double speed, for the last seconds. */
	void playUrgentTick() {
		play(tickSound, 2f);
	}

	private void play(int sound, float rate) {
		// Full volume on both channels, priority 1 and no loop; a rate of 1 is normal speed and 2
		// double.
		if (soundPool != null) soundPool.play(sound, 1f, 1f, 1, 0, rate);
	}
}
