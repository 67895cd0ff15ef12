/*
 * Starts a MinecraftServer with SafeSyviZoMod as its entry class and collects two kinds of text
 * for assertions: everything the server prints, kept in a byte buffer and split into lines by
 * output, and every INFO log message, kept in a shared static list. Tests hold it as a registered
 * extension field, so each test builds a fresh server in the constructor and afterEach stops it.
 * run, stat and waitUntil give the tests console input, number lookups in statistics maps and
 * polling for work finished on other threads.
 */
package com.syvizo;

import com.syvizo.manager.OptimizedChunkManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server with the mod loaded as the start loads it, keeping its chat lines and the
 * INFO log lines for the tests. As a test's extension field it is stopped after each test.
 */
public final class StandInGame implements AfterEachCallback {

    /**
     * Static and shared by every instance; it is appended to from whichever thread logs, so a
     * copy-on-write list lets tests read it while workers still write.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = context.getConfiguration().getRootLogger();
        // Every existing root appender is removed, copying the keys first so the map is not
        // changed while being iterated; only the collecting appender remains.
        List.copyOf(root.getAppenders().keySet()).forEach(root::removeAppender);
        AbstractAppender appender = new AbstractAppender("tests", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Messages at INFO and above reach the list; updateLoggers applies the changed
        // configuration to loggers already created.
        root.addAppender(appender, Level.INFO, null);
        root.setLevel(Level.INFO);
        context.updateLoggers();
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Autoflush with UTF-8 matches the decoding in output, so characters such as § survive the
     * round trip.
     */
    public final MinecraftServer server = new MinecraftServer(new PrintStream(out, true, StandardCharsets.UTF_8));
    public final ServerLevel overworld = server.overworld();

    public StandInGame() {
        // Clearing here makes log hold only the lines from this server's start onwards.
        LOG.clear();
        try {
            server.start(SafeSyviZoMod.class.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public ServerPlayer player() {
        return server.player();
    }

    public OptimizedChunkManager manager() {
        return SafeSyviZoMod.getChunkManager(overworld);
    }

    /** Runs console lines as the start does and returns the lines they printed. */
    public List<String> run(String... lines) {
        // Only the lines added by these commands are returned, by slicing after the count taken
        // before they ran.
        int before = output().size();
        for (String line : lines) {
            server.handle(line);
        }
        List<String> output = output();
        return output.subList(before, output.size());
    }

    public List<String> output() {
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    public static List<String> log() {
        return LOG;
    }

    public static int stat(Map<?, ?> stats, String key) {
        // Going through Number accepts any numeric statistic, whether stored as Integer or Long.
        return ((Number) stats.get(key)).intValue();
    }

    /** Waits for work the mod hands to its worker threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms and fails the test if the condition is still false after 60 seconds.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not met within a minute");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void afterEach(ExtensionContext context) {
        server.stop();
    }
}
