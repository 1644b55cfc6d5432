package kd.bos.fileservice;

/**
 * Platform stand-in (Kingdee Cosmic): gives the file service (see {@link FileService}).
 */
public class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
