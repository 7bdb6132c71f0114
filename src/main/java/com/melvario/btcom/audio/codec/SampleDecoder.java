package com.melvario.btcom.audio.codec;

import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

/**
 * GSM 06.10 full-rate decoder: one 33-byte frame becomes 160 16-bit samples (20 ms at 8000 Hz).
 * The codec keeps state from frame to frame, so each audio stream needs its own instance.
 */
public class SampleDecoder {

    private final GSMDecoder decoder = new GSMDecoder();
    /**
     * 320 bytes hold 160 samples of 2 bytes each. The buffer is reused on every call, so only one
     * decode may run at a time.
     */
    private final byte[] pcm = new byte[320];

    /**
     * Decodes a 33-byte frame into 160 samples in the range -32768..32767. A frame that is not
     * a valid GSM frame decodes to silence.
     */
    public int[] decode(byte[] frame) {
        int[] samples = new int[160];
        try {
            // The true asks for big-endian output, which the loop below reads high byte first.
            decoder.decode(frame, 0, pcm, 0, true);
        } catch (InvalidGSMFrameException e) {
            // Still 160 samples, all zero, so callers always get the same length.
            return samples;
        }
        for (int i = 0; i < samples.length; i++) {
            // Bytes 0x12, 0x34 give 4660; bytes 0xFF, 0x38 give -200.
            samples[i] = (short) ((pcm[2 * i] << 8) | (pcm[2 * i + 1] & 0xff));
        }
        return samples;
    }
}
