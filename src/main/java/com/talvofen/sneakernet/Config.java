/*
 * Declares two filter pairs on one builder and builds SPEC from them; SneakerNet registers SPEC as
 * a server config. Each pair is a mode flag (true means its list is a blacklist) and a list of
 * ids. Tests change the values at runtime through set.
 */
package com.talvofen.sneakernet;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Restore filters. The defaults are blacklist mode with empty lists, so a new install denies
 * nothing.
 */
public final class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue RESTORE_CONTAINER_BLACKLIST_ENABLED = BUILDER
            .comment("true: the container list is a blacklist; false: a whitelist")
            .define("restoreContainerBlacklistEnabled", true);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> RESTORE_CONTAINER_FILTER_LIST = BUILDER
            .comment("Block ids of containers that packages may or may not be restored as")
            .defineListAllowEmpty("restoreContainerFilterList", List.of(), () -> "", element -> element instanceof String);

    public static final ModConfigSpec.BooleanValue RESTORE_ITEM_BLACKLIST_ENABLED = BUILDER
            .comment("true: the item list is a blacklist; false: a whitelist")
            .define("restoreItemBlacklistEnabled", true);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> RESTORE_ITEM_FILTER_LIST = BUILDER
            .comment("Item ids that restored packages may or may not contain")
            .defineListAllowEmpty("restoreItemFilterList", List.of(), () -> "", element -> element instanceof String);

    /**
     * Built after every define, so each value above belongs to SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private Config() {
    }
}
