package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.BackupScreen;
import com.veltalio.forbiddennpc.client.screen.MissionsScreen;
import com.veltalio.forbiddennpc.client.screen.NpcScreen;
import com.veltalio.forbiddennpc.client.screen.StallTemplateScreen;
import com.veltalio.forbiddennpc.client.shop.BuyAnim;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.InfoPayload;
import com.veltalio.forbiddennpc.network.NpcDataPayload;
import com.veltalio.forbiddennpc.network.NpcEditPayload;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Editor state, refreshed whenever the server answers. */
public final class ClientNpcState {
    private ClientNpcState() {}

    public enum Mode { NORMAL, PATH, RECORD, MOVE, COPY, PICK }
    public static String pickTarget = ""; // PICK 模式下记录是给谁挑
    public static int pickTab;            // 选点结束后回到哪个标签页
    /** Points picked in PICK mode. */
    public static final java.util.List<net.minecraft.world.phys.Vec3> pickRoute = new java.util.ArrayList<>();
    /**
     * Change this through setMode rather than assigning it, so the previous mode's working state
     * is dropped.
     */
    public static Mode mode = Mode.NORMAL;
    public static int selectedId = -1;
    public static int dragIndex = -1;
    /**
     * Holds the last data the server sent for the selected NPC. Each update replaces it whole;
     * updates are never merged.
     */
    public static CompoundTag data = new CompoundTag();
    public static boolean ghost = true;

    /** Last open tab; the editor reopens on it. */
    public static int lastTab = -1;

    // route-editor working state
    public static int linkIndex = -1;                 // road point being linked (LINK tool)

    public enum Setting { SMOOTH, SPEED, WAIT, SNAP }
    public static Setting setting = Setting.SMOOTH;   // path setting the scroll wheel changes
    /** Path editing tools, each with its icon. */
    public enum Tool { ADD("+"), MOVE("✥"), WAIT("◷"), LOOK("↻"), LINK("◎"), EDIT("✎"), DELETE("✖");
        public final String icon; Tool(String i) { icon = i; }
    }
    public static Tool tool = Tool.ADD;

    /**
     * Holds the selected point indices. The TreeSet keeps them ascending and drops duplicates.
     */
    public static final Set<Integer> multi = new TreeSet<>();
    public static float newPointWait = 0f;
    /** Snapping for placed points. */
    public enum Snap { CENTER, HALF, FREE }
    public static Snap snap = Snap.CENTER;

    /**
     * path() returns this when nothing is selected. It is one shared instance, so anything written
     * to it is seen by every later caller.
     */
    private static final com.veltalio.forbiddennpc.path.NpcPath EMPTY = new com.veltalio.forbiddennpc.path.NpcPath();
    public static com.veltalio.forbiddennpc.path.NpcPath path() {
        // While an errand route is edited, work on its copy instead of the NPC's own path.
        if (ErrandEdit.active())
            return ErrandEdit.path();
        NpcEntity e = selected();
        return e != null ? e.getPath() : EMPTY;
    }
    /**
     * Falls back to 3 when the server data has no Speed entry.
     */
    public static float speed() { return data.contains("Speed") ? data.getFloat("Speed") : 3f; }

    /** 路径快照栈（40 步上限）。 */
    private static final java.util.Deque<CompoundTag> UNDO = new java.util.ArrayDeque<>();
    public static void pushUndo() {
        if (ErrandEdit.active()) {
            ErrandEdit.pushUndo();
            return;
        }
        NpcEntity npc = selected();
        if (npc == null) return;
        // The newest snapshot goes on the front and trimming drops from the back, so the oldest go
        // first and at most 40 remain.
        UNDO.push(npc.getPath().save());
        while (UNDO.size() > 40) UNDO.removeLast();
    }
    /** 回退一步。返回 true 表示确实回退了。 */
    public static boolean undo() {
        if (ErrandEdit.active())
            return ErrandEdit.undo();
        if (UNDO.isEmpty()) return false;
        // The snapshot is not applied locally; it goes to the server as a SetPath edit.
        CompoundTag tag = new CompoundTag();
        tag.put("SetPath", UNDO.pop());
        send(tag);
        return true;
    }

    /** Server pushed fresh NPC data — apply and open the editor if asked. */
    public static void onData(NpcDataPayload payload) {
        // A different NPC: drop per-NPC state so nothing from the previous one carries over.
        if (payload.entityId() != selectedId) {
            if (payload.open() == NpcDataPayload.OPEN_NPC) lastTab = -1; // a new NPC always starts on the first tab
            dragIndex = -1;
            // Snapshots taken on another NPC must not be replayed onto this one.
            UNDO.clear();
            // the preview belongs to the previously selected NPC
            GhostPreview.reset();
        }
        selectedId = payload.entityId();
        data = payload.data();
        Minecraft mc = Minecraft.getInstance();
        // open 1 opens the editor; any other value only refreshes an editor already on screen.
        if (payload.open() == NpcDataPayload.OPEN_NPC) {
            mc.setScreen(new NpcScreen(lastTab));
        } else if (mc.screen instanceof NpcScreen screen) {
            // refresh the open editor in place instead of reopening it
            screen.refresh();
        }
    }

    /**
     * 当前选中（selectedId）对应的实体；已消亡/卸载返回 null。
     */
    @Nullable
    public static NpcEntity selected() {
        // Null when no world is loaded, nothing is selected, or the id no longer names a living
        // NpcEntity.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || selectedId < 0) return null;
        return mc.level.getEntity(selectedId) instanceof NpcEntity n && n.isAlive() ? n : null;
    }

    /** Send an edit for the selected NPC. */
    public static void send(CompoundTag changes) { send(selectedId, changes); }

    /** Send an edit for a specific NPC. */
    public static void send(int entityId, CompoundTag changes) {
        // edits the errand route takes are applied to its working copy only
        if (ErrandEdit.active()
                && ErrandEdit.apply(changes)) return;
        // Oversized commands go out in pieces; everything else goes as a single payload.
        if (tooBig(changes)) {
            sendParts(entityId, changes); // 大命令 → 拆包发送
            return;
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new NpcEditPayload(entityId, changes));
    }

    /** 大命令拆包发送，每包都附带相同 ChunkId。 */
    private static void sendParts(int entityId, CompoundTag changes) {
        // The chunk size stays below the 30000-byte threshold that tooBig uses.
        final int MAX = com.veltalio.forbiddennpc.server.EditChunks.PART;
        byte[] bytes = com.veltalio.forbiddennpc.server.EditChunks.pack(changes);
        // Ceiling division: 50000 bytes gives (50000 + 23999) / 24000 = 3 parts of 24000, 24000
        // and 2000 bytes.
        int parts = Math.max(1, (bytes.length + MAX - 1) / MAX);
        // EditChunks drops more than 4 MiB joined, which is also at most 175 parts of 24000.
        if (bytes.length == 0 || bytes.length > 4 * 1024 * 1024) {
            // 为空或超过 4 MiB 时不发送，只提示玩家
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null) mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.forbiddennpc.too_big"), false);
            return;
        }
        // Each split command gets a fresh id starting at 1, so parts of different commands stay
        // apart; every part also carries its index and the total.
        int id = ++chunkId;
        for (int i = 0; i < parts; i++) {
            CompoundTag part = new CompoundTag();
            part.putInt("ChunkId", id);
            part.putInt("ChunkIndex", i);
            part.putInt("ChunkTotal", parts);
            part.putByteArray("Chunk", java.util.Arrays.copyOfRange(bytes, i * MAX, Math.min(bytes.length, (i + 1) * MAX)));
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new NpcEditPayload(entityId, part));
        }
    }

    /** 序列化后超过 30000 字节即需拆包。 */
    private static boolean tooBig(CompoundTag tag) {
        // Measures size by serialising into a throwaway buffer; the finally releases it even if
        // writeNbt throws.
        net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        try { buf.writeNbt(tag); return buf.readableBytes() > 30000; }
        finally { buf.release(); }
    }

    private static int chunkId;

    public static CompoundTag scriptDebug = new CompoundTag();
    public static long scriptDebugAt;

    /**
     * Dispatches on the payload kind. Each known kind returns after it is handled; unknown kinds
     * are ignored.
     */
    public static void onInfo(InfoPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if ("list".equals(payload.kind())) {
            // show the NPC list the server sent, over whatever screen we're on
            mc.setScreen(new com.veltalio.forbiddennpc.client.screen.NpcListScreen(payload.data()));
            return;
        }
        if ("stall_buy".equals(payload.kind())) {
            BuyAnim.other(payload.data()); // another player bought something — mirror the animation
            return;
        }
        if ("stall_react".equals(payload.kind())) {
            // Server picked a gesture for an NPC — play it on that NPC's body.
            net.minecraft.world.entity.Entity e = mc.level == null ? null
                    : mc.level.getEntity(payload.data().getInt("Npc"));
            if (e instanceof NpcEntity n) n.talkGesture(payload.data().getString("G"));
            return;
        }
        if ("stall_export".equals(payload.kind())) {
            StallTemplateScreen.onExport(payload.data());
            return;
        }
        // The text after "orders:" (7 characters) must be an integer, or parseInt throws
        // NumberFormatException.
        if (payload.kind().startsWith("orders:")) {
            OrdersHud.set(Integer.parseInt(payload.kind().substring(7)), payload.data());
            return;
        }
        // The text after "missions:" (9 characters) must be an integer as well.
        if (payload.kind().startsWith("missions:")) {
            MissionsScreen.open(Integer.parseInt(payload.kind().substring(9)), payload.data());
            return;
        }
        if ("backups".equals(payload.kind())) {
            BackupScreen.open(payload.data());
            return;
        }
        if ("code".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.screen.CodeScreen.receive(payload.data());
            return;
        }
        if ("history".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.screen.HistoryScreen.open(payload.data());
            return;
        }
        if ("test_mode".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.TestMode.on = payload.data().getBoolean("On");
            return;
        }
        if ("town_scan".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.screen.TownScreen.onScan(payload.data());
            return;
        }
        if ("scene_list".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.screen.SceneScreen.onList(payload.data());
            return;
        }
        if ("scene_edit".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.screen.SceneScreen.onLoad(payload.data());
            return;
        }
        if ("scene_play".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.ScenePlayer.play(payload.data());
            return;
        }
        if ("script_debug".equals(payload.kind())) {
            // The data is stamped with the local receive time in milliseconds.
            scriptDebug = payload.data();
            scriptDebugAt = System.currentTimeMillis();
            return;
        }
        if ("code_done".equals(payload.kind())) {
            // Msg is used as a translation key; text that is not a key is shown as is.
            com.veltalio.forbiddennpc.client.screen.CodeScreen.done(payload.data());
            // without the code screen open, report the result in the action bar
            if (mc.player != null && !(mc.screen instanceof com.veltalio.forbiddennpc.client.screen.CodeScreen))
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        payload.data().getString("Msg")), true);
            return;
        }
        if ("quests".equals(payload.kind())) {
            QuestHud.set(payload.data());
            com.veltalio.forbiddennpc.client.ClientQuests.set(payload.data());
            return;
        }
        if ("quest_book".equals(payload.kind())) {
            com.veltalio.forbiddennpc.client.ClientQuests.book(payload.data());
            if (mc.screen instanceof NpcScreen ns) ns.refreshQuests();
            return;
        }
        if ("preset".equals(payload.kind())) {
            // The preset file is written on this client. The result goes to the action bar and an
            // open editor is reopened.
            boolean ok = NpcPresets.save(payload.data().getString("File"),
                    payload.data().getCompound("Preset"));
            if (mc.player != null) mc.player.displayClientMessage(Component.translatable(
                    ok ? "msg.forbiddennpc.preset_saved" : "msg.forbiddennpc.preset_failed",
                    payload.data().getString("File")), true);
            if (mc.screen instanceof NpcScreen ns) ns.reopen();
        }
    }

    public static void requestList() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("ListNpcs", true);
        send(-1, tag); // -1 = no NPC needed; server sends the list back
    }

    /** 切换模式必须经过这里，才能连带丢掉上一模式的拖拽/选点/预览等工作态。 */
    public static void setMode(Mode m) {
        // The mode is set first. The working state below is cleared on every call, even when the
        // mode is unchanged.
        mode = m;
        // leaving path mode drops the errand working copy
        if (m != Mode.PATH) ErrandEdit.cancel();
        dragIndex = -1; linkIndex = -1; multi.clear();
        pickRoute.clear();
        PathRecorder.clear(); GhostPreview.reset();
    }
    /**
     * Goes through setMode so that deselecting also clears the working state.
     */
    public static void clear() { selectedId = -1; data = new CompoundTag(); setMode(Mode.NORMAL); }
}
