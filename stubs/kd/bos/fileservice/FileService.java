package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the platform's file service (an outside server): files are kept in a local folder,
 * the system property {@code kd.fileservice.dir} (by default {@code target/fileservice}); a file's url
 * is its path in that folder.
 */
public class FileService {

    private final Path root = Paths.get(System.getProperty("kd.fileservice.dir", "target/fileservice"));

    /** Writes the file of that url to the stream. */
    public void download(String url, OutputStream out, String userAgent) {
        try {
            Files.copy(root.resolve(url), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps a file under that path; its url. */
    public String upload(String path, InputStream in) {
        try {
            Path file = root.resolve(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
