/*
 * Draws each tracked, not merged ARCore plane as a triangle fan in its centre pose's frame, tiled
 * with a grid texture and alpha-blended over the scene. createOnGlThread loads the texture and
 * program first. drawPlanes derives the view matrix from the camera pose and passes each plane's
 * polygon to drawPolygon, which EnginePlaneRenderer reuses.
 */
package tech.valnodor.huawei.draw.arcore;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;

import tech.valnodor.huawei.draw.crosses.ShadersHelper;

/**
 * Draws the detected ARCore planes as their polygons covered with a repeating grid texture.
 */
public class PlaneRenderer {

    /**
     * Texture coordinates are the plane-space x and z times 4, so the grid repeats four times per
     * unit; this relies on the REPEAT wrap set by loadAssetTexture.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelViewProjection;\n" +
            "attribute vec3 a_Position;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  v_TexCoord = a_Position.xz * 4.0;\n" +
            "  gl_Position = u_ModelViewProjection * vec4(a_Position, 1.0);\n" +
            "}";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D u_Texture;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n" +
            "}";

    /**
     * 0 until createOnGlThread; drawPolygon returns while it is 0.
     */
    private int program;
    private int texture;

    public void createOnGlThread(Context context, String gridTextureAssetName) throws IOException {
        texture = ObjectRenderer.loadAssetTexture(context, gridTextureAssetName);
        program = ShadersHelper.loadShader(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * The view matrix is the inverse of cameraPose. Planes that are not tracked or were merged
     * into another are skipped.
     */
    public void drawPlanes(Collection<Plane> planes, Pose cameraPose, float[] projectionMatrix) {
        // Built once per call and shared by every plane.
        float[] viewMatrix = viewFromCamera(cameraPoseMatrix(cameraPose));
        float[] modelMatrix = new float[16];
        for (Plane plane : planes) {
            if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                continue;
            }
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            drawPolygon(plane.getPolygon(), modelMatrix, viewMatrix, projectionMatrix);
        }
    }

    private static float[] cameraPoseMatrix(Pose cameraPose) {
        float[] matrix = new float[16];
        cameraPose.toMatrix(matrix, 0);
        return matrix;
    }

    /**
     * Inverting camera-to-world gives world-to-camera; protected so the ARPose subclass can reuse
     * it.
     */
    protected static float[] viewFromCamera(float[] cameraMatrix) {
        float[] viewMatrix = new float[16];
        Matrix.invertM(viewMatrix, 0, cameraMatrix, 0);
        return viewMatrix;
    }

    /**
     * polygon holds x,z pairs in the plane's own space; it is drawn as a fan around the plane's
     * centre.
     */
    protected void drawPolygon(FloatBuffer polygon, float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix) {
        // Fewer than 6 floats means fewer than three corners, so there is no area to fill.
        if (program == 0 || polygon == null || polygon.limit() < 6) {
            return;
        }
        ArrayList<Float> vertices = new ArrayList<>();
        // The fan's hub is the plane-space origin, which is the centre pose.
        vertices.add(0f);
        vertices.add(0f);
        vertices.add(0f);
        // Runs n + 1 times and i % n wraps the last step back to the first corner to close the
        // fan; 4 corners read indices 0, 2, 4, 6, 0, giving 6 vertices with the hub.
        for (int i = 0; i <= polygon.limit() / 2; i++) {
            int index = (i % (polygon.limit() / 2)) * 2;
            vertices.add(polygon.get(index));
            // Planes lie in their local y = 0.
            vertices.add(0f);
            vertices.add(polygon.get(index + 1));
        }
        float[] modelView = new float[16];
        float[] mvp = new float[16];
        Matrix.multiplyMM(modelView, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, modelView, 0);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, mvp, 0);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        // A new direct buffer is built on every call.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, ObjectRenderer.toBuffer(vertices));
        GLES20.glEnableVertexAttribArray(position);
        // Blended by source alpha so transparent parts of the grid leave the scene visible.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.size() / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(position);
    }
}
