// Stand-in for the MCEF library's download progress listener.
package net.ccbluex.liquidbounce.mcef.listeners;

public interface MCEFProgressListener {
    default void onProgressUpdate(String task, float progress) {}

    default void onComplete() {}

    default void onFileStart(String file) {}

    default void onFileProgress(String file, long current, long total, boolean indeterminate) {}

    default void onFileEnd(String file) {}
}
