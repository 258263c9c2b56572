package cz.obmerel.test.harness;

import cz.obmerel.test.harness.annotations.Defect;
import cz.obmerel.test.harness.annotations.EnableIfSet;
import cz.obmerel.test.harness.annotations.Environment;
import cz.obmerel.test.harness.annotations.JiraTestCase;
import cz.obmerel.test.harness.annotations.NonConcurrentTestScenario;
import cz.obmerel.test.harness.annotations.ParameterizedTestCase;
import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestContext;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.annotations.TestScenarioWithOrder;
import cz.obmerel.test.harness.config.ConfigProvider;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.BaseStoreAccessor;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.data.Browser;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.endpoints.MobileEndpoint;
import cz.obmerel.test.harness.endpoints.WebEndpoint;
import cz.obmerel.test.harness.endpoints.greenscreen.GreenScreenEndpoint;
import cz.obmerel.test.harness.endpoints.jira.JiraTestResultPublisher;
import cz.obmerel.test.harness.exception.BeforeAllHarnessException;
import cz.obmerel.test.harness.exception.HarnessConfigurationException;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.auth.AuthSupport;
import cz.obmerel.test.harness.support.auth.Credentials;
import cz.obmerel.test.harness.support.auth.Key;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.BeforeTestExecutionCallback;
import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.LifecycleMethodExecutionExceptionHandler;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.jupiter.api.extension.TestExecutionExceptionHandler;
import org.junit.platform.engine.UniqueId;

/**
 *
 * Implementation of extensions to BeforeEach, BeforeAll, ExecutionCondition. Also resolves parameters
 */
public class HarnessJunit5Extension implements
        BeforeAllCallback,
        BeforeEachCallback,
        ParameterResolver,
        TestExecutionExceptionHandler,
        AfterEachCallback,
        ExecutionCondition,
        LifecycleMethodExecutionExceptionHandler,
        BeforeTestExecutionCallback,
        AfterAllCallback {

    private static final Logger logger = LogManager.getLogger(HarnessJunit5Extension.class);

    public static final String ACTIVE_ENDPOINTS = "ACTIVE_ENDPOINTS";

    private static final ExtensionContext.Namespace ENDPOINT_NAMESPACE = ExtensionContext.Namespace.create("ENDPOINT");
    protected static final ExtensionContext.Namespace CONFIG_NAMESPACE = ExtensionContext.Namespace.create("CONFIG");
    protected static final ExtensionContext.Namespace GENERATORS_NAMESPACE = ExtensionContext.Namespace.create("GENERATORS");

    private static final String RESOLUTION_PASS = "PASS";
    private static final String RESOLUTION_FAIL = "FAIL";
    private static final String BROWSER_CONFIG_KEY = "browser";

    private boolean hasBeforeAllFail = false;
    private String beforeAllThrowableMessage;

    /**
     * We do not have a test context to store data yet, so we just init a store for active endpoints
     */
    @Override
    public void beforeAll(ExtensionContext extensionContext) {
        // Runs once per test class; registered endpoints are kept as (endpoint class, constructor
        // arguments) pairs, and the pair also serves as the key of the endpoint instance in the
        // same namespace. A copy-on-write set lets endpoints register while the set is being
        // streamed during exception handling or closing.
        extensionContext.getStore(ENDPOINT_NAMESPACE).put(ACTIVE_ENDPOINTS, new CopyOnWriteArraySet<Pair<Class<? extends Endpoint>, Object[]>>());
    }

    /**
     * Init endpoints store and before each test reset remembered uploads from previous tests
     */
    @Override
    public void beforeEach(ExtensionContext extensionContext) {
        // The method-level context gets its own fresh set, so endpoints registered by one test are
        // closed in afterEach of that test and not by the next one. Removing the uploads entry
        // stops files captured for an earlier failure from being attached to this test's Jira
        // result.
        extensionContext.getStore(ENDPOINT_NAMESPACE).put(ACTIVE_ENDPOINTS, new CopyOnWriteArraySet<Pair<Class<? extends Endpoint>, Object[]>>());
        extensionContext.getStore(ExtensionContext.Namespace.create("UPLOADS")).remove("jira.uploads");
    }

    /**
     * Parameters are resolved:
     *  - if they are annotated with {@link TestContext}, the provided parameter is initiated with stores
     *  - or with {@link Key}, corresponding {@link Credentials} are retrieved from the proper vault
     */
    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
        // Both checks are evaluated lazily and the parameter is supported if either one matches;
        // the order must stay the same as in resolveParameter so both methods agree on the
        // parameter.
        return Stream.<Supplier<Optional>>of(
                () -> getTestContext(parameterContext),
                () -> this.getAuthKey(parameterContext)
        )
                .map(Supplier::get)
                .anyMatch(Optional::isPresent);

    }

    /**
     * Parameters are resolved:
     *  - if they are annotated with {@link TestContext}, the provided parameter is initiated with stores
     *  - or with {@link Key}, corresponding {@link Credentials} are retrieved from the proper vault
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {

        // The unique id and short id are written to the root store before any parameter is built,
        // so a test context created here can already read them.
        this.storeCurrentTestName(extensionContext);

        return Stream.<Supplier<Optional>>of(
                () -> this.getTestContext(parameterContext)
                        .map(tc -> {
                            try {
                                // The context type must declare a public constructor taking
                                // exactly five Store arguments in this order: root global, current
                                // global, endpoint, config and generators. Any other signature
                                // ends in a ParameterResolutionException.
                                return tc.getType()
                                        .getConstructor(ExtensionContext.Store.class, ExtensionContext.Store.class, ExtensionContext.Store.class, ExtensionContext.Store.class, ExtensionContext.Store.class)
                                        .newInstance(
                                                extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL),
                                                extensionContext.getStore(ExtensionContext.Namespace.GLOBAL),
                                                extensionContext.getStore(ENDPOINT_NAMESPACE),
                                                extensionContext.getStore(CONFIG_NAMESPACE),
                                                extensionContext.getStore(GENERATORS_NAMESPACE)
                                        );
                            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                                // Reflection failures, including an exception thrown inside the
                                // constructor, are reported as a resolution error for this
                                // parameter instead of propagating raw.
                                throw new ParameterResolutionException("Failed to initialize parameter " + parameterContext.getParameter().getType().getSimpleName(), e);
                            }
                        }),
                () -> this.getAuthKey(parameterContext)
                        .map(ak -> ak.getAnnotation(Key.class).value())
                        .map(ak -> AuthSupport.getCredentials(ak, new BaseStoreAccessor(
                                extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL),
                                extensionContext.getStore(ExtensionContext.Namespace.GLOBAL),
                                extensionContext.getStore(ENDPOINT_NAMESPACE),
                                extensionContext.getStore(CONFIG_NAMESPACE),
                                extensionContext.getStore(GENERATORS_NAMESPACE)
                        ) {}))
        )
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new ParameterResolutionException("Parameter of type " + parameterContext.getParameter().getType().getSimpleName() + " is not supported"));
    }


    /**
     * If a test throws an exception, we need to take a snapshot of browser.
     * A {@link HarnessException} is rethrown wrapped in an {@link AssertionError}.
     */
    @Override
    public void handleTestExecutionException(ExtensionContext extensionContext, Throwable throwable) throws Throwable {
        // Artifacts are captured before rethrowing, while the endpoints used by the failing test
        // are still open; afterEach closes them later.
        this.processException(extensionContext);
        // Only HarnessException is wrapped, so the framework reports it as an assertion failure;
        // every other throwable is rethrown unchanged.
        throw Optional.of(throwable)
                .filter(HarnessException.class::isInstance)
                .map(AssertionError::new)
                .map(Throwable.class::cast)
                .orElse(throwable);
    }

    /**
     * If a method annotated with @BeforeAll fails, take a snapshot, Log jira test result and remember the error.
     * As it is not possible to do anything from @BeforeAll we save the error and in @BeforeTestExecution
     * we check if field hasBeforeAllFail is set to true and if so throw BeforeAllHarnessException
     * (the error from @BeforeAll will be reported in this exception.
     */
    @Override
    public void handleBeforeAllMethodExecutionException(ExtensionContext extensionContext, Throwable throwable) {
        // The flag is an instance field and is never reset, so once a @BeforeAll fails, every
        // later test handled by this extension instance fails in beforeTestExecution and its Jira
        // result is skipped in afterEach.
        hasBeforeAllFail = true;
        // Only the toString of the throwable is kept, so the stack trace of the @BeforeAll failure
        // is not carried into the later exception.
        beforeAllThrowableMessage = throwable.toString();
        processException(extensionContext);
        JiraTestResultPublisher.logJiraTestResult(extensionContext, throwable);
        // Suppliers defer building the class name and message until the error level is actually
        // enabled.
        logger.error("Method @BeforeAll in test class {} failed with exception: {}.", () -> extensionContext.getRequiredTestClass().getName(), () -> beforeAllThrowableMessage);
    }

    /**
     * Throws an exception if a @BeforeAll method has failed.
     */
    @Override
    public void beforeTestExecution(ExtensionContext extensionContext) {
        // Throwing here, after parameters are resolved and before the test body runs, makes each
        // test of the class fail with the @BeforeAll message.
        if (hasBeforeAllFail) {
            throw new BeforeAllHarnessException("Exception in before all occurred. Original exception message: " + beforeAllThrowableMessage);
        }
    }

    /**
     * Takes important action in case of an exception. Mainly take a snapshot of Endpoints that are still
     * active. And capturing logs and screenshots.
     * The captured files are remembered for the upload to Jira.
     */
    private void processException(ExtensionContext extensionContext) {
        // Only web endpoints return captured file names; mobile and green screen handling produce
        // no upload entries. The set may be empty when no web endpoint is active.
        Set<String> files = processWebEndpoints(extensionContext);
        processMobileEndpoints(extensionContext);
        processGreenscreenEndpoints(extensionContext);
        ExtensionContext.Store uploads = extensionContext.getStore(ExtensionContext.Namespace.create("UPLOADS"));
        // Overwrites any earlier entry for this context, so only files from the latest failure are
        // kept for upload.
        uploads.put("jira.uploads", files);
    }

    /**
     * Handle GreenScreen endpoints. It is the easiest, just print out the content of the screen.
     */
    private void processGreenscreenEndpoints(ExtensionContext extensionContext) {
        // The store lookup uses the whole pair as key, so the same (class, arguments) pair used at
        // registration is needed to find the instance.
        getActiveEndpoints(extensionContext).stream()
                .filter(p-> GreenScreenEndpoint.class.isAssignableFrom(p.getLeft()))
                .map(c -> extensionContext.getStore(ENDPOINT_NAMESPACE).get(c, GreenScreenEndpoint.class))
                .forEach(e -> logger.info("Failed on screen:\n" + e.getText(1, 1, 0)));
    }

    /**
     * Handle Mobile endpoints. Take a snapshot and save the sources.
     */
    private void processMobileEndpoints(ExtensionContext extensionContext) {
        getActiveEndpoints(extensionContext).stream()
                .filter(p-> MobileEndpoint.class.isAssignableFrom(p.getLeft()))
                .map(c -> extensionContext.getStore(ENDPOINT_NAMESPACE).get(c, MobileEndpoint.class))
                .forEach(mobileEndpoint -> {
                    // The display name is used as the file name base for both the snapshot and the
                    // sources.
                    mobileEndpoint.takeSnapshot(extensionContext.getDisplayName());
                    mobileEndpoint.saveSources(extensionContext.getDisplayName());
                });
    }

    /**
     * Handle web endpoints. In case of an exceptions take screenshots, logs and current dom element values.
     */
    private Set<String> processWebEndpoints(ExtensionContext extensionContext) {
         return getActiveEndpoints(extensionContext).stream()
                .filter(p-> WebEndpoint.class.isAssignableFrom(p.getLeft()))
                .map(c -> extensionContext.getStore(ENDPOINT_NAMESPACE).get(c, WebEndpoint.class))
                .map(webEndpoint -> {
                    Set<String> files = new HashSet<>();
                    // Characters such as backslash, slash, colon, asterisk, question mark, quote,
                    // angle brackets and pipe are stripped so the prefix works as a file name. For
                    // example class LoginTest with display name "login(String)" gives
                    // "LoginTest_login(String)". getTestClass().get() assumes a class-level or
                    // method-level context.
                    String filePrefix = (extensionContext.getTestClass().get().getSimpleName() + "_" + extensionContext.getDisplayName()).replaceAll("[\\\\/:*?\"<>|]","");
                    files.add(webEndpoint.takeSnapshot(filePrefix));
                    files.addAll(webEndpoint.captureLogs(filePrefix));
                    // The DOM capture result is not added to the upload set; only the snapshot and
                    // the logs are.
                    webEndpoint.captureDom(filePrefix);
                    return files;
                })
                .filter(set -> !set.isEmpty())
                .collect(HashSet::new, Set::addAll, Set::addAll);
    }

    /**
     * Get all endpoints that are still active. Endpoints are registered when instantiated.
     */
    @SuppressWarnings("unchecked")
    private Set<Pair<Class<? extends Endpoint>, Object[]>> getActiveEndpoints(ExtensionContext extensionContext) {
        // Returns whatever set is stored for the nearest context; the unchecked cast relies on
        // beforeAll and beforeEach always storing a set of pairs.
        return extensionContext.getStore(ENDPOINT_NAMESPACE).get(ACTIVE_ENDPOINTS, Set.class);
    }

    /**
     * Close all registered endpoints. In case of mobile endpoints take a video.
     */
    private void closeActiveEndpoints(ExtensionContext extensionContext) {
        // Each endpoint is removed from the store before it is closed, so a second call, such as
        // afterAll after afterEach, finds nothing to close for it. The pairs stay in the active
        // set itself.
        getActiveEndpoints(extensionContext).stream()
                .filter(Objects::nonNull)
                .map(c -> extensionContext.getStore(ENDPOINT_NAMESPACE).remove(c, Endpoint.class))
                .peek(e -> {
                    // Video is captured before close, because the session is no longer available
                    // once the endpoint is closed.
                    if (e instanceof MobileEndpoint) {
                        ((MobileEndpoint)e).captureVideo(extensionContext.getDisplayName());
                    }
                })
                .forEach(Endpoint::close);
    }

    /**
     * After each test close the active endpoints and check if an error in @BeforeAll method occured.
     * If not, log JiraTestResult.
     * Finaly log the result of this test.
     */
    @Override
    public void afterEach(ExtensionContext extensionContext) {
        // Endpoints are closed before the Jira result is logged, so files captured during
        // exception handling are already complete.
        closeActiveEndpoints(extensionContext);
        if (!hasBeforeAllFail) {
            JiraTestResultPublisher.logJiraTestResult(extensionContext);
        }
        this.logTestResult(extensionContext);
    }

    @Override
    public void afterAll(ExtensionContext extensionContext) {
        // Closes endpoints registered at class level, for example from @BeforeAll, which the
        // per-test set does not hold.
        closeActiveEndpoints(extensionContext);
    }

    /**
     * Get a {@link Parameter} annotated with {@link Key}
     */
    private Optional<Parameter> getAuthKey(ParameterContext parameterContext) {
        // Both the Key annotation and a Credentials-compatible parameter type are required; an
        // annotated parameter of another type is not supported.
        return Optional.of(parameterContext.getParameter())
                .filter(p -> p.getAnnotation(Key.class) != null)
                .filter(p -> Credentials.class.isAssignableFrom(p.getType()));
    }

    /**
     * Get a {@link Parameter} whose type is annotated with {@link TestContext}
     */
    private Optional<Parameter> getTestContext(ParameterContext parameterContext) {
        // The annotation is checked on the parameter type, not on the parameter itself, and the
        // type must also implement StoreAccessor.
        return Optional.of(parameterContext.getParameter())
                .filter(p -> p.getType().getAnnotation(TestContext.class) != null)
                .filter(p-> StoreAccessor.class.isAssignableFrom(p.getType()));
    }

    @Override
    public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {

        // The class-level evaluation runs first and loads the configuration into the config store,
        // which every later method-level check reads.
        if (isClassExtensionContext(context)) {
            return evaluateClassExecutionContext(context);
        }

        // Throws when environment.type is missing, so a missing setting fails each test instead of
        // silently enabling it.
        Environment environment = getCurrentEnvironment(context);

        // Checks run in order and the first one that disables the test wins; when none does,
        // the test is enabled.
        return context.getTestMethod()
                .filter(m -> environment != null)
                .flatMap(m -> Stream.<Supplier<Optional<ConditionEvaluationResult>>>of(
                        () -> checkTestCaseEnvironments(environment, m, context.getDisplayName()),
                        () -> checkDefectEnvironments(environment, m, context.getDisplayName(), context),
                        () -> checkGlobalParameterSet(context, m, context.getDisplayName()),
                        () -> checkJiraReportingRules(context, m, context.getDisplayName())
                ).map(Supplier::get)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .filter(ConditionEvaluationResult::isDisabled)
                        .findFirst()
                )
                .orElseGet(() -> enableEvaluationAndLogExecutionStart(context));
    }

    /**
     * Checks if the requested context is at class level.
     */
    private boolean isClassExtensionContext(ExtensionContext extensionContext) {
        String simpleTestName = extensionContext.getTestClass().get().getSimpleName();
        // A class-level context has no test method and is shown under the simple class name; a
        // class with a custom display name is not recognised as class level.
        return !extensionContext.getTestMethod().isPresent() && extensionContext.getDisplayName().equals(simpleTestName);
    }

    /**
     * Decides if whole class is enabled for execution or not.
     *
     * Reads the configuration into the config store and checks the browsers allowed by
     * @TestScenario/@NonConcurrentTestScenario/@TestScenarioWithOrder against the configured browser.
     */
    private ConditionEvaluationResult evaluateClassExecutionContext(ExtensionContext extensionContext) {

        // Every config entry is copied into the config store of the class context, where
        // method-level contexts can find it through the parent chain.
        ConfigProvider.readConfig().forEach((k, v) -> extensionContext.getStore(CONFIG_NAMESPACE).put(k, v));

        // The browser is resolved, and may throw on a missing setting, even when the class carries
        // none of the scenario annotations.
        Browser definedBrowser = getBrowserFromConfig(extensionContext);
        String className = getClassCanonicalName(extensionContext);

        Class<?> testClass = extensionContext.getTestClass().get();
        // Only the first scenario annotation found is used, in the order TestScenario,
        // NonConcurrentTestScenario, TestScenarioWithOrder.
        return Stream.<Supplier<Optional<Browser[]>>>of(
                () -> Optional.ofNullable(testClass.getAnnotation(TestScenario.class))
                        .map(TestScenario::browsers),
                () -> Optional.ofNullable(testClass.getAnnotation(NonConcurrentTestScenario.class))
                        .map(NonConcurrentTestScenario::browsers),
                () -> Optional.ofNullable(testClass.getAnnotation(TestScenarioWithOrder.class))
                        .map(TestScenarioWithOrder::browsers)
        )
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .filter(browsers -> Arrays.stream(browsers).noneMatch(definedBrowser::equals))
                .map(browsers -> ConditionEvaluationResult.disabled("Tests in class " + className + " disabled. It is marked to only run on " + Arrays.stream(browsers).map(Enum::name).collect(Collectors.joining(", "))))
                .orElseGet(() -> enableClassForTests(className));
    }

    private ConditionEvaluationResult enableClassForTests(String className) {
        logger.info("Test execution in test class {} started.", () -> className);
        return ConditionEvaluationResult.enabled("Tests in " + className + " enabled.");
    }

    /**
     * Checks if a test is annotated with @EnableIfSet and if so if the global store contains key passed in this annotation.
     * Otherwise the test is enabled.
     */
    private Optional<ConditionEvaluationResult> checkGlobalParameterSet(ExtensionContext extensionContext, Method testMethod, String testName) {

        // When several EnableIfSet annotations are present, the first key not set disables the
        // test; when there are none, the test is enabled.
        ExtensionContext.Store rootStore = extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL);
        // A missing root store disables the test instead of failing at runtime,
        // so the test will be reported as disabled.
        return Optional.of(
                Arrays.stream(testMethod.getAnnotationsByType(EnableIfSet.class))
                        .map(annotation -> {
                            if (rootStore == null) {
                                return ConditionEvaluationResult.disabled(String.format("Test %s is disabled: Need to check key '%s' to be set, but root context is null. Skipping...", testName, annotation.globalKey()));
                            }
                            Object value = rootStore.get(annotation.globalKey());
                            if (value == null) {
                                return ConditionEvaluationResult.disabled(String.format("Test %s is disabled: Key '%s' is not set in global context. Skipping...", testName, annotation.globalKey()));
                            } else {
                                // A null marks the key as set and is filtered out right after.
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElse(ConditionEvaluationResult.enabled("Test " + testName + " enabled"))
        );
    }

    /**
     * Disable testcase if it has JiraTestCase annotation if it is required to report the result to Jira,
     * but the test case cannot be found in Jira.
     */
    private Optional<ConditionEvaluationResult> checkJiraReportingRules(ExtensionContext extensionContext, Method testMethod, String testName) {
        // reporting is requested.
        if (Boolean.parseBoolean(extensionContext.getStore(CONFIG_NAMESPACE).get("reports.tmfj.publish", String.class))) {
            // The first JiraTestCase id that cannot be found disables the test. Each id costs a
            // call to Jira during condition evaluation.
            return Optional.of(
                    Arrays.stream(testMethod.getAnnotationsByType(JiraTestCase.class))
                            .map(annotation -> {
                                if (JiraTestResultPublisher.doesTestCaseExist(annotation.id(), extensionContext)) {
                                    return null;
                                } else {
                                    return ConditionEvaluationResult.disabled(String.format("Test %s is disabled: Cannot find Test Case with id '%s' in Jira, but reporting to Jira is requested. Skipping...", testName, annotation.id()));
                                }
                            })
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(ConditionEvaluationResult.enabled("Test " + testName + " enabled"))
            );
        }
        // Empty means no decision here, so evaluation falls through to the default enable.
        return Optional.empty();
    }

    /**
     * If a test is annotated, globally provided environments in config file are checked to see if a test should run or skipp execution
     */
    private Optional<ConditionEvaluationResult> checkTestCaseEnvironments(Environment environment, Method testMethod, String testName) {
        // TestCase takes precedence over ParameterizedTestCase. With neither present, or when the
        // current environment is listed, no decision is made.
        return Stream.<Supplier<Optional<Environment[]>>>of(
                () -> Optional.ofNullable(testMethod.getAnnotation(TestCase.class))
                        .map(TestCase::environments),
                () -> Optional.ofNullable(testMethod.getAnnotation(ParameterizedTestCase.class))
                        .map(ParameterizedTestCase::environments)
        )
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .filter(envs -> Arrays.stream(envs).noneMatch(environment::equals))
                .map(envs -> ConditionEvaluationResult.disabled("Test " + testName + " disabled. It is marked to only run on " + Arrays.stream(envs).map(Enum::name).collect(Collectors.joining(", "))));
    }

    /**
     * If a test is annotated with @Defect, a config parameter is provided in order to specify if the annotation should be handled or not.
     * If defect environments contain current environment a test case is disabled.
     */
    private Optional<ConditionEvaluationResult> checkDefectEnvironments(Environment environment, Method testMethod, String testName, ExtensionContext context) {
        // The default "false" is stored in the config store on first use. Only the exact string
        // "true" turns defect handling off.
        return Optional.of(context.getStore(CONFIG_NAMESPACE).getOrComputeIfAbsent("harness.defects.ignore", k -> "false"))
                .filter(ignore -> !"true".equals(ignore))
                .flatMap(
                        i -> Arrays.stream(testMethod.getAnnotationsByType(Defect.class))
                                .filter(d -> Arrays.stream(d.environments())
                                        .anyMatch(environment::equals)
                                )
                                .findFirst()
                )
                .map(d -> ConditionEvaluationResult.disabled("Test " + testName + " in environment " + environment + " disabled due to defect '" + d.value() + "'"));
    }

    /**
     * Reads current environment from config and checks it against prepared enum
     */
    private Environment getCurrentEnvironment(ExtensionContext context) {
        // A value that is not a String counts as missing and leads to the same configuration
        // error.
        return Optional.ofNullable(context.getStore(CONFIG_NAMESPACE).get(HarnessConfigConstants.ENVIRONMENT_TYPE))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(Environment::fromString)
                .map(e -> {
                    logger.info("Detected environment: {}", e::name);
                    return e;
                })
                .orElseThrow(() -> new HarnessConfigurationException("You need to configure mandatory parameter environment.type"));
    }

    /**
     * Receives configuration of Browser from the system property or the config file
     */
    private Browser getBrowserFromConfig(ExtensionContext extensionContext) {
        // A system property takes precedence over the config file.
        String browserConfigName = System.getProperty(BROWSER_CONFIG_KEY);
        if (browserConfigName == null) {
            browserConfigName = Optional.ofNullable(extensionContext.getStore(CONFIG_NAMESPACE).get(BROWSER_CONFIG_KEY, String.class))
                    .orElseThrow(() -> new HarnessConfigurationException("You need to configure " + BROWSER_CONFIG_KEY + " to run tests!"));
        }
        Browser browser = Browser.getBrowserByConfigName(browserConfigName);
        logger.info("Detected browser: {}", browser::name);
        return browser;
    }

    /**
     * Just enables test execution and log the start of current test case
     */
    private ConditionEvaluationResult enableEvaluationAndLogExecutionStart(ExtensionContext extensionContext) {
        String testName = extensionContext.getDisplayName();
        logger.info("Test case {} execution in test class {} started.", () -> testName, () -> getClassCanonicalName(extensionContext));
        return ConditionEvaluationResult.enabled("Test " + testName + " enabled");
    }

    /**
     * Logs the test result and possibly the stacktrace. The result is either PASS or FAIL
     */
    private void logTestResult(ExtensionContext extensionContext) {

        Method testMethod = extensionContext.getRequiredTestMethod();
        Optional<Throwable> executionException = extensionContext.getExecutionException();

        // Any execution exception, including an assumption failure, counts as FAIL.
        String resolution = executionException.map(e-> RESOLUTION_FAIL).orElse(RESOLUTION_PASS);

        logger.info("Test case {} in test class {} executed with resolution - {}.", extensionContext::getDisplayName, testMethod::getDeclaringClass,  () -> resolution);
        if (resolution.equals(RESOLUTION_FAIL)) {
            // The message is "ERROR: " and the supplier supplies the throwable; get is safe here
            // because the FAIL resolution implies the exception is present.
            logger.error("ERROR: " , executionException::get);
        }
    }

    /**
     * Returns Canonical Name of a Test Class
     */
    private String getClassCanonicalName(ExtensionContext extensionContext) {
        return extensionContext.getTestClass().get().getCanonicalName();
    }

    /**
     * Store UniqueId of the running test, first segment is dropped out as not important,
     * and a short id made of the test class name and the display name
     */
    private void storeCurrentTestName(ExtensionContext extensionContext) {
        // The first segment, the engine part, is dropped and the remaining values are joined with
        // dots; a class segment "LoginTest" followed by method "login()" becomes
        // "LoginTest.login()".
        String uniqueId = UniqueId.parse(extensionContext.getUniqueId())
                .getSegments()
                .stream()
                .skip(1)
                .map(UniqueId.Segment::getValue)
                .collect(Collectors.joining("."));

        // The value is kept in the root store, so it is replaced by each test that resolves a
        // parameter, and it is updated only when a parameter is resolved.
        extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(HarnessConfigConstants.TEST_UNIQUE_ID, uniqueId);
        String shortId = extensionContext.getTestClass().get().getSimpleName() +"_"+ extensionContext.getDisplayName();
        // Uses the same character filter as the web snapshot prefix, so the short id matches the
        // names of the captured files.
        shortId = shortId.replaceAll("[\\\\/:*?\"<>|]","");
        extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(HarnessConfigConstants.TEST_SHORT_ID, shortId);
    }
}
