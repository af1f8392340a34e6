// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Draws nothing: there is no GL context. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
