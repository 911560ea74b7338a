// Stand-in for the game's engine runtime (not rebuilt): the interface through which the
// game's JavaScript and the engine talk to the launcher.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
