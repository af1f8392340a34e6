package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ActorMode;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The sectioned control panel.
 */
public class NpcScreen extends Screen {

	private int cx;
	private int cw;
	private int viewH;
	private double scroll;
	private static final String[][] GUIDES;
	private boolean rebuildOnData;

	/** A stall colour row: pick a colour in the picker, or reset it to -1 (no override). */
	private ColorRow stallColor(int x, int i, int w, String key, String name, int def) {
		// An unset key reads as -1, meaning no override. The swatch then shows 0, and the picker
		// opens on def. A stored value is shown with full alpha forced on.
		int cur = ClientNpcState.data.contains(key) ? ClientNpcState.data.getInt(key) : -1;
		ColorRow row = new ColorRow(x, y(i), w, 20, Component.translatable("gui.forbiddennpc.stall." + name), cur == -1 ? 0 : 0xFF000000 | cur, true, () -> {
			// Pending text is saved before this screen is replaced by the picker.
			saveText();
			minecraft.setScreen(new ColorPickerScreen(this, cur == -1 ? def : 0xFF000000 | cur, false, picked -> {
				// -1 from the picker passes through as a reset. Any other colour is cut to 24-bit
				// RGB, so 0xFF3366CC is stored as 0x3366CC.
				int rgb = picked == -1 ? -1 : picked & 0xFFFFFF;
				var st = new CompoundTag();
				st.putInt(key, rgb);
				// The local copy is updated along with the send, so the widgets read the new value
				// without waiting for a reply.
				ClientNpcState.data.putInt(key, rgb);
				ClientNpcState.send(st);
			}));
		}, () -> {
			var st = new CompoundTag();
			st.putInt(key, -1);
			ClientNpcState.data.putInt(key, -1);
			ClientNpcState.send(st);
			// Resetting stays on this screen, so the widgets are flagged to rebuild when data next
			// arrives.
			rebuildOnData = true;
		});
		row.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall.color_free_hint")));
		return row;
	}

	/** A stall on/off toggle, falling back to {@code def} when the key is unset. */
	private FlatCycle<Boolean> stallToggle(int x, int i, int w, String key, String name, boolean def) {
		FlatCycle<Boolean> c = FlatCycle.onOffBuilder(ClientNpcState.data.contains(key) ? ClientNpcState.data.getBoolean(key) : def).create(x, y(i), w, 20, Component.translatable("gui.forbiddennpc.stall." + name), (b, v) -> {
			var st = new CompoundTag();
			st.putBoolean(key, v);
			ClientNpcState.data.putBoolean(key, v);
			ClientNpcState.send(st);
		});
		c.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
		return c;
	}

	/** A stall integer slider, falling back to {@code def} when the key is unset. */
	private ValueSlider stallInt(int x, int i, int w, String key, int min, int max, int step, int def, String name) {
		int cur = ClientNpcState.data.contains(key) ? ClientNpcState.data.getInt(key) : def;
		ValueSlider s = new ValueSlider(x, y(i), w, min, max, step, cur, v -> Component.translatable("gui.forbiddennpc.stall." + name, (int) Math.round(v)), v -> {
			var st = new CompoundTag();
			st.putInt(key, (int) Math.round(v));
			ClientNpcState.data.putInt(key, (int) Math.round(v));
			ClientNpcState.send(st);
		});
		s.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
		return s;
	}

	/** The {@code n} highest tallies in {@code tag}, each formatted through {@code loreKey}. */
	private static List<Component> statTop(CompoundTag tag, int n, String loreKey) {
		List<String> ids = new ArrayList<>(tag.getAllKeys());
		// Sorts by tally, highest first.
		ids.sort((a, b) -> tag.getInt(b) - tag.getInt(a));
		List<Component> out = new ArrayList<>();
		// With fewer than n keys, every key is listed.
		for (int i = 0; i < Math.min(n, ids.size()); i++) {
			var rl = ResourceLocation.tryParse(ids.get(i));
			// Ids that don't parse, or that name no registered item, are shown as raw text.
			Component item = rl != null && BuiltInRegistries.ITEM.containsKey(rl)
					? new ItemStack(BuiltInRegistries.ITEM.get(rl)).getHoverName()
					: Component.literal(ids.get(i));
			out.add(Component.translatable(loreKey, item, tag.getInt(ids.get(i))));
		}
		return out;
	}

	private FlatCycle<String> stallCycle(int x, int i, int w, String key, String[] vals, String name) {
		String cur = ClientNpcState.data.getString(key);
		// A missing key reads as an empty string. That, or any value not in vals, falls back to
		// vals[0], so vals must not be empty.
		if (!List.of(vals).contains(cur)) {
			cur = vals[0];
		}
		FlatCycle<String> c = FlatCycle.builder(v -> Component.translatable("gui.forbiddennpc.stall." + name + "." + v)).withValues(List.of(vals)).withInitialValue(cur).create(x, y(i), w, 20, Component.translatable("gui.forbiddennpc.stall." + name), (b, v) -> {
			var st = new CompoundTag();
			st.putString(key, v);
			ClientNpcState.data.putString(key, v);
			ClientNpcState.send(st);
		});
		c.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.stall." + name + "_hint")));
		return c;
	}

	/** Studio: large tiles that open the scene, actor, conversation, board and group tools. */
	private void initStudio() {
		// Column count follows the content width. For cw = 500 there are 2 columns, and each tile
		// is (500 - 6) / 2 = 247 wide.
		int cols = cw >= 700 ? 3 : cw >= 440 ? 2 : 1;
		int tw = (cw - (cols - 1) * 6) / cols, th = Mth.clamp(viewH - 8, 60, 86);
		// Each row is id, glyph, ARGB colour, action. The casts in the loop below rely on this
		// order.
		Object[][] tiles = {{"scene", "▶", 0xFFC07FFF, (Runnable) this::openScenes}, {"actor", "☻", 0xFFFFD27F, (Runnable) () -> {
			saveText();
			NpcEntity live = ClientNpcState.selected();
			if (live == null) {
				return;
			}
			// The selected NPC is teleported to before actor mode starts. With nothing selected,
			// only the text save happens.
			edit("TeleportTo", true);
			ActorMode.start(live);
		}}, {"convo", "❝", 0xFF4FB3D9, (Runnable) () -> {
			saveText();
			minecraft.setScreen(new ConvoScreen(this, -1));
		}}, {"board", "▦", 0xFFF0A040, (Runnable) () -> switchTab(14)}, {"group", "⚇", 0xFFAAB2C0, (Runnable) () -> {
			switchTab(11); scroll = 440; applyScroll();
		}}};
		for (int i = 0; i < tiles.length; i++) {
			Object[] t = tiles[i];
			String id = (String) t[0];
			// Tiles fill left to right. With 2 columns, tile 3 lands in column 1 of row 1.
			add(new Tile(cx + i % cols * (tw + 6), y(i / cols * (th + 6)), tw, th, (String) t[1], (Integer) t[2], Component.translatable("gui.forbiddennpc.studio." + id), Component.translatable("gui.forbiddennpc.studio." + id + "_hint"), () -> null, (Runnable) t[3]));
		}
	}

	private void openScenes() {
		saveText();
		SceneScreen.send("SceneList", null);
		minecraft.setScreen(new SceneScreen(this));
	}

	/** Convos: list the NPC's conversations with play, edit and delete buttons, plus one to start a new one. */
	private int convoSection(int i) {
		section("gui.forbiddennpc.sec.convos", i);
		i += 14;
		label(() -> Component.translatable("gui.forbiddennpc.convo.intro"), cx, i, Panel.MUTED, cw);
		i += (font.wordWrapHeight(Component.translatable("gui.forbiddennpc.convo.intro"), cw) + 6);
		// Type 10 asks for compound entries only.
		ListTag scripts = ClientNpcState.data.getList("Scripts", 10);
		for (int s = 0; s < scripts.size(); s++) {
			CompoundTag sc = scripts.getCompound(s);
			// Non-conversation scripts are skipped, but idx stays the position in the full Scripts
			// list. Play, edit and delete address that list.
			if (!sc.contains("Convo")) {
				continue;
			}
			int idx = s;
			var lines = sc.getCompound("Convo");
			// An empty trigger means click. It is lowercased to build the translation key.
			String trig = sc.getString("On").isEmpty() ? "click" : sc.getString("On").toLowerCase(Locale.ROOT);
			Component line = Component.literal("❝ ").withStyle(ChatFormatting.GOLD).append(Component.literal(String.join(", ", NpcScripts.talkers(lines))).withStyle(ChatFormatting.AQUA)).append(Component.literal(lines.getBoolean("Walk") ? " ➜" : "").withStyle(ChatFormatting.GREEN)).append(Component.literal("  ·  ").withStyle(ChatFormatting.DARK_GRAY)).append(Component.translatable("gui.forbiddennpc.convo.when." + trig).withStyle(ChatFormatting.GRAY)).append(Component.translatable("gui.forbiddennpc.convo.count", lines.getList("Lines", 10).size()).withStyle(ChatFormatting.DARK_GRAY));
			add(FlatButton.of(Component.literal("▶"), b -> {
				var st = new CompoundTag();
				st.putString("RunScript", sc.getString("Name"));
				ClientNpcState.send(st);
			}).bounds(cx, y(i), 20, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.play_hint"))).build());
			add(FlatButton.of(line, b -> {
				saveText();
				minecraft.setScreen(new ConvoScreen(this, idx));
			}).bounds(cx + 24, y(i), cw - 48, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.edit_hint"))).build());
			add(FlatButton.of(Component.literal("✖"), b -> {
				ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
				// The list may have shrunk since these widgets were built, so a stale index
				// deletes nothing.
				if (idx < list.size()) {
					list.remove(idx);
				}
				sendScripts(list);
			}).bounds(cx + cw - 20, y(i), 20, 20).style(FlatButton.Style.DANGER).build());
			i += 23;
		}
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.convo.new"), b -> {
			saveText();
			minecraft.setScreen(new ConvoScreen(this, -1));
		}).bounds(cx, y(i), cw, 20).style(FlatButton.Style.PRIMARY).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.open_hint"))).build());
		// Returns the y just below the new-conversation button plus spacing.
		return i + 30;
	}

	/** Scripts: the NPC's trigger scripts, script templates and the current script variables. */
	private void initScripts() {
		int hw = half();
		int x2 = x2();
		int i = 0;
		section("gui.forbiddennpc.sec.scripts", i);
		i += 14;
		label(() -> Component.translatable("gui.forbiddennpc.scripts.intro"), cx, i, Panel.MUTED, cw);
		i += font.wordWrapHeight(Component.translatable("gui.forbiddennpc.scripts.intro"), cw) + 8;
		ListTag cards = ClientNpcState.data.getList("Scripts", 10);
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.scripts.new"), b -> {
			ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
			// At most 32 scripts. The button is disabled from the build-time snapshot, and the
			// live list is checked again here.
			if (list.size() >= 32) {
				return;
			}
			var fresh = new CompoundTag();
			// The default name counts the existing scripts, so with 3 scripts it is "script4".
			fresh.putString("Name", "script" + (list.size() + 1));
			fresh.putString("On", "CLICK");
			fresh.put("Steps", new ListTag());
			list.add(fresh);
			saveText();
			// The new script is not sent here. The extended list goes to the editor with the new
			// script's index.
			minecraft.setScreen(new ScriptMapScreen(this, list, list.size() - 1));
		}).bounds(cx, y(i), hw, 20).style(FlatButton.Style.PRIMARY).build()).active = cards.size() < 32;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.scripts.stop"), b -> edit("StopScripts", true)).bounds(x2, y(i), hw, 20).style(FlatButton.Style.DANGER).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scripts.stop_hint"))).build());
		i += 23;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.actor.open"), b -> {
			saveText();
			NpcEntity live = ClientNpcState.selected();
			if (live == null) {
				return;
			}
			edit("TeleportTo", true);
			ActorMode.start(live);
		}).bounds(cx, y(i), hw, 20).style(FlatButton.Style.PRIMARY).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.actor.open_hint"))).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.scene.open"), b -> openScenes()).bounds(x2, y(i), hw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scene.open_hint"))).build());
		i += 23;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.convo.goto"), b -> switchTab(8)).bounds(cx, y(i), cw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.convo.open_hint"))).build());
		i += 28;
		if (cards.isEmpty()) {
			label(() -> Component.translatable("gui.forbiddennpc.scripts.empty"), cx, i, Panel.DISABLED, cw);
			i += 16;
		}
		for (int s = 0; s < cards.size(); s++) {
			int idx = s;
			CompoundTag card = cards.getCompound(s);
			if (card.contains("Convo")) {
				continue; // conversations live in their own section
			}
			// A card with no Enabled key counts as enabled.
			boolean on = !card.contains("Enabled") || card.getBoolean("Enabled");
			String trig = card.getString("On").isEmpty() ? "click" : card.getString("On").toLowerCase(Locale.ROOT);
			int steps = countSteps(card.getList("Steps", 10));
			// on is fixed when the row is built. sendScripts rebuilds the widgets, so the next
			// toggle sees the new state.
			add(FlatButton.of(Component.literal(on ? "✔" : "✖"), b -> scriptEdit(idx, sc -> sc.putBoolean("Enabled", !on))).bounds(cx, y(i), 20, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.enabled_hint"))).build()).setSelected(on);
			Component label = Component.literal(card.getString("Name")).withStyle(on ? ChatFormatting.WHITE : ChatFormatting.GRAY).append(Component.literal("  ⚡ ").withStyle(ChatFormatting.GOLD)).append(Component.translatable("gui.forbiddennpc.script.on." + trig).withStyle(ChatFormatting.GRAY)).append(Component.literal(card.getString("Arg").isEmpty() ? "" : " " + card.getString("Arg")).withStyle(ChatFormatting.GRAY)).append(Component.translatable("gui.forbiddennpc.scripts.steps", steps).withStyle(ChatFormatting.DARK_GRAY));
			add(FlatButton.of(label, b -> {
				saveText();
				// The editor gets a fresh copy of the current Scripts, not the snapshot taken when
				// this list was built.
				minecraft.setScreen(new ScriptMapScreen(this, ClientNpcState.data.getList("Scripts", 10).copy(), idx));
			}).bounds(cx + 24, y(i), cw - 24 - 48, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.scripts.edit_hint"))).build());
			add(FlatButton.of(Component.literal("▶"), b -> {
				var st = new CompoundTag();
				st.putString("RunScript", card.getString("Name"));
				ClientNpcState.send(st);
			}).bounds(cx + cw - 44, y(i), 20, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.test_hint"))).build());
			add(FlatButton.of(Component.literal("✖"), b -> {
				ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
				if (idx < list.size()) {
					list.remove(idx);
				}
				sendScripts(list);
			}).bounds(cx + cw - 20, y(i), 20, 20).style(FlatButton.Style.DANGER).build());
			i += 23;
		}
		i += 6;
		section("gui.forbiddennpc.sec.script_templates", i);
		i += 14;
		String[] templates = {"greet", "gate", "hours", "patrol", "chatter", "counter"};
		for (int t = 0; t < templates.length; t++) {
			String name = templates[t];
			add(FlatButton.of(Component.translatable("gui.forbiddennpc.tpl." + name), b -> {
				ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
				for (CompoundTag made : ScriptTemplates.make(name)) {
					// Template scripts past the 32 cap are dropped, and the rest are still sent.
					if (list.size() < 32) {
						list.add(made);
					}
				}
				sendScripts(list);
			}).bounds(t % 2 == 0 ? cx : x2, y(i), hw, 20).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.tpl." + name + "_hint"))).build());
			if (t % 2 == 1) {
				i += 23;
			}
		}
		i += 6;
		section("gui.forbiddennpc.sec.script_vars", i);
		i += 14;
		CompoundTag vars = ClientNpcState.data.getCompound("Vars");
		if (vars.isEmpty()) {
			label(() -> Component.translatable("gui.forbiddennpc.scripts.no_vars"), cx, i, Panel.DISABLED, cw);
			i += 14;
		} else {
			// Keys are sorted so the variables keep a stable order.
			for (String key : new TreeSet<>(vars.getAllKeys())) {
				String val = vars.getString(key);
				label(() -> Component.literal(key).withColor(0x9CDCFE).append(Component.literal(" = ").withStyle(ChatFormatting.DARK_GRAY)).append(Component.literal(val).withColor(0xCE9178)), cx + 4, i, Panel.TEXT, 0);
				i += 12;
			}
		}
		i += 8;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.open"), b -> {
			saveText();
			CodeScreen.open(this);
		}).bounds(cx, y(i), hw, 18).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.code.book"), b -> minecraft.setScreen(CodeBookScreen.at(this, "scripts"))).bounds(x2, y(i), hw, 18).build());
	}

	/** Counts steps recursively, including nested "Steps", "Then" and "Else" bodies. */
	private static int countSteps(ListTag steps) {
		int n = 0;
		for (int i = 0; i < steps.size(); i++) {
			var st = steps.getCompound(i);
			n++;
			for (String body : new String[]{"Steps", "Then", "Else"}) {
				if (st.contains(body)) {
					n += countSteps(st.getList(body, 10));
				}
			}
		}
		return n;
	}

	private void scriptEdit(int index, Consumer<CompoundTag> edit) {
		ListTag list = ClientNpcState.data.getList("Scripts", 10).copy();
		// An index past the end is ignored.
		if (index >= list.size()) {
			return;
		}
		edit.accept(list.getCompound(index));
		sendScripts(list);
	}

	private void sendScripts(ListTag list) {
		// The local state keeps its own copy, separate from the tag that is sent. The widgets are
		// then rebuilt from it.
		ClientNpcState.data.put("Scripts", list.copy());
		var st = new CompoundTag();
		st.put("Scripts", list);
		ClientNpcState.send(st);
		rebuildWidgets();
	}

	/** In-app help: re-enable the tips, debug markers, the step-by-step guides and the keys/conditions cheat sheet. */
	private void initHelp() {
		int i = 0;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.help.tips_on"), b -> {
			// Widgets are rebuilt so the tips that were just reset show again.
			UiPrefs.resetTips();
			rebuildWidgets();
		}).bounds(cx, y(i), half(), 18).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.help.tips_on_hint"))).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.help.debug"), b -> {
			saveText();
			edit("Debug", true);
		}).bounds(x2(), y(i), half(), 18).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.help.debug_hint"))).build());
		i += 26;
		for (var g : GUIDES) {
			section("gui.forbiddennpc.guide." + g[0], i);
			i += 14;
			// g[1] holds the number of steps as text. Step keys are numbered from 1 up to that
			// number.
			int steps = Integer.parseInt(g[1]);
			for (int s = 1; s <= steps; s++) {
				// The accent colour's alpha is stripped for the RGB text colour.
				Component line = Component.literal(s + ". ").withColor(Panel.ACCENT & 0xFFFFFF).append(Component.translatable("gui.forbiddennpc.guide." + g[0] + "." + s));
				label(() -> line, cx, i, Panel.TEXT, cw);
				i += font.wordWrapHeight(line, cw) + 4;
			}
			i += 8;
		}
		for (String set : new String[]{"wand", "panel"}) {
			section("gui.forbiddennpc.sec.help_" + set, i);
			i += 16;
			// Each key set has exactly 7 entries, and the condition list below has 14.
			for (int n = 1; n <= 7; n++) {
				// rich returns the y below the line it drew.
				i = rich(Component.translatable("gui.forbiddennpc.keys." + set + "." + n).getString(), i);
			}
			i += 10;
		}
		section("gui.forbiddennpc.sec.help_cond", i);
		i += 16;
		Component condLead = Component.translatable("gui.forbiddennpc.cond.lead");
		label(() -> condLead, cx, i, Panel.MUTED, cw);
		i += font.wordWrapHeight(condLead, cw) + 6;
		for (int n = 1; n <= 14; n++) {
			i = rich(Component.translatable("gui.forbiddennpc.cond.item." + n).getString(), i);
		}
	}

}
