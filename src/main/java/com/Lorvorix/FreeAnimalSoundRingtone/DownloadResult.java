/*
 * Immutable parse of one comma separated statistics line into six integers and a song title.
 * empty() returns one shared instance whose counts are all 0.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * A SHOUTcast stream server's statistics, as its status page lists them.
 */
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult("0,0,0,0,0,0,");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Parses the page's text: current listeners, server status (1 online), peak, max and unique
     * listeners, bitrate and song title, comma separated; the song title may hold commas.
     */
    DownloadResult(final String line) {
        // The limit of 7 keeps commas after the sixth one inside the title. Example:
        // "3,1,10,50,7,128,A, B" gives a bitrate of 128 and the title "A, B".
        String[] values = line.split(",", 7);
        // A non-numeric field throws NumberFormatException, and a line with fewer than seven parts
        // throws ArrayIndexOutOfBoundsException at values[6].
        currentListeners = Integer.parseInt(values[0].trim());
        serverStatus = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        // The title is not trimmed, unlike the numbers.
        songTitle = values[6];
    }

    /**
     * The one result that stands for "no statistics"; callers compare it by identity.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
