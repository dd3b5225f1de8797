/*
 * Starts the application in a fixed sequence. It reads the config roots into Config's static
 * fields and sets up logging from them, then creates one StartupContext that all later steps
 * share. Recorders publish values into that context under string keys, and the startup tasks run
 * one after another, each reading what earlier steps published and adding its own values. The
 * context is kept in STARTUP_CONTEXT so that doStop can close it later, which runs the shutdown
 * tasks registered during the start.
 */
package io.quarkus.runner;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.arc.runtime.BeanContainerListener;
import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.deployment.steps.HttpSecurityProcessor$setupAuthenticationMechanisms1840628556;
import io.quarkus.deployment.steps.JaxrsClientReactiveProcessor$setupClientProxies1043015507;
import io.quarkus.deployment.steps.OidcBuildStep$addDefaultCacheBean1770137752;
import io.quarkus.deployment.steps.OidcBuildStep$setup635434700;
import io.quarkus.deployment.steps.ReactiveRoutesProcessor$addAdditionalRoutes1263278936;
import io.quarkus.deployment.steps.SecurityProcessor$gatherSecurityChecks364299317;
import io.quarkus.deployment.steps.ShutdownListenerBuildStep$setupShutdown1209845420;
import io.quarkus.deployment.steps.SmallRyeGraphQLClientProcessor$shortNamesToQualifiedNames126722486;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.logging.LoggingSetupRecorder;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * The application that Quarkus.run loads by this name. Its start reads the config, sets up logging and
 * deploys the startup tasks in an order that satisfies what each reads from the startup context; its stop
 * runs the context's shutdown tasks.
 */
public class ApplicationImpl extends Application {

    /**
     * Holds the context of the latest start; each start replaces it, and doStop and the tests
     * reach it here, so doStop needs a start to have stored it first.
     */
    static StartupContext STARTUP_CONTEXT;

    public ApplicationImpl() {
        super(false);
    }

    @Override
    protected void doStart(String[] args) {
        // Marks when the start began; printStartupTime at the end reports the time elapsed since
        // this point.
        Timing.staticInitStarted(false);
        // Must run before the logging setup and the recorders below, because they read Config's
        // static roots, which stay null until readConfig fills them.
        Config.readConfig();
        // Logging is set up from the roots just read before anything else runs, so every later
        // step logs through it.
        new LoggingSetupRecorder(new RuntimeValue<>(Config.ConsoleRuntimeConfig)).initializeLogging(Config.LogConfig,
                Config.LogBuildTimeConfig, false, null, List.of(), List.of(), List.of(),
                new RuntimeValue<>(Optional.empty()), LaunchMode.NORMAL);
        StartupContext startupContext = new StartupContext();
        STARTUP_CONTEXT = startupContext;
        startupContext.setCommandLineArguments(args);
        // Recorders register their close actions on this ShutdownContext, and they run when
        // startupContext.close() is called in doStop or in the catch below.
        ShutdownContext shutdownContext = (ShutdownContext) startupContext.getValue(ShutdownContext.class.getName());
        try {
            // The values that the tasks read and that no task of theirs publishes come from the
            // recorders that publish them in a Quarkus application, in the order that the reads need.
            VertxCoreRecorder vertxRecorder = new VertxCoreRecorder();
            // The executor is built first because configureVertx below takes it; its thread
            // factory and execution-context handler come from the same VertxCoreRecorder.
            ExecutorService executor = new ExecutorRecorder(Config.ThreadPoolConfig).setupRunTime(shutdownContext,
                    LaunchMode.NORMAL, vertxRecorder.createThreadFactory(LaunchMode.NORMAL),
                    vertxRecorder.executionContextHandler());
            // Vert.x goes under "proxykey57" (the tests read it as a Supplier<Vertx>), so it must
            // be in the context before any task that reads it runs.
            startupContext.putValue("proxykey57", vertxRecorder.configureVertx(Config.VertxConfiguration,
                    LaunchMode.NORMAL, shutdownContext, List.of(), executor));
            // This task must run before the bean container is made, because it publishes the
            // listener under "proxykey47" that the next step reads; without it, getValue yields
            // null and List.of(null) throws a NullPointerException.
            new HttpSecurityProcessor$setupAuthenticationMechanisms1840628556().deploy(startupContext);
            // Making the bean container runs the permission listener that the task above publishes.
            ArcRecorder arcRecorder = new ArcRecorder();
            // The bean container is published under "proxykey128" for the tasks run after it.
            startupContext.putValue("proxykey128", arcRecorder.initBeanContainer(arcRecorder.getContainer(shutdownContext),
                    List.of((BeanContainerListener) startupContext.getValue("proxykey47"))));
            VertxHttpRecorder httpRecorder = new VertxHttpRecorder(Config.HttpBuildTimeConfig,
                    new RuntimeValue<>(Config.HttpConfiguration));
            startupContext.putValue("proxykey49", httpRecorder.createBodyHandler());
            // The graceful-shutdown handler must be in place under "proxykey140" before the
            // shutdown task in the loop runs; the tests find it registered as the second shutdown
            // listener.
            startupContext.putValue("proxykey140", httpRecorder.createGracefulShutdownHandler());
            // The tasks run in array order, so a task moved ahead of the one that publishes a
            // value it reads would not find that value in the context.
            for (StartupTask task : new StartupTask[] {
                    new JaxrsClientReactiveProcessor$setupClientProxies1043015507(),
                    new OidcBuildStep$addDefaultCacheBean1770137752(),
                    new OidcBuildStep$setup635434700(),
                    new ReactiveRoutesProcessor$addAdditionalRoutes1263278936(),
                    new SecurityProcessor$gatherSecurityChecks364299317(),
                    new ShutdownListenerBuildStep$setupShutdown1209845420(),
                    new SmallRyeGraphQLClientProcessor$shortNamesToQualifiedNames126722486() }) {
                task.deploy(startupContext);
            }
        } catch (Throwable t) {
            // What started before the failure (Vert.x, the bean container) is closed again.
            startupContext.close();
            // Catching Throwable closes the context even on an Error; the task's own exception
            // becomes the cause, and the tests read its message there.
            throw new RuntimeException("Failed to start the application", t);
        }
        // Reached only after every task has deployed; the name printed comes from getName.
        Timing.printStartupTime(getName(), "1.0.0-SNAPSHOT", "2.7.6.Final",
                "oidc, reactive-routes, rest-client-reactive-jackson, security, smallrye-graphql-client, smallrye-health",
                LaunchMode.NORMAL.getDefaultProfile(), false, false);
    }

    @Override
    protected void doStop() {
        // Closing runs the registered shutdown tasks; the tests check that Arc.container() is null
        // afterwards.
        STARTUP_CONTEXT.close();
    }

    @Override
    public String getName() {
        return "back-end";
    }
}
