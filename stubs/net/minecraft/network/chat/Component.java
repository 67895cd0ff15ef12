/*
 * Stand-in for Minecraft's chat Component (the game is not served by any registry here): plain text.
 */
package net.minecraft.network.chat;

public final class Component {

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /** A component holding the text as it is. */
    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
