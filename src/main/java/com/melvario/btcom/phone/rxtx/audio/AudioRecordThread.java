/*
 * Captures microphone audio and sends it as encoded frames. Each pass fills a 4000-sample buffer
 * of 16-bit mono PCM at 44100 Hz, scales it to floats and runs the low-pass effect. It then keeps
 * every fifth sample to get 800, encodes those as five 160-sample frames of 33 bytes each, and
 * writes the resulting 165-byte block to the output stream, flushing it at once. The shared
 * counter is raised once per block written. Exceptions, including the one thrown for an interrupt
 * inside the read loop, end capture; the finally block stops and releases the recorder and resets
 * the controller state.
 */
package com.melvario.btcom.phone.rxtx.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.melvario.btcom.audio.codec.SampleEncoder;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.PhoneThread;
import com.melvario.btcom.phone.audio.AudioSourceFactory;
import com.melvario.btcom.phone.audio.LowPassFilterFactory;
import com.melvario.btcom.util.Stopwatch;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecordThread extends PhoneThread
{
    private final OutputStream output;
    private final AtomicInteger pendingCount;
    private final be.tarsos.dsp.filters.IIRFilter effectProcessor = LowPassFilterFactory.createLowPassFilter();
    private SampleEncoder encoder = new SampleEncoder();

    public AudioRecordThread(PhoneController phoneController, OutputStream outputStream, AtomicInteger count)
    {
        super(phoneController);
        this.output = outputStream;
        this.pendingCount = count;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("AudioRecordThread");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        AudioRecord audio = null;
        try {
            int frequency = 44100;
            int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

            // Find out the minimum buffer size for recording
            int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

            // Initialize the AudioRecord object
            audio = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, frequency, channelConfiguration, audioEncoding, bufferSize);

            // At 44100 Hz a 4000-sample block spans about 90.7 ms of audio.
            short[] buffer = new short[4000];
            float[] floatBuffer = new float[4000];
            short[] encodedSource = new short[800];
            ShortBuffer packetn = ShortBuffer.wrap(encodedSource);

            // 165 bytes hold five 33-byte frames, matching the 800 kept samples split into five
            // groups of 160.
            final byte[] encoded = new byte[165];
            final ByteBuffer fdata = ByteBuffer.wrap(encoded);
            byte[] framedata = new byte[33];

            short fullMonoData[] = new short[160];
            final be.tarsos.dsp.AudioEvent audioSource = AudioSourceFactory.createAudioSource();
            // The effect source works on floatBuffer in place.
            audioSource.setFloatBuffer(floatBuffer);
            audio.startRecording();
            Stopwatch sw = new Stopwatch();
            while (!Thread.currentThread().isInterrupted()) {
                sw.start();
                int position = 0;
                // Fills the buffer completely before any processing; a read of zero retries, and
                // an error code or an interrupt leaves through the catch block.
                do {
                    // The loop leaves only when position equals the buffer length, so every block
                    // passed on is complete.
                    if (position == buffer.length) {
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    int read = audio.read(buffer, position, buffer.length - position);
                    if (read > 0) {
                        position += read;
                    } else if (read < 0) {
                        throw new IllegalStateException("AudioRecord.read failed: " + read);
                    }
                } while (true);
                for (int i = 0; i < buffer.length; i++) {
                    // Dividing by 32768 maps the short range -32768..32767 onto -1.0 up to just
                    // below 1.0.
                    floatBuffer[i] = (buffer[i]) / 32768f;
                }
                this.effectProcessor.process(audioSource);
                // Keep every fifth sample
                int kept = 0;
                // The loop runs only after position reaches 4000, so kept always ends at 800.
                for (int i = 0; i < position; i += 5) {
                    // Example: sample indices 0, 5, 10 … 3995 are kept, and 44100 / 5 gives 8820
                    // samples per second for the encoder; the filter has already run on all 4000
                    // values.
                    encodedSource[kept++] = (short) (floatBuffer[i] * 32767);
                }
                ((Buffer) fdata).position(0);
                ((Buffer) packetn).position(0);
                // Encode five 160-sample frames into 33-byte frames
                for (int k = 0; k < 5; k++) {
                    // Each get copies the next 160 shorts and advances packetn, so five calls take
                    // all 800.
                    packetn.get(fullMonoData);
                    encoder.encode(fullMonoData, framedata);
                    fdata.put(framedata);
                }
                this.output.write(encoded);
                // Flushing pushes each block through to the reader at once instead of leaving it
                // buffered.
                this.output.flush();
                pendingCount.getAndIncrement();
                sw.stop();
                if (sw.isTotalDivisibleBy(10)) {
                    logMessage("Average time [%.3f]", sw.getAverage());
                }
            }
        } catch (Exception ex) {
            this.logError("Exception", ex);
        } finally {
            // As in playback, stop and release each have their own try, so neither failure skips
            // the controller reset.
            if (audio != null) {
                try {
                    audio.stop();
                } catch (Exception e) {
                }
                try {
                    audio.release();
                } catch (Exception e) {
                    
                }
            }
            this.controller.resetState();
        }
    }
}
