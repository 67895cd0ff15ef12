/*
 * Stand-in for Minecraft's ResourceKey (the game is not served by any registry here): the key of a
 * registered thing, such as a dimension; it prints as its location.
 */
package net.minecraft.resources;

public final class ResourceKey<T> {

    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_447358_() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
