package com.veltalio.forbiddennpc.entity;

import com.veltalio.forbiddennpc.compat.Compat;
import com.veltalio.forbiddennpc.compat.NpcCondition;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.item.WandItem;
import com.veltalio.forbiddennpc.network.NpcNetwork;
import com.veltalio.forbiddennpc.path.NpcPath;
import com.veltalio.forbiddennpc.path.PathFollower;
import com.veltalio.forbiddennpc.quest.NpcQuest;
import com.veltalio.forbiddennpc.quest.QuestTracker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Server-side NPC that moves by direct position steps instead of physics while on a path, job walk
 * or schedule. It keeps one dialog state per player, keyed by UUID.
 */
public class NpcEntity extends PathfinderMob implements Merchant {

    /** Zrodlo, ktore uruchomilo animacje. */
    public enum AnimSource { NONE, MANUAL, POINT, DIALOG, JOB, SCHEDULE }

    private final PathFollower follower = new PathFollower();
    private final NpcBehavior behavior = new NpcBehavior();
    private final NpcTrades trades = new NpcTrades();
    private final NpcDialog dialog = new NpcDialog();
    private String greeting = "";
    private int talkTicks;
    @Nullable
    private Player talkTarget;
    private int glanceTicks;
    @Nullable
    private Player glanceTarget;
    /** Otwarte rozmowy per gracz: indeks wezla w aktualnym dialog.nodes. */
    private final Map<UUID, Integer> dialogNodes = new HashMap<>();
    /** Gracze, ktorym sie rozmawialo - powrot do zapamietanego wezla. */
    private final Set<UUID> talked = new HashSet<>();


    private final List<NpcQuest> quests = new ArrayList<>();


    private final NpcScripts scripts = new NpcScripts();

    /** Drzwi otwarte na potrzeby sciezki i kiedy - zamykane, gdy NPC odejdzie. */
    private final Map<BlockPos, Long> openedDoors = new HashMap<>();
    private int blockWait;
    private boolean schedFollowing;
    @Nullable
    private NpcPath jobWalk;


    /** Zamyka drzwi otwarte przy szlaku, gdy NPC juz dawno wyszedl (co pol sekundy). */
    private void closeDoorsBehind() {
        // Runs every 10th tick. Each map value is the game time when the door was opened.
        if (openedDoors.isEmpty() || tickCount % 10 != 0) return;
        long now = level().getGameTime();
        openedDoors.entrySet().removeIf(e -> {
            BlockPos p = e.getKey();
            // A door stays open for at least 30 ticks after it was opened.
            if (now - e.getValue() < 30) return false;
            // Nie zamykaj, co tuz przy npc stoi.
            if (Vec3.atCenterOf(p).distanceToSqr(position()) < 2.2D * 2.2D) return false;
            BlockState st = level().getBlockState(p);
            if (st.getBlock() instanceof DoorBlock door) {
                if (st.getValue(DoorBlock.OPEN)) door.setOpen(this, level(), st, p, false);
            } else if (st.getBlock() instanceof FenceGateBlock && st.getValue(FenceGateBlock.OPEN)) {
                // Flag 10 is 2 (send to clients) plus 8. It leaves out the neighbour-update bit 1.
                level().setBlock(p, st.setValue(FenceGateBlock.OPEN, false), 10);
                level().playSound(null, p, SoundEvents.FENCE_GATE_CLOSE, SoundSource.BLOCKS, 0.8f, 1.0f);
            }
            // Any entry that reaches this point is dropped, even if the block is no longer a door
            // or gate, so the map only holds pending closings.
            return true;
        });
    }


    /** Czy kroczek w strone trasy byloby na drugiego NPC - ten co ma nizsze id ustepuje
        (nie spychaja sie wzajemnie). Po 2 sekundach zaciecia NPC idzie mimo wszystko. */
    private boolean blockedAhead(Vec3 trasa) {
        double dx = trasa.x - getX();
        double dz = trasa.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // With no horizontal direction there is nothing to bump into.
        if (len < 0.0001D) return false;
        // Punkt za kolizja - tam, dokad chcialby dojsc w tym tiku.
        Vec3 next = position().add(dx / len * 0.9D, 0, dz / len * 0.9D);
        for (NpcEntity other : level().getEntitiesOfClass(NpcEntity.class, getBoundingBox().inflate(1.5D))) {
            if (other == this) continue;
            // Deadlock tie-break: a lower-id NPC that is already waiting is ignored, so the
            // higher-id one moves on instead of both standing still.
            if (other.getId() < getId() && other.blockWait > 0) continue; // nizsze id juz czeka - ustepuje nam
            if (other.position().distanceToSqr(next) < 0.55D * 0.55D) {
                // blockWait counts blocked checks and is only reset when the way is clear. Past 40
                // it stays high, so the NPC keeps walking through the other NPC until the way
                // clears.
                if (++blockWait < 40) return true;  // ~2 sekundy stoi - potem idzie mimo wszystko
                return false;
            }
        }
        blockWait = 0;
        return false;
    }

    private void stepTo(double xx, double yy, double zz) {
        // Looks five step lengths ahead of the current position so doors open before the NPC
        // reaches them. For example, a 0.2 step probes 1.0 block ahead.
        openDoorAt(xx + (xx - getX()) * 4.0, yy, zz + (zz - getZ()) * 4.0);
        double gy = groundY(level(), xx, yy, zz);
        double dy = gy - getY();
        // Rises at most 0.3 and drops at most 0.5 per step. A full 1-block ledge takes four steps:
        // 0.3, 0.3, 0.3, 0.1.
        double ny = dy > 0 ? getY() + Math.min(dy, 0.3) : getY() + Math.max(dy, -0.5);
        double ddx = xx - getX();
        double ddz = zz - getZ();
        if (ddx * ddx + ddz * ddz > 1.0E-6) {
            // Converts radians to degrees. The -90 is needed because Minecraft yaw 0 faces +Z,
            // while atan2 measures from +X.
            turnTo((float) (Mth.atan2(ddz, ddx) * 57.29577951308232) - 90f, 0.35f);
        }
        setPos(xx, ny, zz);
        // Gravity is bypassed in step mode, so the NPC is marked grounded on every step.
        setOnGround(true);
    }

    public static double groundY(Level level, double x, double feetY, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Scans five blocks, from one above the feet down to three below. With feetY 64.0, a full
        // block at y 65 has its top at 66 > 65.05 and is skipped, while a block at y 64 returns
        // 65. Higher walls are ignored, and if nothing is found the NPC keeps its height.
        for (int by = Mth.floor(feetY + 1); by >= Mth.floor(feetY - 3); by--) {
            m.set(bx, by, bz);
            VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
            if (shape.isEmpty()) continue;
            double top = by + shape.max(Direction.Axis.Y);
            if (top <= feetY + 1.05) return top;
        }
        return feetY;
    }

    private void turnTo(float target, float rate) {
        float diff = Mth.wrapDegrees(target - getYRot());
        // Turns 35% of the remaining angle, capped at 30 degrees per call. A 60 degree difference
        // gives a 21 degree turn.
        float step = Mth.clamp(diff * rate, -30f, 30f);
        float newRot = getYRot() + step;
        setYRot(newRot);
        // The body turns with the head so the model does not lag behind the movement.
        yBodyRot = newRot;
    }

    /** Kat (yaw) zwrocony w strone punktu. */
    private float yawTo(Vec3 target) {
        double dx = target.x - getX();
        double dz = target.z - getZ();
        return (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90f;
    }

    /** Ruch po sciezce, pracy lub planie idzie wlasnym krokiem, nie przez fizyke. */
    @Override
    public void travel(Vec3 movement) {
        // Only the server steps the NPC itself. Zeroing the velocity keeps knockback or drift from
        // fighting the step movement; the client still runs normal travel.
        if (!level().isClientSide && (onPathMode() || jobWalk != null || schedFollowing)) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(movement);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks are ignored so one click is not handled twice. A wand in the main hand
        // passes so the wand's own use runs.
        if (hand != InteractionHand.MAIN_HAND || player.getMainHandItem().getItem() instanceof WandItem) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            interact(sp);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private void interact(ServerPlayer player) {
        // The order matters here. The compat hook can consume the click first. Quest talk progress
        // is recorded before scripts, combat or sleep can stop the click.
        if (Compat.onInteract(this, player)) return;
        QuestTracker.onTalk(player, this);
        if (!scripts.list.isEmpty() && scripts.fire(this, NpcScripts.On.CLICK, "", player)) return;
        // Ma cel (walczy) - nie reaguje na klik.
        if (getTarget() != null) return;
        if (isLying()) {
            say("#tr:msg.forbiddennpc.sleeping");
            return;
        }
        if (deliverReady(player)) return;
        orderStatus(player);
        // The busy reply applies only while actually walking the path, not during a wait at a
        // point.
        if (onPathMode() && follower.waitTicks <= 0 && behavior.whenWalking == NpcBehavior.Walking.BUSY) {
            say(behavior.busyText.isEmpty() ? "#tr:msg.forbiddennpc.busy" : behavior.busyText);
            glanceTarget = player;
            glanceTicks = 30;
            return;
        }
        talkTarget = player;
        // 100 ticks is about five seconds of facing the player.
        talkTicks = 100;
        getNavigation().stop();
        boolean hasDialog = !liveDialog(player).isEmpty();
        boolean hasTrade = !trades.isEmpty();
        switch (behavior.click) {
            case NONE -> {}
            case DIALOG -> {
                // Bez dialogu - otwiera zadania.
                if (hasDialog) openDialog(player);
                else if (!quests.isEmpty()) openMissions(player);
            }
            case TRADE -> { if (hasTrade) openTrades(player); }
            default -> {
                // Domyslnie - dialog, bez niego handel, bez niego zadania, bez niczego: powitanie.
                if (hasDialog) openDialog(player);
                else if (hasTrade) openTrades(player);
                else if (!quests.isEmpty()) openMissions(player);
                else if (!greeting.isEmpty()) {
                    say(greeting);
                }
            }
        }
    }

    /**
     * Warunek NPC - jedna zasada dzialania wszedzie: ruchy i wybory dialogu.
     * Klucze wlasne NPC (var:, talked, flag:, myquest:) sprawdzane sa tutaj.
     */
    public boolean test(String cond, Player player) {
        return NpcCondition.test(cond, player, (p, key) -> {
            if (key.startsWith("var:")) return scripts.testVar(key.substring(4));
            // var: keys above need no player. Player-bound keys are false when there is no player.
            if (p == null) return false;    // bez gracza klucze graczowe sa falszywe
            if (key.equals("talked")) return talked.contains(p.getUUID());
            if (key.startsWith("flag:")) return hasFlag(p, key.substring(5));
            if (key.startsWith("myquest:") && p instanceof ServerPlayer sp) {
                // Format is myquest:<state>:<quest id>, for example myquest:done:q1. Any state
                // word other than active, ready or done tests for NONE. "active" also matches
                // READY.
                String[] qa = key.substring(8).split(":", 2);
                var st = QuestTracker.state(sp, this, qa[1]);
                return switch (qa[0]) {
                    case "active" -> st == QuestTracker.State.ACTIVE
                            || st == QuestTracker.State.READY;
                    case "ready" -> st == QuestTracker.State.READY;
                    case "done" -> st == QuestTracker.State.DONE;
                    default -> st == QuestTracker.State.NONE;
                };
            }
            return false;
        });
    }

    /** Flagi per gracz - to, co NPC "pamieta", ze wybrales. */
    private final Map<UUID, Set<String>> flags = new HashMap<>();

    public boolean hasFlag(Player player, String flag) {
        Set<String> mine = flags.get(player.getUUID());
        return mine != null && mine.contains(flag);
    }

    public void setFlag(Player player, String flag, boolean on) {
        if (flag.isBlank()) return;
        if (on) flags.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(flag);
        else if (flags.containsKey(player.getUUID())) flags.get(player.getUUID()).remove(flag);
    }

    /** Odpowiedz dialogu moze ustawiac flagi: "+nazwa" dodaj, "-nazwa" zdejmij,
        samo "nazwa" to to samo co +nazwa. Wpisy krotsze niz 2 znaki sa pomijane. */
    public void applyFlags(Player player, String list) {
        // For example, "+met -angry helped" adds met, removes angry and adds helped.
        // Single-character tokens, including a lone "+" or "-", are skipped, as is an empty list.
        for (String tok : list.trim().split("\\s+")) {
            if (tok.length() < 2) continue;
            if (tok.startsWith("-")) setFlag(player, tok.substring(1), false);
            else setFlag(player, tok.startsWith("+") ? tok.substring(1) : tok, true);
        }
    }

    /**
     * Dialog pokazywany graczowi: do wlasnego dialogu dopina przyciski handlu
     * i zadan, jesli dialog sam do nich nie prowadzi.
     */
    private NpcDialog liveDialog(ServerPlayer player) {
        boolean hasTrade = !trades.isEmpty();
        boolean hasQuest = !quests.isEmpty();
        // The client language code decides between the Polish and English button texts.
        boolean pl = player.clientInformation().language().startsWith("pl");

        // Bez dialogu: okno z przyciskami tylko, gdy jest i handel, i zadania.
        if (dialog.isEmpty()) {
            // With only trade or only quests, the empty dialog is returned so interact opens that
            // screen directly.
            if (!hasTrade || !hasQuest) return dialog;
            NpcDialog fresh = new NpcDialog();
            fresh.style = NpcDialog.Style.WINDOW;
            NpcDialog.Node start = new NpcDialog.Node();
            start.id = "start";
            start.text = greeting.isEmpty()
                    ? (pl ? "W czym mogę pomóc?" : "How can I help you?") : greeting;
            fresh.nodes.add(start);
            addAuto(fresh, start, pl, true, true);
            NpcDialog.Answer bye = new NpcDialog.Answer();
            bye.text = pl ? "Do widzenia" : "Goodbye";
            start.answers.add(bye);
            return fresh;
        }
        if (!dialog.autoButtons) return dialog;    // wylaczone - dialog zostaje bez zmian
        boolean needTrade = hasTrade && !dialog.leadsTo("trade");
        boolean needQuest = hasQuest && !dialog.leadsTo("missions");
        if (!needTrade && !needQuest) return dialog;

        // Przyciski trafiaja do kopii - oryginal zostaje bez zmian.
        NpcDialog copy = dialog.copy();
        java.util.Set<String> answered = new java.util.HashSet<>();
        // Node 0 is the start node.
        answered.add(copy.nodes.get(0).id);
        if (!copy.returnNode.isEmpty()) answered.add(copy.returnNode);
        for (NpcDialog.Rule r : copy.rules) answered.add(r.node);
        // Przyciski tylko w wezle startowym, powrotnym i wezlach regul.
        for (NpcDialog.Node n : copy.nodes) {
            if (answered.contains(n.id)) addAuto(copy, n, pl, needTrade, needQuest);
        }
        return copy;
    }

    /** Dwa przyciski przed pierwsza odpowiedzia konczaca (albo na koniec, gdy jej nie ma). */
    private static void addAuto(NpcDialog copy, NpcDialog.Node start, boolean pl,
                                boolean needTrade, boolean needQuest) {
        // Each button goes in at the same index, so the trade button ends up above the quest
        // button. For example, [A, end] becomes [A, trade, missions, end].
        int at = start.answers.size();
        for (int i = 0; i < start.answers.size(); i++) {
            if ("end".equals(start.answers.get(i).target)) { at = i; break; }
        }
        if (needQuest) {
            NpcDialog.Answer q = new NpcDialog.Answer();
            q.text = pl ? "Masz dla mnie jakieś zadanie?" : "Any work for me?";
            q.target = "missions";
            start.answers.add(at, q);
        }
        if (needTrade) {
            NpcDialog.Answer t = new NpcDialog.Answer();
            t.text = pl ? "Pokaż, co masz na sprzedaż" : "Show me your wares";
            t.target = "trade";
            start.answers.add(at, t);
        }
    }


    /**
     * The dialog each player was actually shown, so answer indices are resolved against the same
     * extended copy.
     */
    private final Map<UUID, NpcDialog> liveDialogs = new HashMap<>();

    /** Otwiera dialog tego NPC. */
    public boolean openDialog(ServerPlayer player) {
        return openDialog(player, false);
    }

    public boolean openDialog(ServerPlayer player, boolean forceFree) {
        return openDialog(player, forceFree, "");
    }

    /** Otwiera dialog, opcjonalnie od wskazanego wezla (start). */
    public boolean openDialog(ServerPlayer player, boolean forceFree, String start) {
        NpcDialog live = liveDialog(player);
        if (live.isEmpty()) return false;
        liveDialogs.put(player.getUUID(), live);
        if (!test(live.requires, player)) {
            say(live.lockedText.isEmpty() ? "..." : scripts.fill(this, live.lockedText, player));
            glanceTarget = player;
            glanceTicks = 40;
            return false;
        }
        talkTarget = player;
        // Dialog trwa az do odejscia albo zamkniecia - dlugi limit.
        talkTicks = 2400;
        getNavigation().stop();
        int idx = 0;
        if (talked.contains(player.getUUID())) {
            // Start-node priority: node 0, then the return node (only if it has text) for players
            // already talked to, then the first matching rule, then an explicit start.
            int back = live.indexOf(live.returnNode);
            if (back >= 0 && !live.nodes.get(back).text.isBlank()) idx = back;
        }
        // Pierwsza regula ze spelnionym warunkiem wybiera wezel startowy.
        for (NpcDialog.Rule r : live.rules) {
            int hit = live.indexOf(r.node);
            if (hit >= 0 && !r.condition.isBlank() && test(r.condition, player)) { idx = hit; break; }
        }
        if (start != null && !start.isEmpty() && live.indexOf(start) >= 0) idx = live.indexOf(start);
        dialogNodes.put(player.getUUID(), idx);
        dialogAnim(live.nodes.get(idx));
        if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.NODE, live.nodes.get(idx).id, player);
        // Text filling and hiding are done on a copy. The stored live dialog keeps its conditions
        // and commands for the server-side checks.
        NpcDialog shown = live.copy();
        if (forceFree) shown.style = NpcDialog.Style.FREE;
        // Tekst wypelniany zmiennymi na serwerze; warunki i komendy nie trafiaja do klienta.
        for (NpcDialog.Node n : shown.nodes) {
            n.text = scripts.fill(this, n.text, player);
            for (NpcDialog.Answer a : n.answers) {
                a.text = scripts.fill(this, a.text, player);
                a.hidden = !a.condition.isBlank() && !test(a.condition, player);
                a.condition = "";
                // The "*" only tells the client that the answer has an action.
                a.command = a.command.isEmpty() ? "" : "*"; // klient widzi tylko, ze akcja jest
            }
        }
        NpcNetwork.openDialog(player, this, shown, idx);
        return true;
    }


    public void openAsk(ServerPlayer player, NpcDialog prompt) {
        liveDialogs.put(player.getUUID(), prompt);
        dialogNodes.put(player.getUUID(), 0);
        talkTarget = player;
        talkTicks = 2400;
        getNavigation().stop();
        NpcNetwork.openDialog(player, this, prompt, 0);
    }

    /** Gracz wybral odpowiedz w wezle dialogu. */
    public void onDialogNode(ServerPlayer player, int node, int answer) {
        NpcDialog live = liveDialogs.getOrDefault(player.getUUID(), dialog);
        // Dialog podmieniony pytaniem - odpowiedz trafia do pytania.
        if (live != dialog) {
            if (NpcScripts.answerAsk(live, answer)) {
                endDialog(player, false);
                return;
            }
        }

        Integer idx = dialogNodes.get(player.getUUID());
        // The node must match the one the server recorded. Stale or out-of-range indices end the
        // talk without marking the player as talked.
        if (idx == null || idx != node || node < 0 || node >= live.nodes.size()) {
            endDialog(player, false);
            return;
        }
        NpcDialog.Node cur = live.nodes.get(node);
        if (answer < 0 || answer >= cur.answers.size()) {
            endDialog(player, false);
            return;
        }
        NpcDialog.Answer picked = cur.answers.get(answer);
        // Warunek odpowiedzi sprawdzany ponownie na serwerze.
        if (!test(picked.condition, player)) {
            endDialog(player, false);
            return;
        }
        // Odpowiedz wymagajaca przedmiotu - bez niego rozmowa sie konczy.
        if (!picked.needItem.isEmpty() && !payItem(player, picked)) {
            endDialog(player, false);
            return;
        }
        // Effects run in this order before the target is followed, so even a trade, missions or
        // end answer applies them.
        if (!picked.command.isEmpty()) runAction(picked.command, player);
        if (!picked.flags.isEmpty()) applyFlags(player, picked.flags);
        if (!picked.reply.isEmpty()) say(scripts.fill(this, picked.reply, player));
        if (!picked.script.isEmpty()) scripts.runNamed(this, picked.script, player);
        // Skrypty reaguja na wybor odpowiedzi.
        if (!scripts.list.isEmpty()) scripts.dialogAnswer(this, cur.id, answer, player);
        // Zlecenie lub quest z odpowiedzi.
        if (picked.errand.isSet()) startErrand(player, picked.errand);
        if (!picked.quest.isEmpty()) questAnswer(player, picked.quest);
        Compat.onDialogAnswer(this, player, node, answer);
        // Odnowienie limitu rozmowy.
        talkTicks = 2400;

        if ("trade".equals(picked.target)) {
            endDialog(player, true);
            openTrades(player);
            return;
        }
        if ("missions".equals(picked.target)) {
            endDialog(player, true);
            openMissions(player);
            return;
        }
        if ("end".equals(picked.target)) {
            endDialog(player, true);
            return;
        }
        int next = live.indexOf(picked.target);
        // An unknown target ends the talk as a completed conversation.
        if (next < 0) {
            endDialog(player, true);
            return;
        }
        dialogNodes.put(player.getUUID(), next);
        dialogAnim(live.nodes.get(next));
        if (!scripts.list.isEmpty()) scripts.fire(this, NpcScripts.On.NODE, live.nodes.get(next).id, player);
    }

    /**
     * Sprawdza i w razie potrzeby pobiera przedmiot wymagany przez odpowiedz.
     * Nieznany przedmiot nie blokuje odpowiedzi.
     */
    private boolean payItem(ServerPlayer player, NpcDialog.Answer picked) {
        var key = ResourceLocation.tryParse(picked.needItem);
        // An unparsable or unregistered item id lets the answer through for free.
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return true;
        Item item = BuiltInRegistries.ITEM.get(key);
        var inv = player.getInventory();
        if (inv.countItem(item) < picked.needCount) return false;
        if (picked.take) {
            // Removes exactly needCount matching items, including any in the crafting grid, then
            // syncs the open menus.
            inv.clearOrCountMatchingItems(s -> s.is(item), picked.needCount, player.inventoryMenu.getCraftSlots());
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.slotsChanged(inv);
        }
        return true;
    }

    /** Zamkniecie okna - NPC po sekundzie wraca do swoich spraw i puszcza rozmowce. */
    public void onDialogClosed(ServerPlayer player) {
        NpcDialog live = liveDialogs.getOrDefault(player.getUUID(), dialog);
        // Zamkniete okno pytania to odpowiedz -1.
        if (live != dialog && NpcScripts.answerAsk(live, -1)) {
            endDialog(player, false);
            return;
        }
        var i = dialogNodes.get(player.getUUID());
        // Closing the window counts as a finished talk only when the current node has no answer
        // whose condition passes.
        boolean end = i != null && i >= 0 && i < live.nodes.size()
                && live.nodes.get(i).answers.stream()
                .noneMatch(a -> test(a.condition, player));
        endDialog(player, end);
    }

    private void endDialog(ServerPlayer player, boolean talked) {
        dialogNodes.remove(player.getUUID());
        liveDialogs.remove(player.getUUID());
        // The talked set is capped at 5000 players. Players beyond that never get the return node.
        if (talked && this.talked.size() < 5000) {
            this.talked.add(player.getUUID());
        }
        // Rozmowa skonczona - NPC wraca do swoich spraw po chwili.
        talkTicks = Math.min(talkTicks, 20);
        // The dialog animation stops only when no other player is still in a conversation.
        if (dialogNodes.isEmpty()) stopAnimation(AnimSource.DIALOG);
    }

    /** Animacja wezla dialogu; wezel bez animacji ja zatrzymuje. */
    private void dialogAnim(NpcDialog.Node node) {
        if (!node.anim.isEmpty()) playAnimation(node.anim, AnimSource.DIALOG);
        else stopAnimation(AnimSource.DIALOG);
    }

    /** Co sekunde usuwa rozmowy graczy, ktorych nie ma, ktorzy zgineli
     *  lub odeszli dalej niz 32 bloki. */
    private void pruneDialogs() {
        // Runs every 20 ticks. The distance is compared squared, so 32 blocks becomes 1024.
        if (dialogNodes.isEmpty() || tickCount % 20 != 0) return;
        dialogNodes.keySet().removeIf(uuid -> {
            var p = level().getPlayerByUUID(uuid);
            return p == null || !p.isAlive() || p.distanceToSqr(this) > 32.0 * 32.0;
        });
        // Stored dialogs are kept only for players who still have an open node.
        liveDialogs.keySet().retainAll(dialogNodes.keySet());
        if (dialogNodes.isEmpty()) stopAnimation(AnimSource.DIALOG);
    }

}
