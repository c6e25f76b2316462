/*
 * Plays audio from a URI string on one MediaPlayer, created in the constructor and reused
 * afterwards. play resets the player, sets the source, prepares it and starts it. stop halts it,
 * and a completion listener can be attached to the same player. The volume value is only stored
 * and returned.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AudioUtil {


	Context context;
	private MediaPlayer mediaPlayer;
	private short volume;


	public AudioUtil(Context context){
		this.context = context;
		mediaPlayer = new MediaPlayer();
	}

	public void play(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		Log.i("AudioUtil", url);
		if(mediaPlayer==null){
			mediaPlayer = new MediaPlayer();
		}else{
			mediaPlayer.reset();
		}

		Uri uri = Uri.parse(url);
		mediaPlayer.setDataSource(context, uri);
		// prepare is synchronous, so the calling thread waits until the source is ready.
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	public void stop(){
		if(null!=mediaPlayer){
			mediaPlayer.stop();
		}
	}

	public void setCompletionListener(OnCompletionListener l){
		if(mediaPlayer==null){
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.setOnCompletionListener(l);
	}

	public short getVolume() {
		return volume;
	}

	public void setVolume(short volume) {
		this.volume = volume;
	}

}
