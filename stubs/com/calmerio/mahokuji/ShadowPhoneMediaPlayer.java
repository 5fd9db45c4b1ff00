package com.calmerio.mahokuji;

/*
 * Stand-in for a phone's audio player. Robolectric's MediaPlayer shadow only plays sources that
 * a test has described; this one describes each raw sound as it is created, with the length
 * that its WAV file gives, so that the player starts and completes as on a phone. An id that
 * names no raw sound gives null, as on a phone.
 */

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowPhoneMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	protected static MediaPlayer create(Context context, int resid) {
		int duration;
		try (InputStream raw = context.getResources().openRawResource(resid);
				AudioInputStream wav = AudioSystem.getAudioInputStream(new BufferedInputStream(raw))) {
			AudioFormat format = wav.getFormat();
			duration = (int) (wav.getFrameLength() * 1000 / format.getFrameRate());
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("raw sound " + resid + " is no WAV file", e);
		}
		addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resid),
				new MediaInfo(duration, 0));
		return ShadowMediaPlayer.create(context, resid);
	}
}
