// Stand-in for brigadier (command parsing library), not part of the mod: only what the mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
