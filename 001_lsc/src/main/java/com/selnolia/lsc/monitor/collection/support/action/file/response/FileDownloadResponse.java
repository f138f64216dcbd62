/*
 * Carries the result of one file download: a success flag, the remote size, the remote and local
 * paths, a display message and a detailed error text. The defaults are failure, size 0, an empty
 * error and a null message, so each branch of a caller sets only the fields it needs.
 */
package com.selnolia.lsc.monitor.collection.support.action.file.response;

import java.io.File;

public class FileDownloadResponse
{
    private boolean success;
    private long fileSize;
    private File remoteFile;
    private File localFile;
    private String message;
	private String error;
    
    public FileDownloadResponse()
    {
        fileSize = 0;
        error = "";
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
    	// Null is stored as an empty string, so getError never returns null.
    	if( error==null ) error = "";
    	this.error = error;
    }
    
    public boolean isSuccess()
    {
        return success;
    }
    
    public void setSuccess(boolean success)
    {
        this.success = success;
    }
    
    public long getFileSize() {
        return fileSize;
    }
    
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    
    public File getRemoteFile() {
        return remoteFile;
    }
    
    public void setRemoteFile(File remoteFile)
    {
        this.remoteFile = remoteFile;
    }

    
    public void setRemoteFile(String remoteFile) {
        this.remoteFile = new File(remoteFile);
    }
    

    
    public File getLocalFile() {
        return localFile;
    }
    
    public void setLocalFile(File downloadLocalFile)
    {
        // Rebuilding the File from getAbsolutePath stores an absolute path even when a relative
        // File is passed; a null argument throws NullPointerException.
        File file = new File(downloadLocalFile.getAbsolutePath());
        this.localFile = file;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
