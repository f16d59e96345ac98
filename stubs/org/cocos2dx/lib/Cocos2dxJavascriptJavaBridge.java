/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge, which no registry serves. No script
 * engine runs here: each script is printed on standard output, so a run shows what the game
 * receives.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static String evalString(String script) {
        System.out.println("[js] " + script);
        return "";
    }
}
