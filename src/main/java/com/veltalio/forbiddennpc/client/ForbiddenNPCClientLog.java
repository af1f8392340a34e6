/*
 * Logs the first path-overlay failure passed to warnOnce, with its exception, and ignores every
 * later call because the flag is never reset.
 */
package com.veltalio.forbiddennpc.client;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class ForbiddenNPCClientLog {
    private static final Logger LOG = LogUtils.getLogger();

    private static boolean warned;

    private ForbiddenNPCClientLog() {}

    public static void warnOnce(Exception exception) {
        if (warned) return;
        warned = true;
        LOG.warn("NPC Studios path overlay failed", exception);
    }
}
