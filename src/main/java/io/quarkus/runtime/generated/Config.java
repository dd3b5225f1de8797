/*
 * Fills the config roots by reflection. readConfig builds a SmallRyeConfig and keeps it in the
 * static config field, which every helper reads, so readConfig must run before any of them. For
 * each root it calls fill, which walks the root's class and superclasses and sets each instance
 * field from the key under the root's prefix. value chooses how each field is read: maps are
 * collected from matching property names, config groups recurse into fill, and anything else goes
 * through a converter. Items that are missing take their ConfigItem default, and ${...}
 * expressions in a default are resolved against the same config.
 */
package io.quarkus.runtime.generated;

import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.TlsConfig;
import io.quarkus.runtime.annotations.ConfigGroup;
import io.quarkus.runtime.annotations.ConfigItem;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.HyphenateEnumConverter;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.console.ConsoleRuntimeConfig;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogConfig;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.runtime.util.StringUtil;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.smallrye.common.expression.Expression;
import io.smallrye.config.Converters;
import io.smallrye.config.SmallRyeConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.microprofile.config.spi.Converter;

/**
 * The config roots that the startup tasks and the start read, each in a field named after its class, as the
 * tasks name them. {@link #readConfig()} fills them at each start from application.properties, system
 * properties and the environment, under the keys that the roots' annotations give.
 */
public class Config {

    /**
     * Each root is null until readConfig runs, and each call to readConfig replaces all of them
     * with new instances.
     */
    public static HttpBuildTimeConfig HttpBuildTimeConfig;
    public static HttpConfiguration HttpConfiguration;
    public static VertxConfiguration VertxConfiguration;
    public static OidcConfig OidcConfig;
    public static TlsConfig TlsConfig;
    public static ShutdownConfig ShutdownConfig;
    public static ThreadPoolConfig ThreadPoolConfig;
    public static LogConfig LogConfig;
    public static LogBuildTimeConfig LogBuildTimeConfig;
    public static ConsoleRuntimeConfig ConsoleRuntimeConfig;

    /**
     * Set once per readConfig and used by value, map and converter.
     */
    private static SmallRyeConfig config;

    public static void readConfig() {
        // ConfigProvider.getConfig() alone would not read application.properties.
        config = ConfigUtils.configBuilder(true, LaunchMode.NORMAL).build();
        // Registered so that other code asking the config provider gets this same instance.
        QuarkusConfigFactory.setConfig(config);
        // Two roots share "quarkus.http", and two more share "quarkus.log" below; each one reads
        // only the fields it declares, so they do not clash.
        HttpBuildTimeConfig = read(new HttpBuildTimeConfig(), "quarkus.http");
        HttpConfiguration = read(new HttpConfiguration(), "quarkus.http");
        VertxConfiguration = read(new VertxConfiguration(), "quarkus.vertx");
        OidcConfig = read(new OidcConfig(), "quarkus.oidc");
        TlsConfig = read(new TlsConfig(), "quarkus.tls");
        ShutdownConfig = read(new ShutdownConfig(), "quarkus.shutdown");
        ThreadPoolConfig = read(new ThreadPoolConfig(), "quarkus.thread-pool");
        LogConfig = read(new LogConfig(), "quarkus.log");
        LogBuildTimeConfig = read(new LogBuildTimeConfig(), "quarkus.log");
        ConsoleRuntimeConfig = read(new ConsoleRuntimeConfig(), "quarkus.console");
    }

    /**
     * Wraps any reflection failure from the whole walk, nested groups included, in an exception
     * that names the root's prefix.
     */
    private static <T> T read(T root, String prefix) {
        try {
            fill(root, prefix);
            return root;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read the config under " + prefix, e);
        }
    }

    // Unlike ConfigInstantiator, this walks the superclasses too (OidcTenantConfig inherits
    // auth-server-url from OidcCommonConfig) and reads items named PARENT under the enclosing prefix.
    private static void fill(Object group, String prefix) throws ReflectiveOperationException {
        // Stops at Object, so inherited items are read too, under the same prefix as the fields
        // the class declares itself.
        for (Class<?> type = group.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static and final fields carry no per-instance item, so they are left as they
                // are.
                if (field.isSynthetic() || (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) {
                    continue;
                }
                // A field without @ConfigItem is still read, under its hyphenated name and with no
                // default.
                ConfigItem item = field.getAnnotation(ConfigItem.class);
                String name = name(field);
                // A PARENT item is read at the group's own prefix rather than one level down, and
                // a map read there skips the group's own item names. For example, with prefix
                // "quarkus.oidc", the property "quarkus.oidc.auth-server-url" stays with the
                // default item, while "quarkus.oidc.tenant-b.auth-server-url" becomes the map key
                // "tenant-b".
                boolean parent = name.equals(ConfigItem.PARENT);
                Object value = value(parent ? prefix : prefix + "." + name, field.getGenericType(),
                        item == null ? ConfigItem.NO_DEFAULT : item.defaultValue(),
                        parent ? names(group.getClass()) : Set.of());
                // A null value (no property and no default) leaves the field's initial value in
                // place.
                if (value != null) {
                    // Needed because the fields need not be public.
                    field.setAccessible(true);
                    field.set(group, value);
                }
            }
        }
    }

    /**
     * Three naming rules apply. With no annotation or a hyphenated name, authServerUrl becomes
     * auth-server-url. ELEMENT_NAME keeps the Java field name as it is. Anything else is taken
     * literally, PARENT included, and the caller checks for it.
     */
    private static String name(Field field) {
        ConfigItem item = field.getAnnotation(ConfigItem.class);
        if (item == null || item.name().equals(ConfigItem.HYPHENATED_ELEMENT_NAME)) {
            return StringUtil.hyphenate(field.getName());
        }
        return item.name().equals(ConfigItem.ELEMENT_NAME) ? field.getName() : item.name();
    }

    // The names that a group's own items take, so that a map read under the same prefix (the named
    // tenants beside the default tenant) does not take them for its keys.
    private static Set<String> names(Class<?> group) {
        Set<String> names = new HashSet<>();
        for (Class<?> type = group; type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String name = name(field);
                if (!name.equals(ConfigItem.PARENT)) {
                    names.add(name);
                } else if (field.getType().isAnnotationPresent(ConfigGroup.class)) {
                    names.addAll(names(field.getType()));
                }
            }
        }
        return names;
    }

    private static Object value(String key, Type type, String defaultValue, Set<String> reserved)
            throws ReflectiveOperationException {
        // The order of checks matters: a Map is tested before a group, and a group before the
        // converter path, because neither a map nor a group has a converter.
        Class<?> raw = rawType(type);
        if (raw == Map.class) {
            // Argument 1 is the map's value type; the keys are always taken as strings.
            return map(key, typeArgument(type, 1), reserved);
        }
        if (raw.isAnnotationPresent(ConfigGroup.class)) {
            // The group needs a no-arg constructor; if it has none, the reflection exception
            // reaches read, which names the prefix.
            Object group = raw.getDeclaredConstructor().newInstance();
            fill(group, key);
            return group;
        }
        Converter<?> converter = converter(type);
        // A key that is absent yields an empty Optional here, which falls through to the default.
        Optional<?> value = config.getOptionalValue(key, converter);
        if (value.isPresent()) {
            return value.get();
        }
        // A missing item takes its default; converting "" gives null, or empty for an Optional item.
        return converter.convert(defaultValue.equals(ConfigItem.NO_DEFAULT) ? ""
                : Expression.compile(defaultValue).evaluate(
                        (context, builder) -> builder.append(config.getValue(context.getKey(), String.class))));
    }

    // The keys are the segments that follow the map's prefix in the property names: quoted, or up to
    // the next dot. A key whose value is a group must have items below it.
    private static Map<String, Object> map(String key, Type valueType, Set<String> reserved)
            throws ReflectiveOperationException {
        // For a nested value type, only property names that continue past the segment are counted;
        // for a plain value type, the segment must be the whole rest of the name.
        boolean nested = rawType(valueType) == Map.class || rawType(valueType).isAnnotationPresent(ConfigGroup.class);
        Map<String, Object> map = new HashMap<>();
        // Scans every property name once per map.
        for (String name : config.getPropertyNames()) {
            if (!name.startsWith(key + ".")) {
                continue;
            }
            String rest = name.substring(key.length() + 1);
            // A quoted segment ends just after its closing quote; otherwise it ends at the next
            // dot. With key "quarkus.oidc" and rest "tenant-b.auth-server-url", end is 8 and the
            // segment is "tenant-b". When there is no closing quote or dot, end is 0 or -1, so the
            // segment is the whole rest.
            int end = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf('.');
            String segment = end <= 0 ? rest : rest.substring(0, end);
            if (nested == (segment.length() < rest.length()) && !reserved.contains(segment)) {
                // Many properties share one segment, so putIfAbsent reads each entry only once.
                // The quotes are dropped from the map key but kept in the key used for the lookup.
                map.putIfAbsent(segment.replace("\"", ""),
                        value(key + "." + segment, valueType, ConfigItem.NO_DEFAULT, Set.of()));
            }
        }
        return map;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Converter<?> converter(Type type) {
        Class<?> raw = rawType(type);
        if (raw == Optional.class) {
            return Converters.newOptionalConverter(converter(typeArgument(type, 0)));
        }
        if (raw == List.class || raw == Set.class) {
            return Converters.newCollectionConverter(converter(typeArgument(type, 0)),
                    raw == List.class ? ArrayList::new : HashSet::new);
        }
        return raw.isEnum() ? new HyphenateEnumConverter(raw) : config.requireConverter(raw);
    }

    private static Class<?> rawType(Type type) {
        // Expects a Class or a ParameterizedType; any other Type fails the cast.
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    private static Type typeArgument(Type type, int index) {
        // Index 0 is the element type of an Optional, List or Set, and index 1 is the value type
        // of a Map.
        return ((ParameterizedType) type).getActualTypeArguments()[index];
    }
}
