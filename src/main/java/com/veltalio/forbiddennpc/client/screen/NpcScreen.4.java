package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.BbModel;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.NpcSkins;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcLook;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class NpcScreen extends Screen {
	private int tab;
	private int cx, cw; // content area: left x and width
	private String modelSearch = "";
	private boolean dry; // dry preview: no live entity effects
	private int modelPage;
	private static int lookSub; // look sub-tab; 0 is the skin page
	private static final String[] ICONS_PICK;
	private boolean rebuildOnData;

	/** Multi-column browser over the filtered catalog, with pager. */
	private void initModel() {
		section("gui.forbiddennpc.sec.model", 0);
		EditBox search = add(new FlatEdit(font, cx, y(14), cw - 70, 20,
				Component.translatable("gui.forbiddennpc.model.search")));
		search.setMaxLength(64);
		search.setValue(modelSearch);
		search.setHint(Component.translatable("gui.forbiddennpc.model.search").withStyle(ChatFormatting.DARK_GRAY));
		// A new search term always restarts at the first page.
		search.setResponder(v -> { modelSearch = v; modelPage = 0; });
		// Clears the search as well and rebuilds, so the edit box is recreated empty.
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.model.reset"), b -> { sendModel(""); modelSearch = ""; rebuildWidgets(); })
				.bounds(cx + cw - 66, y(14), 66, 20).build());
		int rows = 3;
		// Three rows of 60 px each, minus the 4 px trailing gap: 176 px.
		add(new ModelGrid(cx, y(40), cw, rows * 60 - 4));
		// The pager row sits under the grid: 40 + 3 * 60 + 2 = 222.
		int pr = 40 + rows * 60 + 2;
		add(FlatButton.of(Component.literal("◀"), b -> { modelPage = Math.max(0, modelPage - 1); })
				.bounds(cx, y(pr), 24, 18).build());
		add(FlatButton.of(Component.literal("▶"), b -> { modelPage++; })
				.bounds(cx + 26, y(pr), 24, 18).build());
		label(() -> {
			// The ▶ button increments modelPage without an upper bound, so the page is clamped
			// here on every label refresh. With 25 matches and 4 columns, per = 12 and pages = (25
			// + 11) / 12 = 3, so modelPage stays in 0..2. An empty catalog still counts as one
			// page.
			int per = NpcScreen.this.modelCols() * 3, pages = Math.max(1, (filteredModels().size() + per - 1) / per);
			modelPage = Mth.clamp(modelPage, 0, pages - 1);
			return Component.translatable("gui.forbiddennpc.model.page", modelPage + 1, pages,
					filteredModels().size());
		}, cx + 58, pr + 5, Panel.MUTED, 0);
		label(() -> Component.translatable("gui.forbiddennpc.model.current",
				modelName(ClientNpcState.data.getString("Model"))), cx, pr + 26, Panel.TEXT, 0);
		label(() -> Component.translatable("gui.forbiddennpc.model.hint"), cx, pr + 40, Panel.MUTED, cw);

		// own .bbmodel files, at most 24 in two columns
		int by = pr + 40 + font.wordWrapHeight(Component.translatable("gui.forbiddennpc.model.hint"), cw) + 8;
		section("gui.forbiddennpc.sec.own_models", by);
		int yy = by + 14;
		String cur = ClientNpcState.data.getString("Model");
		java.util.List<String> files = BbModel.list();
		// Even indices go in the left column and odd ones in the right; row i / 2 is 22 px per
		// step.
		for (int i = 0; i < files.size() && i < 24; i++) {
			String f = files.get(i);
			add(FlatButton.of(Component.literal("▣ " + f.replace(".bbmodel", "")), b -> {
				// The highlight below is computed from ClientNpcState.data at build time, so no
				// rebuild happens here; rebuildOnData is set instead.
				sendModel("bb:" + f); rebuildOnData = true;
			}).bounds(i % 2 == 0 ? cx : x2(), y(yy + (i / 2) * 22), half(), 20).build())
					.setSelected(cur.equals("bb:" + f));
		}
		// Rows are rounded up, so 5 files take 3 rows, or 66 px.
		yy += ((Math.min(files.size(), 24) + 1) / 2) * 22;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"),
				b -> Util.getPlatform().openPath(BbModel.folder())).bounds(cx, y(yy), half(), 20).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.refresh"), b -> { BbModel.reload(); rebuildWidgets(); })
				.bounds(x2(), y(yy), half(), 20).build());
		yy += 24;
		label(() -> Component.translatable("gui.forbiddennpc.own_models.hint"), cx, yy, Panel.MUTED, cw);
	}

	private void initLook() {
		NpcEntity npc = ClientNpcState.selected();
		boolean slim = npc != null && npc.isSlim();
		int half = half(), x1 = x2();
		int r = lookTabs();
		// every sub-tab but the skin page is built by initLookExtra
		if (lookSub != 0) {
			initLookExtra(r);
			return;
		}
		section("gui.forbiddennpc.sec.skin", r);
		// skin preview card
		add(new SkinCard(cx, y(r + 14), cw, 44));
		add(FlatCycle.builder((Boolean s) -> Component.literal(s ? "Alex" : "Steve"))
				.withValues(new Boolean[]{false, true}).withInitialValue(slim).create(cx, y(r + 64),
						half, 20, Component.translatable("gui.forbiddennpc.model"),
						(c, s) -> edit("Slim", s)));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"), b -> {
			NpcSkins.ensureFolder();
			Util.getPlatform().openPath(NpcSkins.folder());
		}).bounds(x1, y(r + 64), half, 20)
				.tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.skins_hint"))).build());
		NpcLook look = lookNow();
		int row = r + 88;
		section("gui.forbiddennpc.sec.player_skin", row);
		row += 14;
		EditBox nick = add(new FlatEdit(font, cx, y(row), cw - 70, 20,
				Component.translatable("gui.forbiddennpc.nick")));
		nick.setMaxLength(256);
		nick.setHint(Component.translatable("gui.forbiddennpc.nick").withStyle(ChatFormatting.DARK_GRAY));
		nick.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.nick_hint")));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.set"), b -> {
			String v = nick.getValue().trim();
			// A blank or whitespace-only field sends nothing.
			if (v.isEmpty())
				return;
			CompoundTag o = new CompoundTag();
			o.putString("Skin", (v.startsWith("http://") || v.startsWith("https://")) ? v : "player:" + v);
			ClientNpcState.send(o);
		}).bounds(cx + cw - 66, y(row), 66, 20).style(FlatButton.Style.PRIMARY).build());
		row += 28;
		section("gui.forbiddennpc.sec.skin_pool", row);
		row += 14;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.skin_pool", look.skinPool.size())
						.append(" ▾"), b -> pickSkinPool()).bounds(cx, y(row), half, 20)
				.style(FlatButton.Style.PRIMARY).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.skin_pool_hint"))).build());
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.skin_roll"), b -> {
			CompoundTag o = new CompoundTag();
			o.putBoolean("RandomSkin", true);
			ClientNpcState.send(o);
		}).bounds(x1, y(row), half, 20).build()).active = !look.skinPool.isEmpty();
		row += 28;
		// behavior::Scale, separate from Look::Height/Width
		section("gui.forbiddennpc.sec.size", row);
		row += 14;
		// An NPC without a Scale key is treated as scale 1.
		float scale = behavior().contains("Scale") ? behavior().getFloat("Scale") : 1f;
		add(new ValueSlider(cx, y(row), cw, 0.25, 3.0, 0.05, scale,
				v -> Component.translatable("gui.forbiddennpc.scale", String.format(Locale.ROOT, "%.2f", v)),
				v -> behaviorEdit(b -> b.putFloat("Scale", (float) v))));
		row += 24;
		add(new ValueSlider(cx, y(row), half, 0.4, 2.5, 0.05, look.height,
				v -> Component.translatable("gui.forbiddennpc.shape.height", pct(v)),
				v -> lookEdit(l -> l.height = (float) v))
				.live(v -> lookLive(l -> l.height = (float) v)));
		add(new ValueSlider(x1, y(row), half, 0.4, 2.5, 0.05, look.width,
				v -> Component.translatable("gui.forbiddennpc.shape.width", pct(v)),
				v -> lookEdit(l -> l.width = (float) v))
				.live(v -> lookLive(l -> l.width = (float) v)));
		row += 24;
		add(new ValueSlider(cx, y(row), half, 0.4, 3.0, 0.05, look.head,
				v -> Component.translatable("gui.forbiddennpc.shape.head", pct(v)),
				v -> lookEdit(l -> l.head = (float) v))
				.live(v -> lookLive(l -> l.head = (float) v)));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.reset"), b -> {
			lookEdit(l -> { l.height = 1f; l.width = 1f; l.head = 1f; });
			rebuildWidgets();
		}).bounds(x1, y(row), half, 20).build()).active = look.shaped();
		row += 28;
		section("gui.forbiddennpc.sec.tint", row);
		row += 14;
		add(new ValueSlider(cx, y(row), cw, 0, 359, 1, look.hue,
				v -> Component.translatable("gui.forbiddennpc.tint.hue", (int) v),
				v -> lookEdit(l -> l.hue = (int) v)).live(v -> lookLive(l -> l.hue = (int) v / 5 * 5)));
		row += 24;
		add(new ValueSlider(cx, y(row), half, 0, 2.0, 0.05, look.saturation,
				v -> Component.translatable("gui.forbiddennpc.tint.sat", pct(v)),
				v -> lookEdit(l -> l.saturation = (float) v))
				.live(v -> lookLive(l -> l.saturation = (float) v)));
		add(new ValueSlider(x1, y(row), half, 0.2, 2.0, 0.05, look.brightness,
				v -> Component.translatable("gui.forbiddennpc.tint.bright", pct(v)),
				v -> lookEdit(l -> l.brightness = (float) v))
				.live(v -> lookLive(l -> l.brightness = (float) v)));
		row += 24;
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.reset"), b -> {
			lookEdit(l -> { l.hue = 0; l.saturation = 1f; l.brightness = 1f; });
			rebuildWidgets();
		}).bounds(cx, y(row), half, 20).build()).active = look.tinted();
		row += 28;
		// wardrobe: save the look as a named preset
		section("gui.forbiddennpc.sec.wardrobe", row);
		row += 14;
		EditBox name = add(new FlatEdit(font, cx, y(row), cw - 70, 20,
				Component.translatable("gui.forbiddennpc.wardrobe.name")));
		name.setMaxLength(40);
		name.setHint(Component.translatable("gui.forbiddennpc.wardrobe.name").withStyle(ChatFormatting.DARK_GRAY));
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.wardrobe.save"), b -> {
			// Rebuilds only when the save reports success, so the new outfit appears in the list.
			if (Wardrobe.save(name.getValue(), npc))
				rebuildWidgets();
		}).bounds(cx + cw - 66, y(row), 66, 20).style(FlatButton.Style.PRIMARY)
				.tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.wardrobe.hint"))).build());
		row += 24;
		List<String> outfits = Wardrobe.list();
		for (String oName : outfits) {
			add(FlatButton.of(Component.literal("⮞ " + oName), b -> {
				CompoundTag o = new CompoundTag();
				CompoundTag w = Wardrobe.load(oName);
				if (w == null)
					return;
				o.put("Wear", w);
				// Writes the worn look into the local data before sending, so the rebuild below
				// already shows it without waiting for a sync.
				ClientNpcState.data.put("Look", w.getCompound("Look")); // instant preview
				ClientNpcState.send(o);
				rebuildWidgets();
			}).bounds(cx, y(row), cw - 26, 20)
					.tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.wardrobe.apply"))).build());
			add(FlatButton.of(Component.literal("✖"), b -> { Wardrobe.delete(oName); rebuildWidgets(); })
					.bounds(cx + cw - 24, y(row), 24, 20).style(FlatButton.Style.DANGER).build());
			row += 22;
		}
		if (outfits.isEmpty()) {
			label(() -> Component.translatable("gui.forbiddennpc.wardrobe.empty"), cx, row, Panel.MUTED, cw);
			row += 12;
		}
		add(FlatButton.of(Component.translatable("gui.forbiddennpc.open_folder"), b -> {
			Wardrobe.folder();
			Util.getPlatform().openPath(Wardrobe.folder());
		}).bounds(cx, y(row + 2), half, 20).build());
	}

	private static String pct(double v) {
		// For example, 1.25 becomes "125%".
		return Math.round(v * 100) + "%";
	}

	/** Open the shared {@link TexturePickerScreen} in multi-select mode over the default skins
	 *  and the folder files, to fill the per-NPC skin pool. */
	private void pickSkinPool() {
		minecraft.setScreen(TexturePickerScreen.multi(this, Component.translatable("gui.forbiddennpc.sec.skin_pool"),
				TexturePickerScreen.Kind.SKIN,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					// The third argument is empty for the built-in skins and "files" for folder
					// files.
					all.add(new TexturePickerScreen.Option("steve", Component.literal("Steve"), ""));
					all.add(new TexturePickerScreen.Option("alex", Component.literal("Alex"), ""));
					for (String f : NpcSkins.list())
						all.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
					return all;
				},
				local -> NpcSkins.texture(local, local.equals("alex")),
				lookNow().skinPool, NpcSkins.folder(), NpcSkins::reload,
				picked -> {
					lookEdit(l -> {
						// The picked set replaces the pool wholesale; picking nothing empties it.
						l.skinPool.clear();
						l.skinPool.addAll(picked);
					});
					rebuildWidgets();
				}));
	}

	/** Adds the look tab's clipboard buttons; returns the row the content starts at. */
	private int lookTabs() {
		tabClipboard("look");
		// Content starts 4 px below the top, under the clipboard buttons.
		return 4;
	}

	private void pickCape() {
		String cur = lookNow().cape;
		minecraft.setScreen(new TexturePickerScreen(this, Component.translatable("gui.forbiddennpc.cape"),
				TexturePickerScreen.Kind.CAPE,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					all.add(new TexturePickerScreen.Option("", Component.translatable("gui.forbiddennpc.none"), ""));
					for (String n : NpcSkins.MOJANG_CAPES.keySet())
						all.add(new TexturePickerScreen.Option("mojang:" + n,
								Component.translatable("gui.forbiddennpc.cape." + n), "mojang"));
					for (String f : NpcSkins.listIn(NpcSkins.capeFolder()))
						all.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
					return all;
				},
				NpcSkins::cape, cur, NpcSkins.capeFolder(), NpcSkins::reload,
				v -> lookEdit(l -> l.cape = v)));
	}

	private void pickOutfit(int slot) {
		NpcLook cur = lookNow();
		// A slot past the last layer has no texture yet, so the picker starts with "".
		String curTex = slot < cur.layers.size() ? cur.layers.get(slot).tex : "";
		minecraft.setScreen(new TexturePickerScreen(this, Component.translatable("gui.forbiddennpc.outfit"),
				TexturePickerScreen.Kind.OUTFIT,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					for (String f : NpcSkins.listIn(NpcSkins.outfitFolder()))
						all.add(new TexturePickerScreen.Option("file:" + f, Component.literal(f), "files"));
					return all;
				},
				NpcSkins::outfit, curTex, NpcSkins.outfitFolder(), NpcSkins::reload,
				v -> lookEdit(l -> {
					// A pick for an existing slot replaces its texture. Any other slot appends a
					// new layer, but only while there are fewer than 4 layers; a fifth pick is
					// dropped. The append goes to the end of the list, not to index slot.
					if (slot < l.layers.size())
						l.layers.get(slot).tex = v;
					else if (l.layers.size() < 4) {
						NpcLook.Layer nl = new NpcLook.Layer();
						nl.tex = v;
						l.layers.add(nl);
					}
				})));
	}

	private void pickIcon() {
		String cur = lookNow().icon;
		minecraft.setScreen(new TexturePickerScreen(this, Component.translatable("gui.forbiddennpc.icon"),
				TexturePickerScreen.Kind.ICON,
				() -> {
					List<TexturePickerScreen.Option> all = new ArrayList<>();
					for (String id : ICONS_PICK)
						all.add(new TexturePickerScreen.Option(id,
								(id.equals("auto") || id.equals("none"))
										? Component.translatable("gui.forbiddennpc.icon." + id)
										: Component.literal(id), "signs"));
					for (String f : NpcSkins.listIn(NpcSkins.iconFolder()))
						all.add(new TexturePickerScreen.Option("img:" + f, Component.literal(f), "files"));
					return all;
				},
				id -> id.startsWith("img:") ? NpcSkins.icon(id.substring(4)) : null,
				cur, NpcSkins.iconFolder(), NpcSkins::reload,
				v -> lookEdit(l -> l.icon = v)));
	}

	private static Component capeName(String id) {
		if (id.isEmpty())
			return Component.translatable("gui.forbiddennpc.none");
		// Strips the 7-char "mojang:" prefix to form the translation key.
		if (id.startsWith("mojang:"))
			return Component.translatable("gui.forbiddennpc.cape." + id.substring(7));
		return Component.literal(NpcSkins.label(id));
	}

	/** Fresh copy of the look from the synced data. */
	private NpcLook lookNow() {
		// Loads a new instance every call, so callers can mutate it without touching the synced
		// tag.
		NpcLook look = new NpcLook();
		look.load(ClientNpcState.data.getCompound("Look"));
		return look;
	}

	/**
	 *  Applies a change to the selected entity's look locally for a live preview, without
	 *  sending it; does nothing in {@link #dry} mode. On look sub-tab 5 it also shows a
	 *  sample bubble when none is up.
	 */
	private void lookLive(Consumer<NpcLook> modify) {
		// Mutates the entity's own look object for preview only. Nothing is sent, and lookEdit
		// later overwrites the data from the synced tag.
		if (ClientNpcState.selected() instanceof NpcEntity e && !dry) {
			modify.accept(e.getLook());
			// Height and width sliders change the entity's size, so its dimensions are recomputed
			// after each live change.
			e.refreshDimensions();

			// The sample bubble appears only on look sub-tab 5 of tab 1, and only when no bubble
			// is already showing.
			if (e.getBubble() == null && tab == 1 && lookSub == 5)
				e.showBubble(Component.translatable("gui.forbiddennpc.bubble.sample").getString(),
						140);
		}
	}

	private void lookEdit(Consumer<NpcLook> modify) {
		// Edits a fresh copy, then stores it in ClientNpcState.data before sending. lookNow() and
		// rebuilt widgets therefore see the change at once. Only the Look tag is sent.
		NpcLook look = lookNow();
		modify.accept(look);
		CompoundTag tag = look.save();
		ClientNpcState.data.put("Look", tag);
		CompoundTag out = new CompoundTag();
		out.put("Look", tag);
		ClientNpcState.send(out);
	}

	/** Text field row with a ✔ button that passes the trimmed value to apply; returns the next row offset */
	private int textRow(int row, String key, String value, int max, Consumer<String> apply) {
		EditBox box = add(new FlatEdit(font, cx, y(row), cw - 26, 20, Component.translatable(key)));
		box.setMaxLength(max);
		box.setValue(value);
		box.setHint(Component.translatable(key).withStyle(ChatFormatting.DARK_GRAY));
		box.setTooltip(Tooltip.create(Component.translatable(key + "_hint")));
		// The value is trimmed before it is applied.
		add(FlatButton.of(Component.literal("✔"), b -> apply.accept(box.getValue().trim()))
				.bounds(cx + cw - 22, y(row), 22, 20).style(FlatButton.Style.PRIMARY).build());
		return row + 24;
	}
}
