/*
 * Plays received call audio. Each pass reads one 33-byte encoded frame from the input stream and
 * decodes it to integer samples, which are scaled to floats. Four zero samples are inserted after
 * each one, the low-pass effect runs over the float buffer, and the result is converted back to
 * 16-bit shorts and written to a mono voice-call AudioTrack at 44100 Hz. The shared counter is
 * lowered once per frame played. Any exception, and the end of the loop, lead to the finally
 * block, which stops and releases the track and then resets the controller state.
 */
package com.melvario.btcom.phone.rxtx.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.melvario.btcom.audio.codec.SampleDecoder;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.PhoneThread;
import com.melvario.btcom.phone.audio.AudioSourceFactory;
import com.melvario.btcom.phone.audio.LowPassFilterFactory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioPlayThread extends PhoneThread
{
    private final DataInputStream input;
    private final AtomicInteger pendingCount;
    private final be.tarsos.dsp.filters.IIRFilter effectProcessor = LowPassFilterFactory.createLowPassFilter();

    private final SampleDecoder decoder = new SampleDecoder();

    public AudioPlayThread(PhoneController phoneController, InputStream inputStream, AtomicInteger count)
    {
        super(phoneController);
        this.input = new DataInputStream(inputStream);
        this.pendingCount = count;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("AudioPlayThread");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Declared outside the try so the finally block can stop and release a track even when an
        // exception is thrown after it was built.
        AudioTrack track = null;
        try {
            // Sample rate
            int frequency = 44100;
            // Audio encoding
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            // Calculate buffer size
            int mBufferSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_MONO, audioEncoding);
            // Output mono, 16 bit PCM audio
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    frequency,
                    AudioFormat.CHANNEL_OUT_MONO,
                    audioEncoding,
                    mBufferSize,
                    AudioTrack.MODE_STREAM);

            int state = track.getState();
            if (state == AudioTrack.STATE_UNINITIALIZED) {
            }

            byte[] encoded = new byte[33];
            // Each decoded sample takes five slots, so this holds up to 960 decoded samples per
            // frame; a larger frame throws ArrayIndexOutOfBoundsException and ends playback
            // through the catch block.
            float[] packet = new float[4800];
            short[] packetn = new short[packet.length];
            final be.tarsos.dsp.AudioEvent audioSource = AudioSourceFactory.createAudioSource();
            // The audio event wraps this same array, so the effect processor filters packet in
            // place and the conversion loop reads the filtered values.
            audioSource.setFloatBuffer(packet);
            track.play();
            while (!Thread.interrupted()) {
                input.readFully(encoded);
                int[] decoded = decoder.decode(encoded);
                int position = 0;
                // Each decoded sample is followed by four zero samples
                for (int i = 0; i < decoded.length; i++) {
                    // Example: a decoded value of 16384 becomes about 0.5 and is followed by four
                    // zeros; with 160 decoded samples, position ends at 800.
                    packet[position++] = decoded[i] / 32767f;
                    for (int j = 0; j < 4; j++) {
                        packet[position++] = 0;
                    }
                }
                this.effectProcessor.process(audioSource);
                // Only the first position samples are converted and written, so values beyond them
                // in the buffers are never played.
                for (int i = 0; i < position; i++) {
                    packetn[i] = (short) (packet[i] * 32767);
                }
                // An interrupt raised while this frame was read or filtered skips writing it, and
                // the loop condition then sees the flag and ends.
                if (!Thread.currentThread().isInterrupted()) {
                    track.write(packetn, 0, position);
                }
                pendingCount.getAndDecrement();
            }
        } catch (Exception ex) {
            this.logError("Exception", ex);
        } finally {
            // Stop and release each have their own try, so a failing stop does not prevent
            // release, and neither prevents the controller reset.
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception e) {
                }
                try {
                    track.release();
                } catch (Exception e) {
                }
            }
            this.controller.resetState();
        }
    }

}
