/*
 * Compile-time int constants for three drawables; javac copies their values into the code that
 * reads them.
 */
package ui.resources;

public final class DrawableIds {
    public static final int primaryIcon = 2131230977;
    public static final int secondaryIcon = 2131231291;
    public static final int tertiaryIcon = 2131231395;
}
