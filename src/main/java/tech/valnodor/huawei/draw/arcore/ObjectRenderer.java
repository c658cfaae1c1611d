/*
 * Loads a Wavefront OBJ model from the assets into flat, non-indexed vertex buffers and pairs it
 * with one or three GL textures, then draws it with one lit, textured triangle batch per call. A
 * createOnGlThread overload must run first: it fills textures and calls createModel, which parses
 * the file and compiles the program. Every public draw overload turns an anchor or pose into a 4x4
 * pose matrix and a rotation matrix, then hands both to the private draw. The setters only store
 * fields that the next draw reads. Until the model, program and textures exist, draw returns
 * without drawing.
 */
package tech.valnodor.huawei.draw.arcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.huawei.hiar.ARAnchor;
import com.huawei.hiar.ARPose;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import tech.valnodor.huawei.draw.crosses.ShadersHelper;

/**
 * Draws one textured OBJ model from the assets at an AR anchor or pose. The model is modelled
 * facing +Z, like an upright picture in the XY plane. Its matrix is
 * pose * translate(shift) * rotation * scale, where scale stretches x by the proportion set with
 * setProportion. All methods except the setters run on the GL thread.
 */
public class ObjectRenderer {

    /**
     * Grid: drawn with alpha blending over the camera image.
     */
    public enum BlendMode {
        /**
         * The only mode; while blendMode is null, draw runs with blending off and the alpha
         * written by the shader has no effect.
         */
        Grid
    }

    /**
     * The normal is transformed with w = 0 so the view translation does not move it; view-space
     * position and normal feed the fragment shader's lighting.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelView;\n" +
            "uniform mat4 u_ModelViewProjection;\n" +
            "attribute vec4 a_Position;\n" +
            "attribute vec3 a_Normal;\n" +
            "attribute vec2 a_TexCoord;\n" +
            "varying vec3 v_ViewPosition;\n" +
            "varying vec3 v_ViewNormal;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  v_ViewPosition = (u_ModelView * a_Position).xyz;\n" +
            "  v_ViewNormal = normalize((u_ModelView * vec4(a_Normal, 0.0)).xyz);\n" +
            "  v_TexCoord = a_TexCoord;\n" +
            "  gl_Position = u_ModelViewProjection * a_Position;\n" +
            "}";

    /**
     * u_LightingParameters: xyz the view-space light direction, w the light intensity.
     * u_MaterialParameters: ambient, diffuse, specular and specular power.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D u_Texture;\n" +
            "uniform vec4 u_LightingParameters;\n" +
            "uniform vec4 u_MaterialParameters;\n" +
            "uniform float u_Opacity;\n" +
            "varying vec3 v_ViewPosition;\n" +
            "varying vec3 v_ViewNormal;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(u_Texture, vec2(v_TexCoord.x, 1.0 - v_TexCoord.y));\n" +
            "  vec3 normal = normalize(v_ViewNormal);\n" +
            "  vec3 light = normalize(u_LightingParameters.xyz);\n" +
            "  float diffuse = u_LightingParameters.w * u_MaterialParameters.y * 0.5 * (dot(normal, light) + 1.0);\n" +
            "  vec3 reflected = reflect(-light, normal);\n" +
            "  float specular = u_LightingParameters.w * u_MaterialParameters.z\n" +
            "      * pow(max(0.0, dot(-normalize(v_ViewPosition), reflected)), u_MaterialParameters.w);\n" +
            "  color.rgb = clamp(color.rgb * (u_MaterialParameters.x + diffuse) + specular, 0.0, 1.0);\n" +
            "  gl_FragColor = vec4(color.rgb, color.a * u_Opacity);\n" +
            "}";

    /**
     * World-space straight up; with w = 0 the multiplyMV in draw only rotates it into view space
     * and never translates it.
     */
    private static final float[] LIGHT_DIRECTION = {0.0f, 1.0f, 0.0f, 0.0f};

    /**
     * Stays 0 until createModel compiles the shaders, and draw treats 0 as not ready.
     */
    private int program;
    /**
     * One entry per triangle corner, with no index buffer: three floats per corner for positions
     * and normals and two for texture coordinates.
     */
    private FloatBuffer positions;
    private FloatBuffer normals;
    private FloatBuffer texCoords;
    /**
     * Number of corners, equal to the position floats divided by 3, and passed straight to
     * glDrawArrays.
     */
    private int vertexCount;
    /**
     * Empty until createOnGlThread, and draw skips while it is empty.
     */
    private int[] textures = new int[0];
    /**
     * Not range-checked when set; draw clamps it, so 5 with three textures picks index 2 and -1
     * picks index 0.
     */
    private int currentTexture = 0;

    private float ambient = 0.3f, diffuse = 1.0f, specular = 1.0f, specularPower = 6.0f;
    /**
     * Null means no blending.
     */
    private BlendMode blendMode = null;
    /**
     * Multiplies the texture alpha in the fragment shader.
     */
    private float opacity = 1.0f;
    /**
     * 1 leaves the model unstretched; draw multiplies only the x scale by it.
     */
    private float proportion = 1.0f;
    private final float[] shift = new float[3];

    /**
     * Scratch matrices overwritten by every draw, so they hold the last drawn instance's values.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];
    private final float[] viewLight = new float[4];

    /**
     * The model's x is stretched by the sketch's width / height.
     */
    public void setProportion(Bitmap sketch) {
        // A missing bitmap or a zero height keeps the previous proportion and avoids a division by
        // zero; an 800 x 600 sketch gives 1.333.
        if (sketch != null && sketch.getHeight() > 0) {
            proportion = (float) sketch.getWidth() / sketch.getHeight();
        }
    }

    /**
     * The model textured with an existing GL texture, e.g. the sketch texture.
     */
    public void createOnGlThread(Context context, String objAssetName, int textureName) throws IOException {
        // The id is used as given; this class neither generates nor deletes it.
        textures = new int[]{textureName};
        createModel(context, objAssetName);
    }

    /**
     * The model with three textures from the assets; setCurrentTexture picks one.
     */
    public void createOnGlThread(Context context, String objAssetName, String texture0, String texture1,
                                 String texture2) throws IOException {
        // The order fixes the indices setCurrentTexture uses. If any load throws, the array is not
        // assigned and createModel is not run, so the old textures and model stay in place.
        textures = new int[]{loadAssetTexture(context, texture0), loadAssetTexture(context, texture1),
                loadAssetTexture(context, texture2)};
        createModel(context, objAssetName);
    }

    public void createOnGlThread(Context context, String objAssetName, String textureName) throws IOException {
        textures = new int[]{loadAssetTexture(context, textureName)};
        createModel(context, objAssetName);
    }

    /**
     * Read by the next draw and passed unchanged to u_MaterialParameters; specularPower is the
     * exponent of the highlight.
     */
    public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    /**
     * Offset in the anchor's space, applied before the rotation.
     */
    public void setShift(float x, float y, float z) {
        shift[0] = x;
        shift[1] = y;
        shift[2] = z;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Any int is accepted; draw clamps it into the texture range.
     */
    public void setCurrentTexture(int index) {
        currentTexture = index;
    }

    /**
     * Reads the anchor's pose on each call so the model follows tracking updates; rotation(0, 0,
     * 0) is the identity.
     */
    public void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity, float scale, Anchor anchor) {
        float[] poseMatrix = new float[16];
        anchor.getPose().toMatrix(poseMatrix, 0);
        draw(viewMatrix, projectionMatrix, lightIntensity, scale, poseMatrix, rotation(0, 0, 0));
    }

    /**
     * Angles in radians: the model is turned by b about Z (in its own plane), then by a about X,
     * then by c about Y (the vertical of the anchor).
     */
    public void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity, float scale,
                     double a, double b, double c, Pose pose) {
        float[] poseMatrix = new float[16];
        pose.toMatrix(poseMatrix, 0);
        draw(viewMatrix, projectionMatrix, lightIntensity, scale, poseMatrix, rotation(a, b, c));
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity, float scale,
                     double a, double b, double c, ARPose pose) {
        float[] poseMatrix = new float[16];
        pose.toMatrix(poseMatrix, 0);
        draw(viewMatrix, projectionMatrix, lightIntensity, scale, poseMatrix, rotation(a, b, c));
    }

    /**
     * Turned by b about Z, then a about Y: the same as the three-angle form with (0, b, a).
     */
    public void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity, float scale,
                     double a, double b, Anchor anchor) {
        // a goes into the Y-axis slot and the X angle is zero.
        draw(viewMatrix, projectionMatrix, lightIntensity, scale, 0, b, a, anchor.getPose());
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity, float scale,
                     double a, double b, ARAnchor anchor) {
        // Same mapping as the Anchor form, routed through the ARPose overload.
        draw(viewMatrix, projectionMatrix, lightIntensity, scale, 0, b, a, anchor.getPose());
    }

    /**
     * Builds ry * rx * rz; on column vectors rz acts first, then rx, then ry. With only c = pi/2,
     * the +Z facing turns to +X.
     */
    private static float[] rotation(double a, double b, double c) {
        float[] rx = new float[16], ry = new float[16], rz = new float[16], tmp = new float[16], result = new float[16];
        Matrix.setRotateM(rx, 0, (float) Math.toDegrees(a), 1, 0, 0);
        Matrix.setRotateM(rz, 0, (float) Math.toDegrees(b), 0, 0, 1);
        Matrix.setRotateM(ry, 0, (float) Math.toDegrees(c), 0, 1, 0);
        // tmp = rx * rz, so swapping the operands would change the order in which the turns are
        // applied.
        Matrix.multiplyMM(tmp, 0, rx, 0, rz, 0);
        Matrix.multiplyMM(result, 0, ry, 0, tmp, 0);
        return result;
    }

    /**
     * Builds modelMatrix = pose * T(shift) * rotation * S(scale * proportion, scale, scale), then
     * modelView = view * model and mvp = projection * modelView.
     */
    private void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity, float scale,
                      float[] poseMatrix, float[] rotationMatrix) {
        // Covers calls made before createOnGlThread and OBJ files that contain no faces.
        if (program == 0 || vertexCount == 0 || textures.length == 0) {
            return;
        }
        float[] tmp = new float[16];
        float[] scaled = new float[16];
        // translateM multiplies on the right, so the shift is measured along the pose's own axes,
        // not the world's.
        Matrix.translateM(tmp, 0, poseMatrix, 0, shift[0], shift[1], shift[2]);
        Matrix.multiplyMM(scaled, 0, tmp, 0, rotationMatrix, 0);
        // Applied last in the product and therefore first to the vertices, in model space before
        // rotation; scale 0.2 with proportion 1.5 gives x 0.3 and y, z 0.2.
        Matrix.scaleM(modelMatrix, 0, scaled, 0, scale * proportion, scale, scale);
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        Matrix.multiplyMV(viewLight, 0, viewMatrix, 0, LIGHT_DIRECTION, 0);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Clamps currentTexture to 0 .. textures.length - 1.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[Math.min(Math.max(currentTexture, 0), textures.length - 1)]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        // The shader's diffuse term is half-Lambert: intensity * diffuse * 0.5 * (dot + 1). With
        // both at 1, a face turned away (dot -1) gets 0, a side-on face 0.5 and a face toward the
        // light 1, before ambient is added and the colour is clamped to 0..1.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_LightingParameters"),
                viewLight[0], viewLight[1], viewLight[2], lightIntensity);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_MaterialParameters"),
                ambient, diffuse, specular, specularPower);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_Opacity"), opacity);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelView"), 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false,
                modelViewProjectionMatrix, 0);

        // Looked up on each draw rather than cached.
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        int normal = GLES20.glGetAttribLocation(program, "a_Normal");
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
        // Client-side arrays with stride 0 (tightly packed); a_Position is a vec4 fed three
        // floats, so GL supplies w = 1.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 0, normals);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glEnableVertexAttribArray(texCoord);

        // Standard "over" compositing by source alpha, so opacity below 1 lets the camera image
        // show through.
        if (blendMode == BlendMode.Grid) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        // Blending is switched off again so later draws in the frame are not affected.
        if (blendMode == BlendMode.Grid) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Attribute arrays are disabled so other renderers on the same context do not read these
        // pointers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(normal);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Reads v, vt, vn and f lines; faces with more than three corners are split into a fan.
     */
    private void createModel(Context context, String objAssetName) throws IOException {
        // v, vt and vn hold the OBJ's indexed lists; pos, nor and tex receive the expanded
        // per-corner floats.
        ArrayList<float[]> v = new ArrayList<>(), vt = new ArrayList<>(), vn = new ArrayList<>();
        ArrayList<Float> pos = new ArrayList<>(), nor = new ArrayList<>(), tex = new ArrayList<>();
        try (InputStream in = context.getAssets().open(objAssetName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading spaces out of parts[0]; a blank line yields a
                // single empty token and matches no case.
                String[] parts = line.trim().split("\\s+");
                // Any other keyword, such as comments, groups or material lines, is ignored.
                switch (parts[0]) {
                    case "v":
                        v.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                        break;
                    case "vt":
                        vt.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2])});
                        break;
                    case "vn":
                        vn.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                        break;
                    case "f":
                        // Fan split around the first corner: "f 1 2 3 4" gives (1,2,3) at i = 2
                        // and (1,3,4) at i = 3, and stops at i = 4 because 5 is not less than 5. A
                        // face with fewer than three corners adds nothing.
                        for (int i = 2; i + 1 < parts.length; i++) {
                            for (String corner : new String[]{parts[1], parts[i], parts[i + 1]}) {
                                // A corner is "v", "v/vt", "v//vn" or "v/vt/vn", with 1-based
                                // indices, hence the minus one.
                                String[] idx = corner.split("/");
                                float[] p = v.get(Integer.parseInt(idx[0]) - 1);
                                // "v//vn" splits to an empty middle part, which gives texture
                                // coordinate (0, 0).
                                float[] t = idx.length > 1 && !idx[1].isEmpty() ? vt.get(Integer.parseInt(idx[1]) - 1) : new float[2];
                                // Without a normal the corner faces +Z, the model's stated facing.
                                float[] n = idx.length > 2 ? vn.get(Integer.parseInt(idx[2]) - 1) : new float[]{0, 0, 1};
                                for (float f : p) pos.add(f);
                                for (float f : t) tex.add(f);
                                for (float f : n) nor.add(f);
                            }
                        }
                        break;
                }
            }
        }
        positions = toBuffer(pos);
        normals = toBuffer(nor);
        texCoords = toBuffer(tex);
        // For example, one quad gives 6 corners, 18 position floats and 6 vertices.
        vertexCount = pos.size() / 3;
        // Runs only after parsing succeeds; an exception from the file leaves program unchanged.
        program = ShadersHelper.loadShader(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Direct, native-order memory is what GLES20 client-array pointers read; at 4 bytes per float,
     * position is reset to 0 so GL reads from the first value. PlaneRenderer uses this too.
     */
    static FloatBuffer toBuffer(ArrayList<Float> values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float value : values) buffer.put(value);
        buffer.position(0);
        return buffer;
    }

    /**
     * A repeating, mipmapped texture from an image in the assets.
     */
    static int loadAssetTexture(Context context, String assetName) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getAssets().open(assetName)) {
            // decodeStream returns null for data it cannot decode, which the next check turns into
            // an IOException.
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + assetName);
        }
        int[] texture = new int[1];
        // Leaves the new texture bound on the active unit.
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        // The mipmap min filter needs the levels that glGenerateMipmap creates below; without them
        // GL treats the texture as incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // GL keeps its own copy after texImage2D, so the bitmap's pixels can be freed.
        bitmap.recycle();
        return texture[0];
    }
}
