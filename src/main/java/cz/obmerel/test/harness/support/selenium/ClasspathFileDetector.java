/*
 * Joins Selenium's file-detector keys into one path and resolves it with java.io.File against the
 * file system, where a relative path is taken from the working directory. The file is returned
 * only when it exists and is a regular file. Otherwise the result is null, and null keys also give
 * null.
 */
package cz.obmerel.test.harness.support.selenium;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.remote.FileDetector;

public class ClasspathFileDetector implements FileDetector {

    private static final Logger LOGGER = LogManager.getLogger(ClasspathFileDetector.class);
    /**
     * Concatenates the keys with no separator, so the keys "dir/" and "a.txt" give "dir/a.txt".
     */
    private static final Collector<CharSequence, StringBuilder, String> PATH_COLLECTOR = Collector.of(
        StringBuilder::new, StringBuilder::append, StringBuilder::append, StringBuilder::toString);

    @Override
    public File getLocalFile(CharSequence... keys) {
        LOGGER.debug(String.format("About to resolve file on classpath for keys: %s", Arrays.toString(keys)));
        return Optional.ofNullable(keys)
            .map(chars -> {
                String path = Arrays.stream(chars).collect(PATH_COLLECTOR);
                LOGGER.debug("Path: {}", path);
                return path;
            })
            .map(path -> {
                File file = new File(path);
                LOGGER.debug("File exists: {}", file.exists());
                LOGGER.debug("File isFile: {}", file.isFile());
                return file;
            })
            .filter(File::exists)
            .filter(File::isFile)
            .orElse(null);
    }
}
