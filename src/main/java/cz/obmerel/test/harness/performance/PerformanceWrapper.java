/*
 * Times calls on an object through a JDK dynamic proxy and writes the timings as an XML sample
 * report. wrap builds a proxy whose handler forwards each call to the wrapped object, records a
 * PerformanceReportEntry in a shared list and rethrows the target's own exception. Calling
 * publishReport on the proxy never reaches the wrapped object; it writes the header, every
 * recorded entry and the footer to the report path. The handler deletes any old report when built,
 * and the write uses CREATE_NEW, so a second publishReport fails unless the file was removed in
 * between.
 */
package cz.obmerel.test.harness.performance;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.support.util.Level;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class PerformanceWrapper {

    private static final String REPORT_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testResults version=\"1.2\">";
    private static final String REPORT_FOOTER = "</testResults>";

    private PerformanceWrapper() {
    }

    @SafeVarargs
    public static <I extends PerformanceAware> I wrap(I wrapped, String reportPath, StoreAccessor harness,
                                                      Class<? super I>... interfaces) {
        return (I) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces,
            new PerformanceInvocationHandler(wrapped, reportPath, harness));
    }

    private static class PerformanceInvocationHandler implements InvocationHandler {

        private final PerformanceAware wrapped;

        /**
         * CopyOnWriteArrayList lets calls on several threads add entries while publishReport
         * streams a stable snapshot.
         */
        private final List<PerformanceReportEntry> performanceEntries = new CopyOnWriteArrayList<>();

        private final Path path;

        public PerformanceInvocationHandler(PerformanceAware wrapped, String reportPath, StoreAccessor harness) {
            this.wrapped = wrapped;
            // Uses reportPath, or performance-report.jtl when it is null, and deletes a leftover
            // report so the CREATE_NEW write can succeed. If deletion fails, the error is logged,
            // the mapping yields empty and construction throws IllegalStateException.
            path = Stream.of(reportPath, "performance-report.jtl")
                .filter(Objects::nonNull)
                .findFirst()
                .map(reportFile -> Paths.get(reportFile))
                .map(file -> {
                    try {
                        Files.deleteIfExists(file);
                        return file;
                    } catch (IOException e) {
                        harness.log(Level.ERROR, "Could not delete existing performance report:\n%s",
                            ExceptionUtils.getFullStackTrace(e));
                        return null;
                    }
                })
                .orElseThrow(() -> new IllegalStateException("Could not create performance report file"));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Matched by name only, so any method called publishReport is intercepted and returns
            // null.
            if ("publishReport".equals(method.getName())) {
                Stream.of(
                    Stream.of(REPORT_HEADER),
                    performanceEntries.stream().map(PerformanceReportEntry::asReportLine),
                    Stream.of(REPORT_FOOTER)
                )
                    .flatMap(s -> s)
                    .collect(Collectors.collectingAndThen(Collectors.toList(), this::writeLines));
                return null;
            }

            long start = System.currentTimeMillis();
            // The key comes from the wrapped object before the call, so overriding
            // getPerformanceReportKey changes the sample label.
            String reportKey = wrapped.getPerformanceReportKey(proxy, method, args);
            boolean success = true;
            try {
                // The target's own exception is rethrown, unwrapped from InvocationTargetException.
                return method.invoke(wrapped, args);
            } catch (Exception e) {
                success = false;
                throw e instanceof InvocationTargetException ? e.getCause() : e;
            } finally {
                long end = System.currentTimeMillis();
                // Runs in finally, so failed calls are recorded too, with success false.
                performanceEntries.add(new PerformanceReportEntry(reportKey, start, end, success));
            }
        }

        private Path writeLines(List<String> lines) {
            try {
                return Files.write(path, lines, StandardOpenOption.CREATE_NEW);
            } catch (IOException e) {
                throw new IllegalStateException(String.format("Could not write performance report:%n%s",
                    lines.stream().collect(Collectors.joining("\n"))), e);
            }
        }
    }
}
