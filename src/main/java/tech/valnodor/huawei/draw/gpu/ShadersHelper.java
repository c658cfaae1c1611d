package tech.valnodor.huawei.draw.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The crosses helper (program cache, camera texture, quad passes) plus what both main renderers
 * need beyond it: framebuffers with one or more colour textures, textures from bitmaps, quads
 * drawn with any attribute names (the GLES 3 shaders of gpu.Shader use vTexCoord_OES and
 * vTexCoord_2D), and the projectively warped sketch.
 */
public class ShadersHelper extends tech.valnodor.huawei.draw.crosses.ShadersHelper {

    /**
     * Strip order of a full quad, with texture coordinates whose origin is the bottom left.
     */
    public static final FloatBuffer FULL_QUAD = quad(1f, 1f);
    public static final FloatBuffer TEX_COORDS = buffer(new float[]{1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f});

    public static FloatBuffer quad(float x, float y) {
        return buffer(new float[]{x, -y, -x, -y, x, y, -x, y});
    }

    public static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * A framebuffer with `attachments` RGBA textures of w×h, drawn to all of them. Returns the
     * framebuffer name followed by the texture names.
     */
    public static int[] createFramebuffer(int w, int h, int attachments) {
        int[] result = new int[attachments + 1];
        int[] textures = new int[attachments];
        int[] drawBuffers = new int[attachments];
        GLES20.glGenFramebuffers(1, result, 0);
        GLES20.glGenTextures(attachments, textures, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, result[0]);
        for (int i = 0; i < attachments; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            setLinearClamp();
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + i, GLES20.GL_TEXTURE_2D, textures[i], 0);
            drawBuffers[i] = GLES20.GL_COLOR_ATTACHMENT0 + i;
            result[i + 1] = textures[i];
        }
        if (attachments > 1) {
            GLES30.glDrawBuffers(attachments, drawBuffers, 0);
        }
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return result;
    }

    /**
     * Deletes a framebuffer made by createFramebuffer and its textures; null is ignored.
     */
    public static void deleteFramebuffer(int[] framebuffer) {
        if (framebuffer != null) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(framebuffer.length - 1, framebuffer, 1);
        }
    }

    /**
     * Uploads bitmap into texture, or into a new texture when texture is 0; returns its name.
     */
    public static int loadTexture(int texture, Bitmap bitmap) {
        if (texture == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        setLinearClamp();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    private static void setLinearClamp() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Binds texture on unit `unit` and points the sampler uniform `name` at it.
     */
    public static void bindTexture(int program, String name, int unit, int target, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    /**
     * Draws a four-vertex strip with the program already in use. Every attribute named in
     * texCoordNames gets texCoords; names the program lacks are skipped.
     */
    public static void drawQuad(int program, String positionName, FloatBuffer positions, FloatBuffer texCoords,
                                String... texCoordNames) {
        int position = GLES20.glGetAttribLocation(program, positionName);
        if (position != -1) {
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, positions);
            GLES20.glEnableVertexAttribArray(position);
        }
        for (String name : texCoordNames) {
            int texCoord = GLES20.glGetAttribLocation(program, name);
            if (texCoord != -1) {
                GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
                GLES20.glEnableVertexAttribArray(texCoord);
            }
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Blends the sketch texture over the bound framebuffer inside the quad given by borders, with
     * alpha scaled by opacity. borders holds the corners (bottom right, bottom left, top right, top
     * left) as clip-space x,y pairs, then one projective weight per corner. program is a
     * vert_sketch / frag_sketch pair: vPosition, vec4 vTexCoord, sTexture and transparence.
     */
    public static void drawWarpedSketch(int program, int texture, float[] borders, float opacity) {
        float[] positions = new float[8];
        System.arraycopy(borders, 0, positions, 0, 8);
        float w0 = borders[8], w1 = borders[9], w2 = borders[10], w3 = borders[11];
        float[] texCoords = {
                w0, 0, 0, w0,
                0, 0, 0, w1,
                w2, w2, 0, w2,
                0, w3, 0, w3};
        GLES20.glUseProgram(program);
        bindTexture(program, "sTexture", 0, GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "transparence"), opacity);
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "vTexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, buffer(positions));
        GLES20.glVertexAttribPointer(texCoord, 4, GLES20.GL_FLOAT, false, 16, buffer(texCoords));
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
