/*
 * Stand-in for CameraX, which no registry here serves: a plain camera device for the members that
 * ScannerActivity calls. See StandInCamera and the README.
 */
package androidx.camera.core;

/** What a camera is bound to: a preview or an analysis. */
public abstract class UseCase {
}
