/*
 * Turns a possibly null name into a string that is never null.
 */
package be.syvirex.m.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NameMapper {
    @NotNull String map(@Nullable String name);
}
