package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.ModFolders;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.client.anim.BbAnimation;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

/**
 * Blockbench {@code .bbmodel} NPC models ("bb:name.bbmodel"), read from the models folder or the
 * server's synced copy. Cubes hang on the outliner groups; groups named like the humanoid bones
 * follow the head's look and the NPC's animation the way NpcModel's bones do. Embedded textures
 * become dynamic textures on first use and are released by reload().
 */
public final class BbModel {

    private static final Logger LOG = LogUtils.getLogger();

    /** Models by file name; a null value remembers a file that is missing or broken until reload(). */
    private static final Map<String, BbModel> CACHE = new HashMap<>();
    private static final Set<ResourceLocation> DYNAMIC = new HashSet<>();

    /** Face names, in the order of CORNERS and NORMALS. */
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};
    /** Per face the corners top-left, bottom-left, bottom-right, top-right as seen from outside,
     *  each as three indices into a cube's {x0, y0, z0, x1, y1, z1}. */
    private static final int[][] CORNERS = {
            {3, 4, 2, 3, 1, 2, 0, 1, 2, 0, 4, 2}, {0, 4, 5, 0, 1, 5, 3, 1, 5, 3, 4, 5},
            {3, 4, 5, 3, 1, 5, 3, 1, 2, 3, 4, 2}, {0, 4, 2, 0, 1, 2, 0, 1, 5, 0, 4, 5},
            {0, 4, 2, 0, 4, 5, 3, 4, 5, 3, 4, 2}, {0, 1, 5, 0, 1, 2, 3, 1, 2, 3, 1, 5}};
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    /** A cube in model pixels (Y up, front toward -Z); faces[i] = {u1, v1, u2, v2, texture}, null = not drawn. */
    private record Cube(float[] box, float[] origin, float[] rot, float[][] faces) {}

    /** An outliner group: pivot, rotation in degrees, the bone it stands for (or null), and its content. */
    private static final class Group {
        @Nullable String bone;
        float[] origin = new float[3], rot = new float[3];
        final List<Cube> cubes = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();
    }

    private final String name;
    private final Group root = new Group();
    private final float texW, texH;
    /** Embedded PNGs per texture index (null when the texture is not embedded). */
    private final List<byte[]> images = new ArrayList<>();
    @Nullable private List<ResourceLocation> textures;

    private BbModel(String name, JsonObject json) {
        this.name = name;
        JsonObject res = json.has("resolution") ? json.getAsJsonObject("resolution") : new JsonObject();
        texW = res.has("width") ? res.get("width").getAsFloat() : 16f;
        texH = res.has("height") ? res.get("height").getAsFloat() : 16f;
        Map<String, Cube> cubes = new LinkedHashMap<>();
        for (JsonElement el : arr(json, "elements")) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("visibility") && !o.get("visibility").getAsBoolean()) continue;
            float[] from = vec(o, "from"), to = vec(o, "to");
            float inf = o.has("inflate") ? o.get("inflate").getAsFloat() : 0f;
            JsonObject faces = o.has("faces") ? o.getAsJsonObject("faces") : new JsonObject();
            float[][] uvs = new float[6][];
            for (int f = 0; f < 6; f++) {
                JsonObject face = faces.has(FACES[f]) ? faces.getAsJsonObject(FACES[f]) : null;
                // A face without a texture is not drawn.
                if (face == null || !face.has("texture") || face.get("texture").isJsonNull()) continue;
                JsonArray uv = face.getAsJsonArray("uv");
                uvs[f] = new float[] {uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(),
                        uv.get(3).getAsFloat(), face.get("texture").getAsInt()};
            }
            String id = o.has("uuid") ? o.get("uuid").getAsString() : "#" + cubes.size();
            cubes.put(id, new Cube(new float[] {from[0] - inf, from[1] - inf, from[2] - inf, to[0] + inf, to[1] + inf, to[2] + inf},
                    vec(o, "origin"), vec(o, "rotation"), uvs));
        }
        // Newer files keep the groups' data in "groups" and only uuids and children in the outliner.
        Map<String, JsonObject> groups = new HashMap<>();
        for (JsonElement el : arr(json, "groups"))
            if (el.isJsonObject() && el.getAsJsonObject().has("uuid"))
                groups.put(el.getAsJsonObject().get("uuid").getAsString(), el.getAsJsonObject());
        fill(root, arr(json, "outliner"), cubes, groups);
        root.cubes.addAll(cubes.values()); // elements the outliner does not place
        for (JsonElement el : arr(json, "textures")) {
            String src = el.getAsJsonObject().has("source") ? el.getAsJsonObject().get("source").getAsString() : "";
            images.add(src.startsWith("data:") ? Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1)) : null);
        }
    }

    private static void fill(Group into, JsonArray children, Map<String, Cube> cubes, Map<String, JsonObject> groups) {
        for (JsonElement child : children) {
            if (child.isJsonPrimitive()) {
                Cube cube = cubes.remove(child.getAsString());
                if (cube != null) into.cubes.add(cube);
                continue;
            }
            JsonObject o = child.getAsJsonObject();
            JsonObject data = o.has("uuid") ? groups.getOrDefault(o.get("uuid").getAsString(), o) : o;
            Group g = new Group();
            g.bone = data.has("name") ? BbAnimation.normalize(data.get("name").getAsString()) : null;
            g.origin = vec(data, "origin");
            g.rot = vec(data, "rotation");
            fill(g, arr(o, "children"), cubes, groups);
            into.groups.add(g);
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** Three numbers under key; zeros when absent or not an array. */
    private static float[] vec(JsonObject o, String key) {
        float[] v = new float[3];
        JsonArray a = arr(o, key);
        for (int i = 0; i < Math.min(3, a.size()); i++) v[i] = a.get(i).getAsFloat();
        return v;
    }

    public static Path folder() {
        return ModFolders.get("models");
    }

    /** The model of a file in the models folder (name as "x.bbmodel"); null when missing or unreadable. */
    @Nullable
    public static BbModel get(String fileName) {
        if (CACHE.containsKey(fileName)) return CACHE.get(fileName);
        String file = fileName.toLowerCase(Locale.ROOT).endsWith(".bbmodel") ? fileName : fileName + ".bbmodel";
        Path path = FileSyncClient.file("models", folder(), file);
        BbModel model = null;
        if (path != null && Files.isRegularFile(path)) {
            try {
                model = new BbModel(file, JsonParser.parseString(Files.readString(path)).getAsJsonObject());
            } catch (Exception e) {
                LOG.warn("Could not read model {}", file, e);
            }
        }
        CACHE.put(fileName, model);
        return model;
    }

    /** .bbmodel file names available, local and synced. */
    public static List<String> list() {
        List<String> names = new ArrayList<>(FileSyncClient.names("models"));
        Path dir = folder();
        if (Files.isDirectory(dir)) {
            try (var stream = Files.list(dir)) {
                stream.map(p -> p.getFileName().toString())
                        .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".bbmodel"))
                        .filter(n -> !names.contains(n))
                        .forEach(names::add);
            } catch (IOException e) {
                LOG.warn("Could not list models", e);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Drops the parsed models and their textures, so changed files are read again. */
    public static void reload() {
        for (ResourceLocation loc : DYNAMIC) Minecraft.getInstance().getTextureManager().release(loc);
        DYNAMIC.clear();
        CACHE.clear();
    }

    private List<ResourceLocation> upload() {
        List<ResourceLocation> out = new ArrayList<>();
        String base = "bbmodel/" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + "/";
        for (int i = 0; i < images.size(); i++) {
            ResourceLocation loc = MissingTextureAtlasSprite.getLocation();
            try {
                if (images.get(i) != null) {
                    loc = ResourceLocation.fromNamespaceAndPath("forbiddennpc", base + i);
                    Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(NativeImage.read(images.get(i))));
                    DYNAMIC.add(loc);
                }
            } catch (Exception e) {
                LOG.warn("Could not load texture {} of model {}", i, name, e);
                loc = MissingTextureAtlasSprite.getLocation();
            }
            out.add(loc);
        }
        if (out.isEmpty()) out.add(MissingTextureAtlasSprite.getLocation());
        return out;
    }

    /** Draws the model at the entity's feet, turned to bodyYaw and sized by the NPC's look. */
    public void render(NpcEntity npc, float bodyYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay, int tint) {
        if (textures == null) textures = upload();
        Map<String, float[]> drive = drive(npc, bodyYaw, partialTick);
        NpcLook look = npc.getLook();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        pose.scale(look.width / 16f, look.height / 16f, look.width / 16f);
        // One pass per texture; faces pointing past the last texture use the last one.
        for (int t = 0; t < textures.size(); t++)
            draw(root, t, drive, pose, buffers.getBuffer(RenderType.entityTranslucent(textures.get(t))), light, overlay, tint);
        pose.popPose();
    }

    /**
     * Per bone {rx, ry, rz, px, py, pz} added to the group's own pose: the head's look and the
     * playing animation. NpcModel adds keyframes in the vanilla model space, whose X and Y axes
     * are flipped against Blockbench's, hence the signs.
     */
    private static Map<String, float[]> drive(NpcEntity npc, float bodyYaw, float pt) {
        Map<String, float[]> out = new HashMap<>();
        float[] head = new float[6];
        head[0] = -Mth.lerp(pt, npc.xRotO, npc.getXRot());
        head[1] = -Mth.wrapDegrees(Mth.rotLerp(pt, npc.yHeadRotO, npc.yHeadRot) - bodyYaw);
        out.put("head", head);
        BbAnimation anim = AnimationLibrary.get(npc.getAnimation());
        if (anim == null) return out;
        float[] time = new float[1], tmp = new float[3];
        float w = AnimationLibrary.weight(anim, AnimationLibrary.mode(npc.getAnimation()),
                (npc.level().getGameTime() - npc.getAnimationStart() + pt) / 20f, true, time, 0.35f);
        for (String bone : anim.bones.keySet()) {
            float[] d = out.computeIfAbsent(bone, k -> new float[6]);
            if (anim.sampleRotation(bone, time[0], tmp)) {
                d[0] -= tmp[0] * w;
                d[1] -= tmp[1] * w;
                d[2] += tmp[2] * w;
            }
            if (anim.samplePosition(bone, time[0], tmp)) {
                d[3] -= tmp[0] * w;
                d[4] += tmp[1] * w;
                d[5] += tmp[2] * w;
            }
        }
        return out;
    }

    private void draw(Group g, int tex, Map<String, float[]> drive, PoseStack pose, VertexConsumer vc,
                      int light, int overlay, int tint) {
        pose.pushPose();
        float[] d = g.bone == null ? null : drive.get(g.bone);
        if (d != null) pose.translate(d[3], d[4], d[5]);
        turn(pose, g.origin, g.rot, d);
        int last = textures.size() - 1;
        for (Cube c : g.cubes) {
            pose.pushPose();
            turn(pose, c.origin, c.rot, null);
            PoseStack.Pose p = pose.last();
            for (int f = 0; f < 6; f++) {
                float[] face = c.faces[f];
                if (face == null || Math.min((int) face[4], last) != tex) continue;
                int[] k = CORNERS[f];
                float[] n = NORMALS[f];
                for (int v = 0; v < 4; v++) {
                    // Corner order top-left, bottom-left, bottom-right, top-right.
                    float u = v < 2 ? face[0] : face[2], w = v == 0 || v == 3 ? face[1] : face[3];
                    vc.addVertex(p, c.box[k[v * 3]], c.box[k[v * 3 + 1]], c.box[k[v * 3 + 2]]).setColor(tint)
                            .setUv(u / texW, w / texH).setOverlay(overlay).setLight(light).setNormal(p, n[0], n[1], n[2]);
                }
            }
            pose.popPose();
        }
        for (Group child : g.groups) draw(child, tex, drive, pose, vc, light, overlay, tint);
        pose.popPose();
    }

    /** Turns the pose about the pivot by rot (plus extra), in Blockbench's Z, Y, X order. */
    private static void turn(PoseStack pose, float[] origin, float[] rot, @Nullable float[] extra) {
        float rx = rot[0] + (extra == null ? 0 : extra[0]);
        float ry = rot[1] + (extra == null ? 0 : extra[1]);
        float rz = rot[2] + (extra == null ? 0 : extra[2]);
        if (rx == 0 && ry == 0 && rz == 0) return;
        pose.translate(origin[0], origin[1], origin[2]);
        pose.mulPose(Axis.ZP.rotationDegrees(rz));
        pose.mulPose(Axis.YP.rotationDegrees(ry));
        pose.mulPose(Axis.XP.rotationDegrees(rx));
        pose.translate(-origin[0], -origin[1], -origin[2]);
    }
}
