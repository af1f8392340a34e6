package com.veltalio.forbiddennpc.client.code;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * One structural pass over the comment-stripped SNBT of the code view: matching brackets, every
 * key with its context, and what sits at a caret.
 *
 * <p>A context is the dotted key path of the compound a key belongs to, from the root ("" is the
 * root compound); an element of a list adds "[]" to the list's path. So the keys of an answer sit
 * in "Npc.Dialog.Nodes[].Answers[]". {@link CodeSchema#at} resolves these paths.
 */
public final class CodeScan {

    /** A key occurrence: [start, end) covers the key as written, value is the offset after its colon. */
    public record KeyRef(String ctx, String key, int start, int end, int value) {}

    /**
     * The caret's spot: keySpot when a key name goes there, siblings are the other keys of that
     * compound, valueOf names the key whose value holds the caret.
     */
    public record Here(String ctx, boolean keySpot, Collection<String> siblings, @Nullable String valueOf) {}

    /** What a compound waits for next. */
    private static final int KEY = 0, COLON = 1, VALUE = 2, AFTER = 3;

    private static final class Frame {
        final boolean list;
        final String ctx;
        final int open;
        int state = KEY;
        /** The key whose value is being read. */
        String key = "";
        /** A name read in the key spot, waiting for its colon. */
        String pending = "";
        int pendingStart, pendingEnd;
        final List<KeyRef> refs = new ArrayList<>();

        Frame(boolean list, String ctx, int open) {
            this.list = list;
            this.ctx = ctx;
            this.open = open;
        }
    }

    public final String text;
    /** For each bracket the offset of its partner, -1 for other characters and unmatched brackets. */
    public final int[] pair;
    public final List<KeyRef> keys = new ArrayList<>();

    private final int caret;
    private boolean captured;
    @Nullable
    private Frame caretFrame;
    private int caretState;
    private String caretKey = "";

    public CodeScan(String text) {
        this(text, -1);
    }

    private CodeScan(String text, int caret) {
        this.text = text;
        this.caret = caret;
        this.pair = new int[text.length()];
        Arrays.fill(pair, -1);
        run();
    }

    /** The spot at {@code offset}; null outside any compound. */
    @Nullable
    public static Here at(String text, int offset) {
        CodeScan scan = new CodeScan(text, Math.max(0, offset));
        Frame f = scan.caretFrame;
        if (f == null || f.list) return null;
        Set<String> siblings = new LinkedHashSet<>();
        // The key being typed over is not its own sibling.
        for (KeyRef ref : f.refs) {
            if (offset < ref.start() || offset > ref.end()) siblings.add(ref.key());
        }
        boolean keySpot = scan.caretState == KEY || scan.caretState == COLON;
        return new Here(f.ctx, keySpot, siblings, scan.caretState == VALUE ? scan.caretKey : null);
    }

    /** Characters of a word the editor completes. */
    public static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Characters SNBT allows in an unquoted key or value. */
    private static boolean bareChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private void capture(@Nullable Frame top) {
        if (caret < 0 || captured) return;
        captured = true;
        caretFrame = top;
        caretState = top == null ? KEY : top.state;
        caretKey = top == null ? "" : top.key;
    }

    private void run() {
        Deque<Frame> stack = new ArrayDeque<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            Frame top = stack.peek();
            // Brackets and punctuation count for the caret only once it is past them.
            boolean mark = c == '{' || c == '[' || c == '}' || c == ']' || c == ',' || c == ':';
            if (mark) {
                if (caret >= 0 && i >= caret) capture(top);
                if (c == '{' || c == '[') {
                    String ctx = top == null ? "" : top.list ? top.ctx + "[]" : join(top.ctx, top.key);
                    if (top != null && !top.list) top.state = AFTER;
                    stack.push(new Frame(c == '[', ctx, i));
                } else if (c == '}' || c == ']') {
                    // A stray closer that does not fit the open bracket is skipped.
                    if (top != null && top.list == (c == ']')) {
                        stack.pop();
                        pair[top.open] = i;
                        pair[i] = top.open;
                    }
                } else if (top != null && !top.list) {
                    if (c == ',') {
                        top.state = KEY;
                    } else if (top.state == COLON) {
                        KeyRef ref = new KeyRef(top.ctx, top.pending, top.pendingStart, top.pendingEnd, i + 1);
                        keys.add(ref);
                        top.refs.add(ref);
                        top.key = top.pending;
                        top.state = VALUE;
                    }
                }
                i++;
                continue;
            }
            // A word or a quoted string; the caret inside or right after it belongs to it.
            int start = i;
            String word = null;
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < n && text.charAt(j) != c && text.charAt(j) != '\n') {
                    if (text.charAt(j) == '\\' && j + 1 < n) j++;
                    sb.append(text.charAt(j));
                    j++;
                }
                i = j < n && text.charAt(j) == c ? j + 1 : j;
                word = sb.toString();
            } else if (bareChar(c)) {
                while (i < n && bareChar(text.charAt(i))) i++;
                word = text.substring(start, i);
            } else {
                i++;
            }
            if (caret >= 0 && caret <= i) capture(top);
            if (top == null || top.list || word == null) continue;
            if (top.state == KEY || top.state == COLON) {
                top.pending = word;
                top.pendingStart = start;
                top.pendingEnd = i;
                top.state = COLON;
            } else if (top.state == VALUE) {
                top.state = AFTER;
            }
        }
        capture(stack.peek());
    }

    private static String join(String ctx, String key) {
        return ctx.isEmpty() ? key : ctx + "." + key;
    }
}
