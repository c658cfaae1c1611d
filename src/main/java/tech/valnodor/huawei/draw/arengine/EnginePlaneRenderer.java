/*
 * Does for AR Engine planes what PlaneRenderer does for ARCore planes: it skips planes that are
 * not tracked or are merged, turns the ARPose into a view matrix with viewFromCamera and draws
 * each polygon with drawPolygon. PlaneRenderer's createOnGlThread must run first.
 */
package tech.valnodor.huawei.draw.arengine;

import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARTrackable;

import java.util.Collection;

import tech.valnodor.huawei.draw.arcore.PlaneRenderer;

/**
 * Draws the AR Engine's detected planes the same way PlaneRenderer draws ARCore's.
 */
public class EnginePlaneRenderer extends PlaneRenderer {

    public void drawPlanes(Collection<ARPlane> planes, ARPose cameraPose, float[] projectionMatrix) {
        float[] cameraMatrix = new float[16];
        cameraPose.toMatrix(cameraMatrix, 0);
        float[] viewMatrix = viewFromCamera(cameraMatrix);
        float[] modelMatrix = new float[16];
        for (ARPlane plane : planes) {
            if (plane.getTrackingState() != ARTrackable.TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                continue;
            }
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            // drawPolygon reads the polygon as x,z pairs in the plane's own space.
            drawPolygon(plane.getPlanePolygon(), modelMatrix, viewMatrix, projectionMatrix);
        }
    }
}
