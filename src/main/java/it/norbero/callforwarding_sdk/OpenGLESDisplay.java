/*
 * Binds two native methods that set up and draw an OpenGL ES display.
 */
package it.norbero.callforwarding_sdk;

public class OpenGLESDisplay
{
    public static native void init(int width, int height, int orientation);
    public static native void render(int orientation);
}
