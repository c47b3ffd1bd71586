/*
 * Static helpers that each pass their arguments unchanged to one Android or Java constructor, or
 * to one field setter, so callers reach these platform types through a single object; two helpers
 * have empty bodies.
 */
package kotlin.io.path

import android.app.NotificationChannel
import android.graphics.Region
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import dalvik.system.DelegateLastClassLoader
import java.nio.file.FileSystemException

/**
 * Thin wrappers around platform constructors and fields.
 */
public object `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * The map goes straight to the TouchDelegateInfo constructor, with no null or empty check
     * here.
     */
    @JvmStatic
    public fun m(targetMap: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
        return AccessibilityNodeInfo.TouchDelegateInfo(targetMap)
    }

    @JvmStatic
    public fun m(dexPath: String?, parent: ClassLoader?): DelegateLastClassLoader {
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    public fun m(file: String?): FileSystemException {
        return FileSystemException(file)
    }

    @JvmStatic
    public fun m() {}

    /**
     * Changes the given EditorInfo in place and returns nothing.
     */
    @JvmStatic
    public fun m(info: EditorInfo, contentMimeTypes: Array<String>?) {
        info.contentMimeTypes = contentMimeTypes
    }

    @JvmStatic
    public fun `m$1`() {}
}
