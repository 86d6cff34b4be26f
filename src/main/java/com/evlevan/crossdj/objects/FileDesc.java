package com.evlevan.crossdj.objects;

import java.io.File;

/**
 * A row of the folder browser: a folder with its counts of sub-folders and audio files, or an
 * audio file with its collection data (track id -1 and reference id -1 when it has no collection
 * row).
 */
public class FileDesc {

    private final File file;
    private final boolean isDirectory;
    private int numFolders;
    private int numFiles;
    private long trackId = -1;
    private long refId = -1;
    private String audioTitle;
    private String artistStr;
    private String albumStr;
    private long duration;
    private Long coverId;
    private String bpm;

    public FileDesc(File folder, int numFolders, int numFiles) {
        this.file = folder;
        this.isDirectory = true;
        this.numFolders = numFolders;
        this.numFiles = numFiles;
    }

    /**
     * @param coverId the album id of the cover, or null
     */
    public FileDesc(File audioFile, long trackId, long refId, String title, String artist, String album, long duration, Long coverId, String bpm) {
        this.file = audioFile;
        this.isDirectory = false;
        this.trackId = trackId;
        this.refId = refId;
        this.audioTitle = title;
        this.artistStr = artist;
        this.albumStr = album;
        this.duration = duration;
        this.coverId = coverId;
        this.bpm = bpm;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public boolean isFileDirectory() {
        return isDirectory;
    }

    public int getNumFolders() {
        return numFolders;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public long getTrackId() {
        return trackId;
    }

    /**
     * Id of the file's row in the collection table, or -1.
     */
    public long getRefId() {
        return refId;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public String getArtistStr() {
        return artistStr;
    }

    public String getAlbumStr() {
        return albumStr;
    }

    /**
     * Duration in milliseconds, 0 when unknown.
     */
    public long getDuration() {
        return duration;
    }

    public Long getCoverId() {
        return coverId;
    }

    public String getBpm() {
        return bpm;
    }
}
