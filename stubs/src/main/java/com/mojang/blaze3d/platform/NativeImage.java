// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/** Pixels in memory, ABGR like the real image; PNG files are read through ImageIO. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) {
                int argb = img.getRGB(x, y);
                // ARGB -> ABGR
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
            }
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public void copyFrom(NativeImage other) {
        for (int y = 0; y < Math.min(height, other.height); y++)
            for (int x = 0; x < Math.min(width, other.width); x++)
                pixels[y * width + x] = other.pixels[y * other.width + x];
    }

    /** No GL texture to read back: the pixels stay as they are. */
    public void downloadTexture(int level, boolean opaque) {
    }

    @Override
    public void close() {
    }
}
