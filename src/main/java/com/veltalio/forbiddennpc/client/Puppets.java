package com.veltalio.forbiddennpc.client;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;

/**
 * Lets one living entity inherit another's walk animation state and marks
 * entities as touching water. {@code WalkAnimationState} and
 * {@code wasTouchingWater} keep these fields private, so they are reached
 * through reflection.
 */
final class Puppets {

    private static Field speedOld;
    private static Field speed;
    private static Field position;
    private static Field water;
    private static boolean failed;

    private Puppets() {
    }

    private static void init() {
        // Fields are looked up once. Success leaves speed set, and a failure sticks.
        if (speed != null || failed) {
            return;
        }
        try {
            speedOld = WalkAnimationState.class.getDeclaredField("speedOld");
            speed = WalkAnimationState.class.getDeclaredField("speed");
            position = WalkAnimationState.class.getDeclaredField("position");
            // If any of the four names cannot be found or opened, failed is set and both methods
            // then do nothing.
            water = Entity.class.getDeclaredField("wasTouchingWater");
            for (Field f : new Field[] {speedOld, speed, position, water}) {
                f.setAccessible(true);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            failed = true;
        }
    }

    /** Copies walk animation from one entity to another field by field. */
    static void copyWalk(LivingEntity from, LivingEntity to) {
        init();
        if (failed) {
            return;
        }
        try {
            // If an access error stops the copy partway, the fields already copied keep their new
            // values.
            speedOld.setFloat(to.walkAnimation, speedOld.getFloat(from.walkAnimation));
            speed.setFloat(to.walkAnimation, speed.getFloat(from.walkAnimation));
            position.setFloat(to.walkAnimation, position.getFloat(from.walkAnimation));
        } catch (ReflectiveOperationException e) {
            failed = true;
        }
    }

    /** Marks the entity as touching water. */
    static void inWater(Entity entity) {
        init();
        if (failed) {
            return;
        }
        try {
            water.setBoolean(entity, true);
        } catch (ReflectiveOperationException e) {
            failed = true;
        }
    }
}
