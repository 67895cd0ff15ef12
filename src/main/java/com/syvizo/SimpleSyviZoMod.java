/*
 * Logs one load message when constructed; it registers no handlers and holds no state.
 */
package com.syvizo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal version of Chunky Chunks Mod
 */
public class SimpleSyviZoMod {
    
    public static final String MODID = "syvizo";
    private static final Logger LOGGER = LogManager.getLogger();
    
    public SimpleSyviZoMod() {
        LOGGER.info("Simple Chunky Chunks mod loaded successfully!");
    }
}
