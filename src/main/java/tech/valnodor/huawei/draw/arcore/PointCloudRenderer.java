/*
 * Keeps a copy of the AR Engine's latest feature points and draws them as 5-pixel cyan points in
 * world space. update copies the cloud's buffer, and draw projects it with projection * view and
 * no model matrix.
 */
package tech.valnodor.huawei.draw.arcore;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.huawei.hiar.ARPointCloud;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import tech.valnodor.huawei.draw.crosses.ShadersHelper;

/**
 * Draws the AR Engine's feature points (x, y, z, confidence per point) as small cyan dots. The
 * program is made on the first draw, on the GL thread.
 */
public class PointCloudRenderer {

    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelViewProjection;\n" +
            "attribute vec4 a_Position;\n" +
            "void main() {\n" +
            "  gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);\n" +
            "  gl_PointSize = 5.0;\n" +
            "}";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "void main() {\n" +
            "  gl_FragColor = vec4(0.12, 0.74, 0.82, 1.0);\n" +
            "}";

    /**
     * Four floats per point, rewound to the start.
     */
    private FloatBuffer points;
    private int numPoints;

    /**
     * Copies the points, since the cloud is released right after this call.
     */
    public void update(ARPointCloud cloud) {
        FloatBuffer source = cloud.getPoints();
        if (source == null) {
            numPoints = 0;
            return;
        }
        // Rewinding copies from the first float whatever the buffer's current position.
        source.rewind();
        // remaining() counts floats, and each float is 4 bytes.
        points = ByteBuffer.allocateDirect(source.remaining() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        points.put(source);
        points.position(0);
        // 4 floats per point, so 40 floats give 10 points.
        numPoints = points.limit() / 4;
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        // Zero before the first update and after a cloud without points.
        if (numPoints == 0) {
            return;
        }
        int program = ShadersHelper.loadShader(VERTEX_SHADER, FRAGMENT_SHADER);
        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, viewMatrix, 0);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, mvp, 0);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        // A 16-byte stride steps one point at a time; the shader uses xyz and sets w to 1, so
        // confidence does not affect position.
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, 16, points);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, numPoints);
        GLES20.glDisableVertexAttribArray(position);
    }
}
