package com.tordafen.lp7.cluster;

import java.util.Date;

/**
 * The content file information attribute of the appellation signature: the
 * signed file's name, extension and last modification.
 */
public class LP7ContentFileInformation
{
    private String fileName;

    private String fileExtension;

    private Date fileLastModified;

    public LP7ContentFileInformation(String fileName, String fileExtension,
            Date fileLastModified)
    {
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        this.fileLastModified = fileLastModified;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public Date getFileLastModified()
    {
        return fileLastModified;
    }
}
