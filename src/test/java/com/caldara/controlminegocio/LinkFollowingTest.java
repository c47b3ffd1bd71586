/*
 * Checks that the static overloads of the class named in WRAPPERS can be called inside Robolectric
 * and give platform objects carrying their arguments, and that one of them fills EditorInfo's
 * content MIME types. A custom runner has the sandbox load that class itself, which the test needs
 * before any call can resolve its android types.
 */
package com.caldara.controlminegocio;

import static com.caldara.controlminegocio.Harness.*;
import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.util.Collections;

import kotlin.io.path.LinkFollowing$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Job 19: the wrappers build their platform objects and set EditorInfo's content MIME types. */
@RunWith(LinkFollowingTest.AppClassesRunner.class)
public class LinkFollowingTest {
    /**
     * Kept as a string because the runner must match it against class names before the class is
     * loaded.
     */
    private static final String WRAPPERS = "kotlin.io.path.LinkFollowing$$ExternalSyntheticApiModelOutline0";

    /** Robolectric's sandbox takes no kotlin.* class: on Android the app's loader holds these. */
    public static final class AppClassesRunner extends RobolectricTestRunner {
        public AppClassesRunner(Class<?> test) throws InitializationError {
            super(test);
        }

        /**
         * Starts from the default configuration, adds the class to those instrumented, and
         * rebuilds the configuration from the builder's fields in an anonymous subclass, since
         * overriding shouldAcquire needs a subclass.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder base =
                    new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            base.addInstrumentedClass(WRAPPERS);
            return new InstrumentationConfiguration(base.classNameTranslations, base.interceptedMethods,
                    base.instrumentedPackages, base.instrumentedClasses, base.classesToNotAcquire,
                    base.packagesToNotAcquire, base.classesToNotInstrument, base.packagesToNotInstrument,
                    base.classesToNotInstrumentRegex) {
                @Override
                public boolean shouldAcquire(String name) {
                    // A class for which this is true is loaded by the sandbox's own loader, so the
                    // android types it refers to are the sandbox's; every other name keeps the
                    // default answer.
                    return name.equals(WRAPPERS) || super.shouldAcquire(name);
                }
            };
        }
    }

    @Test
    public void wrappersBuildThePlatformObjectsFromTheirArguments() {
        // Java picks the overload from the argument types: two strings and an int here, a map, a
        // string and a loader, one string, and an EditorInfo with an array below.
        NotificationChannel channel = LinkFollowing$$ExternalSyntheticApiModelOutline0.m("ventas", "Ventas",
                NotificationManager.IMPORTANCE_HIGH);
        assertEquals("ventas", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // A 40 by 40 region mapped to one plain view, so the result is expected to hold exactly
        // one region, equal to this one.
        Region region = new Region(0, 0, 40, 40);
        View target = new View(context());
        AccessibilityNodeInfo.TouchDelegateInfo touch =
                LinkFollowing$$ExternalSyntheticApiModelOutline0.m(Collections.singletonMap(region, target));
        assertEquals(1, touch.getRegionCount());
        assertEquals(region, touch.getRegionAt(0));

        ClassLoader parent = getClass().getClassLoader();
        // The test expects the given loader back as the parent; the empty path string is passed as
        // it stands.
        DelegateLastClassLoader loader = LinkFollowing$$ExternalSyntheticApiModelOutline0.m("", parent);
        assertSame(parent, loader.getParent());

        FileSystemException failure = LinkFollowing$$ExternalSyntheticApiModelOutline0.m("ventas.csv");
        assertEquals("ventas.csv", failure.getFile());

        EditorInfo info = new EditorInfo();
        LinkFollowing$$ExternalSyntheticApiModelOutline0.m(info, new String[]{"image/png", "image/gif"});
        assertArrayEquals(new String[]{"image/png", "image/gif"}, info.contentMimeTypes);
    }
}
