/*
 * Builds a name by putting a fixed prefix in front of it, with "ic_peb_" used when no prefix is
 * given.
 */
package be.syvirex.m.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrefixNameMapper implements NameMapper {
    private static final String DEFAULT_ENERGY_LABEL_PREFIX = "ic_peb_";

    private final String prefix;

    public PrefixNameMapper() {
        this(DEFAULT_ENERGY_LABEL_PREFIX);
    }

    public PrefixNameMapper(@NotNull String prefix) {
        this.prefix = prefix;
    }

    @NotNull
    @Override
    public String map(@Nullable String name) {
        // A null name maps to the empty string, not to the prefix alone; "A" maps to "ic_peb_A".
        return name == null ? "" : prefix + name;
    }
}
