/*
 * STAND-IN: a small replacement for the old com.sun.image.codec.jpeg API, which current JDKs no
 * longer ship. Only the members the program calls are here; the encoding is done by the JDK's
 * own javax.imageio JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec {

    private JPEGCodec() {
    }

    /**
     * The image is ignored here. Sun's version built the parameters from the image's color model.
     */
    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
        return new JPEGEncodeParam();
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out, JPEGEncodeParam param) {
        return new JPEGImageEncoder(out, param);
    }
}
