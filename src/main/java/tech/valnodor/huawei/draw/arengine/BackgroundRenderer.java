/*
 * Draws the AR Engine's camera image over the whole screen from an external OES texture.
 * getTextureId creates that texture and the quad buffers on first call, and the session writes
 * frames into the texture. draw needs a non-null frame and renders the quad with depth writes off,
 * so the background hides no later 3D drawing.
 */
package tech.valnodor.huawei.draw.arengine;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.huawei.hiar.ARFrame;

import java.nio.FloatBuffer;

import tech.valnodor.huawei.draw.crosses.Shader;
import tech.valnodor.huawei.draw.crosses.ShadersHelper;

/**
 * Draws the AR Engine's camera image as the background. Its external texture is made on the GL
 * thread the first time the id is asked for; the session writes each camera frame into it.
 */
public class BackgroundRenderer {

    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Each corner's t is flipped against its y, so t = 1 lands at the bottom of the screen.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * -1 marks "not created yet".
     */
    private int textureId = -1;
    private FloatBuffer quad;
    private FloatBuffer texCoords;

    public int getTextureId() {
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            // Camera streams need the external OES target, which allows only CLAMP_TO_EDGE
            // wrapping and no mipmaps, hence these parameters.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // The quad buffers are built only here, so draw relies on getTextureId having run; the
            // call at its bind step comes before the pointers use them.
            quad = tech.valnodor.huawei.draw.gpu.ShadersHelper.buffer(QUAD);
            texCoords = tech.valnodor.huawei.draw.gpu.ShadersHelper.buffer(TEX_COORDS);
        }
        return textureId;
    }

    /**
     * Does nothing without a frame, which is always the case on the ARCore path.
     */
    public void draw(ARFrame frame) {
        if (frame == null) {
            return;
        }
        int program = ShadersHelper.loadShader(Shader.vssCamera, Shader.fssCamera);
        // Depth testing is switched off and depth writes are masked, so the background stores no
        // depth.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getTextureId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "vTexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Depth writes are switched back on for the next drawings.
        GLES20.glDepthMask(true);
    }
}
