/*
 * Stand-in for Forge's @SubscribeEvent (Forge is not served by any registry here).
 */
package net.minecraftforge.eventbus.api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    /** Higher runs first; 0 is normal, 64 high and -127 lowest. */
    int priority() default 0;
}
