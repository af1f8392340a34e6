package com.veltalio.forbiddennpc.entity;

import java.util.Locale;

/**
 * The posable body parts. NpcPose stores three angles per part by ordinal, so the order is fixed.
 */
public enum NpcPart {
    HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

    /** Command literal and lang key suffix (gui.forbiddennpc.part.<id>). */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
