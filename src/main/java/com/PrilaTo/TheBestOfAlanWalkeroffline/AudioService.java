package com.PrilaTo.TheBestOfAlanWalkeroffline;

/**
 * Stand-in for the app's player, which is not part of these sources: only the two static calls
 * that the playlist manager makes, each keeping the playlist handed to it as the current one.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on the manager's worker thread is seen by other threads.
     */
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist pl) {
        currentPlaylist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        currentPlaylist = pl;
    }
}
