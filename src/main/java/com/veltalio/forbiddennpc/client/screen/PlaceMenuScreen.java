/*
 * Shows a client-side menu for one clicked block, from which the player places the NPC's workshop,
 * trade spot, dialog-answer spot, schedule spots, home or a move target on that block. The
 * constructor works out two positions and sorts the block into a kind that only decides the order
 * of the main menu groups. Each menu builder replaces the shared options list and header, resets
 * scroll and rebuilds the widgets. A button runs its option's action, which either opens a submenu
 * or builds an NBT message for ClientNpcState.send. After sending, most actions show an action-bar
 * note and close the screen.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.TextFx;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcErrand;
import com.veltalio.forbiddennpc.entity.NpcSchedule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Menu for ONE clicked block: workshop & trade spot, sleep/sit/stand on THAT block. */
public class PlaceMenuScreen extends Screen {

    /**
     * Clicked block position; it is sent as the face for the workshop and errands.
     */
    private final BlockPos block;
    private final BlockState state;
    private final Vec3 stand, seat; // stand next to the clicked face; seat = top of the block

    /**
     * Kind only orders the main menu groups; OTHER gets the same order as WORK.
     */
    private enum Kind {WORK, SLEEP, SIT, OTHER}

    private final Kind kind;

    /**
     * Actions either switch to a submenu, which keeps the screen open, or send a message and close
     * the screen.
     */
    private record Option(Component label, ItemStack icon, Runnable action) {}

    /**
     * Each menu builder replaces this list wholesale, and init builds buttons from it.
     */
    private List<Option> options = new ArrayList<>();
    private Component header;
    /**
     * Panel geometry is recomputed in init on every rebuild; mouseScrolled also reads h.
     */
    private int x0, y0, w, h;
    /**
     * Set to 0 by every menu builder and clamped in init so the last page stays full.
     */
    private int scroll; // index of the first visible option

    public PlaceMenuScreen(BlockHitResult hit) {
        super(Component.translatable("gui.forbiddennpc.place.title"));
        Minecraft mc = Minecraft.getInstance();
        this.block = hit.getBlockPos();
        this.state = mc.level.getBlockState(block);
        // Example: clicking the top face of (10,64,-3) moves to (10,65,-3) and gives stand
        // (10.5,65.0,-2.5).
        this.stand = Vec3.atBottomCenterOf(block.relative(hit.getDirection()));
        // An empty shape counts as a full block (1.0); a bottom slab's shape tops out at 0.5, so
        // the seat is half a block up.
        double sh = state.getShape(mc.level, block).isEmpty() ? 1.0 : state.getShape(mc.level, block).max(Direction.Axis.Y);
        this.seat = new Vec3(block.getX() + 0.5, block.getY() + sh, block.getZ() + 0.5);

        Block b = state.getBlock();
        // The checks run in order: beds first, then the stair, slab and carpet tags, then the
        // listed workstation classes.
        if (b instanceof BedBlock) kind = Kind.SLEEP;
        else if (state.is(BlockTags.STAIRS) || state.is(BlockTags.SLABS) || state.is(BlockTags.WOOL_CARPETS)) kind = Kind.SIT;
        else if (b instanceof AnvilBlock || b instanceof AbstractFurnaceBlock || b instanceof CraftingTableBlock
                || b instanceof GrindstoneBlock || b instanceof StonecutterBlock || b instanceof LoomBlock
                || b instanceof CartographyTableBlock || b instanceof BrewingStandBlock || b instanceof ComposterBlock
                || b instanceof BarrelBlock || b instanceof LecternBlock || b instanceof CauldronBlock) kind = Kind.WORK;
        else kind = Kind.OTHER;
        mainMenu();
    }

    private ItemStack icon(String id) { return ShopPainter.item(id); }

    /**
     * The block name fills the translation argument, and the true flag puts the message in the
     * action bar.
     */
    private void done(String key) {
        minecraft.player.displayClientMessage(Component.translatable(key, state.getBlock().getName()), true);
        onClose();
    }

    /**
     * This X/Y/Z double layout is shared by the Workshop, SetHome and MoveTo messages.
     */
    private CompoundTag pos(Vec3 v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("X", v.x);
        t.putDouble("Y", v.y);
        t.putDouble("Z", v.z);
        return t;
    }

    /** Main menu — ordered by what the clicked block is. */
    private void mainMenu() {
        header = Component.translatable("gui.forbiddennpc.place.header", state.getBlock().getName());
        // All four groups are rebuilt on every call, so returning from a submenu yields fresh
        // options.
        List<Option> work = new ArrayList<>(), sleep = new ArrayList<>(), sit = new ArrayList<>(), other = new ArrayList<>();

        work.add(new Option(Component.translatable("gui.forbiddennpc.place.workshop"), icon("minecraft:anvil"), () -> {
            // The workshop message carries the stand position plus the clicked block packed with
            // asLong under "Face".
            CompoundTag t = pos(stand);
            t.putLong("Face", block.asLong());
            CompoundTag msg = new CompoundTag();
            msg.put("Workshop", t);
            ClientNpcState.send(msg);
            done("msg.forbiddennpc.place.workshop");
        }));
        work.add(new Option(Component.translatable("gui.forbiddennpc.place.trade_spot"), icon("minecraft:emerald"), this::tradeMenu));
        work.add(new Option(Component.translatable("gui.forbiddennpc.place.answer_spot"), icon("minecraft:writable_book"), this::answerMenu));
        // The default hours (22 sleep, 12 sit, 8 stand) are used only when no entry of that kind
        // exists yet; sleep sits 0.05 above the seat.
        sleep.add(new Option(Component.translatable("gui.forbiddennpc.place.sleep"), icon("minecraft:red_bed"),
                () -> schedule(NpcSchedule.Kind.SLEEP, 22, seat.add(0, 0.05, 0), "msg.forbiddennpc.place.sleep")));
        sit.add(new Option(Component.translatable("gui.forbiddennpc.place.sit"), icon("minecraft:oak_stairs"),
                () -> schedule(NpcSchedule.Kind.SIT, 12, seat, "msg.forbiddennpc.place.sit")));
        other.add(new Option(Component.translatable("gui.forbiddennpc.place.stand"), icon("minecraft:clock"),
                () -> schedule(NpcSchedule.Kind.STAND, 8, stand, "msg.forbiddennpc.place.stand")));
        other.add(new Option(Component.translatable("gui.forbiddennpc.place.home"), icon("minecraft:oak_door"), () -> {
            CompoundTag msg = new CompoundTag();
            msg.put("SetHome", pos(stand));
            ClientNpcState.send(msg);
            done("msg.forbiddennpc.place.home");
        }));
        // This action closes without done, so no action-bar message appears.
        other.add(new Option(Component.translatable("gui.forbiddennpc.place.move"), icon("minecraft:ender_pearl"), () -> {
            CompoundTag msg = new CompoundTag();
            msg.put("MoveTo", pos(stand));
            ClientNpcState.send(msg); // ask the server to move the NPC here
            onClose();
        }));
        other.add(new Option(Component.translatable("gui.forbiddennpc.place.panel"), icon("minecraft:writable_book"), () -> {
            onClose();
            minecraft.setScreen(new NpcScreen(ClientNpcState.lastTab));
        }));

        options = new ArrayList<>();
        scroll = 0;
        // Example: clicking a bed lists sleep, then sit, then work, and the other group always
        // comes last.
        switch (kind) {
            case WORK -> { options.addAll(work); options.addAll(sit); options.addAll(sleep); }
            case SIT -> { options.addAll(sit); options.addAll(work); options.addAll(sleep); }
            case SLEEP -> { options.addAll(sleep); options.addAll(sit); options.addAll(work); }
            default -> { options.addAll(work); options.addAll(sit); options.addAll(sleep); }
        }
        options.addAll(other);
        // When the constructor calls this, the screen is not yet attached and minecraft is null,
        // so init builds the first widgets; submenus call rebuildWidgets directly.
        if (minecraft != null) rebuildWidgets();
    }

    /** Upsert one schedule entry (one sleeping hour, one sitting hour, …) and ship the whole list. */
    private void schedule(NpcSchedule.Kind kindSet, int defaultHour, Vec3 place, String key) {
        // The schedule is rebuilt from cached client data, and the first entry of the same kind
        // gets the new place while its hour is kept.
        NpcSchedule sched = new NpcSchedule();
        sched.load(ClientNpcState.data.getCompound("Schedule"));
        NpcSchedule.Entry e = null;
        for (NpcSchedule.Entry candidate : sched.entries)
            if (candidate.kind == kindSet) { e = candidate; break; }
        if (e == null) {
            // When 16 entries exist and none matches, this returns silently, with no message and
            // the screen still open.
            if (sched.entries.size() >= 16) return;
            e = new NpcSchedule.Entry();
            e.kind = kindSet;
            e.hour = defaultHour;
            sched.entries.add(e);
        }
        e.place = place;
        CompoundTag msg = new CompoundTag();
        msg.put("Schedule", sched.save());
        // The cached copy is updated too, so reopening a menu sees the new place before the server
        // sends anything back.
        ClientNpcState.data.put("Schedule", sched.save());
        ClientNpcState.send(msg);
        done(key);
    }

    private void tradeMenu() {
        header = Component.translatable("gui.forbiddennpc.place.pick_trade");
        options = new ArrayList<>();
        scroll = 0;
        // The index sent is the row's position in the full list, invalid rows included, so
        // skipping rows does not shift it.
        ListTag rows = ClientNpcState.data.getList("TradeRows", Tag.TAG_COMPOUND);
        RegistryAccess ra = minecraft.level.registryAccess();
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.getCompound(i);
            if (!row.getBoolean("Valid")) continue;
            final int index = i;
            // The result row's stack supplies both the label and the icon.
            ItemStack out = ItemStack.parseOptional(ra, row.getCompound("R"));
            options.add(new Option(out.getHoverName(), out, () -> {
                // The stored errand is loaded and only its place and face are overwritten before
                // sending.
                NpcErrand e = NpcErrand.of(row.getCompound("Errand"));
                e.place = stand;
                e.face = block;
                CompoundTag msg = new CompoundTag();
                msg.putInt("Index", index);
                msg.put("Errand", e.save());
                row.put("Errand", e.save()); // optimistic local update
                CompoundTag wrap = new CompoundTag();
                wrap.put("TradeEntry", msg);
                ClientNpcState.send(wrap);
                done("msg.forbiddennpc.place.trade_spot");
            }));
        }
        // With no valid rows, a placeholder that returns to the main menu is shown; Back is always
        // appended.
        if (options.isEmpty()) options.add(new Option(Component.translatable("gui.forbiddennpc.trades.none"), ItemStack.EMPTY, this::mainMenu));
        options.add(new Option(Component.translatable("gui.forbiddennpc.place.back"), icon("minecraft:arrow"), this::mainMenu));
        rebuildWidgets();
    }

    /** Pick the answer whose errand points to THIS spot. */
    private void answerMenu() {
        header = Component.translatable("gui.forbiddennpc.place.pick_answer");
        options = new ArrayList<>();
        scroll = 0;
        // All answer lambdas share this loaded dialog, so choosing one mutates its errand and
        // sends the whole dialog.
        final NpcDialog dialog = new NpcDialog();
        dialog.load(ClientNpcState.data.getCompound("Dialog"));
        outer:
        for (int n = 0; n < dialog.nodes.size(); n++) {
            for (NpcDialog.Answer a : dialog.nodes.get(n).answers) {
                // At most 24 answers are listed across all nodes, and labels number nodes from 1;
                // an answer in the third node reads "#3 › text".
                if (options.size() >= 24) break outer;
                String label = "#" + (n + 1) + " › " + TextFx.plain(a.text);
                options.add(new Option(Component.literal(label),
                        a.errand.isSet() ? icon("minecraft:compass") : ItemStack.EMPTY, () -> {
                    a.errand.place = stand;
                    a.errand.face = block;
                    NpcScreen.sendDialog(dialog);
                    done("msg.forbiddennpc.place.answer_spot");
                }));
            }
        }
        if (options.isEmpty()) options.add(new Option(Component.translatable("gui.forbiddennpc.place.no_answers"), ItemStack.EMPTY, this::mainMenu));
        options.add(new Option(Component.translatable("gui.forbiddennpc.place.back"), icon("minecraft:arrow"), this::mainMenu));
        rebuildWidgets();
    }

    @Override
    protected void init() {
        w = 220;
        // The height is 30 for the header, 22 per row and 4 at the bottom. Example: screen height
        // 240 allows (180)/22 = 8 rows, so 10 options give h = 210.
        h = 30 + Math.min(options.size(), Math.max(4, (height - 60) / 22)) * 22 + 4;
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        int shown = Math.min(options.size(), (h - 30 - 4) / 22);
        // Rows that fit are counted again from h, and scroll is clamped to options.size() - shown.
        scroll = Math.max(0, Math.min(scroll, options.size() - shown));
        for (int i = 0; i < shown; i++) {
            Option o = options.get(scroll + i);
            addRenderableWidget(FlatButton.of(o.label, b -> o.action.run())
                    .bounds(x0 + 8, y0 + 26 + i * 22, w - 16, 20)
                    .item(o.icon)
                    .style(scroll + i == 0 && options.size() > 2 ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL).build());
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // max goes negative when everything fits, and the clamp below then keeps scroll at 0;
        // wheeling up (positive sy) lowers scroll.
        int max = options.size() - (h - 30 - 4) / 22;
        int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
        // If the scroll did not change, the event falls through to the default handling.
        if (next != scroll) { scroll = next; rebuildWidgets(); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // The dimmed backdrop and panel frame are drawn before the widgets that super.render adds.
        renderTransparentBackground(g);
        Panel.frame(g, x0, y0, w, h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // The block's item icon sits at the top left, and the header is fitted into the strip to
        // its right.
        g.renderItem(new ItemStack(state.getBlock().asItem()), x0 + 8, y0 + 6);
        Panel.text(g, font, header, x0 + 28, y0 + 4, x0 + w - 8, y0 + 22, Panel.TITLE, false);
    }

    /**
     * Returning false keeps the game running while the menu is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
