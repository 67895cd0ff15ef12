/*
 * Stand-in for Minecraft's resource location (the game is not served by any registry here): a
 * namespaced name such as minecraft:overworld.
 */
package net.minecraft.resources;

public final class ResourceLocation {

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The path, without the namespace. */
    public String m_445092_() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
