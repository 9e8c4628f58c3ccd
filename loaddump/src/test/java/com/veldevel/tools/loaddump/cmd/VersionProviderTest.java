package com.veldevel.tools.loaddump.cmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class VersionProviderTest {

    @Test
    void sourceTreeGivesTheBuiltVersion() throws Exception {
        Properties bundle = new Properties();
        try (InputStream is = getClass().getClassLoader()
                .getResourceAsStream("com/veldevel/loaddump/bundle/cli.properties")) {
            bundle.load(is);
        }
        String built = bundle.getProperty("application.version");
        // A "${" left in the value means the build did not fill in the resource.
        assertFalse(built.contains("${"), built);
        assertArrayEquals(new String[] {"Version: " + built}, new VersionProvider().getVersion());
    }

    @Test
    void jarGivesItsPomPropertiesVersion(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("ob-loader-dumper.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The nested handler class is copied as well, since VersionProvider needs it once it
            // is loaded from the jar.
            for (Class<?> c : new Class<?>[] {VersionProvider.class, VersionProvider.VersionParserHandler.class}) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (InputStream is = c.getClassLoader().getResourceAsStream(name)) {
                    is.transferTo(out);
                }
            }
            // This is where Maven puts pom.properties in a jar for group com.veldevel and artifact
            // ob-loader-dumper.
            out.putNextEntry(new JarEntry("META-INF/maven/com.veldevel/ob-loader-dumper/pom.properties"));
            out.write("version=9.8.7\n".getBytes(StandardCharsets.UTF_8));
        }
        // a loader that sees only the jar and picocli, so VersionProvider comes from the jar
        URL picocli = CommandLine.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform loader, not the test's loader, so cli.properties and the
        // test's own copy of VersionProvider cannot be seen.
        try (URLClassLoader below = new URLClassLoader(new URL[] {picocli}, ClassLoader.getPlatformClassLoader());
             URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, below)) {
            Object provider = loader.loadClass(VersionProvider.class.getName()).getDeclaredConstructor().newInstance();
            Object version = provider.getClass().getMethod("getVersion").invoke(provider);
            // The cast works across loaders because String[] comes from the platform.
            assertArrayEquals(new String[] {"Version: 9.8.7"}, (String[]) version);
        }
    }
}
