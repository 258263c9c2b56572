/*
 * Collects diagnostics from the connector's driver, namely screenshots, log entries and page
 * source, into directories read from the connector's store config with defaults under target. It
 * also adjusts capabilities and logging, starts remote sessions against a Selenium Grid hub, and
 * polls for downloaded files. Starting a remote session creates the driver, then asks the hub's
 * GraphQL endpoint which node holds the session and records that node's host on the connector. Any
 * failure in this chain yields null after quitting the partly created session.
 */
package cz.obmerel.test.harness.connectors.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.exception.HarnessConfigurationException;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.selenium.ClasspathFileDetector;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.logging.Logs;
import org.openqa.selenium.manager.SeleniumManager;
import org.openqa.selenium.remote.RemoteWebDriver;

public class DriverUtils {

    /**
     * The six log types that addDefaultDesiredCapabilities enables at Level.ALL.
     */
    protected static final Set<String> LOG_TYPES = Stream
            .of(LogType.BROWSER, LogType.CLIENT, LogType.DRIVER, LogType.PERFORMANCE, LogType.PROFILER, LogType.SERVER)
            .collect(Collectors.toSet());

    private static final Logger logger = LogManager.getLogger(DriverUtils.class);

    private final SeleniumWebConnector connector;

    public DriverUtils(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    /**
     * Writes to selenium.snapshots.path, default target/screenshots, and creates missing parent
     * directories. A failed write throws IllegalStateException. A WebDriverException while taking
     * the screenshot is only logged, and the path is still returned although no file was written.
     */
    public String takeSnapshot(String snapshotFileName) {
        String snapshotsPath = connector.getStore().getConfig("selenium.snapshots.path", "target/screenshots");
        File file = Paths.get(snapshotsPath, snapshotFileName).toFile();
        try {
            // The cast throws ClassCastException if the driver cannot take screenshots.
            FileUtils.writeByteArrayToFile(file, ((TakesScreenshot) connector.getDriver()).getScreenshotAs(OutputType.BYTES));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write snapshot " + snapshotFileName + " to " + snapshotsPath, e);
        } catch (WebDriverException e) {
            logger.error("Error during getting snapshot: " + e.getMessage());
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the entries of one log type to selenium.logs.path, default target/logs, as
     * logFileName plus ".log" and returns the absolute path. Returns null when the driver cannot
     * supply that log type.
     */
    public String captureLog(String logFileName, String logType) {
        String path = connector.getStore().getConfig("selenium.logs.path", "target/logs");
        Logs logs = connector.getDriver().manage().logs();
        LogEntries logEntriesForType = null;
        try {
            logEntriesForType = logs.get(logType);
        } catch (Exception wde) {
            /*
            sometimes we cannot get logs entries for a specific log type - ignore it
            */
            logger.warn(() -> "We were not able to get log entries for log type: " + logType);
        }
        if (logEntriesForType != null) {
            List<LogEntry> logEntries = logEntriesForType.getAll();

            try {
                File file = Paths.get(path, logFileName + ".log").toFile();
                // Each entry is written on its own line using its toString form.
                FileUtils.writeLines(file, logEntries);
                return file.getAbsolutePath();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to write log " + logFileName + " to " + path, e);
            }
        }
        return null;
    }

    /**
     * Saves the current page source under selenium.dom.path, default target/dom. A
     * WebDriverException while reading it is logged and no file is written.
     */
    public void captureDom(String domFileName) {
        String path = connector.getStore().getConfig("selenium.dom.path", "target/dom");
        File file = Paths.get(path, domFileName).toFile();
        try {
            FileUtils.write(file, connector.getDriver().getPageSource());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + domFileName + " to " + path, e);
        } catch (WebDriverException e) {
            logger.error("Error during getting DOM: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Enables every type in LOG_TYPES at Level.ALL in a LoggingPreferences, then sets the
     * java.util.logging level for the RemoteWebDriver and SeleniumManager loggers.
     */
    protected void addDefaultDesiredCapabilities(MutableCapabilities capabilities) {
        final LoggingPreferences logs = new LoggingPreferences();

        LOG_TYPES.forEach(lt -> logs.enable(lt, Level.ALL));

        // These JUL loggers are shared across the JVM, so the INFO level applies to every driver
        // in the process.
        setLoggingLevel(RemoteWebDriver.class.getName(), java.util.logging.Level.INFO);
        setLoggingLevel(SeleniumManager.class.getName(), java.util.logging.Level.INFO);

    }

    private void setLoggingLevel(String className, java.util.logging.Level level) {
        java.util.logging.Logger.getLogger(className)
                .setLevel(level);
    }

    /**
     * Reads a comma-separated list of name=value pairs from the config key. Values equal to true
     * or false, ignoring case, become Booleans and all other values stay Strings. For example,
     * "acceptInsecureCerts=TRUE,browserVersion=120" sets true and "120". applicationName is never
     * set.
     */
    protected void addAdditionalDesiredCapabilities(MutableCapabilities capabilities, String key) {

        String additionalCapabilities = connector.getStore().getConfig(key);

        if(additionalCapabilities != null) {
            Arrays.stream(additionalCapabilities.split(",")).forEach(item -> {
                // An item without '=' makes keyValue[1] throw ArrayIndexOutOfBoundsException, and
                // for "a=b=c" the value is only "b".
                String[] keyValue = item.split("=");
                String value = keyValue[1];
                if (!keyValue[0].equals("applicationName")) {

                    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                        capabilities.setCapability(keyValue[0], Boolean.parseBoolean(value));
                    } else {
                        capabilities.setCapability(keyValue[0], value);
                    }
                }
            });
        }
    }

    /**
     * Returns null instead of throwing when the session cannot be created, including when the node
     * lookup fails, so callers must check for null. A session created before the failure is quit.
     */
    WebDriver initializeRemoteWebDriver(String hubUrl) {

        RemoteWebDriver remoteWebDriver = null;
        try {
            remoteWebDriver = new RemoteWebDriver(new URL(hubUrl), connector.getDesiredRemoteCapabilities());
            remoteWebDriver.setFileDetector(new ClasspathFileDetector());

            // The session id is needed to ask the grid which node serves this session. Reading it
            // also confirms that the session was created.
            String sessionId = remoteWebDriver.getSessionId().toString();
            String nodeUrl = getNodeUrl(hubUrl, sessionId);

            logger.info(() -> String.format("New Selenium web driver session %s started at node %s", sessionId, nodeUrl));

            return remoteWebDriver;
        } catch (Exception e) {
            logger.error(() -> "Failed to initialize remote web driver with url " + hubUrl, e);
            // Quits only when the constructor succeeded, so no session is left open on the grid
            // after a failed node lookup.
            Optional.ofNullable(remoteWebDriver).ifPresent(RemoteWebDriver::quit);
            return null;
        }

    }

    /**
     * Posts a GraphQL query for the session to the hub's /graphql endpoint and returns the
     * data.session.uri field. Any failure, including a missing field or non-JSON body, is wrapped
     * in HarnessException, which initializeRemoteWebDriver catches.
     */
    private String getNodeUrl(String hubUrl, String sessionId) {
        try {
            URL url = new URL(hubUrl);
            // Uses the hub's protocol, host and port; a hub URL without a port takes the protocol's
            // default port.
            URL gridGraphQLUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/graphql");

            Map<String, Object> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            // The session id is placed inside a JSON string that itself holds a GraphQL string, so
            // its quotes are escaped twice.
            Pair<Integer, String> response = new SimpleRestConnector(gridGraphQLUrl.toString(), "SeleniumGraphQL")
                    .post("", Entity.json("{\"query\":\"{ session (id: \\\"" + sessionId + "\\\") { uri, nodeUri } } \"}"),
                            new GenericType<>(String.class), headers);

            JsonObject gridResponse = JsonParser.parseString(response.getRight()).getAsJsonObject();
            String nodeUrlString = gridResponse.getAsJsonObject("data")
                    .getAsJsonObject("session")
                    .get("uri").getAsString();

            URL nodeUrl = new URL(nodeUrlString);

            // Records the node host on the connector as a side effect of the lookup.
            connector.setNodeHost(nodeUrl.getHost());

            return nodeUrlString;
        } catch (Exception e) {
            throw new HarnessException(String.format("Failed to get node info for session %s", sessionId), e);
        }
    }

    /**
     * Returns true when the file appears, and otherwise never returns false: a miss or any error
     * ends in HarnessException. A null directory is taken from the system property, then from the
     * store config, or else HarnessConfigurationException is thrown.
     */
    public boolean checkIfFileExists(String directory, String filename, int waitInSeconds, boolean deleteFile, boolean useDirectoryListMethod) {
        boolean fileExists = false;
        if (directory == null) {
            directory = Stream.of(
                    Optional.ofNullable(System.getProperty(HarnessConfigConstants.SELENIUM_DOWNLOAD_DIRECTORY)),
                    Optional.ofNullable(connector.getStore().getConfig(HarnessConfigConstants.SELENIUM_DOWNLOAD_DIRECTORY)))
                    .filter(Optional::isPresent).map(Optional::get).findFirst()
                    .orElseThrow(() -> new HarnessConfigurationException("You need to set download directory or configure " +
                            "selenium.download.directory parameter!"));
        }
        File fileToCheck = FileUtils.getFile(directory, filename);
        File folderToCheck = new File(directory);
        try {
            // The loop runs waitInSeconds + 1 times and sleeps 1 s before each check. For example,
            // with waitInSeconds 3 there are up to 4 checks over about 4 s, and with 0 there is
            // one check after 1 s.
            for (int i = 0; i <= waitInSeconds; i++) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                if (useDirectoryListMethod) {
                    logger.debug("Checking if file: {} present in directory list: {}.", filename, directory);
                    // list() returns null for a missing directory, so the resulting
                    // NullPointerException ends up wrapped by the outer catch.
                    fileExists = Arrays.stream(folderToCheck.list()).anyMatch(filename::equals);
                } else {
                    logger.debug("Checking if file: {} exists in directory: {}.", filename, directory);
                    fileExists = fileToCheck.exists() || fileToCheck.isFile();
                }
                if (fileExists) {
                    break;
                }
            }
            if (fileExists) {
                logger.debug("Found file: {}.", fileToCheck.getAbsolutePath());
                logger.info("Found expected file: {} in directory {}.", filename, directory);

                if (deleteFile) {
                    logger.debug("Deleting file: {}.", fileToCheck.getAbsolutePath());
                    Files.delete(fileToCheck.toPath());
                }
                return fileExists;
            } else {
                // The outer catch also catches this exception and wraps it again, so callers see
                // the "Something went wrong" message with this one as its cause.
                throw new HarnessException(String.format("Could not find expected file: %s in directory %s withing the " +
                        "specified timeout", filename, directory));
            }
        } catch (Exception e) {
            throw new HarnessException(String.format("Something went wrong: Could not find expected file: %s in directory %s.",
                    filename, directory), e);
        }
    }

}
