/*
 * Stand-in of the host platform: a file to store, by name and path (the path becomes its URL),
 * with its content.
 */
package kd.bos.fileservice;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileItem {

    private String fileName;

    private String path;

    private InputStream inputStream;

    private String appId;

    private String fId;

    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @JSONField(serialize = false)
    public InputStream getInputStream() {
        return inputStream;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFId() {
        return fId;
    }

    public void setFId(String fId) {
        this.fId = fId;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** When true, storing at a path that exists stores under a new name instead of replacing. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
