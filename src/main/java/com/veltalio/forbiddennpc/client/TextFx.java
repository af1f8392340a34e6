/*
 * Client-side pass-through to the shared TextFx helpers. parse, plain and length delegate
 * unchanged. wrap parses the markup into a styled component and has the font split it into lines
 * no wider than the given width.
 */
package com.veltalio.forbiddennpc.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Client-facing wrapper around {@link com.veltalio.forbiddennpc.util.TextFx}. */
public final class TextFx {
	/**
	 * No instances; every member is static and stateless.
	 */
	private TextFx() {
	}

	public static MutableComponent parse(String text, int baseColor) {
		return com.veltalio.forbiddennpc.util.TextFx.parse(text, baseColor);
	}

	public static MutableComponent parse(String text) {
		return com.veltalio.forbiddennpc.util.TextFx.parse(text);
	}

	public static String plain(String text) {
		return com.veltalio.forbiddennpc.util.TextFx.plain(text);
	}

	public static int length(String text) {
		return com.veltalio.forbiddennpc.util.TextFx.length(text);
	}

	/** Word-wrap markup text by parsing it first and splitting the result with
	 *  {@link Font#split}. */
	public static List<FormattedCharSequence> wrap(Font font, String text, int baseColor, int width) {
		return font.split(parse(text, baseColor), width);
	}
}
