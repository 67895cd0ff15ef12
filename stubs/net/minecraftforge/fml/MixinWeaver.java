/*
 * Stand-in for the Mixin library's weaving, which cannot bootstrap without the game's launcher. The
 * stand-in game classes call head() at the start of a target method: it runs the @Inject(at =
 * @At("HEAD")) handlers of the mixins listed in syvizo.mixins.json that target that method, with the
 * mixin's @Shadow fields copied from the target, and reports whether one of them cancelled it.
 */
package net.minecraftforge.fml;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.util.Annotations;

public final class MixinWeaver {

    private static final String CONFIG = "syvizo.mixins.json";

    private record Injector(Class<?> mixin, Method handler, boolean cancellable) {
    }

    /** Head injectors by target class and method name, such as "a.b.Target.method". */
    private static final Map<String, List<Injector>> INJECTORS = readConfig();

    private MixinWeaver() {
    }

    public static boolean head(Object target, String method, Object... args) {
        boolean cancelled = false;
        for (Injector injector : INJECTORS.getOrDefault(target.getClass().getName() + "." + method, List.of())) {
            try {
                Object mixin = injector.mixin().getDeclaredConstructor().newInstance();
                // Unlike Mixin, which merges the mixin into its target so that @Shadow fields are
                // the target's own, each call here makes a fresh mixin and copies the shadowed
                // values into it, so a handler's writes to them never reach the target.
                for (Field shadow : injector.mixin().getDeclaredFields()) {
                    if (shadow.isAnnotationPresent(Shadow.class)) {
                        Field field = target.getClass().getDeclaredField(shadow.getName());
                        field.setAccessible(true);
                        shadow.setAccessible(true);
                        shadow.set(mixin, field.get(target));
                    }
                }
                CallbackInfo info = injector.handler().getParameterTypes()[args.length] == CallbackInfoReturnable.class
                    ? new CallbackInfoReturnable<>(method, injector.cancellable())
                    : new CallbackInfo(method, injector.cancellable());
                Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
                handlerArgs[args.length] = info;
                injector.handler().invoke(mixin, handlerArgs);
                // In Mixin, a cancelled head injection returns from the target at once, so later
                // handlers don't run; here every handler runs and their cancellations are
                // combined.
                cancelled |= info.isCancelled();
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot apply " + injector.mixin().getName(), e);
            }
        }
        return cancelled;
    }

    private static Map<String, List<Injector>> readConfig() {
        Map<String, List<Injector>> injectors = new HashMap<>();
        try (Reader reader = new InputStreamReader(MixinWeaver.class.getClassLoader().getResourceAsStream(CONFIG),
                StandardCharsets.UTF_8)) {
            JsonObject config = new JsonParser().parse(reader).getAsJsonObject();
            // Client mixins are applied here on every side, unlike Mixin, which applies them only
            // on the client.
            for (String side : List.of("mixins", "client")) {
                for (JsonElement name : config.getAsJsonArray(side)) {
                    Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                    for (Type target : targets(mixin)) {
                        for (Method handler : mixin.getDeclaredMethods()) {
                            Inject inject = handler.getAnnotation(Inject.class);
                            if (inject == null || !"HEAD".equals(inject.at()[0].value())) {
                                continue;
                            }
                            handler.setAccessible(true);
                            for (String method : inject.method()) {
                                injectors.computeIfAbsent(target.getClassName() + "." + method.split("\\(")[0], k -> new ArrayList<>())
                                    .add(new Injector(mixin, handler, inject.cancellable()));
                            }
                        }
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + CONFIG, e);
        }
        return injectors;
    }

    /** @Mixin is kept in the class file only, so its targets are read from there, as the Mixin library does. */
    private static List<Type> targets(Class<?> mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        return Annotations.getValue(Annotations.getInvisible(node, Mixin.class), "value");
    }
}
