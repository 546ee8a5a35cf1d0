/*
 * Thin wrappers over java.nio.file.Files, plus a check that a path is an existing regular file.
 */
package com.bm.xchange.toolkit.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

public class FileSystem {

    /**
     * Creates missing parent folders as well; a folder that already exists is not an error.
     */
    public Path getOrCreateDirectory(Path directory) throws IOException {
        return Files.createDirectories(directory);
    }

    /**
     * Without copy options Files.copy fails with FileAlreadyExistsException when the target
     * exists.
     */
    public Path copy(Path source, Path target) throws IOException {
        return Files.copy(source, target);
    }

    public InputStream newInputStream(Path file) throws IOException {
        return Files.newInputStream(file);
    }

    /**
     * Returns the path when it names an existing regular file.
     */
    public Path getValidFile(Path file) throws IOException {
        // Symbolic links are followed, and a folder fails just like a missing path.
        if (!Files.isRegularFile(file)) {
            throw new NoSuchFileException(file.toString(), null, "not an existing file");
        }
        return file;
    }
}
