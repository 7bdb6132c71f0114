package com.melvario.btcom.phone.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

import java.io.IOException;

/**
 * Continuous Ringing
 *
 */
public final class RingtonePlayer extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {
	
	private final Context context;
    // Use a volatile variable to communicate from another thread.
    private volatile boolean playing = true;
    
    private Looper looper;
    private MediaPlayer player;
    
    public RingtonePlayer(final Context context) {
        setName("PuruPuruPlayThread");
        this.context = context;
    }
    
    // Called from another thread. This method is supposed to stop this thread.
    public void cancel() {
    	// Cleared first, so a cancel that comes before the looper exists still stops run() from
    	// entering loop().
    	playing = false;
    	if(PhoneController.DEBUG) Log.d("audio","PuruPuruPlayThread:cancel()");
        final Looper l;
        synchronized (this) {
            // Read under the lock because run() sets looper from the player thread.
            l = looper;
        }
        if (l != null) {
        	// Looper.quit() is thread safe. It's OK to call it without locking.
        	 l.quit();
        }
    }

    @Override
	public void onMarkerReached(AudioTrack track) {
		if (PhoneController.DEBUG)
			Log.d("audio", "onMarkerReached(...)");
	}
	@Override
	public void onPeriodicNotification(AudioTrack track) {
		if (PhoneController.DEBUG)
			Log.d("audio", "onPeriodicNotification(...)");
	}
    @Override 
    public void run() {
        if(PhoneController.DEBUG) Log.d("audio","PuruPuruPlayThread:starting...");
        
        // Playback starts before the looper exists; if the asset fails to load, the error is only
        // printed and the thread still waits for cancel().
        player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = context.getAssets().openFd("ring.mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Plays on the voice-call stream and loops until cancel() quits the looper.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Looper.prepare();
        // Save this Looper in order to quit it from another thread.
        synchronized (this) {
        	looper = Looper.myLooper();
        }  
                
        if(PhoneController.DEBUG) Log.d("audio","PuruPuruPlayThread:Looper.loop()");
        
        // Skips the loop when cancel() ran before the looper was saved; otherwise this blocks
        // until quit() is called.
        if (playing) Looper.loop();
        
        player.stop();
        player.release();
        
        // Notify the canceller.
        synchronized (this) {
        	// Wakes any thread waiting on this object, after the player has been released.
        	notify();
        }
    }
}
