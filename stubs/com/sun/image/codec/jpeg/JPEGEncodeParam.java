/*
 * STAND-IN: a small replacement for the old com.sun.image.codec.jpeg API, which current JDKs no
 * longer ship. Only the members the program calls are here; the encoding is done by the JDK's
 * own javax.imageio JPEG writer.
 */
package com.sun.image.codec.jpeg;

/**
 * Encoding parameters: only the quality (0.0 to 1.0) is kept.
 */
public class JPEGEncodeParam {

    private float quality = 0.75f;

    /**
     * forceBaseline is ignored here. Sun's encoder used it to keep quantization tables baseline.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = Math.max(0f, Math.min(1f, quality));
    }

    public float getQuality() {
        return quality;
    }
}
