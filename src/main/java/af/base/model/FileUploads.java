package af.base.model;

import java.io.File;
import java.util.List;

/**
 * Uploaded files and, by position, the names they are to be stored under.
 */
public class FileUploads {
    /**
     * Pairs with uploadFileName by index, so both lists must keep the same length and order.
     */
    private List<File> upload;

    private List<String> uploadFileName;

    public List<File> getUpload() {
	return upload;
    }

    public void setUpload(List<File> upload) {
	this.upload = upload;
    }

    public List<String> getUploadFileName() {
	return uploadFileName;
    }

    public void setUploadFileName(List<String> uploadFileName) {
	this.uploadFileName = uploadFileName;
    }

}
