package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.entity.NpcSchedule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** The NPC editor screen; all tabs live in one window. */
public class NpcScreen extends Screen {
  private static final String[] TABS = {"general", "look", "model", "equipment", "pose", "path",
    "behavior", "life", "dialog", "trade", "missions", "tools", "code", "help", "scripts",
    "studio", "anims", "stall"};
  private static final String[] ICONS = {"\u270e", "\u263a", "\u2618", "\u26e8", "\u270b", "\u279c", "\u2699",
    "\u2600", "\u2709", "\u2696", "\u2691", "\u2692", "\u2328", "?", "\u26a1", "\u2726", "\u25b6"};
  /** The home screen is open instead of a tab. */
  private boolean home;
  /** Advanced mode, stored in {@link UiPrefs}. */
  private static boolean advanced = UiPrefs.advanced();
  private int tab;
  private final List<int[]> groupLabels = new ArrayList<>();

  // ===== Layout =====
  private int W;
  private int H;
  private int left;
  private int top;
  private int cx;
  private int cy;
  private int cw;
  private int viewH;
  /** Whether the preview column on the right fits. */
  private boolean showPreview;
  private final List<AbstractWidget> content = new ArrayList<>();
  private final Map<AbstractWidget, Integer> baseY = new HashMap<>();
  private final List<Label> labels = new ArrayList<>();
  private int contentH;
  private double scroll;
  private Button walking;
  /** Remembered scroll offset per tab. */
  private static final int[] SCROLLS = new int[TABS.length];
  private int tabH = 20;
  private final List<Card> cards = new ArrayList<>();
  @Nullable
  private int[] embed;
  private final int[] catY = new int[NpcScreen.CATS.length];
  /** Last opened sub-tab per category id. */
  private static final Map<String, Sub> LAST_SUB = new HashMap<>();

  // ===== Header search (jumping between all tabs) =====
  private static String search = "";
  private boolean searchFocused;
  private FlatEdit searchBox;
  /** While set, tab builders only record widgets instead of adding them to the screen. */
  private boolean dry;
  private final List<Hit> hits = new ArrayList<>();
  /** Content row to highlight after jumping to a search hit. */
  private int flashRel = -1;
  private long flashUntil;

  private final Map<Integer, List<Component>> issueCache = new HashMap<>();
  private long issueTime;
  private NpcSchedule scheduleDraft;
  /** Rebuild the screen when the next NPC data arrives. */
  private boolean rebuildOnData;
  private boolean bigPreview;
  private AbstractWidget bigBtn;

  private record Sub(String id, int tab, int look, boolean adv) {}

  private record Cat(String id, String icon, int color, Sub... subs) {}

  private record Label(Supplier<Component> text, int x, int rel, int color, int wrap, boolean section) {}

  private record Card(int from, int to, boolean hot) {}

  private record Hit(int tab, int rel, String text) {}

  @Override
  protected void init() {
    // An embedded screen uses its own layout, and nothing of the normal window is built.
    if (embed != null) {
      initEmbedded();
      return;
    }
    // Reset because the enlarge button is recreated only when the preview column fits.
    bigBtn = null;
    // The window is at most 720x440 and keeps a 4 px margin on each side on smaller screens. For
    // example, a 600 px wide screen gives W = 592 and left = 4.
    W = Math.min(this.width - 8, 720);
    H = Math.min(this.height - 8, 440);
    left = (this.width - W) / 2;
    top = (this.height - H) / 2;
    // The 120 px preview column is laid out only when the window is at least 470 wide, and cw
    // shrinks by the same 120.
    showPreview = W >= 470;
    this.cx = left + 104 + 10;
    // Content width is the window minus the 104 px nav, 20 px padding and a 6 px gap. For example,
    // W = 720 with the preview column gives 720 - 104 - 20 - 6 - 120 = 470.
    cw = W - 104 - 20 - 6 - (showPreview ? 120 : 0);
    // Room taken by the rows of sub-tab pills above the content.
    int pillH = home ? 0 : pillRows() * 20 + 4;
    cy = top + 24 + 8 + pillH;
    viewH = H - 24 - 14 - pillH;

    // State from the previous init is dropped, so add(), label() and section() grow contentH from
    // zero again.
    walking = null;
    content.clear();
    baseY.clear();
    labels.clear();
    cards.clear();
    contentH = 0;
    groupLabels.clear();

    // ── Left nav ──
    int tabH = Math.max(16, Math.min(26, (H - 24 - 40) / (CATS.length + 1)));
    int ty = top + 24 + 6;
    FlatButton homeBtn = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cat.home"),
            btn -> { saveText(); this.home = true; ClientNpcState.lastTab = -1; this.rebuildWidgets(); })
        .bounds(left + 4, ty, 96, tabH - 2).style(FlatButton.Style.TAB)
        .tooltip(Tooltip.create(Component.literal("Ctrl+H"))).build());
    homeBtn.icon("\u2302");
    homeBtn.setSelected(this.home);
    ty += tabH + 6;
    int activeCat = catOf(tab);
    for (int ci = 0; ci < CATS.length; ci++) {
      Cat c = CATS[ci];
      FlatButton catBtn = addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.cat." + c.id),
              btn -> openSub(lastSub(c))).bounds(left + 4, ty, 96, tabH - 2).style(FlatButton.Style.TAB)
          .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.cat." + c.id + "_hint")
              .append("\n").append(Component.literal("Ctrl+" + (ci + 1)).withStyle(ChatFormatting.DARK_GRAY)))).build());
      catBtn.icon(c.icon);
      catBtn.setSelected(!this.home && ci == activeCat);
      catY[ci] = ty;
      ty += tabH;
    }
    // The clamped height is kept in the field for use outside init.
    this.tabH = tabH;

    // Sub-tab pills of the active category, wrapping into rows.
    if (!this.home) {
      int px = cx, py = top + 24 + 6;
      int maxR = cx + cw + 6;
      for (Sub s : CATS[catOf(tab)].subs) {
        // In simple mode advanced sub-tabs are hidden, unless subOn holds for that sub-tab.
        if (s.adv && !advanced && !subOn(s)) continue;
        Component label = subName(s);
        int pw = this.font.width(label) + 14; // comfortable padding
        // A pill that would overflow starts a new row, but never as the first pill of a row. So
        // one over-wide pill is still placed rather than looping onto empty rows.
        if (px + pw > maxR && px > cx) { px = cx; py += 20; }
        FlatButton sub = addRenderableWidget(FlatButton.of(s.adv ? label.copy().withStyle(ChatFormatting.GOLD) : label,
            btn -> openSub(s)).bounds(px, py, pw, 18).style(FlatButton.Style.TAB)
            .tooltip(s.adv ? Tooltip.create(Component.translatable("gui.forbiddennpc.adv_part")) : null).build());
        sub.setSelected(subOn(s));
        px += pw + 2;
      }
    }

    // ── header right ──
    int sw = Math.min(130, W / 4);
    addRenderableWidget(
        FlatButton.of(Component.literal("\u25d0"), btn -> {
          // Each click moves on to the next theme.
          Panel.apply(Panel.theme + 1);
          // The new theme is stored in UiPrefs, then the widgets are rebuilt so they pick up its
          // colours.
          UiPrefs.put("ui.theme2", Panel.theme);
          rebuildWidgets();
        }).bounds(left + W - 48 - sw - 146, top + 4, 18, 16)
            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.theme_btn",
                Component.translatable("gui.forbiddennpc.ui_theme." + Panel.THEMES[Panel.theme])))).build());
    // Clicking opens the colour picker, while the reset action sets the accent to 0, stores it and
    // rebuilds.
    ColorRow accentRow = addRenderableWidget(new ColorRow(left + W - 48 - sw - 168, top + 4, 20, 16,
        Component.empty(), Panel.ACCENT, false, () -> {
      // Pending text input is stored before another screen replaces this one.
      saveText();
      this.minecraft.setScreen(new ColorPickerScreen(this, Panel.ACCENT, false, c -> {
        Panel.setAccent(c);
        UiPrefs.put("ui.accent", Panel.custom);
      }).theme(-1003488, -10773505, -12600961, -1748149, -4883457,
          -11544874, -24765, -36939, -2434342));
    }, () -> { Panel.setAccent(0); UiPrefs.put("ui.accent", 0); rebuildWidgets(); }).compact());
    accentRow.setTooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.accent_btn")));
    searchBox = addRenderableWidget(new FlatEdit(this.font, left + W - 48 - sw, top + 4, sw, 16, Component.translatable("gui.forbiddennpc.search")));
    searchBox.setMaxLength(40);
    searchBox.setValue(search);
    searchBox.setHint(Component.translatable("gui.forbiddennpc.search").withStyle(ChatFormatting.DARK_GRAY));
    // Every change to the query reruns the dry build of all tabs.
    searchBox.setResponder(q -> { search = q; findResults(); });
    // searchFocused carries the search box focus across rebuildWidgets.
    if (searchFocused) { setFocused(searchBox); searchBox.setFocused(true); }
    FlatButton advBtn = addRenderableWidget(FlatButton.of(
        Component.literal(advanced ? "\u2611 " : "\u2610 ").append(Component.translatable("gui.forbiddennpc.advanced")),
        btn -> { setAdvanced(!advanced); rebuildWidgets(); }).bounds(searchBox.getX() - 124, top + 4, 100, 16)
        .style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.advanced_hint"))).build());
    advBtn.setSelected(advanced);
    addRenderableWidget(FlatButton.of(Component.literal("\u231a"),
            b -> { saveText(); edit("History", true); }).bounds(searchBox.getX() - 20, top + 5, 16, 15)
        .style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.history.open"))).build());
    addRenderableWidget(FlatButton.of(Component.literal("\u21b6"),
            b -> undo()).bounds(left + W - 42, top + 5, 16, 15)
        .style(FlatButton.Style.GHOST).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.undo_hint"))).build());
    addRenderableWidget(FlatButton.of(Component.literal("\u2715"), b -> onClose())
        .bounds(left + W - 22, top + 5, 16, 15).style(FlatButton.Style.GHOST)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.close"))).build());

    // ── preview column + quick buttons ──
    if (showPreview) {
      int px = left + W - 112 - 8, py = cy + viewH - 62;
      bigBtn = addRenderableWidget(FlatButton.of(Component.literal("\u26f6"), b -> this.bigPreview = true)
          .bounds(px + 112 - 17, cy + 2, 15, 15).style(FlatButton.Style.GHOST)
          .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.preview_big"))).build());
      addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.quick.bring"), b -> bringHere())
          .bounds(px, py, 112, 18).build());
      addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.quick.tp"), b -> edit("TeleportTo", true))
          .bounds(px, py + 21, 112, 18).build());
      addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.edit_path"),
          b -> { saveText(); ClientNpcState.setMode(ClientNpcState.Mode.PATH); this.minecraft.setScreen(null); })
          .bounds(px, py + 42, 112, 18).style(FlatButton.Style.PRIMARY).build());
    }

    addTipButtons();

    // Build the content and restore the remembered scroll.
    if (home) {
      initHome();
      scroll = 0;
    } else {
      buildTab(tab);
      // SCROLLS is static, so a tab's scroll offset lasts across screen instances. The home page
      // always opens at the top.
      scroll = SCROLLS[tab];
    }
    applyScroll();
  }

  /** Number of rows the sub-tab pills of the current category wrap into. */
  private int pillRows() {
    int px = cx;
    int rows = 1;
    int maxR = cx + cw + 6;
    for (Sub s : CATS[catOf(tab)].subs) {
      if (s.adv && !advanced && !subOn(s)) continue;
      int pw = this.font.width(subName(s)) + 14;
      if (px + pw > maxR && px > cx) { px = cx; rows++; }
      px += pw + 2;
    }
    return rows;
  }

  /** A category opens its last used sub-tab, or its first one. */
  private Sub lastSub(Cat c) {
    // LAST_SUB is static, so the last sub-tab of each category is remembered across screen
    // instances.
    Sub s = LAST_SUB.get(c.id);
    return s != null ? s : c.subs[0];
  }

  private void buildTab(int t) {
    switch (t) {
      case 0: initGeneral(); break;
      case 1: initLook(); break;
      case 2: initModel(); break;
      case 3: initEquip(); break;
      case 4: initPose(); break;
      case 5: initPath(); break;
      case 6: initBehavior(); break;
      case 7: initLife(); break;
      case 8: initDialog(); break;
      case 9: initTrade(); break;
      case 10: initMissions(); break;
      case 11: initTools(); break;
      case 12: initCode(); break;
      case 14: initScripts(); break;
      case 15: initStudio(); break;
      case 16: initAnims(); break;
      case 17: initStall(); break;
      // Index 13 and any index without its own case build the help page.
      default: initHelp(); break;
    }
  }

  /** Builds every tab in dry mode and collects widgets and labels whose text matches the query. */
  private void findResults() {
    hits.clear();
    String q = search.trim().toLowerCase(Locale.ROOT);
    // Queries shorter than two characters give no hits. renderHits uses the same two-character
    // threshold before showing the empty-result box.
    if (q.length() < 2) {
      return;
    }
    // Building a tab in dry mode overwrites the live content, baseY, labels, cards, contentH, tab
    // and walking. They are copied here and restored in the finally block, so the visible tab is
    // left as it was even if a builder throws.
    int savedTab = this.tab;
    List<AbstractWidget> savedContent = new ArrayList<>(content);
    Map<AbstractWidget, Integer> savedBaseY = new HashMap<>(baseY);
    List<Label> savedLabels = new ArrayList<>(labels);
    List<Card> savedCards = new ArrayList<>(cards);
    int savedContentH = this.contentH;
    Button savedWalking = this.walking;
    dry = true;
    try {
      // Scanning stops once 40 hits are collected, while the popup shows at most 10.
      for (int t = 0; t < TABS.length && hits.size() < 40; t++) {
        content.clear();
        baseY.clear();
        labels.clear();
        this.tab = t;
        // With dry set, a builder only records widgets in content and baseY and never adds them to
        // the screen.
        try {
          buildTab(t);
        } catch (RuntimeException e) {
          // a tab that cannot be built simply yields no hits
        }
        String tabName = Component.translatable("gui.forbiddennpc.tab." + TABS[t]).getString();
        // A tab gives one hit per content row: a widget and a label at the same rel offset count
        // only once.
        Set<Integer> seen = new HashSet<>();
        for (AbstractWidget w : content) {
          String msg = w.getMessage().getString();
          String tip = w.getTooltip() != null ? "" : "";
          if (!msg.isBlank() && (msg + tip).toLowerCase(Locale.ROOT).contains(q) && seen.add(baseY.get(w))) {
            hits.add(new Hit(t, baseY.get(w), msg));
          }
        }
        for (Label l : labels) {
          String text;
          try {
            // Label text is resolved lazily, and a label whose supplier throws is skipped.
            text = l.text().get().getString();
          } catch (RuntimeException e) {
            continue;
          }
          if (text.toLowerCase(Locale.ROOT).contains(q) && seen.add(l.rel())) {
            hits.add(new Hit(t, l.rel(), text));
          }
        }
        if (tabName.toLowerCase(Locale.ROOT).contains(q)) {
          // A tab whose name matches goes to the front of the list and points at row 0.
          hits.add(0, new Hit(t, 0, tabName));
        }
      }
    } finally {
      // Cleared before the lists are restored, so later builds add widgets to the screen again.
      dry = false;
      this.tab = savedTab;
      content.clear();
      content.addAll(savedContent);
      baseY.clear();
      baseY.putAll(savedBaseY);
      labels.clear();
      labels.addAll(savedLabels);
      cards.clear();
      cards.addAll(savedCards);
      this.contentH = savedContentH;
      this.walking = savedWalking;
      // Focus is put back on the search box so typing can go on after the scan.
      if (searchBox != null) {
        setFocused(searchBox);
        searchBox.setFocused(true);
      }
    }
  }

  /** Popup anchor: right under the search box. */
  private int hitsX() {
    return searchBox.getX() - 90;
  }

  private void renderHits(GuiGraphics g, int mouseX, int mouseY) {
    if (!hits.isEmpty() && searchBox.isFocused()) {
      int hx = hitsX();
      int hy = searchBox.getY() + 18;
      int hw = searchBox.getWidth() + 90;
      int rows = Math.min(hits.size(), 10);
      g.pose().pushPose();
      // Raises the popup to z 400 so it draws over the widgets rendered before it.
      g.pose().translate(0.0F, 0.0F, 400.0F);
      Panel.round(g, hx, hy, hw, rows * 14 + 4, -266987232, Panel.ACCENT);
      for (int r = 0; r < rows; r++) {
        Hit hit = hits.get(r);
        int ry = hy + 2 + r * 14;
        boolean hover = mouseX >= hx && mouseX < hx + hw && mouseY >= ry && mouseY < ry + 14;
        if (hover) {
          g.fill(hx + 1, ry, hx + hw - 1, ry + 14, 822083583);
        }
        String tabName = Component.translatable("gui.forbiddennpc.tab." + TABS[hit.tab]).getString();
        g.drawString(font, ICONS[hit.tab] + " " + tabName, hx + 5, ry + 3, Panel.TITLE, false);
        int textX = hx + 8 + font.width(ICONS[hit.tab] + " " + tabName) + 4;
        g.drawString(font, font.plainSubstrByWidth("\u203a " + hit.text, hx + hw - textX - 4), textX,
            ry + 3, hover ? -1 : Panel.TEXT, false);
      }
      g.pose().popPose();
      return;
    }
    if (searchBox.isFocused() && search.trim().length() >= 2) {
      int hx = hitsX();
      int hy = searchBox.getY() + 18;
      int hw = searchBox.getWidth() + 90;
      g.pose().pushPose();
      g.pose().translate(0.0F, 0.0F, 400.0F);
      Panel.round(g, hx, hy, hw, 16, -266987232, Panel.LINE);
      g.drawString(font, Component.translatable("gui.forbiddennpc.search.none"), hx + 6, hy + 4,
          Panel.MUTED, false);
      g.pose().popPose();
    }
  }

  /** Handles a click on the search popup; jumps to the clicked hit. */
  private boolean clickHits(double mouseX, double mouseY) {
    if (!hits.isEmpty() && searchBox != null && searchBox.isFocused()) {
      int hx = hitsX();
      int hy = searchBox.getY() + 18;
      int hw = searchBox.getWidth() + 90;
      int rows = Math.min(hits.size(), 10);
      if (!(mouseX < hx) && !(mouseX >= hx + hw) && !(mouseY < hy) && !(mouseY >= hy + rows * 14 + 4)) {
        // Rows start 2 px below hy and are 14 px tall, so a click at hy + 30 gives row 2.
        int row = (int) ((mouseY - hy - 2.0) / 14.0);
        if (row >= 0 && row < rows) {
          Hit hit = hits.get(row);
          searchFocused = false;
          switchTab(hit.tab);
          // The hit is scrolled to 30 px below the top of the view, with the scroll never going
          // below 0. For example, rel 200 gives scroll 170 and rel 10 gives scroll 0.
          scroll = Math.max(0, hit.rel - 30);
          applyScroll();
          flashRel = hit.rel;
          // The jumped-to row stays highlighted for 1.8 seconds.
          flashUntil = System.currentTimeMillis() + 1800L;
          return true;
        }
        // A click on the popup's padding is still consumed, so it never reaches the widgets
        // underneath.
        return true;
      }
      return false;
    }
    return false;
  }

  /** Width of one column in a two-column layout. */
  private int half() {
    // For example, cw = 470 gives two 232 px columns with a 6 px gap, and x2() is where the right
    // column starts.
    return (cw - 6) / 2;
  }

  private int x2() {
    return cx + half() + 6;
  }

  private int y(int rel) {
    return cy + rel;
  }

  /** Registers a content widget (added to the screen unless in dry mode) and grows the content height. */
  private <T extends AbstractWidget> T add(T w) {
    if (!dry) {
      addRenderableWidget(w);
    }
    // Positions are stored relative to cy, so scrolling can place each widget from its base
    // offset.
    int rel = w.getY() - cy;
    content.add(w);
    baseY.put(w, rel);
    // contentH is the lowest bottom edge seen so far among widgets and labels.
    contentH = Math.max(contentH, rel + w.getHeight());
    return w;
  }

  private void section(String key, int rel) {
    labels.add(new Label(() -> Component.translatable(key), cx, rel, Panel.TITLE, cw, true));
    // A section title counts as 10 px tall.
    contentH = Math.max(contentH, rel + 10);
  }

  private void card(int from, int to, boolean hot) {
    cards.add(new Card(from, to, hot));
  }

  /** Copy / paste buttons for one part of the NPC in the tab's top right corner. */
  private void tabClipboard(String part) {
    // Two 46 px buttons sit flush with the content's right edge, 2 px apart and 2 px above row 0.
    int w = 46;
    add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.copy_short"), b -> {
      saveText();
      // Pending text is saved first so the copied part reflects the current edits.
      CompoundTag tag = new CompoundTag();
      tag.putString("CopyPart", part);
      ClientNpcState.send(tag);
    }).bounds(cx + cw - w * 2 - 2, y(-2), w, 12).style(FlatButton.Style.GHOST)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.copy.tab_hint",
            Component.translatable("gui.forbiddennpc.part_kind." + part)))).build());
    add(FlatButton.of(Component.translatable("gui.forbiddennpc.copy.paste_short"), b -> {
      CompoundTag tag = new CompoundTag();
      tag.putString("PastePart", part);
      tag.putInt("Open", 1);
      ClientNpcState.send(tag);
      // Paste drops the local schedule draft, and the screen is rebuilt when the next NPC data
      // arrives.
      scheduleDraft = null;
      rebuildOnData = true;
    }).bounds(cx + cw - w, y(-2), w, 12).style(FlatButton.Style.GHOST)
        .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.copy.paste_hint"))).build());
  }

  private void label(Supplier<Component> text, int x, int rel, int color, int wrap) {
    labels.add(new Label(text, x, rel, color, wrap, false));
    // An unwrapped label counts as one 9 px line, while a wrapped one uses the font's wrapped
    // height for that width.
    int h = wrap > 0 ? font.wordWrapHeight(text.get(), wrap) : 9;
    contentH = Math.max(contentH, rel + h);
  }

  private void label(String key, int rel) {
    label(() -> Component.translatable(key), cx, rel, Panel.MUTED, 0);
  }

  /** Issues for a tab, cached for a short time. */
  private List<Component> issues(int t) {
    long now = System.currentTimeMillis();
    // Issues are recomputed at most every 600 ms. When that time has passed the whole cache is
    // dropped, not just the requested tab.
    if (now - issueTime > 600L) {
      issueCache.clear();
      issueTime = now;
    }
    return issueCache.computeIfAbsent(t, this::findIssues);
  }
}
