package af.base.model;

import java.io.File;

/**
 * One uploaded file and the name it is to be stored under.
 */
public class FileUpload {
    private File upload;

    /**
     * The name to store under. It need not match the name of the upload file itself.
     */
    private String uploadFileName;

    public File getUpload() {
	return upload;
    }

    public void setUpload(File upload) {
	this.upload = upload;
    }

    public String getUploadFileName() {
	return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
	this.uploadFileName = uploadFileName;
    }

}
