/*
 * Stand-in for Minecraft's dedicated server and for Forge's mod loading (neither is served by any
 * registry here), so the mod can be started and used. start() constructs the @Mod class as Forge
 * does, posts the level loads, server start and command registration, and logs one player in; each
 * tick() posts the server, level and player ticks and the chunk loads and unloads as the columns in
 * the player's view change; handle() runs one console line; stop() posts the server stop and the
 * level unloads. main() runs 20 ticks a second and reads console lines from standard input.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.ChunkBorderRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs a one-player, two-level server on a single thread. The levels and the command dispatcher
 * are fixed at construction. start() must run before tick(), handle() or stop(), because it
 * installs the event bus and creates the player that the other three use. The set of columns in
 * view is the only state carried from tick to tick, and its difference from the new square decides
 * which chunk events are posted.
 */
public class MinecraftServer {

    /** Columns kept loaded around the player, each way. */
    private static final int VIEW_DISTANCE = 8;
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    /** Where chat and console messages go. */
    public final PrintStream out;
    private final List<ServerLevel> levels;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private ServerPlayer player;
    private Set<ChunkPos> columnsInView = Set.of();

    public MinecraftServer(PrintStream out) {
        this.out = out;
        RegistryAccess registryAccess = new RegistryAccess();
        // Only two dimensions are built here, with fixed heights; the game's server also creates
        // the end, and it takes dimension types from its registries.
        this.levels = List.of(
            new ServerLevel(this, dimension("overworld"), new DimensionType(-64, 384), registryAccess),
            new ServerLevel(this, dimension("the_nether"), new DimensionType(0, 256), registryAccess));
    }

    private static <T> ResourceKey<T> dimension(String name) {
        return new ResourceKey<>(new ResourceLocation("minecraft", name));
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public ServerPlayer player() {
        return player;
    }

    public void start(String modClassName) throws ReflectiveOperationException {
        MinecraftForge.EVENT_BUS = new EventBus();
        Class<?> modClass = Class.forName(modClassName);
        if (!modClass.isAnnotationPresent(Mod.class)) {
            throw new IllegalArgumentException(modClassName + " is not a @Mod class");
        }
        modClass.getConstructor().newInstance();
        for (ServerLevel level : levels) {
            post(new LevelEvent.Load(level));
        }
        post(new ServerStartingEvent(this));
        post(new RegisterCommandsEvent(dispatcher));
        // The game's server has no player until a client connects; here one is made at a fixed
        // spot and added straight to the overworld's player list.
        player = new ServerPlayer(overworld(), "Player", 8.5, 64.0, 8.5);
        overworld().m_6907_().add(player);
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        updateColumnsInView();
    }

    public void tick() {
        post(new TickEvent.ServerTickEvent.Post(() -> true));
        for (ServerLevel level : levels) {
            post(new TickEvent.LevelTickEvent.Post(LogicalSide.SERVER, level, () -> true));
        }
        post(new LivingEvent.LivingTickEvent(player));
        player.f_19797_++;
        updateColumnsInView();
    }

    public void stop() {
        post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels) {
            post(new LevelEvent.Unload(level));
        }
    }

    /**
     * Runs one console line and returns how many ticks should pass before the next one (for wait).
     * A line it cannot read gets a one-line error.
     */
    public int handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "place" -> place(position(words), block(words));
                case "break" -> breakBlock(position(words));
                case "tp" -> player.teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    words.length > 4 ? Float.parseFloat(words[4]) : player.m_146909_(),
                    words.length > 5 ? Float.parseFloat(words[5]) : player.m_146908_());
                case "wait" -> {
                    return Integer.parseInt(words[1]);
                }
                // A dedicated game server has no client or renderer; here the server draws one
                // client frame of the chunk-border view from its own player.
                case "borders" -> out.println("borders: " + renderBorders() + " lines drawn");
                default -> command(line.trim());
            }
        } catch (RuntimeException e) {
            out.println("error: cannot run '" + line.trim() + "': " + e);
        }
        return 0;
    }

    /** "/command" runs as the player, "command" as the server console. */
    private void command(String line) {
        boolean asPlayer = line.startsWith("/");
        CommandSourceStack source = new CommandSourceStack(this, asPlayer ? player : null);
        try {
            dispatcher.execute(asPlayer ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    private static BlockPos position(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static BlockState block(String[] words) {
        Block block = Blocks.byName(words[4]);
        if (block == null) {
            throw new IllegalArgumentException("unknown block " + words[4]);
        }
        return block.m_49966_();
    }

    private void place(BlockPos pos, BlockState state) {
        ServerLevel level = player.m_9236_();
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            throw new IllegalArgumentException("y " + pos.m_123342_() + " is outside the level");
        }
        BlockState old = level.m_8055_(pos);
        level.setBlock(pos, state);
        if (post(new BlockEvent.EntityPlaceEvent(level, pos, state))) {
            level.setBlock(pos, old); // cancelled: the old block comes back
        }
    }

    private void breakBlock(BlockPos pos) {
        ServerLevel level = player.m_9236_();
        if (!post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos)))) {
            level.setBlock(pos, Blocks.f_50016_.m_49966_());
        }
    }

    /** Renders one client frame of the chunk-border view from the player's eyes; returns the lines drawn. */
    private int renderBorders() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = player.m_9236_();
        minecraft.setCameraEntity(player);
        Gizmos.lines().clear();
        double eyeY = player.m_20186_() + ServerPlayer.EYE_HEIGHT;
        Frustum frustum = new Frustum(player.m_20252_(1.0F));
        frustum.m_113002_(player.m_20185_(), eyeY, player.m_20189_());
        new ChunkBorderRenderer().emitGizmos(player.m_20185_(), eyeY, player.m_20189_(), null, frustum, 1.0F);
        return Gizmos.lines().size();
    }

    private void updateColumnsInView() {
        ChunkPos center = new ChunkPos(player.m_20183_());
        ServerLevel level = player.m_9236_();
        Set<ChunkPos> inView = new HashSet<>();
        for (int x = center.f_45578_ - VIEW_DISTANCE; x <= center.f_45578_ + VIEW_DISTANCE; x++) {
            for (int z = center.f_45579_ - VIEW_DISTANCE; z <= center.f_45579_ + VIEW_DISTANCE; z++) {
                inView.add(new ChunkPos(x, z));
            }
        }
        for (ChunkPos pos : columnsInView) {
            if (!inView.contains(pos)) {
                post(new ChunkEvent.Unload(level, level.m_6325_(pos.f_45578_, pos.f_45579_)));
            }
        }
        for (ChunkPos pos : inView) {
            if (!columnsInView.contains(pos)) {
                post(new ChunkEvent.Load(level, level.m_6325_(pos.f_45578_, pos.f_45579_)));
            }
        }
        columnsInView = inView;
    }

    /** Posts the event; returns whether a listener cancelled it. */
    private static boolean post(Object event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /** Starts the server with the mod class named by the first argument. */
    public static void main(String[] args) throws Exception {
        // Log4j's default configuration then prints INFO lines to standard output
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        MinecraftServer server = new MinecraftServer(System.out);
        server.start(args[0]);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.out.println("error: console: " + e.getMessage());
            }
            lines.add("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();

        int ticksToWait = 0;
        for (long next = System.nanoTime() + TICK_NANOS; ; next += TICK_NANOS) {
            server.tick();
            ticksToWait = Math.max(0, ticksToWait - 1);
            while (ticksToWait == 0 && !lines.isEmpty()) {
                String line = lines.poll();
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                if (!line.isBlank()) {
                    ticksToWait = server.handle(line);
                }
            }
            TimeUnit.NANOSECONDS.sleep(next - System.nanoTime());
        }
    }
}
