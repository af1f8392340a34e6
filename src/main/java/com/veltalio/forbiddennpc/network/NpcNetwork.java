/*
 * Registers the mod's network payloads and handles every server-bound edit, tool, dialog and
 * customer action, and also sends NPC data, dialogs, speech bubbles, shop data and info packets
 * back to clients. Client-bound handlers only queue a call into client classes on the main thread.
 * Server-bound handlers also queue their work, then resolve the sending ServerPlayer and the
 * target NpcEntity and check distance and permission. Edit payloads go from onEdit, which joins
 * chunked data, into apply. apply checks creative mode, edit permission and the edit lock, takes
 * backups and an undo snapshot, applies each recognised key in a fixed order, and finally resends
 * the NPC data. The static CLIPBOARD map keeps copied parts per player UUID between requests, and
 * isAdmin, canEdit and canScript decide what a player may change.
 */
package com.veltalio.forbiddennpc.network;

import com.veltalio.forbiddennpc.FnpcConfig;
import com.veltalio.forbiddennpc.client.ClientDialogs;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.FileSyncClient;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import com.veltalio.forbiddennpc.item.NpcSelection;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.registry.ModEntities;
import com.veltalio.forbiddennpc.sync.FileSync;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 모든 페이로드의 등록·수신을 한 곳에서 관리한다.
 *
 * <p>에디터 편집은 창조 모드에서만 받고, NPC별 편집 권한과 잠금을 확인한 뒤 적용한다.</p>
 */
public final class NpcNetwork {
    /** 편집 페이로드를 받아들이는 최대 거리 — 멀리서 보내는 조작은 무시한다. */
    private static final double MAX_DIST_SQ = 96.0 * 96.0;

    /** 플레이어별 부분 복사 클립보드 — UUID → {kind → NBT}. 서버에만 둔다. */
    private static final java.util.Map<UUID, java.util.Map<String, CompoundTag>> CLIPBOARD
            = new java.util.HashMap<>();

    /** 최상위 키가 이 집합뿐이면 관리 조작이라 스냅샷을 만들지 않는다. */
    private static final java.util.Set<String> NO_SNAPSHOT = java.util.Set.of(
            "Select", "Open", "ListNpcs", "TeleportTo", "ExportPreset", "CodeExport",
            "TestDialog", "CopyPart", "Undo", "Anim", "StopAnim",
            "ListBackups", "SchedTest", "Debug", "RunScript", "StopScripts",
            "Redo", "History", "UndoTo", "WriteFiles");
    /** 덮어쓰면 이전 내용이 사라지므로 백업을 남기는 조작. */
    private static final java.util.Set<String> BIG = java.util.Set.of(
            "Dialog", "Schedule", "Quests", "SetPath", "SetPoints", "ClearPath",
            "ImportPreset", "CodeImport", "PastePart", "ShopDesign", "MissionDesign",
            "StallDesign", "CartDesign", "Remove", "ClearClip", "Clip", "ReversePath",
            "RestoreBackup", "Scripts");

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private NpcNetwork() {}

    /** 페이로드 등록 — 서버행·클라이언트행 핸들러를 묶는다. */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below goes through this one registrar, so they all share the same version
        // string.
        PayloadRegistrar p = event.registrar("5");

        // Edit requests are not applied here: onEdit joins chunked data first and then hands the
        // whole compound to apply.
        p.playToServer(NpcEditPayload.TYPE, NpcEditPayload.CODEC,
                (msg, ctx) -> onEdit(msg, ctx));
        p.playToServer(DialogActionPayload.TYPE, DialogActionPayload.CODEC,
                (msg, ctx) -> onDialogAction(msg, ctx));
        p.playToClient(NpcDataPayload.TYPE, NpcDataPayload.CODEC,
                (msg, ctx) -> onData(msg, ctx));
        p.playToClient(OpenDialogPayload.TYPE, OpenDialogPayload.CODEC,
                (msg, ctx) -> onOpenDialog(msg, ctx));
        p.playToClient(BubblePayload.TYPE, BubblePayload.CODEC,
                (msg, ctx) -> onBubble(msg, ctx));
        p.playToClient(InfoPayload.TYPE, InfoPayload.CODEC,
                (msg, ctx) -> onInfo(msg, ctx));
        p.playToClient(ShopPayload.TYPE, ShopPayload.CODEC,
                (msg, ctx) -> onShop(msg, ctx));
        p.playToServer(PlayerActionPayload.TYPE, PlayerActionPayload.CODEC,
                (msg, ctx) -> onPlayerAction(msg, ctx));
        // Tool requests are handled inline: the work runs on the main thread, and a sender that is
        // not a ServerPlayer is ignored.
        p.playToServer(ToolPayload.TYPE, ToolPayload.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) onTool(sp, msg.data());
        }));
        // Synced file data goes straight to the client-side file sync, while file requests from
        // players are answered by the server-side FileSync.
        p.playToClient(FilesPayload.TYPE, FilesPayload.CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> FileSyncClient.onPayload(msg.data())));
        p.playToServer(FilesRequestPayload.TYPE, FilesRequestPayload.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> { if (ctx.player() instanceof ServerPlayer sp) FileSync.onRequest(sp, msg.data()); }));
    }

    /**
     * NPC 데이터를 플레이어에게 보낸다.
     *
     * <p>관리자 여부와, 다른 사람이 편집 중이면 그 이름을 함께 싣는다.</p>
     */
    public static void sendData(ServerPlayer player, NpcEntity npc, int openTab) {
        // The admin flag is worked out for the receiving player, so the same NPC can produce
        // different tags for different players.
        net.minecraft.nbt.CompoundTag tag = npc.clientData();
        // isAdmin uses the configured permission level, not the fixed level used by canScript.
        tag.putBoolean("CanAdmin", isAdmin(player));
        // 다른 사람이 잠가 두었으면 그 이름을 알린다.
        String other = com.veltalio.forbiddennpc.server.EditLocks.other(npc.getUUID(), player);
        // LockedBy is written only when another player holds the edit lock; otherwise the key is
        // missing from the tag.
        if (other != null) tag.putString("LockedBy", other);
        // openTab is passed through unchanged; callers give OPEN_NPC, OPEN_NONE, or the client's
        // own "Open" value from the edit payload.
        PacketDistributor.sendToPlayer(player, new NpcDataPayload(npc.getId(), tag, openTab));
    }

    /** 관리자인가 — 설정된 권한 레벨이거나 싱글플레이 주인. */
    public static boolean isAdmin(ServerPlayer player) {
        // Either condition is enough, so the owner of a singleplayer world counts as an admin
        // whatever the configured level is.
        return player.hasPermissions(FnpcConfig.adminLevel())
                || player.server.isSingleplayerOwner(player.getGameProfile());
    }

    /** 이 NPC를 편집할 수 있는가 — 관리자면 모두, 아니면 소유자이면서 허용된 경우. */
    public static boolean canEdit(ServerPlayer player, NpcEntity npc) {
        // Admins pass first, so they can edit even NPCs marked admin-only.
        if (isAdmin(player)) return true;
        // For everyone else, an admin-only NPC or a disabled ownersCanEdit setting blocks the edit
        // regardless of ownership.
        if (npc.isAdminOnly() || !FnpcConfig.ownersCanEdit()) return false;
        // An NPC without an owner can only be edited by admins, because the null check fails
        // before any UUID comparison.
        return npc.getOwner() != null && npc.getOwner().equals(player.getUUID());
    }

    // ------------------------------------------------------------------
    // 도구 페이로드 — 마을·퀘스트북·장면 도구
    // ------------------------------------------------------------------

    private static void onTool(ServerPlayer player, net.minecraft.nbt.CompoundTag data) {
        // TestMode is handled before the permission check because testMode does its own check.
        // While test mode is on the player is in adventure mode, so isCreative would fail and
        // block turning it off.
        if (data.getString("Action").equals("TestMode")) { testMode(player); return; }
        // A viewer may always skip a skippable scene: ScenePlayer sends SceneStop and stops locally.
        if (data.getString("Action").equals("SceneStop")) { com.veltalio.forbiddennpc.scene.SceneServer.onTool(player, data); return; }
        // Every other tool action needs admin rights, or creative mode together with the
        // creativeCanCreate setting.
        boolean can = isAdmin(player) || (player.isCreative() && FnpcConfig.creativeCanCreate());
        if (!can) {
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.no_permission"), true);
            return;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        String action = data.getString("Action");
        // Radius is clamped to 8..80, so a missing value (read as 0) becomes 8 and a request for
        // 200 becomes 80.
        int radius = net.minecraft.util.Mth.clamp(data.getInt("Radius"), 8, 80);
        switch (action) {
            // Scanning only reports: the summary is sent back as a town_scan info packet and the
            // world is not changed.
            case "TownScan" -> PacketDistributor.sendToPlayer(player, new InfoPayload("town_scan",
                    com.veltalio.forbiddennpc.town.TownBuilder.scan(level, player.blockPosition(), radius).summary()));
            case "TownMake" -> {
                // 동기화된 스킨 파일을 file:이름 형태로 모은다.
                java.util.List<String> skins = new java.util.ArrayList<>();
                // Only synced files of kind "skins" are collected, each as "file:" plus its name,
                // so the town builder can give these skins to new NPCs.
                for (com.veltalio.forbiddennpc.sync.FileSync.Entry e : com.veltalio.forbiddennpc.sync.FileSync.scan())
                    if (e.kind().equals("skins")) skins.add("file:" + e.name());
                // At most 1..64 NPCs are placed per request, and the group name is cut to 32
                // characters before it is used.
                int made = com.veltalio.forbiddennpc.town.TownBuilder.populate(player, level,
                        player.blockPosition(), radius, net.minecraft.util.Mth.clamp(data.getInt("Max"), 1, 64),
                        cut(data.getString("Group"), 32), skins);
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.town_made", made), false);
            }
            case "TownRemove" -> {
                // Removal uses the same radius and the cut group name, and the count that comes
                // back is shown in chat.
                int gone = com.veltalio.forbiddennpc.town.TownBuilder.remove(level,
                        player.blockPosition(), radius, cut(data.getString("Group"), 32));
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.town_removed", gone), false);
            }
            // The whole quest book is sent to the requesting player as a quest_book info packet.
            case "QuestBook" -> PacketDistributor.sendToPlayer(player, new InfoPayload("quest_book",
                    com.veltalio.forbiddennpc.quest.QuestBook.get(player.server).toClient()));
            // Any other action, including unknown ones, goes to the scene server, which must
            // ignore actions it does not know.
            default -> com.veltalio.forbiddennpc.scene.SceneServer.onTool(player, data);
        }
    }

    /** 테스트 모드를 켜거나 끈다 — 켤 때 게임 모드를 기억했다가 끌 때 되돌린다. */
    public static void testMode(ServerPlayer player) {
        // The persistent key "fnpc_test" is both the on/off flag and the stored game mode name, so
        // its presence alone means test mode is on.
        net.minecraft.nbt.CompoundTag pd = player.getPersistentData();
        if (pd.contains("fnpc_test")) {
            // If the stored name is not a known game mode, byName falls back to creative.
            GameType prev = GameType.byName(pd.getString("fnpc_test"), GameType.CREATIVE);
            // The key is removed before the mode is restored, so a second toggle turns test mode
            // on again rather than repeating the restore.
            pd.remove("fnpc_test");
            player.setGameMode(prev);
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.test_off"), true);
            // An empty tag without "On" tells the client that test mode is now off.
            PacketDistributor.sendToPlayer(player, new InfoPayload("test_mode", new net.minecraft.nbt.CompoundTag()));
            return;
        }
        // Only turning test mode on needs permission; turning it off, handled above, never does.
        boolean can = isAdmin(player) || (player.isCreative() && FnpcConfig.creativeCanCreate());
        if (!can) { player.displayClientMessage(Component.translatable("msg.forbiddennpc.no_permission"), true); return; }
        // The current game mode name is saved first, because the next line replaces it with
        // adventure mode.
        pd.putString("fnpc_test", player.gameMode.getGameModeForPlayer().getName());
        player.setGameMode(GameType.ADVENTURE);
        player.displayClientMessage(Component.translatable("msg.forbiddennpc.test_on"), false);
        net.minecraft.nbt.CompoundTag st = new net.minecraft.nbt.CompoundTag();
        st.putBoolean("On", true);
        // The client gets On=true so it can follow the state change.
        PacketDistributor.sendToPlayer(player, new InfoPayload("test_mode", st));
    }

    /** 묶음 편집을 적용한다 — 기준 NPC의 골라 둔 부분을 다른 NPC들에게 입힌다. */
    private static void groupApply(ServerPlayer player, NpcEntity src, net.minecraft.nbt.CompoundTag data) {
        // Part names arrive as a string list and go into a set, so listing a part twice has no
        // extra effect.
        java.util.Set<String> parts = new java.util.HashSet<>();
        net.minecraft.nbt.ListTag lp = data.getList("Parts", Tag.TAG_STRING);
        for (int i = 0; i < lp.size(); i++) parts.add(lp.getString(i));
        // done counts only the NPCs that were actually changed; skipped ids do not count.
        int done = 0;
        boolean hasScripts = canScript(player);
        for (int id : data.getIntArray("Ids")) {
            // At most 64 target NPCs are changed per request; the other ids are ignored.
            if (done >= 64) break;
            // Ids that are not NPCs in this level, and the source NPC itself, are skipped.
            if (!(player.serverLevel().getEntity(id) instanceof NpcEntity npc) || npc == src) continue;
            // Each target must be within MAX_DIST_SQ (96 blocks squared, 9216), editable by the
            // player and not locked by someone else; failing targets are skipped without a
            // message.
            if (npc.distanceToSqr(player) > MAX_DIST_SQ || !canEdit(player, npc)
                    || com.veltalio.forbiddennpc.server.EditLocks.other(npc.getUUID(), player) != null) continue;
            // Every target gets its own undo snapshot before it changes, so each one can be undone
            // separately.
            npc.snapshot();
            // "look" copies skin, slim flag, model and the full look; "bubble" is used only when
            // "look" is not chosen, since the full look already contains the bubble.
            if (parts.contains("look")) {
                npc.setSkin(src.getSkin());
                npc.setSlim(src.isSlim());
                npc.setModel(src.getModel());
                npc.setLook(src.getLook().save());
            } else if (parts.contains("bubble")) {
                // For "bubble" alone, the target keeps its own look and only its Bubble entry is
                // replaced with the source's bubble.
                net.minecraft.nbt.CompoundTag look = npc.getLook().save();
                look.put("Bubble", src.getLook().bubble.save());
                npc.setLook(look);
            }
            if (parts.contains("scripts")) {
                net.minecraft.nbt.ListTag ln = src.scripts().save();
                // Players without script rights get every script stripped before loading, so group
                // apply cannot hand out scripts they could not write themselves.
                if (!hasScripts) NpcScripts.stripAll(ln);
                npc.scripts().load(ln);
            }
            if (parts.contains("behavior")) {
                // Loading alone is not enough; applyBehavior puts the loaded behaviour into effect
                // on the target.
                npc.getBehavior().load(src.getBehavior().save());
                npc.applyBehavior();
            }
            if (parts.contains("dialog")) {
                var d = src.getDialog().save();
                // Answer commands are removed for players without script rights, in the same way
                // as direct dialog edits.
                if (!hasScripts) stripCommands(d);
                npc.getDialog().load(d);
            }
            if (parts.contains("trades")) {
                // Trades are saved with the source's registry access and loaded with the target's,
                // because stacks are written through the registries.
                var trade = src.getTrades().save(src.registryAccess());
                if (!hasScripts) {
                    net.minecraft.nbt.ListTag lt = trade.getList("Entries", Tag.TAG_COMPOUND);
                    // Without script rights every trade entry loses its "Cmd" key before loading.
                    for (int i = 0; i < lt.size(); i++) lt.getCompound(i).remove("Cmd");
                }
                npc.getTrades().load(trade, npc.registryAccess());
            }
            if (parts.contains("equipment")) {
                // Each equipment slot gets a copy of the source stack, so source and target never
                // share an ItemStack instance.
                for (EquipmentSlot slot : EquipmentSlot.values())
                    npc.setItemSlot(slot, src.getItemBySlot(slot).copy());
            }
            if (parts.contains("group")) npc.setGroup(src.getGroup());
            done++;
        }
        // The count reported is done, which can be lower than the number of ids sent.
        player.displayClientMessage(Component.translatable("msg.forbiddennpc.group_done", done), true);
    }

    /**
     * 가져온 코드의 명령·동작 부분을 걷어낸다 — 스크립트 권한이 없는 플레이어용.
     */
    private static void stripScripts(net.minecraft.nbt.CompoundTag code) {
        // getCompound and getList give empty tags for missing keys, so any section missing from
        // the code is simply skipped.
        stripCommands(code.getCompound("Npc").getCompound("Dialog"));
        // Scripts are stripped in the Npc section, the same place the dialog is read from.
        NpcScripts.stripAll(code.getCompound("Npc").getList("Scripts", Tag.TAG_COMPOUND));
        net.minecraft.nbt.ListTag pts = code.getCompound("Path").getList("Points", Tag.TAG_COMPOUND);
        // Path points lose their "Action" key, which is the part of a waypoint that can run
        // something.
        for (int i = 0; i < pts.size(); i++) pts.getCompound(i).remove("Action");
        net.minecraft.nbt.ListTag trades = code.getCompound("Trades").getList("Entries", Tag.TAG_COMPOUND);
        // Trade entries and quests both keep commands under "Cmd", so both lists lose that key.
        for (int i = 0; i < trades.size(); i++) trades.getCompound(i).remove("Cmd");
        net.minecraft.nbt.ListTag quests = code.getCompound("Npc").getList("Quests", Tag.TAG_COMPOUND);
        for (int i = 0; i < quests.size(); i++) quests.getCompound(i).remove("Cmd");
    }

    /** 좌표 3개를 Vec3로 읽는다 — 개수가 다르거나 유한하지 않은 값이면 null. */
    private static net.minecraft.world.phys.Vec3 codePos(net.minecraft.nbt.Tag tag) {
        // Any collection tag is accepted (a list or a numeric array) as long as it has exactly
        // three elements; anything else gives null.
        if (!(tag instanceof net.minecraft.nbt.CollectionTag ct) || ct.size() != 3) return null;
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) {
            // A non-numeric element anywhere gives null, not a partial position.
            if (!(ct.get(i) instanceof net.minecraft.nbt.NumericTag nt)) return null;
            // Example: [1, 2.5, 3] gives Vec3(1, 2.5, 3), while [1, 2.5, NaN] stops here with
            // null.
            v[i] = nt.getAsDouble();
            if (!Double.isFinite(v[i])) return null; // NaN은 거리 비교가 항상 거짓 — 새지 않게
        }
        return new net.minecraft.world.phys.Vec3(v[0], v[1], v[2]);
    }

    /** 코드 가져오기 결과를 코드 창에 알린다. */
    private static void codeDone(ServerPlayer player, boolean ok, String msg) {
        // Ok tells the code window whether the import was applied; Msg carries a translation key
        // chosen by the caller.
        net.minecraft.nbt.CompoundTag r = new net.minecraft.nbt.CompoundTag();
        r.putBoolean("Ok", ok);
        r.putString("Msg", msg);
        PacketDistributor.sendToPlayer(player, new InfoPayload("code_done", r));
    }

    /** 대화창을 연다 — 시작 노드와 테마를 함께 보낸다. */
    public static void openDialog(ServerPlayer player, NpcEntity npc, com.veltalio.forbiddennpc.dialog.NpcDialog dialog, int start) {
        // The start node and the NPC's theme are added to the saved dialog tag, so the client gets
        // the whole dialog in a single payload.
        var tag = dialog.save();
        tag.putInt("Start", start);
        tag.putString("Theme", npc.getBehavior().theme);
        PacketDistributor.sendToPlayer(player, new OpenDialogPayload(npc.getId(), tag));
    }

    /**
     * 말풍선을 보인다 — 화자 위에 뜨니까 엔티티를 추적하는 모두에게 보낸다.
     * 지속 시간은 {@link NpcScripts#bubbleTicks}가 정한다.
     */
    public static void bubble(NpcEntity npc, String text) {
        // The bubble lifetime is computed on the server from the NPC and the text, so every viewer
        // gets the same duration.
        int life = com.veltalio.forbiddennpc.entity.NpcScripts.bubbleTicks(npc, text);
        // Sending to everyone tracking the NPC lets all nearby players see the bubble, not only
        // the one who triggered it.
        PacketDistributor.sendToPlayersTrackingEntity(npc, new BubblePayload(npc.getId(), text, life));
    }

    /** 상점 데이터를 보낸다 — 클릭한 손님에게. */
    public static void sendShop(ServerPlayer player, NpcEntity npc, net.minecraft.nbt.CompoundTag data) {
        // Only the given player gets the shop data; other players near the NPC do not.
        PacketDistributor.sendToPlayer(player, new ShopPayload(npc.getId(), data));
    }

    private static void onShop(ShopPayload msg, IPayloadContext ctx) {
        // Client-side handlers only queue a call to the client class on the main thread, because
        // packets arrive on the network thread.
        ctx.enqueueWork(() -> com.veltalio.forbiddennpc.client.screen.ShopScreen.open(msg));
    }

    private static void onData(NpcDataPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientNpcState.onData(msg));
    }

    private static void onOpenDialog(OpenDialogPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientDialogs.open(msg));
    }

    private static void onInfo(InfoPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientNpcState.onInfo(msg));
    }

    private static void onBubble(BubblePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientDialogs.bubble(msg));
    }

    /** 손님의 상점·대화·미션 조작을 처리한다 — 가까이 있을 때만. */
    private static void onPlayerAction(PlayerActionPayload msg, IPayloadContext ctx) {
        // Customer actions need no creative mode or edit permission; being near the NPC is the
        // only check.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // 144 is 12 blocks squared, so customers farther than 12 blocks from the NPC are
            // ignored.
            if (!(sp.serverLevel().getEntity(msg.entityId()) instanceof NpcEntity npc)
                    || npc.distanceToSqr(sp) > 144) return;
            net.minecraft.nbt.CompoundTag d = msg.data();
            // Each present key is handled in turn, so one payload can carry several actions. Times
            // is clamped to 1..64, so a missing value buys once.
            if (d.contains("Buy")) npc.buy(sp, d.getInt("Buy"),
                    net.minecraft.util.Mth.clamp(d.getInt("Times"), 1, 64));
            // BuyCart is read as a list of compound tags (tag id 10).
            if (d.contains("BuyCart")) npc.buyCart(sp, d.getList("BuyCart", 10));
            if (d.contains("Haggle")) npc.haggle(sp, d.getInt("Haggle"));
            if (d.contains("StallLook")) npc.stallLook(sp, d.getInt("StallLook"));
            if (d.contains("ShopClosed")) npc.shopClosed(sp);
            // A free-text answer uses the node number from "Node" next to the answer index.
            if (d.contains("FreeAnswer")) npc.onDialogNode(sp, d.getInt("Node"), d.getInt("FreeAnswer"));
            if (d.contains("FreeClosed")) npc.onDialogClosed(sp);
            if (d.contains("Mission")) npc.missionAction(sp, d.getString("Mission"), d.getBoolean("TurnIn"));
        });
    }

    /** 손님이 고른 답 하나를 전한다 — 음수 답은 대화창을 닫은 것. */
    private static void onDialogAction(DialogActionPayload msg, IPayloadContext ctx) {
        // Dialog answers use a wider range than shop actions: 32 blocks, 1024 squared.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (!(sp.serverLevel().getEntity(msg.entityId()) instanceof NpcEntity npc)) return;
            if (npc.distanceToSqr(sp) > 32 * 32.0) return;
            // A negative answer means the player closed the dialog; zero or more picks that answer
            // on the given node.
            if (msg.answer() < 0) npc.onDialogClosed(sp);
            else npc.onDialogNode(sp, msg.node(), msg.answer());
        });
    }

    // ------------------------------------------------------------------
    // 패킷 처리
    // ------------------------------------------------------------------

    private static void onEdit(NpcEditPayload msg, IPayloadContext ctx) {
        // Work is queued to the main thread, because entity and world state must not be changed
        // from the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            net.minecraft.nbt.CompoundTag data = msg.data();
            // A payload with "Chunk" is one piece of a larger edit; the pieces are collected per
            // player UUID.
            if (data.contains("Chunk")) {
                // 청크 조각 — 다 모일 때까지 기다렸다가 합친 패킷을 적용한다.
                data = com.veltalio.forbiddennpc.server.EditChunks.accept(sp.getUUID(), data);
                // null means more pieces are still missing, so nothing is applied yet.
                if (data == null) return;
            }
            // Whole payloads and fully joined chunked payloads both reach apply the same way.
            apply(sp, msg.entityId(), data);
        });
    }

    /** 노점 편집 서브페이로드를 적용한다. */
    private static void stallEdit(ServerPlayer player, NpcEntity npc, net.minecraft.nbt.CompoundTag data) {
        // trades is the NPC's live trade data, so every change below affects the NPC directly.
        com.veltalio.forbiddennpc.entity.NpcTrades trades = npc.getTrades();
        String op = data.getString("Op");
        // "S" is the stand index for set, remove and dup; a missing key reads as 0.
        int i = data.getInt("S");
        // 칸을 바꾸는 조작은 노점 되돌리기용 스냅샷을 먼저 남긴다.
        if (java.util.List.of("add", "set", "remove", "clear", "dup", "price", "import").contains(op))
            npc.stallSnapshot();
        // The client's position is read for every op but used only by add, which may replace it
        // with a block-centred spot; missing coordinates read as 0.
        net.minecraft.world.phys.Vec3 pos = new net.minecraft.world.phys.Vec3(
                data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
        switch (op) {
            case "add" -> {
                // By default the new stand sells the item in the player's main hand.
                net.minecraft.world.item.ItemStack item = player.getMainHandItem();
                // "Block" is a packed BlockPos long; without it the stand is free-standing at the
                // given position.
                net.minecraft.core.BlockPos anchor = data.contains("Block")
                        ? net.minecraft.core.BlockPos.of(data.getLong("Block")) : null;
                boolean inFrame = false;
                if (data.contains("Frame")) {
                    // An item frame must exist, hold an item and be within 12 blocks (144
                    // squared); otherwise the add ends here without a message.
                    if (!(player.level().getEntity(data.getInt("Frame")) instanceof net.minecraft.world.entity.decoration.ItemFrame frame)
                            || frame.getItem().isEmpty() || frame.distanceToSqr(player) > 144) return;
                    // A frame stand is anchored to the frame's block and sells one copy of the
                    // framed item, not the held item.
                    anchor = frame.getPos();
                    item = frame.getItem().copyWithCount(1);
                    inFrame = true;
                }
                if (anchor != null) {
                    // 블록에 붙인 칸은 블록 중심 위에 선다.
                    pos = new net.minecraft.world.phys.Vec3(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
                    // 같은 블록에 두 칸을 두지 않는다.
                    for (com.veltalio.forbiddennpc.entity.NpcTrades.Stand other : trades.stands)
                        if (anchor.equals(other.block)) {
                            // The add stops before any trade entry is taken, so the stall is left
                            // as it was.
                            player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.already"), true);
                            return;
                        }
                }
                // FromBlock, when not on a frame, sells the anchored block's item form instead of
                // the held item.
                if (anchor != null && data.getBoolean("FromBlock") && !inFrame) {
                    net.minecraft.world.item.Item block = player.level().getBlockState(anchor)
                            .getBlock().asItem();
                    // A block without an item form turns into AIR, which becomes an empty stack
                    // and fails with the no_item message.
                    item = block == net.minecraft.world.item.Items.AIR
                            ? net.minecraft.world.item.ItemStack.EMPTY
                            : new net.minecraft.world.item.ItemStack(block);
                    if (item.isEmpty()) {
                        player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.no_item"), true);
                        return;
                    }
                }
                // Empty items and the mod's wand are never put on sale; such a request ends
                // without a message.
                if (item.isEmpty() || item.getItem() instanceof com.veltalio.forbiddennpc.item.WandItem) return;
                // The stand must be within 48 blocks of the NPC and 12 blocks of the player,
                // compared as squares (2304 and 144).
                if (pos.distanceToSqr(npc.position()) > 48 * 48.0
                        || pos.distanceToSqr(player.position()) > 12 * 12.0) return;
                // 비어 있고 어느 칸에도 묶이지 않은 거래 자리를 찾는다.
                int entry = -1;
                // A free trade row is one whose entry is not valid and that no stand points to;
                // the first such row is used.
                for (int e = 0; e < trades.entries.size(); e++)
                    if (!trades.entries.get(e).valid() && trades.standFor(e) == null) { entry = e; break; }
                // Adding fails with the stall-full message if no free row is left or the stand
                // count has reached MAX_STANDS.
                if (entry < 0 || trades.stands.size() >= com.veltalio.forbiddennpc.entity.NpcTrades.MAX_STANDS) {
                    player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.full"), true);
                    return;
                }
                var e = new com.veltalio.forbiddennpc.entity.NpcTrades.Entry();
                // The result is always a single item, whatever the size of the source stack.
                e.result = item.copyWithCount(1);
                // 가격과 칸 설정은 마지막 칸을 이어받는다.
                var prev = trades.stands.isEmpty() ? null : trades.stands.get(trades.stands.size() - 1);
                // Costs are inherited only when the template stand points at a valid entry;
                // otherwise the new trade costs one emerald.
                if (prev != null && prev.entry >= 0 && trades.entries.get(prev.entry).valid()) {
                    e.costA = trades.entries.get(prev.entry).costA.copy();
                    e.costB = trades.entries.get(prev.entry).costB.copy();
                } else e.costA = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD);
                // The free row is overwritten in place, so row indices of other trades do not
                // move.
                trades.entries.set(entry, e);
                // The template is copied through save and load, so the new stand does not share
                // mutable fields with the old one.
                com.veltalio.forbiddennpc.entity.NpcTrades.Stand s = prev == null
                        ? new com.veltalio.forbiddennpc.entity.NpcTrades.Stand()
                        : com.veltalio.forbiddennpc.entity.NpcTrades.Stand.load(prev.save());
                s.entry = entry;
                s.pos = pos;
                // 재고·보급은 새로 시작한다.
                s.stockLeft = s.stockMax;
                s.lastRestock = 0;
                s.yaw = net.minecraft.util.Mth.wrapDegrees(data.getFloat("Yaw"));
                // The camera and camera offsets are reset because the template's values belong to
                // its own position.
                s.cam = null;
                s.block = anchor;
                s.frame = inFrame;
                s.camDist = 0f;
                s.camUp = 0f;
                s.camAngle = 0f;
                // Stands anchored to a block are marked with an outline.
                if (anchor != null) s.mark = "outline";
                // Look rules: a free stand cannot use "block"; "wall" is kept only when this add
                // asks for Wall on a free stand, otherwise an inherited "wall" becomes "lie".
                if (anchor == null && "block".equals(s.look)) s.look = "lie";
                if (anchor == null && data.getBoolean("Wall")) s.look = "wall";
                else if ("wall".equals(s.look)) s.look = "lie";
                // 바닥에 둔 갑옷은 마네킹에 입혀 보인다.
                if (anchor == null && !data.getBoolean("Wall")
                        && e.result.getItem() instanceof net.minecraft.world.item.ArmorItem)
                    s.look = "mannequin";
                else if ("mannequin".equals(s.look)) s.look = "lie";
                // The same floor rule applies to armour: armour on the floor becomes "mannequin",
                // and an inherited "mannequin" on anything else becomes "lie".
                trades.stands.add(s);
                // Adding a stand always switches the trade layout to WORLD.
                if (trades.layout != com.veltalio.forbiddennpc.entity.NpcTrades.Layout.WORLD)
                    trades.layout = com.veltalio.forbiddennpc.entity.NpcTrades.Layout.WORLD;
                // The message shows the item name and the new stand count.
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.added",
                        e.result.getHoverName(), trades.stands.size()), true);
            }
            case "set" -> {
                // Out-of-range indices end the op before syncStall runs.
                if (i < 0 || i >= trades.stands.size()) return;
                var s = trades.stands.get(i);
                var ln = data.getCompound("Data");
                // "I" is removed from the incoming compound before the stand reads it.
                ln.remove("I");
                // RCount changes the linked trade's result count, clamped to 1..max stack size; an
                // empty result is left as it is.
                if (ln.contains("RCount") && s.entry >= 0 && s.entry < trades.entries.size()) {
                    var re = trades.entries.get(s.entry);
                    if (!re.result.isEmpty())
                        re.result.setCount(net.minecraft.util.Mth.clamp(ln.getInt("RCount"), 1, re.result.getMaxStackSize()));
                }
                // The old position is kept so it can be restored if the read puts the stand more
                // than 48 blocks from the NPC.
                net.minecraft.world.phys.Vec3 keepPos = s.pos;
                s.read(ln);
                // Example: an NPC at the origin and a read position 50 blocks away (2500 > 2304)
                // puts the stand back where it was.
                if (s.pos.distanceToSqr(npc.position()) > 48 * 48.0) s.pos = keepPos;
                // 칸에서 너무 먼 연출 카메라는 버린다.
                if (s.cam != null && s.cam.distanceToSqr(s.pos) > 24 * 24.0) s.cam = null;
            }
            case "remove" -> {
                if (i < 0 || i >= trades.stands.size()) return;
                // remove shifts later stands down one index; trade rows stay where they are.
                com.veltalio.forbiddennpc.entity.NpcTrades.Stand s = trades.stands.remove(i);
                // Keep이 없으면 칸에 묶인 거래도 지운다.
                if (!data.getBoolean("Keep") && s.entry >= 0 && s.entry < trades.entries.size())
                    trades.entries.set(s.entry, new com.veltalio.forbiddennpc.entity.NpcTrades.Entry());
            }
            // clear removes only the stands; the trade entries stay and can be reused by later
            // adds.
            case "clear" -> trades.stands.clear();
            case "undo", "redo" -> {
                // stallStep gets true for undo and false for redo; its result picks the done or
                // none message.
                boolean done = npc.stallStep("undo".equals(op));
                player.displayClientMessage(Component.translatable(done
                        ? "msg.forbiddennpc.stall." + op + "_done" : "msg.forbiddennpc.stall." + op + "_none"), true);
                // This return skips the syncStall call at the end of the method for undo and redo.
                return;
            }
            case "dup" -> {
                // 칸 하나를 거래와 함께 복제한다 — 자리만 조금 옮긴다.
                if (i < 0 || i >= trades.stands.size() || trades.stands.size() >= com.veltalio.forbiddennpc.entity.NpcTrades.MAX_STANDS) return;
                var s = trades.stands.get(i);
                // Only stands linked to a valid trade can be duplicated.
                if (s.entry < 0 || s.entry >= trades.entries.size() || !trades.entries.get(s.entry).valid()) return;
                int entry = -1;
                // The duplicate gets its own free trade row, found by the same rule as add.
                for (int e = 0; e < trades.entries.size(); e++)
                    if (!trades.entries.get(e).valid() && trades.standFor(e) == null) { entry = e; break; }
                if (entry < 0) {
                    player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.full"), true);
                    return;
                }
                var src = trades.entries.get(s.entry);
                // The new entry copies result and costs as new stacks plus the note; other entry
                // fields keep their default values.
                var ne = new com.veltalio.forbiddennpc.entity.NpcTrades.Entry();
                ne.result = src.result.copy();
                ne.costA = src.costA.copy();
                ne.costB = src.costB.copy();
                ne.note = src.note;
                trades.entries.set(entry, ne);
                // The stand is copied through save and load, then pointed at the new row with a
                // fresh stock and no camera.
                var ns = com.veltalio.forbiddennpc.entity.NpcTrades.Stand.load(s.save());
                ns.entry = entry;
                ns.cam = null;
                ns.stockLeft = ns.stockMax;
                // 블록에 붙은 칸의 복제본은 블록 위에 선 받침대로 바꾼다.
                if (ns.block != null) {
                    // Example: block (4, 70, 8) gives (4.5, 71, 8.5), and the offset below moves
                    // it to (4.7, 71, 8.7).
                    ns.pos = net.minecraft.world.phys.Vec3.atCenterOf(ns.block).add(0, 0.5, 0);
                    ns.block = null;
                    ns.frame = false;
                    ns.look = "stand";
                }
                // The small diagonal offset keeps the copy from sitting exactly on the original.
                ns.pos = ns.pos.add(0.2, 0, 0.2);
                trades.stands.add(ns);
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.dup_done",
                        trades.stands.size()), true);
            }
            // price goes through the stand indices in "List" and changes the trade each stand
            // points to.
            case "price" -> {
                // 고른 칸들의 가격을 한꺼번에 바꾼다 — 비율 또는 새 값.
                int n = 0;
                for (int x : data.getIntArray("List")) {
                    // Invalid stand indices, and stands without a valid trade, are skipped without
                    // being counted.
                    if (x < 0 || x >= trades.stands.size()) continue;
                    int e = trades.stands.get(x).entry;
                    if (e < 0 || e >= trades.entries.size() || !trades.entries.get(e).valid()) continue;
                    var ce = trades.entries.get(e);
                    if (data.contains("Pct")) {
                        // Pct is clamped to -90..500 and applied to both costs through
                        // NpcTrades.priced.
                        int pct = net.minecraft.util.Mth.clamp(data.getInt("Pct"), -90, 500);
                        ce.costA = com.veltalio.forbiddennpc.entity.NpcTrades.priced(ce.costA, pct);
                        ce.costB = com.veltalio.forbiddennpc.entity.NpcTrades.priced(ce.costB, pct);
                    }
                    if (data.contains("SetA")) {
                        var tg = data.getCompound("SetA");
                        // SetA replaces cost A only when the id parses and names a registered
                        // item; the count is clamped to 1..64.
                        var id = net.minecraft.resources.ResourceLocation.tryParse(tg.getString("Id"));
                        if (id != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id))
                            ce.costA = new net.minecraft.world.item.ItemStack(
                                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id),
                                    net.minecraft.util.Mth.clamp(tg.getInt("Count"), 1, 64));
                        // ClearB is read only inside the SetA branch, so it has no effect without
                        // SetA.
                        if (data.getBoolean("ClearB")) ce.costB = net.minecraft.world.item.ItemStack.EMPTY;
                    }
                    // n counts every stand with a valid trade, even when neither Pct nor SetA was
                    // sent.
                    n++;
                }
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.price_done", n), true);
            }
            case "chest" -> {
                // Clearing the chest turns every chest-stocked stand into endless stock, so no
                // stand is left pointing at a missing chest.
                if (data.getBoolean("Clear")) {
                    trades.chest = null;
                    // 상자에 기대던 칸은 무한 재고로 돌린다.
                    for (var s : trades.stands)
                        if ("chest".equals(s.stockMode)) s.stockMode = "endless";
                    player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_off"), true);
                    // break, not return, so syncStall still runs after the chest is cleared.
                    break;
                }
                // "P" is a packed BlockPos; StallStock.open must give a container there or the
                // chest is refused.
                net.minecraft.core.BlockPos cp = net.minecraft.core.BlockPos.of(data.getLong("P"));
                if (com.veltalio.forbiddennpc.server.StallStock.open(player.level(), cp) == null) {
                    player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_bad"), true);
                    return;
                }
                // The chest's centre must be within 24 blocks of the NPC (576 squared).
                if (net.minecraft.world.phys.Vec3.atCenterOf(cp).distanceToSqr(npc.position()) > 24 * 24.0) {
                    player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_far"), true);
                    return;
                }
                trades.chest = cp;
                // 무한 재고였던 칸은 상자 재고를 쓰게 한다.
                for (var s : trades.stands)
                    if ("endless".equals(s.stockMode)) s.stockMode = "chest";
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.chest_on"), true);
            }
            // Export only sends the stall data to the player and changes nothing.
            case "export" -> PacketDistributor.sendToPlayer(player,
                    new InfoPayload("stall_export", npc.stallExport()));
            case "import" -> {
                // stallImport returns the number of items imported, which the message shows.
                int n = npc.stallImport(player, data.getCompound("Data"));
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.stall.imported", n), true);
            }
            // Resetting stats replaces them with an empty compound.
            case "stats_reset" -> trades.stats = new net.minecraft.nbt.CompoundTag();
            default -> { }
        }
        // Every op that does not return early syncs the stall once at the end, including unknown
        // ops that change nothing.
        npc.syncStall();
    }

    /** 스크립트·명령을 넣을 수 있는가 — 권한 레벨 2 이상이거나 싱글플레이 주인. */
    private static boolean canScript(ServerPlayer player) {
        // Script rights use a fixed permission level of 2, independent of the configured admin
        // level.
        return player.hasPermissions(2) || player.server.isSingleplayerOwner(player.getGameProfile());
    }

    private static void apply(ServerPlayer player, int entityId, net.minecraft.nbt.CompoundTag data) {
        // Every edit, even from admins, needs creative mode; others only get the creative_only
        // message.
        if (!player.isCreative()) {
            player.displayClientMessage(
                    Component.translatable("msg.forbiddennpc.creative_only"), true);
            return;
        }
        ServerLevel level = player.serverLevel();

        // NPC 생성 — 관리자이거나 creativeCanCreate가 켜져 있어야 한다
        if (data.contains("Create")) {
            // Creative mode was already checked above, so a non-admin here only needs
            // creativeCanCreate.
            boolean allow = isAdmin(player) || FnpcConfig.creativeCanCreate();
            if (!allow) {
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.no_permission"), true);
                return;
            }
            // create can return null; in that case nothing happens and no message is sent.
            NpcEntity npc = ModEntities.NPC.get().create(level);
            if (npc == null) return;
            // The owner is set before the position check; if the position is too far, the new NPC
            // is dropped without being added to the level.
            npc.setOwner(player);
            Vec3 at = new Vec3(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
            // The spawn point must be within 96 blocks of the player.
            if (at.distanceToSqr(player.position()) > MAX_DIST_SQ) return;
            npc.moveTo(at.x, at.y, at.z, data.getFloat("Yaw"), 0.0F);
            npc.setYHeadRot(data.getFloat("Yaw"));
            npc.setYBodyRot(data.getFloat("Yaw"));
            // New NPCs start with the name "NPC" and face Yaw for body, head and movement.
            npc.setNpcName("NPC");
            level.addFreshEntity(npc);
            // The new NPC is selected, and its data is sent with the NPC tab open.
            NpcSelection.select(player, npc);
            sendData(player, npc, NpcDataPayload.OPEN_NPC);
            return;
        }

        // NPC 목록 — 주변 NPC를 보내 준다
        if (data.contains("ListNpcs")) {
            // Listing needs no target NPC and no edit permission, only creative mode.
            sendList(player);
            return;
        }

        // An entity id that is unknown or not an NPC ends the request without a reply.
        if (!(level.getEntity(entityId) instanceof NpcEntity npc)) return;
        if (!canEdit(player, npc)) {
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.no_permission"), true);
            return;
        }
        // 스크립트 감시창 — 잠금·백업을 거치지 않는다.
        if (data.contains("WatchScripts")) {
            // Watching scripts changes nothing, so it returns before locks, backups and snapshots.
            npc.scripts().watch(player);
            return;
        }

        // 실제로 값을 바꾸는 키가 하나라도 있으면 참. 관리 동작만 있으면 거짓.
        boolean changes = data.getAllKeys().stream().anyMatch(k -> !NO_SNAPSHOT.contains(k));
        // 다른 사람이 편집 중이면 바꾸는 요청은 거절하고 현재 상태를 다시 보낸다.
        String busy = com.veltalio.forbiddennpc.server.EditLocks.other(npc.getUUID(), player);
        // A request with changes on an NPC locked by someone else is refused. The current data is
        // sent back so the client can drop its pending edits.
        if (busy != null && changes) {
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.locked", busy), true);
            sendData(player, npc, data.getInt("Open"));
            return;
        }
        // The lock is taken by any changing request and also by Select or Open, which change
        // nothing; someone else's lock is never taken over.
        if (busy == null && (changes || data.contains("Select") || data.contains("Open"))) {
            com.veltalio.forbiddennpc.server.EditLocks.take(npc.getUUID(), player);
        }

        // ---- 백업 조작 ----
        // 덮어쓰는 큰 변경 전에 백업을 남긴다.
        if (data.getAllKeys().stream().anyMatch(BIG::contains))
            com.veltalio.forbiddennpc.server.NpcBackups.save(npc, data.contains("Remove") || data.contains("RestoreBackup"));

        // Every payload that contains a key outside NO_SNAPSHOT marks the NPC's files as changed;
        // BIG keys also save a backup first, flagged when the payload removes or restores.
        if (changes) com.veltalio.forbiddennpc.server.NpcFiles.touch(npc);

        // WriteFiles writes the NPC's files on request; it is in NO_SNAPSHOT, so on its own it
        // takes no snapshot.
        if (data.getBoolean("WriteFiles")) com.veltalio.forbiddennpc.server.NpcFiles.write(npc);

        // 되돌리기 기록 — 바뀌기 전에 남기고, 첫 번째 변경 키를 설명으로 붙인다.
        if (changes) {
            // detail is the first changing key the key set gives when iterated, which need not be
            // the first key the client put in.
            String detail = "";
            for (String k : data.getAllKeys()) if (!NO_SNAPSHOT.contains(k) && !k.equals("Open")) { detail = k; break; }
            // The snapshot is taken before any key below is applied, so one undo restores the
            // state as it was before this whole payload.
            npc.snapshot(detail);
        }

        // Listing backups is in NO_SNAPSHOT, so it takes no snapshot and ends the request here.
        if (data.contains("ListBackups")) {
            var out = new net.minecraft.nbt.CompoundTag();
            out.put("Backups", com.veltalio.forbiddennpc.server.NpcBackups.entries(npc));
            PacketDistributor.sendToPlayer(player, new InfoPayload("backups", out));
            return;
        }
        // Restoring is in BIG and not in NO_SNAPSHOT, so a backup and an undo snapshot of the
        // current state are both taken before the restore.
        if (data.contains("RestoreBackup")) {
            var c = com.veltalio.forbiddennpc.server.NpcBackups.load(npc, data.getLong("RestoreBackup"));
            // A missing backup (null) and a failed restore both give the backup_missing message.
            boolean ok = c != null && npc.restore(c);
            player.displayClientMessage(Component.translatable(ok
                    ? "msg.forbiddennpc.backup_restored" : "msg.forbiddennpc.backup_missing"), true);
            sendData(player, npc, NpcDataPayload.OPEN_NPC);
            return;
        }

        // 진단 출력 — 현재 상태를 채팅으로 보여 준다
        if (data.contains("Debug")) {
            // Debug lines go to chat as system messages, one per line.
            for (Component line : npc.debugLines()) player.sendSystemMessage(line);
            return;
        }

        // Undo is in NO_SNAPSHOT, so no new snapshot is pushed before it steps back.
        if (data.contains("Undo")) {
            // undo returns false when there is nothing to undo, which chooses the undo_nothing
            // message.
            boolean done = npc.undo();
            player.displayClientMessage(Component.translatable(done
                    ? "msg.forbiddennpc.undone" : "msg.forbiddennpc.undo_nothing"), true);
            sendData(player, npc, NpcDataPayload.OPEN_NPC);
            return;
        }

        if (data.contains("Redo")) {
            boolean done = npc.redo();
            player.displayClientMessage(Component.translatable(done
                    ? "msg.forbiddennpc.redone" : "msg.forbiddennpc.redo_nothing"), true);
            sendData(player, npc, NpcDataPayload.OPEN_NPC);
            return;
        }
        if (data.contains("UndoTo")) {
            // UndoTo always reports "undone", whatever the index was.
            npc.undoTo(data.getInt("UndoTo"));
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.undone"), true);
            sendData(player, npc, NpcDataPayload.OPEN_NPC);
            return;
        }

        if (data.contains("History")) {
            var out = new net.minecraft.nbt.CompoundTag();
            // History sends the snapshot list together with the number of steps left to redo.
            out.put("List", npc.historyList());
            out.putInt("Redo", npc.redoCount());
            PacketDistributor.sendToPlayer(player, new InfoPayload("history", out));
            return;
        }

        // 높이 미세 조정 — 한 번에 ±2까지
        if (data.contains("NudgeY")) {
            // The height change is clamped to ±2 blocks per request; this and the keys up to
            // TeleportTo work at any distance.
            npc.relocate(npc.position().add(0, net.minecraft.util.Mth.clamp(data.getDouble("NudgeY"), -2.0, 2.0), 0), false);
        }
        // 크기 조정 — 0.01 단위로 반올림, 0.25~3배
        if (data.contains("ScaleBy")) {
            var bd = npc.getBehavior().save();
            // A missing Scale counts as 1.
            float cur = bd.contains("Scale") ? bd.getFloat("Scale") : 1f;
            // Example: a current scale of 1.0 and ScaleBy 0.137 gives round(113.7) / 100 = 1.14;
            // the result is clamped to 0.25..3.
            bd.putFloat("Scale", net.minecraft.util.Mth.clamp(Math.round((cur + data.getFloat("ScaleBy")) * 100f) / 100f, 0.25f, 3.0f));
            npc.getBehavior().load(bd);
            npc.applyBehavior();
        }

        // 관리자 전용 표시는 관리자만 바꾼다.
        if (data.contains("AdminOnly") && isAdmin(player))
            npc.setAdminOnly(data.getBoolean("AdminOnly"));

        // NPC에게로 이동 — 멀리 있어도
        if (data.contains("TeleportTo")) {
            // Teleporting ignores the distance limit and ends the request, so later keys in the
            // same payload are not applied.
            player.teleportTo(npc.getX(), npc.getY(), npc.getZ());
            return;
        }

        // MAX_DIST_SQ is 96 squared (9216); every key below this point needs the player within 96
        // blocks of the NPC.
        if (npc.distanceToSqr(player) > MAX_DIST_SQ) return; // 이하의 조작은 거리 제한 안에서만

        // path is the NPC's live path; direct changes to it set pathChanged so the NPC is told
        // only once, at the end.
        NpcPath path = npc.getPath();
        boolean pathChanged = false;

        // Selecting does not end the request, so other keys in the same payload are still applied.
        if (data.contains("Select")) NpcSelection.select(player, npc);

        // NPC 제거
        if (data.contains("Remove")) {
            // Removal discards the NPC and clears the selection; a backup was already saved above
            // because Remove is in BIG.
            npc.discard();
            NpcSelection.clear(player);
            return;
        }

        // 상점 에디터를 연다
        if (data.contains("OpenTradeEditor")) {
            // The entity id is written into the menu buffer so the client can find the same NPC;
            // the server menu gets the NPC object itself.
            int npcId = npc.getId();
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new com.veltalio.forbiddennpc.menu.TradeEditMenu(id, inv, npc),
                    Component.translatable("gui.forbiddennpc.trades.title")),
                    buf -> buf.writeVarInt(npcId));
            return;
        }

        // 장비 편집을 연다
        if (data.contains("OpenEquip")) {
            // The equipment menu is opened the same way as the trade editor, with the NPC id
            // written into the buffer.
            int npcId = npc.getId();
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new com.veltalio.forbiddennpc.menu.NpcEquipMenu(id, inv, npc),
                    Component.translatable("gui.forbiddennpc.equip.title")),
                    buf -> buf.writeVarInt(npcId));
            return;
        }
        // 장비 비우기 — 동물 갑옷 칸은 건드리지 않는다.
        if (data.contains("ClearEquip"))
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (slot.getType() != EquipmentSlot.Type.ANIMAL_ARMOR)
                    npc.setItemSlot(slot, net.minecraft.world.item.ItemStack.EMPTY);
        // 복제 — 프리셋을 옮기고 스킨은 새로 고른다.
        if (data.contains("Duplicate")) {
            // The copy is placed at the position given in "Duplicate", which must be within 96
            // blocks of the player.
            var pd = data.getCompound("Duplicate");
            Vec3 at = new Vec3(pd.getDouble("X"), pd.getDouble("Y"), pd.getDouble("Z"));
            NpcEntity copy = ModEntities.NPC.get().create(level);
            // create can return null; a null copy or a position that is too far ends the request
            // without adding anything.
            if (copy == null || at.distanceToSqr(player.position()) > MAX_DIST_SQ) return;
            copy.moveTo(at.x, at.y, at.z, npc.getYRot(), 0);
            copy.face(npc.getYRot());
            // The copy is added to the level before the preset is imported, and then gets its own
            // random skin.
            level.addFreshEntity(copy);
            copy.importPreset(npc.exportPreset(), false);
            copy.randomSkin();
            // The copy belongs to the editing player and gets its new position as home, whoever
            // owns the original.
            copy.setOwner(player);
            copy.setHome(at);
            NpcSelection.select(player, copy);
            // The copy is selected and its data is sent without opening a tab.
            sendData(player, copy, NpcDataPayload.OPEN_NONE);
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.duplicated"), true);
            return;
        }

        if (data.contains("ExportPreset")) {
            var out = new net.minecraft.nbt.CompoundTag();
            // The preset file name is cut to 48 characters; the preset is only sent to the player.
            out.putString("File", cut(data.getString("ExportPreset"), 48));
            out.put("Preset", npc.exportPreset());
            PacketDistributor.sendToPlayer(player, new InfoPayload("preset", out));
            return;
        }

        // NPC를 코드로 내보낸다.
        if (data.contains("CodeExport")) {
            // Code export changes nothing; the NPC's code is sent as a "code" info packet.
            PacketDistributor.sendToPlayer(player, new InfoPayload("code", npc.exportCode()));
            return;
        }
        if (data.contains("CodeImport")) {
            var code = data.getCompound("CodeImport");
            // Players without script rights get commands and actions stripped from the code before
            // any check or import.
            if (!canScript(player)) stripScripts(code);
            // Code with more than 1000 path points is refused with a message before anything
            // changes.
            if (code.getCompound("Path").getList("Points", 10).size() > 1000) {
                codeDone(player, false, "code.forbiddennpc.too_many_points");
                return;
            }
            String msg = "code.forbiddennpc.applied";
            net.minecraft.world.phys.Vec3 wantPos = codePos(code.get("Pos"));
            // The NPC moves only if the wanted position differs by more than 0.01 blocks (1e-4
            // squared). A target more than 96 blocks from the player keeps the NPC in place but
            // still imports, with the too_far message.
            if (wantPos != null && wantPos.distanceToSqr(npc.position()) > 1e-4) {
                if (wantPos.distanceToSqr(player.position()) <= MAX_DIST_SQ) npc.relocate(wantPos, false);
                else msg = "code.forbiddennpc.too_far";
            }
            // Yaw is wrapped into range before facing; for example 370 becomes 10.
            if (code.contains("Yaw")) npc.face(net.minecraft.util.Mth.wrapDegrees(code.getFloat("Yaw")));
            try {
                // CodeImport is not in NO_SNAPSHOT, so a snapshot was taken above and undo can
                // roll back a partly applied import.
                npc.importCode(code);
            } catch (RuntimeException boom) {
                // 가져오기가 중간에 실패하면 스냅샷으로 되돌린다.
                npc.undo();
                codeDone(player, false, "code.forbiddennpc.server_error");
                return;
            }
            // The code window gets the message chosen above, which is "applied" or "too_far".
            codeDone(player, true, msg);
            sendData(player, npc, NpcDataPayload.OPEN_NONE);
            return;
        }
        if (data.contains("ImportPreset")) {
            var pr = data.getCompound("ImportPreset");
            // Presets are stripped for players without script rights, in the same way as code
            // imports.
            if (!canScript(player)) stripScripts(pr);
            // A preset with more than 1000 path points is dropped without a message.
            if (pr.getCompound("Path").getList("Points", 10).size() > 1000) return;
            npc.importPreset(pr, data.getBoolean("KeepName"));
            // An imported preset always ends with a new random skin.
            npc.randomSkin();
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.preset_loaded"), true);
            sendData(player, npc, data.getInt("Open"));
            return;
        }

        // 위치 이동
        if (data.contains("MoveTo")) {
            var pos = data.getCompound("MoveTo");
            Vec3 to = new Vec3(pos.getDouble("X"), pos.getDouble("Y"), pos.getDouble("Z"));
            // The new position must be within 96 blocks of the player; otherwise MoveTo is
            // ignored.
            if (to.distanceToSqr(player.position()) <= MAX_DIST_SQ) npc.relocate(to, true);
        }

        // Facing wraps the angle into range first, so 370 becomes 10.
        if (data.contains("Face")) npc.face(net.minecraft.util.Mth.wrapDegrees(data.getFloat("Face")));

        // The title is cut to 64 characters.
        if (data.contains("Title")) npc.setTitle(cut(data.getString("Title"), 64));
        // TestDialog opens the dialog and ends the request, so later keys and the final data
        // resend are skipped.
        if (data.contains("TestDialog")) { npc.openDialog(player); return; }

        // Name and title are cut to 64 characters, and skin and greeting to 256.
        if (data.contains("Name")) npc.setNpcName(cut(data.getString("Name"), 64));
        if (data.contains("Skin")) npc.setSkin(cut(data.getString("Skin"), 256));
        if (data.contains("Greeting")) npc.setGreeting(cut(data.getString("Greeting"), 256));
        if (data.contains("Slim")) npc.setSlim(data.getBoolean("Slim"));
        if (data.contains("Base")) npc.setBasePose(NpcPose.load(data.getCompound("Base")));
        if (data.contains("ShowName")) npc.setCustomNameVisible(data.getBoolean("ShowName"));
        if (data.contains("Look")) npc.setLook(data.getCompound("Look"));
        if (data.contains("RandomSkin")) npc.randomSkin();
        if (data.contains("Scripts")) {
            net.minecraft.nbt.ListTag scripts = data.getList("Scripts", Tag.TAG_COMPOUND);
            // stripAll returns true when it removed something, and only then is the player told
            // their scripts were stripped.
            if (!canScript(player) && NpcScripts.stripAll(scripts))
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.script_stripped"), false);
            npc.scripts().load(scripts);
        }
        // RunScript reports a missing script by name when runNamed returns false.
        if (data.contains("RunScript") && !npc.scripts().runNamed(npc, data.getString("RunScript"), player))
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.script_missing",
                    data.getString("RunScript")), true);
        if (data.contains("StopScripts")) npc.scripts().stopAll();
        // The group name is cut to 32 characters, the same limit the town tools use.
        if (data.contains("Group")) npc.setGroup(cut(data.getString("Group"), 32));
        // 묶음 편집 — 이 NPC를 기준으로 다른 NPC들에게 입힌다.
        if (data.contains("GroupApply")) groupApply(player, npc, data.getCompound("GroupApply"));
        // Wear changes several look fields in one compound; Random rerolls the skin after the
        // given values are set.
        if (data.contains("Wear")) {
            var wd = data.getCompound("Wear");
            if (wd.contains("Skin")) npc.setSkin(cut(wd.getString("Skin"), 256));
            if (wd.contains("Slim")) npc.setSlim(wd.getBoolean("Slim"));
            if (wd.contains("Look")) npc.setLook(wd.getCompound("Look"));
            if (wd.getBoolean("Random")) npc.randomSkin();
        }
        // Curios 슬롯 — 손에 든 아이템을 넣거나 비운다.
        if (data.contains("Curio")) {
            var cd = data.getCompound("Curio");
            // Clear empties the slot; otherwise a copy of the main-hand stack is stored, so the
            // player's stack is not shared.
            var st = cd.getBoolean("Clear") ? net.minecraft.world.item.ItemStack.EMPTY : player.getMainHandItem().copy();
            // The slot name is cut to 64 characters and the index is clamped to 0..15.
            com.veltalio.forbiddennpc.compat.CuriosBridge.set(npc, cut(cd.getString("Slot"), 64),
                    net.minecraft.util.Mth.clamp(cd.getInt("Index"), 0, 15), st);
        }
        if (data.contains("Equip")) {
            var eq = data.getCompound("Equip");
            try {
                // An unknown slot name makes valueOf throw, which is caught, so the request goes
                // on without the equipment change.
                var slot = EquipmentSlot.valueOf(eq.getString("Slot"));
                npc.setItemSlot(slot, eq.getBoolean("Clear")
                        ? net.minecraft.world.item.ItemStack.EMPTY
                        : player.getMainHandItem().copy());
            } catch (IllegalArgumentException ignored) {}
        }
        // Animation names are cut to 128 characters.
        if (data.contains("Anim")) npc.playAnimation(cut(data.getString("Anim"), 128));
        if (data.contains("StopAnim")) npc.stopAnimation();
        if (data.contains("Behavior")) {
            // The behaviour compound is applied to the existing behaviour, and applyBehavior then
            // puts it into effect.
            npc.getBehavior().apply(data.getCompound("Behavior"));
            npc.applyBehavior();
        }
        if (data.contains("Dialog")) {
            var dlg = data.getCompound("Dialog");
            // Answer commands are removed from incoming dialogs for players without script rights.
            if (!canScript(player)) stripCommands(dlg);
            npc.getDialog().load(dlg);
        }
        // Max uses is clamped to 0..999 and the reset time to 0..1440.
        if (data.contains("TradeMaxUses")) npc.getTrades().maxUses = net.minecraft.util.Mth.clamp(data.getInt("TradeMaxUses"), 0, 999);
        if (data.contains("TradeReset")) npc.getTrades().resetMinutes = net.minecraft.util.Mth.clamp(data.getInt("TradeReset"), 0, 1440);

        // 노점 판매대 편집
        if (data.contains("Stall")) stallEdit(player, npc, data.getCompound("Stall"));
        // 노점 설정
        if (data.contains("StallGlide")) npc.getTrades().stallGlide = net.minecraft.util.Mth.clamp(data.getFloat("StallGlide"), 0.2f, 5f);
        // tr is the live trade data, used by the stall settings below.
        var tr = npc.getTrades();
        // pickOf limits each stall option to its matching allowed list.
        if (data.contains("StallPanel")) tr.stallPanel = com.veltalio.forbiddennpc.entity.NpcTrades.pickOf(data.getString("StallPanel"), com.veltalio.forbiddennpc.entity.NpcTrades.STALL_PANELS);
        if (data.contains("StallPick")) tr.stallPick = com.veltalio.forbiddennpc.entity.NpcTrades.pickOf(data.getString("StallPick"), com.veltalio.forbiddennpc.entity.NpcTrades.STALL_PICKS);
        if (data.contains("StallBuy")) tr.stallBuy = com.veltalio.forbiddennpc.entity.NpcTrades.pickOf(data.getString("StallBuy"), com.veltalio.forbiddennpc.entity.NpcTrades.STALL_BUYS);
        if (data.contains("StallBubble")) tr.stallBubble = data.getBoolean("StallBubble");
        // readLook runs on every edit payload that reaches this point, whether or not it has look
        // keys.
        tr.readLook(data);
        if (data.contains("TradeEntry")) {     // 거래 한 칸 편집
            var te = data.getCompound("TradeEntry");
            // Only indices inside the current entry list are edited; others are ignored.
            int index = te.getInt("Index");
            if (index >= 0 && index < npc.getTrades().entries.size()) {
                var entry = npc.getTrades().entries.get(index);
                // Numeric fields are clamped: craft 0..86400, cooldown 0..604800, limit 0..9999.
                if (te.contains("Craft")) entry.craft = net.minecraft.util.Mth.clamp(te.getInt("Craft"), 0, 86400);
                if (te.contains("Cooldown")) entry.cooldown = net.minecraft.util.Mth.clamp(te.getInt("Cooldown"), 0, 604800);
                if (te.contains("Cond")) entry.condition = cut(te.getString("Cond"), 256);
                // Commands are set only for players with script rights; for others a Cmd key is
                // ignored without a message.
                if (te.contains("Cmd") && canScript(player)) entry.command = cut(te.getString("Cmd"), 512);
                if (te.contains("Limit")) entry.limit = net.minecraft.util.Mth.clamp(te.getInt("Limit"), 0, 9999);
                if (te.contains("Note")) entry.note = cut(te.getString("Note"), 128);
                if (te.contains("LockText")) entry.lockText = cut(te.getString("LockText"), 128);
                // Clear replaces the row after the field edits above, so those edits are lost; the
                // Set keys below fill the new empty entry.
                if (te.getBoolean("Clear")) {
                    entry = new com.veltalio.forbiddennpc.entity.NpcTrades.Entry();
                    npc.getTrades().entries.set(index, entry);
                }
                // SetR, SetA and SetB each replace result, cost A or cost B; an unknown or
                // unparsable id puts an empty stack there, clearing the slot.
                for (String kind : new String[]{"R", "A", "B"}) if (te.contains("Set" + kind)) {
                    var tg = te.getCompound("Set" + kind);
                    var id = net.minecraft.resources.ResourceLocation.tryParse(tg.getString("Id"));
                    net.minecraft.world.item.ItemStack stack = id == null
                            || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)
                            ? net.minecraft.world.item.ItemStack.EMPTY
                            : new net.minecraft.world.item.ItemStack(
                                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id),
                                    net.minecraft.util.Mth.clamp(tg.getInt("Count"), 1, 64));
                    switch (kind) {
                        case "R" -> entry.result = stack;
                        case "A" -> entry.costA = stack;
                        default -> entry.costB = stack;
                    }
                }
                // 심부름 — 너무 먼 장소는 버린다.
                if (te.contains("Errand")) {
                    com.veltalio.forbiddennpc.entity.NpcErrand er = com.veltalio.forbiddennpc.entity.NpcErrand.of(te.getCompound("Errand"));
                    // An errand place more than 96 blocks from the NPC is dropped, and the spoken
                    // text is cut to 256 characters.
                    if (er.place != null && er.place.distanceToSqr(npc.position()) > MAX_DIST_SQ) er.place = null;
                    er.say = cut(er.say, 256);
                    entry.errand = er;
                }
            }
        }
        if (data.contains("Quests")) {
            // Quests are loaded with the NPC's registry access; the list replaces the old list
            // completely.
            java.util.List<com.veltalio.forbiddennpc.quest.NpcQuest> keep = com.veltalio.forbiddennpc.quest.NpcQuest.loadAll(data.getList("Quests", 10), npc.registryAccess());
            // Without script rights each quest gets the command of the old quest with the same id,
            // and new ids get an empty command.
            if (!canScript(player)) { // 권한이 없으면 기존 명령을 그대로 유지한다
                java.util.Map<Object, String> cmds = new java.util.HashMap<>();
                for (var old : npc.getQuests()) cmds.put(old.id, old.command);
                for (var q : keep) q.command = cmds.getOrDefault(q.id, "");
            }
            npc.getQuests().clear();
            npc.getQuests().addAll(keep);
            npc.questsChanged();
        }
        if (data.contains("MissionDesign")) { // 미션 창 디자인
            var d = data.getCompound("MissionDesign");
            // A mission design is accepted only with at most 160 elements and a text form under
            // 60000 characters; larger designs are ignored without a message.
            if (d.getList("Elements", 10).size() <= 160 && d.toString().length() < 60000)
                npc.missionDesign = d.copy();
        }
        // OpenMissions opens the mission window for this player.
        if (data.contains("OpenMissions")) npc.openMissions(player);
        if (data.contains("ShopDesign")) { // 상점 디자인
            var d = data.getCompound("ShopDesign");
            // Shop designs use the same size limits, and an accepted design switches the layout to
            // CUSTOM.
            if (d.getList("Elements", 10).size() <= 160 && d.toString().length() < 60000) {
                npc.getTrades().design = d.copy();
                npc.getTrades().layout = com.veltalio.forbiddennpc.entity.NpcTrades.Layout.CUSTOM;
            }
        }
        if (data.contains("TradeLayout")) {
            // An unknown layout name makes valueOf throw, which is caught, so the layout stays as
            // it was.
            try { npc.getTrades().layout = com.veltalio.forbiddennpc.entity.NpcTrades.Layout.valueOf(data.getString("TradeLayout")); }
            catch (IllegalArgumentException ignored) {}
        }
        // The trade cooldown is clamped to 0..604800, and the work and give animation names are
        // cut to 128 characters.
        if (data.contains("TradeCooldown")) npc.getTrades().cooldown = net.minecraft.util.Mth.clamp(data.getInt("TradeCooldown"), 0, 604800);
        if (data.contains("WorkAnim")) npc.getTrades().workAnim = cut(data.getString("WorkAnim"), 128);
        if (data.contains("GiveAnim")) npc.getTrades().giveAnim = cut(data.getString("GiveAnim"), 128);
        if (data.contains("Workshop")) {
            var ws = data.getCompound("Workshop");
            var wp = new Vec3(ws.getDouble("X"), ws.getDouble("Y"), ws.getDouble("Z"));
            // The workshop must be within 64 blocks of the NPC (4096 squared); Face is optional
            // and is cleared when missing.
            if (wp.distanceToSqr(npc.position()) <= 64 * 64.0) {
                npc.getTrades().workshop = wp;
                npc.getTrades().workFace = ws.contains("Face")
                        ? net.minecraft.core.BlockPos.of(ws.getLong("Face")) : null;
            }
        }
        if (data.contains("ClearWorkshop")) {
            // Clearing the workshop also clears its facing block.
            npc.getTrades().workshop = null;
            npc.getTrades().workFace = null;
        }

        // 녹화 클립
        if (data.contains("Clip")) {
            var clip = com.veltalio.forbiddennpc.entity.NpcClip.load(data.getCompound("Clip"));
            // A clip is kept only with more than one frame and an origin within 128 blocks of the
            // NPC; a kept clip starts playing at once.
            if (clip.frames() > 1 && clip.origin.distanceToSqr(npc.position()) <= 128 * 128.0) {
                npc.setClip(clip);
                npc.setClipPlay(true);
                // The message shows frames / 10 in integer division, so 45 frames show as 4.
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.clip_saved",
                        clip.frames() / 10), true);
            }
        }
        if (data.contains("ClipPlay")) npc.setClipPlay(data.getBoolean("ClipPlay"));
        // Looping can only be set when the NPC already has a clip.
        if (data.contains("ClipLoop") && npc.getClip() != null) npc.getClip().loop = data.getBoolean("ClipLoop");
        // ClearClip runs after Clip in this method, so a payload with both leaves the NPC with no
        // clip.
        if (data.contains("ClearClip")) npc.setClip(null);

        // 집 위치
        if (data.contains("SetHome")) {
            var h = data.getCompound("SetHome");
            Vec3 home = new Vec3(h.getDouble("X"), h.getDouble("Y"), h.getDouble("Z"));
            // A home more than 96 blocks from the NPC is ignored.
            if (home.distanceToSqr(npc.position()) <= MAX_DIST_SQ) npc.setHome(home);
        }

        // 부분 복사 — 클립보드에 넣는다
        if (data.contains("CopyPart")) {
            // The clipboard key is the kind string as sent, so a paste must use the same string to
            // find it.
            String kind = data.getString("CopyPart");
            net.minecraft.nbt.CompoundTag part = switch (kind) {
                // Each kind saves its part in its own format; unknown kinds fall through to the
                // look part.
                case "dialog" -> npc.getDialog().save();
                case "trades" -> npc.getTrades().save(npc.registryAccess());
                case "behavior" -> npc.getBehavior().save();
                case "schedule" -> npc.getSchedule().save();
                case "quests" -> {
                    var c = new net.minecraft.nbt.CompoundTag();
                    c.put("Quests", com.veltalio.forbiddennpc.quest.NpcQuest.saveAll(npc.getQuests(),
                            npc.registryAccess()));
                    yield c;
                }
                case "path" -> npc.getPath().save();
                case "trade" -> {
                    // 거래 한 칸만 복사한다.
                    var te = npc.getTrades().save(npc.registryAccess()).getList("Entries", 10);
                    int idx = data.getInt("Index");
                    // A trade index outside the list copies an empty compound rather than failing.
                    yield idx >= 0 && idx < te.size()
                            ? te.getCompound(idx) : new net.minecraft.nbt.CompoundTag();
                }
                // The look part holds skin, slim flag, model and base pose.
                default -> { // 외형
                    var c = new net.minecraft.nbt.CompoundTag();
                    c.putString("Skin", npc.getSkin());
                    c.putBoolean("Slim", npc.isSlim());
                    c.putString("Model", npc.getModel());
                    c.put("Base", npc.getBasePose().save());
                    yield c;
                }
            };
            // The clipboard lives only in server memory per player UUID, and a new copy of a kind
            // replaces the older one.
            CLIPBOARD.computeIfAbsent(player.getUUID(), u -> new java.util.HashMap<>()).put(kind, part);
            // The message names the kind through a translation key built from the kind string.
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.copied",
                    Component.translatable("gui.forbiddennpc.part_kind." + kind)), true);
        }
        if (data.contains("PastePart")) {
            String kind = data.getString("PastePart");
            // With no clipboard for the player, or no part of this kind, only the clipboard_empty
            // message is shown.
            var box = CLIPBOARD.get(player.getUUID());
            var part = box == null ? null : box.get(kind);
            if (part == null) {
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.clipboard_empty"), true);
            } else {
                // The stored part is copied first, so stripping commands here never changes the
                // clipboard itself.
                var p = part.copy();
                boolean pasted = true;
                switch (kind) {
                    // Any kind not listed below, including unknown ones, is pasted as a look part;
                    // missing keys read as empty values.
                    default -> {
                        npc.setSkin(p.getString("Skin"));
                        npc.setSlim(p.getBoolean("Slim"));
                        npc.setModel(p.getString("Model"));
                        npc.setBasePose(NpcPose.load(p.getCompound("Base")));
                    }
                    case "dialog" -> {
                        // Dialogs, trades and paths are stripped for players without script
                        // rights, in the same way as direct edits.
                        if (!canScript(player)) stripCommands(p);
                        npc.getDialog().load(p);
                    }
                    case "trades" -> {
                        if (!canScript(player)) { // 권한이 없으면 명령을 뺀다
                            var te = p.getList("Entries", 10);
                            for (int s = 0; s < te.size(); s++) te.getCompound(s).remove("Cmd");
                        }
                        npc.getTrades().load(p, npc.registryAccess());
                    }
                    case "path" -> {
                        if (!canScript(player)) { // 권한이 없으면 지점 동작을 뺀다
                            var pts = p.getList("Points", 10);
                            for (int k = 0; k < pts.size(); k++) pts.getCompound(k).remove("Action");
                        }
                        // loadPath replaces the whole path with the pasted one.
                        npc.loadPath(p);
                    }
                    case "behavior" -> {
                        npc.getBehavior().load(p);
                        npc.applyBehavior();
                    }
                    case "schedule" -> {
                        npc.getSchedule().load(p);
                        // scheduleChanged is called after loading, as in the direct Schedule edit.
                        npc.scheduleChanged();
                    }
                    case "quests" -> {
                        npc.getQuests().clear();
                        npc.getQuests().addAll(com.veltalio.forbiddennpc.quest.NpcQuest.loadAll(
                                p.getList("Quests", Tag.TAG_COMPOUND), npc.registryAccess()));
                        // Here quests lose all commands for players without script rights, unlike
                        // the Quests edit, which keeps the old commands by id.
                        if (!canScript(player)) npc.getQuests().forEach(q -> q.command = "");
                        npc.questsChanged();
                    }
                    case "trade" -> {
                        // 복사한 거래 한 칸을 첫 빈 칸에 넣는다.
                        if (!canScript(player)) p.remove("Cmd");
                        // A single trade goes into the first row whose result and both costs are
                        // empty.
                        var own = npc.getTrades();
                        // The trades are saved whole, the free row in the saved list is replaced,
                        // and everything is loaded back, so the pasted compound goes through the
                        // normal trade loading.
                        var all = own.save(npc.registryAccess());
                        var te = all.getList("Entries", 10);
                        int free = -1;
                        for (int e = 0; e < own.entries.size(); e++) {
                            var en = own.entries.get(e);
                            if (en.result.isEmpty() && en.costA.isEmpty() && en.costB.isEmpty()) { free = e; break; }
                        }
                        // With no free row, pasted turns false and break leaves the switch, so the
                        // pasted message is not shown.
                        if (free < 0) {
                            player.displayClientMessage(Component.translatable("msg.forbiddennpc.trades_full"), true);
                            pasted = false;
                            break;
                        }
                        // The pasted trade starts with zero uses.
                        p.putInt("Uses", 0); // 사용 횟수는 새로 센다
                        te.set(free, p);
                        own.load(all, npc.registryAccess());
                    }
                }
                // The message shows only for a successful paste, naming the kind.
                if (pasted) player.displayClientMessage(Component.translatable("msg.forbiddennpc.pasted",
                        Component.translatable("gui.forbiddennpc.part_kind." + kind)), true);
            }
        }
        // 거래 순서 바꾸기
        if (data.contains("MoveTrade")) {
            var mt = data.getCompound("MoveTrade");
            var lst = npc.getTrades().entries;
            // From and To are row indices and must both be in range and differ; a missing key
            // reads as 0.
            int fr = mt.getInt("From"), to = mt.getInt("To");
            if (fr >= 0 && fr < lst.size() && to >= 0 && to < lst.size() && fr != to) {
                // Removing and then inserting at To places the moved row exactly at index To in
                // the new order.
                lst.add(to, lst.remove(fr));
                // Stands, per-player counts, cooldowns and haggled prices follow their trade row.
                java.util.function.IntUnaryOperator moved = e -> e == fr ? to
                        : fr < to && e > fr && e <= to ? e - 1 : fr > to && e >= to && e < fr ? e + 1 : e;
                // Stand links are remapped with the same rule as the rows: from 1 to 3, row 1
                // becomes 3, rows 2 and 3 move down to 1 and 2, and row 0 stays.
                for (var s : npc.getTrades().stands) s.entry = moved.applyAsInt(s.entry);
                // The NPC remaps its own per-row data with the same mapping, then the stall is
                // synced.
                npc.tradeMoved(moved);
                npc.syncStall();
            }
        }

        // 일정
        if (data.contains("SchedTest")) npc.testSchedule(data.getInt("SchedTest"));
        if (data.contains("Schedule")) {
            // scheduleChanged is called after loading so the NPC picks up the new schedule.
            npc.getSchedule().load(data.getCompound("Schedule"));
            npc.scheduleChanged();
        }

        // 경로 조작
        if (data.contains("ReversePath")) {
            // Reverse, ground and wait-all changes set pathChanged, so pathChanged is called once
            // at the end.
            npc.reversePath();
            pathChanged = true;
        }
        if (data.contains("GroundPath")) {
            npc.groundPath();
            pathChanged = true;
        }
        if (data.contains("AllWaits")) {
            // The wait for every point is clamped to 0..12000 ticks.
            npc.setAllWaits(net.minecraft.util.Mth.clamp(data.getInt("AllWaits"), 0, 12000));
            pathChanged = true;
        }
        if (data.contains("Model")) {
            String m = cut(data.getString("Model"), 128);
            // A model is accepted if it is empty, starts with "bb:", or names a known entity type;
            // anything else is ignored.
            if (m.isEmpty() || m.startsWith("bb:") || EntityType.byString(m).isPresent())
                npc.setModel(m);
        }
        if (data.contains("Speed"))
            npc.setSpeed(net.minecraft.util.Mth.clamp(data.getFloat("Speed"), 0.1f, 20.0f));
        if (data.contains("Mode")) {
            try {
                // Upper-casing with the ROOT locale keeps valueOf matching whatever the server's
                // default locale is.
                path.setMode(NpcPath.Mode.valueOf(data.getString("Mode").toUpperCase(java.util.Locale.ROOT)));
                pathChanged = true;
            } catch (IllegalArgumentException ignored) {}
        }
        if (data.contains("Smooth")) {
            path.setSmooth(data.getFloat("Smooth"));
            pathChanged = true;
        }
        if (data.contains("Walking")) {
            // Walking true starts the path and false stops it.
            if (data.getBoolean("Walking")) npc.startPath(); else npc.stopPath();
        }
        if (data.contains("Restart")) npc.restartPath();
        if (data.contains("ClearPath")) npc.clearPath();

        if (data.contains("SetPath")) { // 경로 통째로 바꾸기
            var pd = data.getCompound("SetPath");
            // A replacement path with more than 1000 points is ignored without a message.
            if (pd.getList("Points", 10).size() <= 1000) {
                // Without script rights, incoming actions are removed and each index keeps the
                // action the old point at that index had; points past the old length get none.
                if (!canScript(player)) { // 권한이 없으면 기존 지점 동작을 그대로 둔다
                    NpcPath keep = path;
                    var pts = pd.getList("Points", 10);
                    for (int s = 0; s < pts.size(); s++) {
                        var sv = pts.getCompound(s);
                        sv.remove("Action");
                        if (s < keep.size() && !keep.get(s).action.isEmpty())
                            sv.putString("Action", keep.get(s).action);
                    }
                }
                npc.loadPath(pd);
            }
        }
        if (data.contains("AddPoint")) { // 끝에 지점 추가
            var d = data.getCompound("AddPoint");
            Vec3 at = new Vec3(d.getDouble("X"), d.getDouble("Y"), d.getDouble("Z"));
            if (at.distanceToSqr(player.position()) <= MAX_DIST_SQ) {
                // addPoint returns the index of the new point, used for its wait and for the
                // message's one-based number.
                int i = npc.addPoint(at);
                // Point waits are clamped to 0..72000 ticks.
                path.get(i).waitTicks = net.minecraft.util.Mth.clamp(d.getInt("Wait"), 0, 72000);
                pathChanged = true;
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.point_added", i + 1), true);
            }
        }
        if (data.contains("InsertPoint")) { // 중간에 지점 끼우기
            var d = data.getCompound("InsertPoint");
            Vec3 at = new Vec3(d.getDouble("X"), d.getDouble("Y"), d.getDouble("Z"));
            if (at.distanceToSqr(player.position()) <= MAX_DIST_SQ) {
                // The insert index is clamped to 0..size, so index size appends at the end.
                int i = net.minecraft.util.Mth.clamp(d.getInt("I"), 0, path.size());
                var p = new com.veltalio.forbiddennpc.path.Waypoint(at);
                p.waitTicks = net.minecraft.util.Mth.clamp(d.getInt("Wait"), 0, 72000);
                path.insert(i, p);
                pathChanged = true;
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.point_added", i + 1), true);
            }
        }
        if (data.contains("SetPoints")) { // 녹화한 지점들로 경로를 바꾼다
            var pts = data.getList("SetPoints", 10);
            java.util.List<com.veltalio.forbiddennpc.path.Waypoint> points = new java.util.ArrayList<>();
            // At most 1000 recorded points are used; any beyond that are dropped.
            for (int i = 0; i < Math.min(pts.size(), 1000); i++) {
                var d = pts.getCompound(i);
                var p = new com.veltalio.forbiddennpc.path.Waypoint(
                        new Vec3(d.getDouble("X"), d.getDouble("Y"), d.getDouble("Z")));
                p.waitTicks = net.minecraft.util.Mth.clamp(d.getInt("Wait"), 0, 72000);
                points.add(p);
            }
            npc.setPoints(points);
            // The message reports how many points were actually kept.
            player.displayClientMessage(Component.translatable("msg.forbiddennpc.path_recorded", points.size()), true);
        }
        if (data.contains("RemovePoint")) {
            int i = data.getInt("RemovePoint");
            // Removal uses a zero-based index, and the message shows it one-based.
            if (i >= 0 && i < path.size()) {
                npc.removePoint(i);
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.point_removed", i + 1), true);
            }
        }
        if (data.contains("MovePoint")) { // 지점 옮기기
            var d = data.getCompound("MovePoint");
            int i = d.getInt("I");
            if (i >= 0 && i < path.size()) {
                // Only the position of the point changes; its wait, look and action stay.
                path.get(i).pos = new Vec3(d.getDouble("X"), d.getDouble("Y"), d.getDouble("Z"));
                pathChanged = true;
            }
        }
        if (data.contains("Point")) { // 지점 속성 편집
            var d = data.getCompound("Point");
            int i = d.getInt("I");
            if (i >= 0 && i < path.size()) {
                var point = path.get(i);
                // Wait is always rewritten, so a missing Wait sets it to 0; HasLook false stores
                // NaN, meaning the point has no look direction.
                point.waitTicks = net.minecraft.util.Mth.clamp(d.getInt("Wait"), 0, 72000);
                point.lookYaw = d.getBoolean("HasLook") ? net.minecraft.util.Mth.wrapDegrees(d.getFloat("Look")) : Float.NaN;
                // Actions are changed only for players with script rights and are cut to 512
                // characters.
                if (d.contains("Action") && canScript(player)) point.action = cut(d.getString("Action"), 512);
                if (d.contains("Anim")) point.anim = cut(d.getString("Anim"), 128);
                if (d.contains("Speed"))
                    point.speed = net.minecraft.util.Mth.clamp(d.getFloat("Speed"), 0.1f, 5f);
                if (d.contains("HasKey"))
                    point.key = d.getBoolean("HasKey") ? com.veltalio.forbiddennpc.path.NpcPose.load(d.getCompound("Key")) : null;
                if (d.contains("KeyBlend")) point.keyBlend = d.getBoolean("KeyBlend");
                if (d.contains("ClearFace")) point.face = null;
                pathChanged = true;
            }
        }
        if (data.contains("PointFace")) { // 지점에서 바라볼 블록 — 16블록 안에서만
            var d = data.getCompound("PointFace");
            int idx = d.getInt("I");
            if (idx >= 0 && idx < path.size()) {
                var fp = net.minecraft.core.BlockPos.of(d.getLong("Face"));
                // The block's centre must be within 16 blocks of the point, 256 squared.
                if (net.minecraft.world.phys.Vec3.atCenterOf(fp).distanceToSqr(path.get(idx).pos) <= 16 * 16.0) {
                    path.get(idx).face = fp;
                    pathChanged = true;
                }
            }
        }
        if (data.contains("SetLook")) {
            var d = data.getCompound("SetLook");
            int i = d.getInt("I");
            // Clear stores NaN; otherwise the yaw snaps to 15 degrees, for example 37 gives
            // round(2.47) = 2, which is 30.
            if (i >= 0 && i < path.size()) {
                // 15도 단위로 맞춘다.
                path.get(i).lookYaw = d.getBoolean("Clear") ? Float.NaN
                        : net.minecraft.util.Mth.wrapDegrees(Math.round(d.getFloat("Yaw") / 15f) * 15f);
                pathChanged = true;
            }
        }
        if (data.contains("WaitDelta")) { // 대기 시간 증감
            var d = data.getCompound("WaitDelta");
            int i = d.getInt("I");
            if (i >= 0 && i < path.size()) {
                var point = path.get(i);
                // Example: a wait of 100 ticks plus Delta 40 gives 140, shown as "7.0" (140 / 20);
                // the result stays within 0..72000.
                point.waitTicks = net.minecraft.util.Mth.clamp(point.waitTicks + d.getInt("Delta"), 0, 72000);
                player.displayClientMessage(Component.translatable("msg.forbiddennpc.wait_set",
                        i + 1, String.format(java.util.Locale.ROOT, "%.1f", point.waitTicks / 20f)), true);
                pathChanged = true;
            }
        }
        if (data.contains("LookDelta")) { // 바라보는 방향 증감
            var d = data.getCompound("LookDelta");
            int i = d.getInt("I");
            if (i >= 0 && i < path.size()) {
                var point = path.get(i);
                // Without an existing look direction, the client's Base value is the starting
                // point for the change.
                float base = point.hasLook() ? point.lookYaw : d.getFloat("Base");
                point.lookYaw = net.minecraft.util.Mth.wrapDegrees(base + d.getFloat("Delta"));
                pathChanged = true;
            }
        }
        // All path changes in this payload end in a single pathChanged call.
        if (pathChanged) npc.pathChanged();

        // The final resend lets the client see every change, with the tab the request asked for.
        sendData(player, npc, data.getInt("Open"));
    }

    /** 주변 NPC 목록을 보내 준다 — 가까운 순으로 최대 120개. */
    private static void sendList(ServerPlayer player) {
        // The search box is the player's bounding box grown by 256 blocks on each side.
        java.util.List<NpcEntity> found = player.serverLevel().getEntitiesOfClass(
                NpcEntity.class, player.getBoundingBox().inflate(256));
        // Sorting by squared distance puts the nearest NPCs first, so the limit below keeps the
        // closest ones.
        found.sort(java.util.Comparator.comparingDouble(n -> n.distanceToSqr(player)));

        net.minecraft.nbt.ListTag npcs = new net.minecraft.nbt.ListTag();
        // At most 120 NPCs are sent.
        for (int i = 0; i < Math.min(found.size(), 120); i++) {
            NpcEntity n = found.get(i);
            net.minecraft.nbt.CompoundTag info = new net.minecraft.nbt.CompoundTag();
            info.putInt("Id", n.getId());
            info.putString("Name", n.getName().getString());
            info.putString("Title", n.getTitle());
            // Distance is rounded to whole blocks.
            info.putInt("Dist", Math.round(n.distanceTo(player)));
            info.putInt("Points", n.getPath().size());
            info.putString("Group", n.getGroup());
            // Counts of dialog nodes, scripts and schedule entries are sent instead of the data
            // itself.
            info.putInt("Dialog", n.getDialog().nodes.size());
            info.putBoolean("Trades", !n.getTrades().isEmpty());
            info.putInt("Scripts", n.scripts().list.size());
            info.putInt("Plan", n.getSchedule().entries.size());
            info.putString("Skin", n.getSkin());
            // Position is sent as whole block coordinates.
            info.putIntArray("Pos", new int[]{n.getBlockX(), n.getBlockY(), n.getBlockZ()});
            npcs.add(info);
        }
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.put("Npcs", npcs);
        PacketDistributor.sendToPlayer(player, new InfoPayload("list", data));
    }

    /**
     * 대화 데이터에서 답변에 붙은 명령을 걷어낸다.
     */
    private static void stripCommands(net.minecraft.nbt.CompoundTag dialog) {
        // 10 is the compound tag id, the same value as Tag.TAG_COMPOUND, so only compound nodes
        // and answers are read.
        net.minecraft.nbt.ListTag nodes = dialog.getList("Nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            net.minecraft.nbt.ListTag answers = nodes.getCompound(i).getList("Answers", 10);
            // Each answer of each node loses its "Cmd" key; all other answer data stays.
            for (int a = 0; a < answers.size(); a++) answers.getCompound(a).remove("Cmd");
        }
    }

    private static String cut(String s, int max) {
        // Strings longer than max are cut to their first max characters; for example, a
        // 40-character group name cut to 32 keeps its first 32.
        return s.length() > max ? s.substring(0, max) : s;
    }
}
