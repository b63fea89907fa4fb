/*
 * Holds one compile-time flag, PRIVATE, fixed at true, and the class cannot be instantiated.
 */
package com.dradania.musiccontrol;

final class BuildConstants
{
    public static final boolean PRIVATE = true;

    private BuildConstants()
    {
        super();
    }
}
