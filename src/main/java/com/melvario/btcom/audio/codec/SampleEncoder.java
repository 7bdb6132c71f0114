package com.melvario.btcom.audio.codec;

import org.tritonus.lowlevel.gsm.Encoder;

/**
 * GSM 06.10 full-rate encoder: 160 16-bit samples (20 ms at 8000 Hz) become one 33-byte frame.
 * The codec keeps state from frame to frame, so each audio stream needs its own instance.
 */
public class SampleEncoder {

    private final Encoder encoder = new Encoder();

    /**
     * Encodes the 160 samples of in into the 33 bytes of out.
     */
    public void encode(short[] in, byte[] out) {
        // The codec keeps state, so frames of one stream must go in order.
        encoder.encode(in, out);
    }
}
