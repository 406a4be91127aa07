// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.ImageProxy. One frame handed to an ImageAnalysis.Analyzer; the stand-in
// camera's frames carry no pixel data.
package androidx.camera.core;

/**
 * Empty here; CameraX's ImageProxy gives size, format, planes and close().
 */
public interface ImageProxy {
}
