/*
 * Exercises ShopDesign through its SNBT round trip, the clamping it applies to hand-edited
 * imports, the page split of the tabs template and the element replacement done by shopLayout.
 * Each test builds a design from a static factory (template, auto or load) and then checks its
 * fields, its element list and page membership directly, with no game host involved.
 */
package com.veltalio.forbiddennpc.client.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.nbt.TagParser;
import org.junit.jupiter.api.Test;

class ShopDesignTest {
    /**
     * Thirteen offer indices, 0 through 12, which the tabs template spreads over three pages, so a
     * page boundary falls inside the list.
     */
    private static final List<Integer> THIRTEEN = IntStream.range(0, 13).boxed().toList();

    @Test
    void anExportedDesignImportsBackUnchanged() throws Exception {
        ShopDesign d = ShopDesign.template("tabs", THIRTEEN, "minecraft:emerald", "Page");
        // Non-default values are set so that the round trip also covers fields which save() leaves
        // out while they hold their defaults.
        d.dim = 90; d.anchor = "bottom"; d.ax = -20; d.ay = 30; d.noShadow = true; d.bgImage = "shop/bg.png";
        ShopDesign.El e = d.els.get(d.els.size() - 1);
        // The embedded quotes check that escaping in the saved SNBT text survives parsing.
        e.text = "Hi \"there\""; e.rot = 12.5f; e.fit = false; e.parts = 5; e.opacity = 120; e.shadowC = 0xFF000000;
        e.shadowD = 5; e.fx = "sparks"; e.fxSpeed = 2f; e.fxBack = true; e.mat = "holo"; e.matPower = 40; e.ratio = true;
        e.sat = 0.5f; e.tintA = 0.3f; e.tintC = 0xFF00FF00; e.view = "model"; e.mob = "minecraft:cow"; e.look = "spin";
        e.spin = -90f; e.shadowBlur = 0; e.outlineW = 3; e.lock = true; e.count = 12;

        String text = d.save().toString();  // what the designer copies out and pastes back in
        ShopDesign back = ShopDesign.load(TagParser.parseTag(text));
        // Comparing the two saved tags checks every saved field at once; the element count and the
        // quoted text are then checked on their own.
        assertEquals(d.save(), back.save());
        assertEquals(d.els.size(), back.els.size());
        assertEquals("Hi \"there\"", back.els.get(back.els.size() - 1).text);
    }

    @Test
    void aHandEditedImportIsClampedAndGapsTakeTheDefaults() throws Exception {
        // Every value is out of range, and the test expects W 5000 to become 800, H 1 to become
        // 12, Dim 999 to become 255 and Rad -4 to become 0. On the element, S 8 becomes 4, Op 3
        // becomes 10, Pg 12 becomes 9, ShD 40 becomes 12 and Spin 500 becomes 180, and the unknown
        // view "cube" becomes "icon".
        ShopDesign d = ShopDesign.load(TagParser.parseTag("{W:5000,H:1,Dim:999,Rad:-4,Elements:[{K:\"box\",W:0,H:7,"
                + "S:8.0f,Op:3,Pg:12,ShD:40,View:\"cube\",Look:\"front\",Spin:500.0f}]}"));
        assertEquals(800, d.w);
        assertEquals(12, d.h);
        assertEquals(255, d.dim);
        assertEquals(0, d.radius);
        assertEquals(1, d.borderW, "absent: the default save() leaves out");
        assertEquals(1, d.els.size());
        ShopDesign.El e = d.els.get(0);
        assertEquals(1, e.w);
        assertEquals(4f, e.scale);
        assertEquals(10, e.opacity);
        assertEquals(9, e.page);
        assertEquals(12, e.shadowD);
        assertEquals("icon", e.view, "unknown view falls back");
        assertEquals("front", e.look);
        assertEquals(180f, e.spin);
        // Keys missing from the element tag take defaults: fit and shadow on, and colour opaque
        // white.
        assertTrue(e.fit && e.shadow);
        assertEquals(0xFFFFFFFF, e.color);
    }

    @Test
    void tabsTemplateSplitsTheOffersAcrossPages() {
        ShopDesign d = ShopDesign.template("tabs", THIRTEEN, "", "Page");
        assertEquals(3, d.pages());
        // Offer index 6 is the first one that is expected to fall past page 1.
        ShopDesign.El seventh = d.els.stream().filter(x -> ShopDesign.TRADE.equals(x.kind) && x.index == 6).findFirst().orElseThrow();
        assertTrue(d.onPage(seventh, 2));
        assertFalse(d.onPage(seventh, 1));
        // The last element is taken as the title, which sits on page 0 and so passes onPage for
        // every page.
        ShopDesign.El title = d.els.get(d.els.size() - 1);
        assertTrue(d.onPage(title, 1) && d.onPage(title, 3), "page 0 shows on every page");
    }

    @Test
    void aNewShopLayoutReplacesOnlyTheCardsAndPortrait() {
        ShopDesign d = ShopDesign.auto(List.of(0, 1));
        // A free text element that shopLayout must keep while it rebuilds the cards.
        ShopDesign.El note = new ShopDesign.El();
        note.kind = ShopDesign.TEXT;
        d.els.add(note);
        d.shopLayout(1, List.of(5, 6, 7));  // list: one row per offer, no portrait
        assertTrue(d.els.contains(note));
        assertTrue(d.els.stream().anyMatch(x -> ShopDesign.TITLE.equals(x.kind)));
        assertFalse(d.els.stream().anyMatch(x -> ShopDesign.NPC.equals(x.kind)));
        assertEquals(List.of(5, 6, 7), d.els.stream().filter(x -> ShopDesign.TRADE.equals(x.kind)).map(x -> x.index).toList());
        // Offer 0, which auto placed, counts as unplaced once the new layout lists only offers 5,
        // 6 and 7.
        assertFalse(d.placed(0));
        assertEquals(180, d.h);
    }
}
