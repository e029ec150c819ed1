package com.talvofen.sneakernet;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(SneakerNet.MODID)
public final class SneakerNet {
    public static final String MODID = "sneakernet";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * The restore filters are server rules, so the config is a server config.
     */
    public SneakerNet(ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
    }
}
