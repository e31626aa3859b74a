package com.welderia.entity;

/**
 * One local file offered to the DLNA renderer: where it lies on the phone, the URL the app's media
 * server gives it, and what the renderer is told about it (title, mime type, media type, duration).
 */
public class VSMediaItem {
    private int id;
    private String title;
    private String localPath;
    private String uri;
    private String mimeType;
    private String mediatype;
    /** Milliseconds, as text (MediaStore's form); null when unknown. */
    private String duration;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getMediatype() { return mediatype; }
    public void setMediatype(String mediatype) { this.mediatype = mediatype; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
}
