/*
 * Holds a ServerLevel and writes info log lines naming its m_46472_() value, once when it is built
 * and once on each saveAllDirtySyviZo call.
 */
package com.syvizo.world;

import net.minecraft.server.level.ServerLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChunkyWorldProvider {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ServerLevel level;

    public ChunkyWorldProvider(ServerLevel level) {
        this.level = level;
        LOGGER.info("ChunkyWorldProvider initialized for level: " + level.m_46472_());
    }

    public void saveAllDirtySyviZo() {
        LOGGER.info("Saving all dirty chunky chunks for level: " + level.m_46472_());
    }

    public ServerLevel getLevel() {
        return level;
    }
}
