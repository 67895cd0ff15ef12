/*
 * Drives each game-facing job of the mod through a StandInGame started with SafeSyviZoMod: mod and
 * server start and stop, player join and ticks, block placing and breaking, column unloading,
 * level load and unload, server and level ticks, lighting requests, the chunk border view and the
 * per-level lookups. Each test gets a fresh game through the registered extension, which stops the
 * server afterwards, and reads its results from the mod's statistics maps, the collected log lines
 * and the printed chat. Loads run on worker threads, so counts of loaded cubes are read only after
 * waiting for the loader to go idle.
 */
package com.syvizo;

import com.syvizo.manager.OptimizedChunkManager;
import com.syvizo.performance.PerformanceMonitor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static com.syvizo.StandInGame.log;
import static com.syvizo.StandInGame.stat;
import static com.syvizo.StandInGame.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job the mod does in the game, driven through the stand-in server as the start
 * drives it.
 */
class ModJobsTest {

    /**
     * Cubes loaded within 8 columns of the player, who looks along +z: 5 layers of the 8 rows of 17
     * columns ahead, and the two cubes nearest the player in its own column.
     */
    static final int AHEAD_OF_THE_PLAYER = 5 * 8 * 17 + 2;

    /**
     * A new game for each test instance; the extension stops its server after each test, so no
     * state carries from one test to the next.
     */
    @RegisterExtension
    final StandInGame game = new StandInGame();

    @Test
    void modLoadRegistersTheModItsHandlersAndTheEarlierEntryClass() {
        assertTrue(log().contains("Safe Chunky Chunks mod loaded successfully!"));
        // Two levels, the overworld and the nether, each get a chunk manager and a world provider.
        assertEquals(2, SafeSyviZoMod.getAllChunkManagers().size());
        assertEquals(2, SyviZoMod.getAllWorldProviders().size());
        assertTrue(log().contains("Level loaded: minecraft:overworld - Chunky Chunks systems ready"));

        // One tick is enough for the overworld manager to start tracking the single player.
        game.server.tick();
        assertEquals(1, stat(game.manager().getPerformanceStats(), "trackedPlayers"));
    }

    @Test
    void serverStartGivesEachLevelAManagerAMonitorAndAWorldProvider() {
        for (ServerLevel level : game.server.m_129785_()) {
            assertNotNull(SafeSyviZoMod.getChunkManager(level));
            Map<String, Object> report = SafeSyviZoMod.getPerformanceMonitor(level).getPerformanceReport();
            // No player has moved yet, so the report's predictiveLoader section shows no
            // prediction.
            assertEquals(0, stat((Map<?, ?>) report.get("predictiveLoader"), "predictionsMade"));
            assertSame(level, SyviZoMod.getWorldProvider(level).getLevel());
        }
        assertTrue(log().contains("Initialized optimized Chunky Chunks manager and performance monitor for level: minecraft:the_nether"));
    }

    @Test
    void serverStopShutsEverythingDownAndSavesTheWorldProviders() {
        OptimizedChunkManager manager = game.manager();
        game.server.stop();

        assertTrue(SafeSyviZoMod.getAllChunkManagers().isEmpty());
        assertTrue(SafeSyviZoMod.getAllPerformanceMonitors().isEmpty());
        assertTrue(SyviZoMod.getAllWorldProviders().isEmpty());
        // After shutdown the manager refuses further loads with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> manager.loadChunksAroundPlayer(game.player(), 1));
        // One monitor per level, so the completion line appears exactly twice.
        assertEquals(2, log().stream().filter("Performance monitor shutdown completed"::equals).count());
        assertTrue(log().contains("Saving all dirty chunky chunks for level: minecraft:the_nether"));
    }

    @Test
    void playerJoinSendsTheNineWelcomeLines() {
        List<String> chat = game.output();
        assertEquals(9, chat.size());
        assertEquals("[chat] §6[Chunky Chunks] §aAdvanced lighting optimizations active!", chat.get(0));
        assertEquals("[chat] §7► Multi-threaded chunk loading §a✓", chat.get(8));
    }

    @Test
    void placedBlockGoesIntoTheManagersCubeWithLightAndCount() {
        // The tick first makes the player tracked, so the cube at (3, 64, 3) is near a player and
        // created at once instead of being queued for lazy loading.
        game.server.tick();
        game.run("place 3 64 3 glowstone");

        BlockPos pos = new BlockPos(3, 64, 3);
        OptimizedChunkManager manager = game.manager();
        assertSame(Blocks.GLOWSTONE.m_49966_(), manager.getChunkyChunkAt(pos).getBlockState(pos));
        assertEquals(1, stat(manager.getPerformanceStats(), "lightingUpdates"));
        // Glowstone gives the full block light level of 15.
        assertEquals(15, manager.getLightLevel(pos, LightLayer.BLOCK));
        assertEquals(1, stat(overall(SafeSyviZoMod.getPerformanceMonitor(game.overworld)), "blockChanges"));
        // The lighting system processes the update off the test thread, so its count is awaited
        // rather than read at once.
        waitUntil(() -> stat(manager.getLightingSystem().getPerformanceStats(), "updatesProcessed") == 1);
    }

    @Test
    void brokenBlockLeavesAirInTheCube() {
        game.server.tick();
        game.run("place 3 64 3 stone", "break 3 64 3");

        BlockPos pos = new BlockPos(3, 64, 3);
        assertSame(Blocks.f_50016_.m_49966_(), game.manager().getChunkyChunkAt(pos).getBlockState(pos));
        // Placing and breaking each count as one block change.
        assertEquals(2, stat(overall(SafeSyviZoMod.getPerformanceMonitor(game.overworld)), "blockChanges"));

        // Once Protection is registered the break is refused: the stone stays and only the new
        // placement is counted, 2 + 1 = 3.
        MinecraftForge.EVENT_BUS.register(new Protection());
        game.run("place 3 64 3 stone", "break 3 64 3");
        assertSame(Blocks.f_50069_.m_49966_(), game.manager().getChunkyChunkAt(pos).getBlockState(pos));
        assertEquals(3, stat(overall(SafeSyviZoMod.getPerformanceMonitor(game.overworld)), "blockChanges"));
    }

    /** Another mod's listener that protects every block from breaking. */
    public static class Protection {
        /**
         * Returns true for every break event without reading it, which the test expects to keep
         * the broken block in place.
         */
        @SubscribeEvent
        public boolean onBreak(BlockEvent.BreakEvent event) {
            return true;
        }
    }

    @Test
    void unloadedChunkDropsItsCubes() {
        game.server.tick();
        // Teleporting to (1000, 64, 1000), about 62 columns from column (0, 0), still leaves the
        // cube loaded until the next tick.
        game.run("place 3 64 3 stone", "tp 1000 64 1000");
        assertEquals(1, game.manager().getSyviZo(new ChunkPos(0, 0)).size());

        // The next tick unloads column (0, 0) with its cube, now far from the player.
        game.server.tick();
        assertTrue(game.manager().getSyviZo(new ChunkPos(0, 0)).isEmpty());
        assertNull(game.manager().getChunkyChunkAt(new BlockPos(3, 64, 3)));
    }

    @Test
    void playerTickLoadsTheCubesWithinThreeColumnsEveryTwentyTicks() {
        // A living tick for the player loads cubes around it; the count is read once the loader is
        // idle.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(game.player()));
        int loaded = loadedAfterRequests(game.manager());

        // Asking for radius 3 again adds no request, so the tick already covered the cubes within
        // three columns.
        game.manager().loadChunksAroundPlayer(game.player(), 3).join();
        assertEquals(loaded, requested(game.manager()));

        game.run("tp 1000 64 1000");
        // With f_19797_ set to 19 a tick after the teleport requests nothing new; set to 20, the
        // same tick requests cubes around the new position.
        game.player().f_19797_ = 19;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(game.player()));
        assertEquals(loaded, requested(game.manager()));
        game.player().f_19797_ = 20;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(game.player()));
        assertTrue(requested(game.manager()) > loaded);
    }

    @Test
    void levelLoadIsLoggedAndLevelUnloadShutsThatLevelsManagerDown() {
        assertTrue(log().contains("Level loaded: minecraft:the_nether - Chunky Chunks systems ready"));
        OptimizedChunkManager manager = game.manager();
        // Unloading the overworld logs the clean-up line and shuts its manager's loader down.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(game.overworld));

        assertTrue(log().contains("Level unloaded: minecraft:overworld - Chunky Chunks systems cleaned up"));
        assertThrows(RejectedExecutionException.class, () -> manager.loadChunksAroundPlayer(game.player(), 1));
    }

    @Test
    void serverTickRunsTheSystemsEveryTwentyCountedTicksAndLogsStatsEveryFifthRun() {
        PerformanceMonitor monitor = SafeSyviZoMod.getPerformanceMonitor(game.overworld);
        // Ticks posted with a false supplier are not counted, and nineteen counted ticks still
        // leave totalTicks at 0: the systems run on the twentieth counted tick.
        for (int i = 0; i < 20; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(() -> false));
        }
        for (int i = 0; i < 19; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(() -> true));
        }
        assertEquals(0, stat(overall(monitor), "totalTicks"));

        // The twentieth counted tick runs the systems once: the monitor sees one tick, the player
        // is tracked and the cubes ahead of the player load.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(() -> true));
        assertEquals(1, stat(overall(monitor), "totalTicks"));
        assertEquals(1, stat(game.manager().getPerformanceStats(), "trackedPlayers"));
        assertEquals(AHEAD_OF_THE_PLAYER, loadedAfterRequests(game.manager()));

        // Eighty more counted ticks make 100, the fifth run, which logs the performance line.
        for (int i = 0; i < 80; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(() -> true));
        }
        assertTrue(log().stream().anyMatch(line -> line.startsWith("Chunky Chunks Performance: ")));
    }

    @Test
    void levelTickLoadsAroundThatLevelsPlayersOnTheServerSideOnly() {
        // A client-side level tick is ignored, so no player is tracked.
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Post(LogicalSide.CLIENT, game.overworld, () -> true));
        assertEquals(0, stat(game.manager().getPerformanceStats(), "trackedPlayers"));

        // The server-side tick tracks the player and loads the same cubes as a counted server
        // tick.
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Post(LogicalSide.SERVER, game.overworld, () -> true));
        assertEquals(1, stat(game.manager().getPerformanceStats(), "trackedPlayers"));
        assertEquals(AHEAD_OF_THE_PLAYER, loadedAfterRequests(game.manager()));
    }

    @Test
    void chunkLightingRequestsAreTrackedByTheLevelsManager() throws ReflectiveOperationException {
        game.overworld.getChunkSource().getChunkForLighting(2, -3);

        // chunkLoadTimes is private, so it is read by reflection; the request must appear under
        // the key ChunkPos(2, -3).m_45588_().
        Field requests = OptimizedChunkManager.class.getDeclaredField("chunkLoadTimes");
        requests.setAccessible(true);
        assertTrue(((Map<?, ?>) requests.get(game.manager())).containsKey(new ChunkPos(2, -3).m_45588_()));
    }

    @Test
    void chunkBorderViewDrawsCubeOutlinesInsteadOfTheColumnBorders() {
        List<String> printed = game.run("borders");

        // The command prints a single line giving the number of lines drawn.
        assertEquals(List.of("borders: " + Gizmos.lines().size() + " lines drawn"), printed);
        assertTrue(Gizmos.lines().size() > 0);
        // A multiple of 12 means whole cubes of 12 edges; each line's summed coordinate
        // differences must come to 16, one cube edge.
        assertEquals(0, Gizmos.lines().size() % 12);
        for (Vec3[] line : Gizmos.lines()) {
            double length = Math.abs(line[1].f_82479_ - line[0].f_82479_) + Math.abs(line[1].f_82480_ - line[0].f_82480_)
                + Math.abs(line[1].f_82481_ - line[0].f_82481_);
            assertEquals(16.0, length, 1e-9);
        }

        // After moving to (808.5, 64, 808.5), about 50 columns away, the command prints the same
        // line again.
        game.run("tp 808.5 64 808.5");
        assertEquals(printed, game.run("borders"));
    }

    @Test
    void publicLookupsAnswerPerLevel() {
        // The nether is the one level with a manager other than the overworld.
        ServerLevel nether = (ServerLevel) SafeSyviZoMod.getAllChunkManagers().keySet().stream()
            .filter(level -> level != game.overworld).findFirst().orElseThrow();

        // Looking up through the Level type gives the same manager as game.manager().
        assertSame(game.manager(), SafeSyviZoMod.getChunkManager((Level) game.overworld));
        assertSame(SafeSyviZoMod.getAllChunkManagers().get(nether), SafeSyviZoMod.getChunkManager(nether));
        assertTrue(game.manager() != SafeSyviZoMod.getChunkManager(nether));
        assertSame(SafeSyviZoMod.getAllPerformanceMonitors().get(nether), SafeSyviZoMod.getPerformanceMonitor(nether));
        assertSame(SyviZoMod.getAllWorldProviders().get(nether), SyviZoMod.getWorldProvider(nether));
    }

    private static Map<?, ?> overall(PerformanceMonitor monitor) {
        return (Map<?, ?>) monitor.getPerformanceReport().get("overall");
    }

    /** Waits for the loads requested so far and returns how many cubes the manager's loader holds. */
    private static int loadedAfterRequests(OptimizedChunkManager manager) {
        // loadingChunks reaching 0 means every requested cube has finished; waitUntil fails the
        // test after a minute.
        waitUntil(() -> stat(manager.getMultiThreadedLoader().getPerformanceStats(), "loadingChunks") == 0);
        return stat(manager.getMultiThreadedLoader().getPerformanceStats(), "loadedChunks");
    }

    /** Cubes the manager's loader has been asked for, loading or loaded. */
    private static int requested(OptimizedChunkManager manager) {
        Map<String, Object> stats = manager.getMultiThreadedLoader().getPerformanceStats();
        // Counting loading and loaded together notices new requests without waiting for them to
        // finish.
        return stat(stats, "loadingChunks") + stat(stats, "loadedChunks");
    }
}
