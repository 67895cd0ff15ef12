/*
 * Stand-in for Minecraft's OptionInstance (the game is not served by any registry here).
 */
package net.minecraft.client;

public class OptionInstance<T> {

    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }
}
