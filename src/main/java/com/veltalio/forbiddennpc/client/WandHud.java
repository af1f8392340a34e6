/*
 * Draws the wand overlay each frame. render() first lets the scene-studio overlays take the
 * screen; otherwise, while the wand is held or a recording runs, it builds a left status card and
 * a right key list from the ClientNpcState mode. Key entries come from translated "key: effect"
 * strings separated by "|", and keys() merges them so each key shows once. helpOpen, lastMode,
 * shownAt and seen persist between frames. A mode change restarts a 9-second window in which the
 * key card is expanded; toggleHelp() holds it open or ends that window.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.item.WandItem;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** Overlay while holding the wand or recording: a status card for the current
 *  mode and a key reference card. */
public final class WandHud {
	/**
	 * ARGB colors: BG is the translucent card fill, LINE the divider rule and KEY_BG the key-chip
	 * fill.
	 */
	private static final int BG = 0xC0121419;
	private static final int LINE = 0xFF2F343F;
	private static final int KEY_BG = 0xFF2A2F3A;

	/**
	 * When true, the key card stays expanded whatever the timer says.
	 */
	private static boolean helpOpen;
	/** Last shown mode + when it last changed — the key card auto-opens, then collapses. */
	private static ClientNpcState.Mode lastMode;
	private static long shownAt;
	/**
	 * False until the HUD first shows, so the first visible frame always starts the auto-open
	 * timer.
	 */
	private static boolean seen;

	private WandHud() {
	}

	public static void toggleHelp() {
		helpOpen = !helpOpen;
		// Zeroing shownAt ends the auto-open window, so switching help off collapses the card at
		// once instead of after the remaining seconds.
		shownAt = 0;
	}

	public static void render(GuiGraphics g, DeltaTracker partial) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		// Nothing is drawn while the GUI is hidden or any screen is open.
		if (p == null || mc.options.hideGui || mc.screen != null) {
			return;
		}
		// Scene-studio overlays take over the screen while they run.
		com.veltalio.forbiddennpc.client.TestMode.renderHud(g);
		if (com.veltalio.forbiddennpc.client.ActorMode.active()) {
			com.veltalio.forbiddennpc.client.ActorMode.renderHud(g);
			return;
		}
		if (com.veltalio.forbiddennpc.client.screen.SceneScreen.camMode) {
			com.veltalio.forbiddennpc.client.screen.SceneScreen.renderCamHud(g);
			return;
		}
		if (com.veltalio.forbiddennpc.client.CineRec.active()) {
			com.veltalio.forbiddennpc.client.CineRec.renderHud(g);
			return;
		}
		if (com.veltalio.forbiddennpc.client.StallRec.active()) {
			com.veltalio.forbiddennpc.client.StallRec.renderHud(g);
			return;
		}
		boolean recording = ClientNpcState.mode == ClientNpcState.Mode.RECORD;
		if (!recording && !WandItem.holding(p)) {
			return; // recording shows the HUD even without the wand in hand
		}

		// Auto-pop the keys when switching into a new mode; hide after a moment.
		if (ClientNpcState.mode != lastMode || !seen) {
			// lastMode is updated here, so the timer restarts only on the first frame of each new
			// mode.
			lastMode = ClientNpcState.mode;
			shownAt = System.currentTimeMillis();
			seen = true;
		}

		Font font = mc.font;
		NpcEntity sel = ClientNpcState.selected();
		Component who = sel != null ? sel.getDisplayName() : Component.translatable("hud.forbiddennpc.none");

		// ---- status card content: title, info lines, tools ----
		MutableComponent status;
		int accent;
		List<Component> statusLines = new java.util.ArrayList<>();
		List<String> keyLines = new java.util.ArrayList<>();
		// Only the PATH branch sets option and showTools, so every other mode draws no tool list
		// and no setting line.
		Component option = null;
		boolean showTools = false;
		switch (ClientNpcState.mode) {
			case NORMAL -> {
				status = Component.translatable("hud.forbiddennpc.card.wand");
				accent = 0xFF4C8DFF;
				statusLines.add(Component.translatable("hud.forbiddennpc.selected", who));
				keys("hud.forbiddennpc.normal_help", keyLines);
				keys(sel != null ? "hud.forbiddennpc.normal_help2" : "hud.forbiddennpc.normal_help3", keyLines);
			}
			case PATH -> {
				// Schedule editing takes precedence over errand editing, which takes precedence
				// over plain path editing. base selects both the title key and the exit-key
				// string.
				String base = ErrandEdit.sched() ? "sched" : ErrandEdit.active() ? "errand" : "path";
				status = Component.translatable("hud.forbiddennpc.bar." + base, who);
				accent = ErrandEdit.active() ? 0xFFB57BFF : 0xFF3FB97F;
				showTools = true;
				// Index of the path point under the crosshair, or -1 when none is hovered or no
				// NPC is selected; it is shown to the user one-based.
				int hovered = sel != null ? WandTools.hoveredPoint(p, 1f) : -1;
				String tip;
				String toolKey = ClientNpcState.tool.name().toLowerCase(java.util.Locale.ROOT);
				// What the next click does right now.
				if (ClientNpcState.dragIndex >= 0) {
					// The tip is chosen in this order: an active drag, then a pending link source
					// with no point hovered, then a hovered point, then an insertable segment
					// under the Add tool, and finally the tool's general help.
					tip = Component.translatable("hud.forbiddennpc.drag_help",
							ClientNpcState.dragIndex + 1).getString();
				}
				else if (ClientNpcState.tool == ClientNpcState.Tool.LINK && ClientNpcState.linkIndex >= 0
						&& hovered < 0) {
					tip = Component.translatable("hud.forbiddennpc.tool.link.pick",
							ClientNpcState.linkIndex + 1).getString();
				}
				else if (hovered >= 0) {
					tip = Component.translatable("hud.forbiddennpc.tool." + toolKey + ".point",
							hovered + 1).getString();
				}
				else if (ClientNpcState.tool == ClientNpcState.Tool.ADD && sel != null
						&& WandTools.hoveredSegment(p, 1f) >= 0) {
					tip = Component.translatable("hud.forbiddennpc.insert_help").getString();
				}
				else {
					tip = Component.translatable("hud.forbiddennpc.tool." + toolKey + ".help").getString();
				}
				// A tip may hold several "|"-separated hints; each becomes its own yellow line,
				// and blank parts are skipped.
				for (String part : tip.split("\\|")) {
					if (!part.isBlank()) {
						statusLines.add(Component.literal(part.trim()).withStyle(net.minecraft.ChatFormatting.YELLOW));
					}
				}
				// The exit keys are added first, so they win over any later entry with the same
				// key.
				keys("hud.forbiddennpc.bar_exit." + base, keyLines);
				keys(ErrandEdit.active() ? "hud.forbiddennpc.errand_keys" : "hud.forbiddennpc.path_keys", keyLines);
				keys("hud.forbiddennpc.setting_keys", keyLines);
				option = settingLabel();
			}
			case MOVE -> {
				status = Component.translatable("hud.forbiddennpc.move_title", who);
				accent = 0xFFE0A030;
				keys("hud.forbiddennpc.move_help", keyLines);
				keys("hud.forbiddennpc.bar_exit.move", keyLines);
			}
			case COPY -> {
				status = Component.translatable("hud.forbiddennpc.copy_title", who);
				accent = 0xFFE0A030;
				keys("hud.forbiddennpc.copy_help", keyLines);
				keys("hud.forbiddennpc.bar_exit.copy", keyLines);
			}
			case PICK -> {
				status = Component.translatable("hud.forbiddennpc.pick_title", who);
				accent = 0xFF3BB3B3;
				// Point picking has its own key set. Route picking counts the stops gathered so
				// far, e.g. three picked stops give one aqua line with 3.
				if (ClientNpcState.pickTarget.startsWith("point:")) {
					keys("hud.forbiddennpc.pick_help_point", keyLines);
				}
				else {
					if (!ClientNpcState.pickRoute.isEmpty()) {
						statusLines.add(Component.translatable("hud.forbiddennpc.pick_route",
								ClientNpcState.pickRoute.size())
								.withStyle(net.minecraft.ChatFormatting.AQUA));
					}
					keys("hud.forbiddennpc.pick_help", keyLines);
					keys("hud.forbiddennpc.pick_help2", keyLines);
				}
				keys("hud.forbiddennpc.bar_exit.pick", keyLines);
			}
			// RECORD has no case above, so recording lands in this default branch along with any
			// other unlisted mode.
			default -> {
				accent = 0xFFE5534B;
				// Blinking record dot.
				boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
				// A full-body clip passes elapsed seconds and a fixed 120 to its title. Path and
				// route recording pass sample and stop counts instead, and the title key depends
				// on whether the target is "path".
				if (PathRecorder.fullBody) {
					status = Component.literal(blink ? "● " : "  ").append(Component.translatable(
							"hud.forbiddennpc.clip_title",
							PathRecorder.seconds(), 120));
					keys("hud.forbiddennpc.clip_help", keyLines);
					keys("hud.forbiddennpc.bar_exit.clip", keyLines);
				}
				else {
					status = Component.literal(blink ? "● " : "  ").append(Component.translatable(
							PathRecorder.target.equals("path")
									? "hud.forbiddennpc.record_title" : "hud.forbiddennpc.route_title",
							PathRecorder.samples().size(), PathRecorder.stops().size()));
					keys("hud.forbiddennpc.record_help", keyLines);
					keys("hud.forbiddennpc.bar_exit.record", keyLines);
				}
			}
		}
		statusCard(g, font, status, accent, statusLines, showTools, option);

		// Key reference pinned on the right: shown for a while after a mode change
		// or while the help toggle is on, otherwise collapsed to a hint pill.
		boolean keysOpen = helpOpen || (System.currentTimeMillis() - shownAt) < 9000;
		keysCard(g, font, keyLines, accent, keysOpen);
	}

	/** Append the "|"-separated entries of a translated string, skipping entries
	 *  whose key is already listed. */
	private static void keys(String key, List<String> out) {
		for (String part : Component.translatable(key).getString().split("\\|")) {
			part = part.trim();
			if (!part.isEmpty()) {
				// The key is the text before the first colon. An entry without a colon has an
				// empty key and is never counted as a duplicate.
				String k = part.contains(":") ? part.substring(0, part.indexOf(':')).trim() : "";
				// avoid rendering the same command chip twice
				boolean dup = false;
				for (String existing : out) {
					// If out already holds "Esc: Exit", a later "Esc: Back" is dropped, so the
					// order of keys() calls decides which text wins.
					if (!k.isEmpty() && existing.startsWith(k + ":")) {
						dup = true;
					}
				}
				if (!dup) {
					out.add(part);
				}
			}
		}
	}

	/** Left status card: mode title, info lines below, the tool list when tools
	 *  are shown and the current setting. */
	private static void statusCard(GuiGraphics g, Font font, Component status, int accent,
			List<Component> lines, boolean tools, Component option) {
		// Every line wraps at 170 px, and the card width then fits its widest line.
		int maxW = 170;
		List<net.minecraft.util.FormattedCharSequence> head = font.split(status, maxW);
		List<net.minecraft.util.FormattedCharSequence> body = new java.util.ArrayList<>();
		for (Component line : lines) {
			body.addAll(font.split(line, maxW));
		}
		List<net.minecraft.util.FormattedCharSequence> optionLines = option == null ? List.of()
				: font.split(Component.literal("⚙ ").append(option), maxW);

		// Compute width/height so the card hugs its content.
		ClientNpcState.Tool[] allTools = ClientNpcState.Tool.values();
		int w = 0;
		for (var line : head) {
			w = Math.max(w, font.width(line));
		}
		for (var line : body) {
			w = Math.max(w, font.width(line));
		}
		for (var line : optionLines) {
			w = Math.max(w, font.width(line));
		}
		if (tools) {
			for (ClientNpcState.Tool tool : allTools) {
				// Tool labels add 18 px for the icon column drawn left of the name.
				w = Math.max(w, font.width(Component.translatable(
						"hud.forbiddennpc.tool." + tool.name().toLowerCase(java.util.Locale.ROOT)))
						+ 18);
			}
		}
		// Clamped to 110..170 and then padded by 14. Content 60 px wide gives 110 + 14 = 124, and
		// content 200 px wide gives 184.
		w = Mth.clamp(w, 110, maxW) + 14;
		// Height is 8 px of padding plus 10 px per line. The body adds a 4 px gap, the tools a 6
		// px gap and 13 px per row, and the setting lines a 6 px gap.
		int h = 8 + head.size() * 10
				+ (body.isEmpty() ? 0 : 4 + body.size() * 10)
				+ (tools ? 6 + allTools.length * 13 : 0)
				+ (optionLines.isEmpty() ? 0 : 6 + optionLines.size() * 10);
		int x = 6;
		// Centred vertically, raised 10 px, and never placed above y = 8.
		int y = Math.max(8, g.guiHeight() / 2 - h / 2 - 10);
		g.fill(x, y, x + w, y + h, BG);
		// left accent bar
		g.fill(x, y, x + 2, y + h, accent);
		int ty = y + 5;
		for (var line : head) {
			g.drawString(font, line, x + 8, ty, 0xFFFFFFFF, false);
			ty += 10;
		}
		if (!body.isEmpty()) {
			ty += 2;
			g.fill(x + 8, ty, x + w - 6, ty + 1, LINE);
			ty += 3;
			for (var line : body) {
				g.drawString(font, line, x + 8, ty, 0xFFFFE08A, false);
				ty += 10;
			}
		}
		if (tools) {
			ty += 4;
			for (ClientNpcState.Tool tool : allTools) {
				boolean selected = tool == ClientNpcState.tool;
				if (selected) {
					// The fill behind the active tool's row extends 2 px above and below it.
					g.fill(x + 5, ty - 2, x + w - 4, ty + 11, 0xE02E5FB8);
				}
				g.drawCenteredString(font, tool.icon, x + 13, ty + 1, selected ? 0xFFFFFFFF : 0xFF6C7383);
				g.drawString(font, Component.translatable(
						"hud.forbiddennpc.tool." + tool.name().toLowerCase(java.util.Locale.ROOT)),
						x + 24, ty + 1, selected ? 0xFFFFFFFF : 0xFF8C93A3, false);
				ty += 13;
			}
		}
		if (!optionLines.isEmpty()) {
			ty += 2;
			g.fill(x + 8, ty, x + w - 6, ty + 1, LINE);
			ty += 4;
			for (var line : optionLines) {
				g.drawString(font, line, x + 8, ty, 0xFF9CC0FF, false);
				ty += 10;
			}
		}
	}

	/** Right-hand key card: each entry's key as a chip plus its wrapped
	 *  description. Collapses to a hint pill when not open. */
	private static void keysCard(GuiGraphics g, Font font, List<String> lines, int accent, boolean open) {
		if (lines.isEmpty()) {
			return;
		}
		// Display name of the help key's current binding, used in both the card heading and the
		// collapsed pill.
		String open$ = com.veltalio.forbiddennpc.client.ClientSetup.HELP_KEY.getTranslatedKeyMessage().getString();
		int screenW = g.guiWidth();
		if (!open) {
			MutableComponent hint = Component.translatable("hud.forbiddennpc.card.keys_closed", open$);
			int pillW = font.width(hint) + 12;
			// The pill is 14 px tall and pinned 6 px from the right edge at mid-height.
			int px = screenW - 6 - pillW, py = g.guiHeight() / 2 - 8;
			g.fill(px, py, px + pillW, py + 14, 0x80121419);
			g.fill(px + pillW - 2, py, px + pillW, py + 14, accent);
			g.drawString(font, hint, px + 5, py + 3, 0xFF9DA5B5, false);
			return;
		}
		// Split each entry into its key chip and wrapped effect — measured once,
		// drawn once height is known.
		int keyMax = 0;
		java.util.Map<String, String> parsed = new java.util.LinkedHashMap<>();
		for (String line : lines) {
			int c = line.indexOf(':');
			// Requiring c > 0 means a leading colon counts as no key. "R: Reset" gives key R and
			// text Reset, while ":x" keeps the whole line as text.
			String keyPart = c > 0 ? line.substring(0, c).trim() : "";
			String desc = c > 0 ? line.substring(c + 1).trim() : line;
			// Keyless entries get a unique placeholder such as •2, so the insertion-ordered map
			// keeps them apart. A repeated real key replaces the earlier text but keeps its
			// position.
			parsed.put(keyPart.isEmpty() ? "•" + parsed.size() : keyPart, desc);
			if (!keyPart.isEmpty()) {
				keyMax = Math.max(keyMax, font.width(keyPart));
			}
		}
		// The key column is capped at 110 px, matching the chip truncation below, plus 8 px of
		// padding.
		keyMax = Math.min(keyMax, 110) + 8;
		int descW = 120, padX = 8, gap = 6, w = 0, h = 18;
		List<List<net.minecraft.util.FormattedCharSequence>> wrapped = new java.util.ArrayList<>();
		int measured = 0;
		for (var entry : parsed.entrySet()) {
			var dl = font.split(Component.literal(entry.getValue()), descW);
			wrapped.add(dl);
			for (var d : dl) {
				measured = Math.max(measured, font.width(d));
			}
			// Each entry takes at least one 10 px row plus 4 px of spacing after an 18 px header.
			// Entries wrapping to 1 and 3 lines give 18 + 14 + 34 = 66.
			h += Math.max(1, dl.size()) * 10 + 4;
		}
		MutableComponent head = Component.translatable("hud.forbiddennpc.card.keys", open$);
		// The width fits the key column, the gap and the widest description, or the heading if
		// that is wider, plus 8 px on each side.
		w = Math.max(keyMax + gap + measured, font.width(head)) + padX * 2;
		// Right-aligned 6 px from the edge and centred vertically the same way as the status card.
		int x = screenW - 6 - w, y = Math.max(8, g.guiHeight() / 2 - h / 2 - 10);
		g.fill(x, y, x + w, y + h, BG);
		g.fill(x + w - 2, y, x + w, y + h, accent);
		g.drawString(font, head, x + padX, y + 5, 0xFF9DA5B5, false);
		int ty = y + 18;
		int i = 0;
		for (var entry : parsed.entrySet()) {
			// Placeholder keys draw no chip; their text still starts in the description column.
			String k = entry.getKey().startsWith("•") ? "" : entry.getKey();
			if (!k.isEmpty()) {
				// A long key is cut to 110 px so its chip stays within the key column.
				String one = font.plainSubstrByWidth(k, 110);
				int ww = font.width(one) + 6;
				g.fill(x + padX, ty - 2, x + padX + ww, ty + 9, KEY_BG);
				g.fill(x + padX, ty + 9, x + padX + ww, ty + 10, 0xFF444B58);
				g.drawString(font, one, x + padX + 3, ty, 0xFFFFFFFF, false);
			}
			int dy = ty;
			for (var d : wrapped.get(i)) {
				g.drawString(font, d, x + padX + keyMax + gap, dy, 0xFFC8CDD6, false);
				dy += 10;
			}
			// Advances by the same amount added to h, so the rows stay inside the drawn
			// background.
			ty += Math.max(1, wrapped.get(i).size()) * 10 + 4;
			i++;
		}
	}

	/** The currently selected path setting, named with its current value. */
	private static Component settingLabel() {
		// A switch expression must cover every setting. Each label embeds the live value: smooth
		// as a rounded percent (0.35 gives 35), speed and wait with one decimal, and snap as its
		// translated mode name.
		return switch (ClientNpcState.setting) {
			case SMOOTH -> Component.translatable("hud.forbiddennpc.opt.smooth",
					Math.round(ClientNpcState.path().smooth() * 100));
			case SPEED -> Component.translatable("hud.forbiddennpc.opt.speed",
					String.format(java.util.Locale.ROOT, "%.1f", ClientNpcState.speed()));
			case WAIT -> Component.translatable("hud.forbiddennpc.opt.wait",
					String.format(java.util.Locale.ROOT, "%.1f", ClientNpcState.newPointWait));
			case SNAP -> Component.translatable("hud.forbiddennpc.opt.snap",
					Component.translatable("hud.forbiddennpc.snap."
							+ ClientNpcState.snap.name().toLowerCase(java.util.Locale.ROOT)));
		};
	}
}
