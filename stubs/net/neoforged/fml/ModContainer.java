// Stand-in for NeoForge 21.1's ModContainer, which no registry here serves. Registering a config
// loads it at once, with its defaults, as a new config file would.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load();
    }
}
