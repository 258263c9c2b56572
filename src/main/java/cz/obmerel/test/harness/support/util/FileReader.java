package cz.obmerel.test.harness.support.util;

import cz.obmerel.test.harness.support.rest.RawRestRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

/**
 * Reads classpath resources through the class loader of RawRestRequest.Builder.
 */
public class FileReader {

    /**
     * Reads file content line-by-line from supplied path.
     * The file to be read is searched on class path.
     * The result is concatenated into single String.
     * @param path Path to file to be read
     * @return Content of the file
     */
    @Deprecated(forRemoval = true)
    public static String readFileFromResourcesOld(String path) {
        // Works only for resources that map to a file system path; reading the lines drops the line
        // terminators, so the lines are joined without separators.
        return Optional
            .ofNullable(RawRestRequest.Builder.class.getClassLoader().getResource(path))
            .map(url -> {
                try {
                    return url.toURI();
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException("Resource not found: " + path);
                }
            })
            .map(Paths::get)
            .map(p -> {
                try {
                    // The lines are read whole, so the file is closed before they are joined.
                    return Files.readAllLines(p).stream();
                } catch (IOException e) {
                    throw new IllegalStateException("Resource not read from file: " + path);
                }
            })
            .orElseThrow(() -> new IllegalArgumentException("Resource not found: " + path))
            .reduce(
                new StringBuilder(),
                StringBuilder::append,
                StringBuilder::append
            )
            .toString();
    }

    /**
     * Reads file content from supplied path.
     * The file to be read is searched on class path.
     * The content is returned as is, using the default charset.
     * @param path Path to file to be read
     * @return Content of the file
     */
    public static String readFileFromResources(String path) {
        // A missing resource and a read failure both raise IllegalArgumentException, distinguished
        // only by their message.
        return Optional
            .ofNullable(RawRestRequest.Builder.class.getClassLoader().getResource(path))
            .map(url -> {
                try {
                    return IOUtils.toString(url, Charset.defaultCharset());
                } catch (IOException e) {
                    throw new IllegalArgumentException("Resource cannot be read: " + path);
                }
            })
            .orElseThrow(() -> new IllegalArgumentException("Resource not found: " + path));
    }
}
