package com.example.changepf.update;

/**
 * One entry of the update service's reply, filled by UpdateManager.
 */
public class UpdateModel {
    public String FileName;
    public String description;
    public String fileSize;
    public String fileUrl;
    public String versionCode;
    public String version;
    public String versionDescription;
    public String publishDate;
    public String appName;
}
