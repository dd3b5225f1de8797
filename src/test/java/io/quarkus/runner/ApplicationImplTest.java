/*
 * Starts the real ApplicationImpl with config given as system properties, then checks what each
 * startup task published by reading values from STARTUP_CONTEXT under their keys. start records
 * each property key it sets, so that the AfterEach method can clear them and stop the application
 * if it is still running; this keeps one test's config and state out of the next. The request
 * helper builds an HTTP request and response as dynamic proxies, and the field helper reads
 * private library fields. The OIDC test runs the provider script from stubs as a child process and
 * points both tenants at the URL it prints.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.arc.Arc;
import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.arc.runtime.BeanContainerListener;
import io.quarkus.oidc.TokenIntrospection;
import io.quarkus.oidc.runtime.DefaultTokenIntrospectionUserInfoCache;
import io.quarkus.oidc.runtime.OidcProvider;
import io.quarkus.oidc.runtime.TenantConfigBean;
import io.quarkus.oidc.runtime.TenantConfigContext;
import io.quarkus.resteasy.reactive.jackson.runtime.serialisers.vertx.VertxJsonObjectBasicMessageBodyWriter;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.shutdown.ShutdownRecorder;
import io.quarkus.security.runtime.SecurityCheckRecorder;
import io.quarkus.security.runtime.interceptor.AuthenticatedInterceptor;
import io.quarkus.security.runtime.interceptor.DenyAllInterceptor;
import io.quarkus.security.runtime.interceptor.PermitAllInterceptor;
import io.quarkus.security.runtime.interceptor.RolesAllowedInterceptor;
import io.quarkus.security.runtime.interceptor.check.AuthenticatedCheck;
import io.quarkus.security.runtime.interceptor.check.DenyAllCheck;
import io.quarkus.security.runtime.interceptor.check.PermitAllCheck;
import io.quarkus.security.runtime.interceptor.check.RolesAllowedCheck;
import io.quarkus.security.spi.runtime.MethodDescription;
import io.quarkus.security.spi.runtime.SecurityCheckStorage;
import io.quarkus.smallrye.graphql.client.runtime.GraphQLClientSupport;
import io.quarkus.smallrye.health.runtime.ShutdownReadinessListener;
import io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter;
import io.quarkus.vertx.http.runtime.security.DenySecurityPolicy;
import io.quarkus.vertx.http.runtime.security.PathMatchingHttpSecurityPolicy;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.Key;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.interceptor.InvocationContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.jboss.resteasy.reactive.common.core.Serialisers;
import org.jboss.resteasy.reactive.common.model.ResourceWriter;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.kie.kogito.index.vertx.ReactiveGraphqlRouterProducer_RouteHandler_apolloWSHandler_3cc71fae961a9a12f769f79a30d514bb38e4ac54;
import org.kie.kogito.index.vertx.ReactiveGraphqlRouterProducer_RouteHandler_graphQLHandler_034cb31bd975343875f35d49853f5fa273e4711e;

/**
 * Each job of the startup tasks, through the start that joins them. Config is given as system properties.
 */
class ApplicationImplTest {

    /**
     * JUnit's default lifecycle makes a new instance for each test, so each test gets its own
     * application.
     */
    private final ApplicationImpl application = new ApplicationImpl();
    /**
     * Holds the property keys set by this test, which stop clears.
     */
    private final List<String> keys = new ArrayList<>();

    /**
     * Takes arguments as key, value, key, value; the properties are set before the start because
     * readConfig reads system properties at each start.
     */
    private StartupContext start(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            System.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            keys.add(keysAndValues[i]);
        }
        application.start(new String[0]);
        return ApplicationImpl.STARTUP_CONTEXT;
    }

    @AfterEach
    void stop() {
        // A start that failed leaves the application unstarted, and some tests stop it themselves,
        // so stop is called only when it is still running.
        if (application.isStarted()) {
            application.stop();
        }
        // Clearing the keys keeps a property from reaching the next test's config.
        keys.forEach(System::clearProperty);
    }

    @Test
    void startsAndStopsRunningTheShutdownTasks() {
        start();
        assertTrue(application.isStarted());
        application.stop();
        assertFalse(application.isStarted());
        // A null container shows that the shutdown tasks ran.
        assertNull(Arc.container());
    }

    @Test
    void permissionListenerAppliesTheConfiguredPolicies() {
        StartupContext context = start("quarkus.http.auth.permission.admin.paths", "/admin/*",
                "quarkus.http.auth.permission.admin.policy", "deny");
        PathMatchingHttpSecurityPolicy policy = new PathMatchingHttpSecurityPolicy();
        ((BeanContainerListener) context.getValue("proxykey47")).created(new BeanContainer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Factory<T> instanceFactory(Class<T> type, Annotation... qualifiers) {
                // A factory that returns an instance handle that returns the policy, whatever type
                // is asked for.
                return () -> () -> (T) policy;
            }

            @Override
            public io.quarkus.arc.ManagedContext requestContext() {
                return null;
            }
        });
        assertInstanceOf(DenySecurityPolicy.class, policy.findPermissionCheckers(request("/admin/users", null)).get(0));
        assertEquals(List.of(), policy.findPermissionCheckers(request("/public", null)));
    }

    @Test
    void permissionNamingAnUnknownPolicyStopsTheStart() {
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> start("quarkus.http.auth.permission.admin.paths", "/admin/*",
                        "quarkus.http.auth.permission.admin.policy", "admins-only"));
        // doStart wraps the task's failure, so the message is on the cause.
        assertEquals("Unable to find HTTP security policy admins-only", failure.getCause().getMessage());
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void clientSerialisersWriteAJsonObjectThroughItsWriter() throws Exception {
        // Reads the private writers map of the Serialisers published under "proxykey141".
        Map<Class<?>, List<ResourceWriter>> writers = (Map<Class<?>, List<ResourceWriter>>) field(Serialisers.class,
                start().getValue("proxykey141"), "writers");
        MessageBodyWriter writer = writers.get(JsonObject.class).get(0).instance();
        assertInstanceOf(VertxJsonObjectBasicMessageBodyWriter.class, writer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(new JsonObject().put("id", 7), JsonObject.class, JsonObject.class, new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, new MultivaluedHashMap<>(), out);
        // The writer's output must be the exact compact JSON, with no spaces.
        assertEquals("{\"id\":7}", out.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void tokenCacheHoldsAtMostItsConfiguredSize() {
        // max-size is 2, so after three tokens (a, b, c) are added the cache holds 2.
        DefaultTokenIntrospectionUserInfoCache cache = ((Supplier<DefaultTokenIntrospectionUserInfoCache>) start(
                "quarkus.oidc.token-cache.max-size", "2").getValue("proxykey68")).get();
        for (String token : List.of("a", "b", "c")) {
            cache.addIntrospection(token, new TokenIntrospection("{}"), null, null);
        }
        assertEquals(2, cache.getCacheSize());
    }

    @Test
    @SuppressWarnings("unchecked")
    void oidcSetupReadsTheStandInsKeysForEachTenant() throws Exception {
        // Runs the provider script with the java launcher of the running JDK; port 0 lets it pick
        // a free port, and merging stderr means a startup error shows up on the line read below.
        Process standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OidcProvider.java", "0").redirectErrorStream(true).start();
        try {
            // Blocks until the script prints its base URL.
            String url = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            TenantConfigBean tenants = ((Supplier<TenantConfigBean>) start("quarkus.oidc.auth-server-url", url,
                    "quarkus.oidc.tenant-b.auth-server-url", url, "quarkus.oidc.token-cache.max-size", "1")
                    .getValue("proxykey70")).get();
            // Only "tenant-b" is a named tenant; the default tenant's keys are not taken as map
            // keys.
            assertEquals(Set.of("tenant-b"), tenants.getStaticTenantsConfig().keySet());
            // Fetches the JWKS directly so the key the tenants resolved can be compared with it.
            JsonWebKey key = new JsonWebKeySet(HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url + "/jwks")).build(), HttpResponse.BodyHandlers.ofString())
                    .body()).getJsonWebKeys().get(0);
            for (TenantConfigContext tenant : List.of(tenants.getDefaultTenant(),
                    tenants.getStaticTenantsConfig().get("tenant-b"))) {
                // A signature whose header carries only the key id, which the resolver looks the
                // key up by.
                JsonWebSignature signature = new JsonWebSignature();
                signature.setKeyIdHeaderValue(key.getKeyId());
                Key resolved = ((VerificationKeyResolver) field(OidcProvider.class, field(TenantConfigContext.class, tenant, "provider"),
                        "asymmetricKeyResolver"))
                        .resolveKey(signature, List.of());
                assertEquals(key.getKey(), resolved);
            }
        } finally {
            // Runs in finally so the child process never outlives the test, even when an assertion
            // fails.
            standIn.destroy();
        }
    }

    @Test
    void startWithoutAuthServerUrlFailsNamingTheKey() {
        // MicroProfile Config treats an empty value as missing, so the URL is left unset and the
        // OIDC setup fails.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> start("quarkus.oidc.auth-server-url", ""));
        assertTrue(failure.getCause().getMessage().contains("'quarkus.oidc.auth-server-url' property must be configured"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void graphqlRoutesAreMadeInTheirOrder() {
        StartupContext context = start();
        assertInstanceOf(
                ReactiveGraphqlRouterProducer_RouteHandler_apolloWSHandler_3cc71fae961a9a12f769f79a30d514bb38e4ac54.class,
                context.getValue("proxykey120"));
        assertInstanceOf(
                ReactiveGraphqlRouterProducer_RouteHandler_graphQLHandler_034cb31bd975343875f35d49853f5fa273e4711e.class,
                context.getValue("proxykey123"));
        // Uses the Vert.x instance that the start published under "proxykey57".
        Router router = Router.router(((Supplier<Vertx>) context.getValue("proxykey57")).get());
        // The route functions are applied in reverse order, so matching router order shows that
        // each route's order attribute, not the order it was added, decides its position.
        Route second = ((Function<Router, Route>) context.getValue("proxykey124")).apply(router);
        Route first = ((Function<Router, Route>) context.getValue("proxykey122")).apply(router);
        assertEquals(List.of(first, second), router.getRoutes());
        assertEquals("/graphql", first.getPath());
        assertEquals("/graphql", second.getPath());
    }

    @Test
    void securityChecksAreFoundForEachInterceptorMethod() throws Exception {
        start();
        // The storage is static and is filled by the security-check task during the start.
        SecurityCheckStorage storage = SecurityCheckRecorder.getStorage();
        Map<Class<?>, Class<?>> checks = Map.of(DenyAllInterceptor.class, DenyAllCheck.class,
                RolesAllowedInterceptor.class, RolesAllowedCheck.class,
                AuthenticatedInterceptor.class, AuthenticatedCheck.class,
                PermitAllInterceptor.class, PermitAllCheck.class);
        for (Map.Entry<Class<?>, Class<?>> check : checks.entrySet()) {
            // Each interceptor is checked twice, by its constructor's MethodDescription and by its
            // reflected intercept method, and both must map to the matching check.
            assertInstanceOf(check.getValue(), storage.getSecurityCheck(
                    new MethodDescription(check.getKey().getName(), "<init>", new String[0])));
            assertInstanceOf(check.getValue(), storage.getSecurityCheck(
                    check.getKey().getMethod("intercept", InvocationContext.class)));
        }
    }

    @Test
    void shutdownListenersRunInOrderThenRequestsAreTurnedAway() throws Exception {
        // A timeout of "1s" must come back as a waitTime of Optional.of(Duration.ofSeconds(1)).
        StartupContext context = start("quarkus.shutdown.timeout", "1s");
        GracefulShutdownFilter filter = (GracefulShutdownFilter) context.getValue("proxykey140");
        // A null owner reads the static list.
        List<?> listeners = (List<?>) field(ShutdownRecorder.class, null, "shutdownListeners");
        // The readiness listener must come first and the graceful-shutdown filter from
        // "proxykey140" second.
        assertInstanceOf(ShutdownReadinessListener.class, listeners.get(0));
        assertSame(filter, listeners.get(1));
        assertEquals(Optional.of(Duration.ofSeconds(1)), field(ShutdownRecorder.class, null, "waitTime"));
        // After the stop has run the shutdown listeners, the filter must turn requests away with
        // 503.
        application.stop();
        int[] status = new int[1];
        filter.handle(request("/", status));
        assertEquals(503, status[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    void graphqlClientSupportHoldsTheShortNames() {
        RuntimeValue<GraphQLClientSupport> support = (RuntimeValue<GraphQLClientSupport>) start().getValue("proxykey91");
        // The mapping is empty when no properties are given.
        assertEquals(Map.of(), support.getValue().getShortNamesToQualifiedNamesMapping());
    }

    // A request on the given path whose response records the status code it is given.
    private static HttpServerRequest request(String path, int[] status) {
        // The response records the code passed to setStatusCode in status[0].
        HttpServerResponse response = (HttpServerResponse) Proxy.newProxyInstance(HttpServerResponse.class.getClassLoader(),
                new Class<?>[] { HttpServerResponse.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setStatusCode")) {
                        status[0] = (Integer) args[0];
                    }
                    // Fluent methods whose return type accepts the proxy get the proxy back, so
                    // chained calls continue; all other methods return null.
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        // The request answers only path() and response(); every other method returns null.
        return (HttpServerRequest) Proxy.newProxyInstance(HttpServerRequest.class.getClassLoader(),
                new Class<?>[] { HttpServerRequest.class },
                (proxy, method, args) -> method.getName().equals("path") ? path
                        : method.getName().equals("response") ? response : null);
    }

    // Reads a field that the library keeps to itself; a null owner reads a static one.
    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
