/*
 * Runs a small OpenGL ES 2.0 pipeline of textured quads: camera frames from an external OES
 * texture into a framebuffer, single- and two-texture filter passes between framebuffers, a
 * projective warp, and the final copy to the default framebuffer. Every draw path builds GLSL
 * source strings and gets a linked program from loadShader. That method caches programs in a
 * static map keyed by the joined vertex and fragment source. Each draw then binds textures,
 * attributes and uniforms and draws a four-vertex triangle strip. The quad geometry lives in
 * FloatBuffers filled by initStandart and initStandartHD, so these must run before any draw that
 * reads them. The make* methods only compute vertex arrays from pixel coordinates, while every GL
 * method needs a current GL context on the calling thread.
 */
package tech.valnodor.huawei.draw.crosses;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import tech.valnodor.huawei.view.L;

/**
 * Instances hold the quad buffers and the cached warp locations; the program cache and the
 * compile-status array are static and shared by every instance.
 */
public class ShadersHelper {

    /**
     * Scratch array that receives GL_COMPILE_STATUS in loadShader; each compile check overwrites
     * it, first for the vertex shader and then for the fragment shader.
     */
    private static int[] compiled = new int[1];
    /**
     * Program cache: the key is the vertex source followed directly by the fragment source, and
     * the value is the linked program handle. Because it is static, deleteCamera empties it for
     * all instances at once.
     */
    static HashMap<String,Integer> programs = new HashMap<String,Integer>();

    /**
     * Holds the single texture name created by initCamera.
     */
    int[] cameraTex;
    /**
     * Linked copy program set by initScreen; drawToScreen builds the identical source pair and so
     * gets this same handle back from the cache.
     */
    private int screenProgram;
    /**
     * Quad corner positions for each quarter-turn rotation, filled by initStandart; each holds
     * four x,y pairs in triangle-strip order matching standartTexCoord.
     */
    private FloatBuffer standartVertex180;
    private FloatBuffer standartVertex270;
    private FloatBuffer standartVertex90;
    private FloatBuffer standartVertex0;
    /**
     * Same layout as the non-HD set but filled by initStandartHD, which may be called with
     * different scale factors.
     */
    private FloatBuffer standartVertex180HD;
    private FloatBuffer standartVertex270HD;
    private FloatBuffer standartVertex90HD;
    private FloatBuffer standartVertex0HD;

    /**
     * Maps an exact rotation in degrees to its quad buffer. Any other value, e.g. 45 or -90,
     * yields null, and so does every case before initStandart has run.
     */
    private FloatBuffer getStandartVertex(int side) {
        switch (side) {
            case 0:
                return standartVertex0;
            case 90:
                return standartVertex90;
            case 180:
                return standartVertex180;
            case 270:
                return standartVertex270;
            default:
                return null;
        }
    }

    /**
     * Same lookup for the HD buffers; drawToScreen(int, float) and drawCameraTo depend on it
     * returning null for unsupported angles.
     */
    private FloatBuffer getStandartVertexHD(int side) {
        switch (side) {
            case 0:
                return standartVertex0HD;
            case 90:
                return standartVertex90HD;
            case 180:
                return standartVertex180HD;
            case 270:
                return standartVertex270HD;
            default:
                return null;
        }
    }

    /**
     * Full-screen quad at clip-space ±1 and the position source for every filter pass; those
     * passes skip drawing while it is null, i.e. before initStandart.
     */
    public FloatBuffer standartVertex2;
    public FloatBuffer standartVertexMat;
    /**
     * Texture coordinates for the four strip vertices, shared by all draw paths: vertex (1,-1)
     * samples (1,1) and vertex (-1,1) samples (0,0).
     */
    public FloatBuffer standartTexCoord;
    /**
     * Holds the same values as standartTexCoord and feeds the second coordinate attribute in
     * two-input passes, so both textures are sampled at the same place.
     */
    private FloatBuffer standartTexCoord2;

    private FloatBuffer cameraVertex;
    private FloatBuffer cameraMvp;
    private int cameraProgram;
    private boolean cameraRetrying = false;

    /**
     * Drains the GL error queue: glGetError returns one queued flag per call, so the loop logs
     * every pending error under the label until GL_NO_ERROR comes back.
     */
    public static void checkGLError(String TAG, String label) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            L.e(TAG, label + ": glError " + error);
        }
    }

    /**
     * Converts a raw text file, saved as a resource, into an OpenGL ES shader.
     *
     * @param type     The type of shader we will be creating.
     * @param resId The resource ID of the raw text file about to be turned into a shader.
     * @return The shader object handler.
     */
    public static int loadGLShader(String TAG, Context context, int type, int resId) {
        // readRawTextFile keeps the line breaks, which GLSL needs to end directives such as
        // #extension.
        String code = readRawTextFile(context, resId);
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            L.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        // A failed compile and a failed glCreateShader both leave 0 here, and both become an
        // exception, so a returned handle is always nonzero.
        if (shader == 0) {
            throw new RuntimeException("Error creating shader.");
        }

        return shader;
    }

    /**
     * Returns a linked program for the source pair, compiling and linking only on a cache miss. A
     * stored handle is reused unless glIsProgram says it is no longer a program, as happens after
     * deleteCamera deleted it; the pair is then rebuilt and the map entry replaced.
     */
    public static int loadShader(String vssSource, String fssSource) {
        int vshader;
        int fshader;
        int program;

        // Load the vertex shader
        if (!programs.containsKey(vssSource + fssSource) || !GLES20.glIsProgram(programs.get(vssSource + fssSource))) { //отсутствует в списке или не программа
            vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
            checkGLError("loadShader", "glCreateShader");
            GLES20.glShaderSource(vshader, vssSource);
            checkGLError("loadShader", "glShaderSource");
            GLES20.glCompileShader(vshader);
            checkGLError("loadShader", "glCompileShader");
            // A failed compile is only logged: the handle becomes 0 and the method still goes on
            // to create and link the program.
            GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                L.e("Shader", "Could not compile vshader");
                L.v("Shader", "Could not compile vshader:" + GLES20.glGetShaderInfoLog(vshader));
                GLES20.glDeleteShader(vshader);
                vshader = 0;
            }
            checkGLError("loadShader", "2");
            // Load the fragment shader
            fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(fshader, fssSource);
            GLES20.glCompileShader(fshader);
            GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                L.e("Shader", "Could not compile fshader");
                L.v("Shader", "Could not compile fshader:" + GLES20.glGetShaderInfoLog(fshader));
                GLES20.glDeleteShader(fshader);
                fshader = 0;
            }
            checkGLError("loadShader", "3");
            // Create the program object
            program = GLES20.glCreateProgram();
            // These log lines read glGetError directly, which also clears the flag they print.
            L.d("glerror", "glCreateProgram " + GLES20.glGetError());
            GLES20.glAttachShader(program, vshader);
            L.d("glerror", "glAttachShaderv " + GLES20.glGetError());
            GLES20.glAttachShader(program, fshader);
            L.d("glerror", "glAttachShaderf " + GLES20.glGetError());
            // Link the program
            GLES20.glLinkProgram(program);
            L.d("glerror", "glLinkProgram " + GLES20.glGetError());
            GLES20.glDeleteShader(vshader);
            GLES20.glDeleteShader(fshader);
            // Stored under the joined key, so the next call with identical sources takes the else
            // branch without touching the compiler.
            programs.put(vssSource + fssSource, program);
            checkGLError("loadShader", "4");
        } else {
            program = programs.get(vssSource + fssSource);  //уже есть обрабатывающая программа
        }
        return (program);
    }

    /**
     * Reads both shader sources from raw resources, then goes through the same cache as the string
     * overload.
     */
    public static int loadShader(Context context, int vssRes, int fssRes) {
        String vssSource = readRawTextFile(context, vssRes);
        String fssSource = readRawTextFile(context, fssRes);
        return loadShader(vssSource, fssSource);
    }

    /**
     * Reads a raw resource line by line and appends "\n" after each line, so the text always ends
     * with a newline; returns null if reading throws IOException.
     */
    private static String readRawTextFile(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);

        try {
            BufferedReader bin = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bin.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            bin.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Locations for useProgrWarp, -1 until first looked up. They are kept for the life of the
     * instance and are not queried again when the program handle changes.
     */
    int ph2 = -1;
    int tch2 = -1;
    int th2 = -1;

    /**
     * Draws one two-texture pass into framebuffer outputTex: inputTex on unit 2 as sTexture,
     * backgroundTex on unit 3 as sTexture2, and textColorThreshold as the float uniform threshStd.
     * fssSource must declare those names and read the varyings textureCoordinate and
     * textureCoordinate2 written by the vertex shader below.
     */
    public void combineInOne(int inputTex, int backgroundTex, int outputTex, String fssSource, double textColorThreshold) {
        String vssSource = "attribute vec4 vPosition;\n" +
                "attribute vec4 vTexCoord;\n" +
                "attribute vec4 vTexCoord2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vPosition;\n" +
                "    textureCoordinate = vTexCoord.xy;\n" +
                "    textureCoordinate2 = vTexCoord2.xy;\n" +
                "}";
        int mProgram = loadShader(vssSource, fssSource);

        // outputTex is given to glBindFramebuffer, so it must be a framebuffer name, not a texture
        // name.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputTex);
        // glClear uses whatever clear color was already set; the transparent black set on the next
        // line applies from the next clear onward.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        L.d("glerror", "glBindFramebuffer2 " + GLES20.glGetError());
        GLES20.glUseProgram(mProgram);
        L.d("glerror", "glUseProgram3 " + GLES20.glGetError() + " input:" + inputTex + " output:" + outputTex + " program:" + mProgram);
        int hPosition = GLES20.glGetAttribLocation(mProgram, "vPosition");
        if (hPosition == -1)
            L.e("Shader param not found", "vPosition");
        int hTexCoord = GLES20.glGetAttribLocation(mProgram, "vTexCoord");
        if (hTexCoord == -1)
            L.e("Shader param not found", "vTexCoord");
        int hTexCoord2 = GLES20.glGetAttribLocation(mProgram, "vTexCoord2");
        if (hTexCoord2 == -1)
            L.e("Shader param not found", "vTexCoord2");
        int texM = GLES20.glGetUniformLocation(mProgram, "sTexture");
        if (texM == -1)
            L.e("Shader param not found", "sTexture");
        int texM2 = GLES20.glGetUniformLocation(mProgram, "sTexture2");
        if (texM2 == -1)
            L.e("Shader param not found", "sTexture2");
        int threshStd = GLES20.glGetUniformLocation(mProgram, "threshStd");
        if (threshStd == -1)
            L.e("Shader param not found", "threshStd");

        // Sampler uniforms take unit indices, not texture names: 2 and 3 match the GL_TEXTURE2 and
        // GL_TEXTURE3 bindings below.
        GLES20.glUniform1i(texM, 2);
        GLES20.glUniform1i(texM2, 3);
        GLES20.glUniform1f(threshStd, (float) textColorThreshold);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTex);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTex);
        // Nothing is drawn until initStandart has filled both buffers, but the uniforms and
        // texture bindings set above stay in place.
        if (standartVertex2 != null) { //разобраться как заполнить вершины, они обычно локальные
            // Stride 8 bytes is two floats per vertex, tightly packed.
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, standartVertex2);
            if (standartTexCoord != null) { //разобраться как заполнить текстурные координаты, они обычно локальные
                GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);
                if (hTexCoord2 != -1) {
                    GLES20.glVertexAttribPointer(hTexCoord2, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord2);
                }
                if (hPosition != -1) {
                    GLES20.glEnableVertexAttribArray(hPosition);
                }
                if (hTexCoord != -1) {
                    GLES20.glEnableVertexAttribArray(hTexCoord);
                }
                if (hTexCoord2 != -1) {
                    GLES20.glEnableVertexAttribArray(hTexCoord2);
                    L.d("glerror", "glEnableVertexAttribArray2 " + GLES20.glGetError());
                }
                // Four vertices in strip order give two triangles covering the whole quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                L.d("glerror", "glDrawArrays4 " + GLES20.glGetError());
            }
        }
    }

    /**
     * Deletes every cached program, not only the camera one, and empties the cache, so each draw
     * method compiles and links again on its next call.
     */
    public void deleteCamera() {
        for (Integer program : programs.values()) {
            GLES20.glDeleteProgram(program);
        }
        programs.clear();
    }

    /**
     * Copies the camera's external texture through the full-screen quad. The framebuffer is bound
     * only when requiredOrientation is a multiple of 180, e.g. 0 or 180; for 90 or 270 the draw
     * lands in whichever framebuffer is already bound.
     */
    public void drawCameraStandart(int texFbo, float requiredOrientation, boolean HD, int camTex) {
        // Float remainder: 270 % 180 gives 90 and 180 % 180 gives 0.
        float side = requiredOrientation % 180;
        if (side == 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texFbo);
        }
        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";

        // A GL_TEXTURE_EXTERNAL_OES texture such as the one from initCamera can only be sampled
        // through samplerExternalOES, which needs the GL_OES_EGL_image_external extension line.
        String fssSource =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision highp float;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
                        "}";
        int program = loadShader(vssSource, fssSource);
        GLES20.glUseProgram(program);
        int hPosition = GLES20.glGetAttribLocation(program, "vPosition");
        if (hPosition == -1)
            L.e("Shader param not found", "vPosition");
        int hTexCoord = GLES20.glGetAttribLocation(program, "vTexCoord");
        if (hTexCoord == -1)
            L.e("Shader param not found", "vTexCoord");
        int texM = GLES20.glGetUniformLocation(program, "sTexture");
        if (texM == -1)
            L.e("Shader param not found", "sTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        // Bound on unit 2 under the external target, matching the sampler value 2 set on the next
        // line.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex);
        GLES20.glUniform1i(texM, 2);
        // Both branches bind the same full-screen quad, so orientation does not change the
        // geometry here.
        if (side == 0) {
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, standartVertex2);
        } else {
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, standartVertex2);
        }
        GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);
        GLES20.glEnableVertexAttribArray(hPosition);
        GLES20.glEnableVertexAttribArray(hTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        L.d("glerror", "glDrawArrays3" + GLES20.glGetError());
    }

    /**
     * Draws the camera texture into framebuffer texFbo with the quad rotated for
     * requiredOrientation, taken from the HD set when HD is true. The angle is truncated to int
     * and must then be exactly 0, 90, 180 or 270. For example, 90.7 becomes 90, while 45 yields a
     * null buffer and the method returns without binding or drawing.
     */
    public void drawCameraTo(int texFbo, float requiredOrientation, boolean HD, int camTex) {
        int side = (int) (requiredOrientation);
        FloatBuffer vertex;
        if (HD) {
            vertex = getStandartVertexHD(side);
        } else {
            vertex = getStandartVertex(side);
        }
        if (vertex != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texFbo);
            String vssSource = "attribute vec2 vPosition;\n" +
                    "attribute vec2 vTexCoord;\n" +
                    "varying vec2 texCoord;\n" +
                    "void main() {\n" +
                    "  texCoord = vTexCoord;\n" +
                    "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                    "}";

            String fssSource =
                    "#extension GL_OES_EGL_image_external : require\n" +
                            "precision highp float;\n" +
                            "uniform samplerExternalOES sTexture;\n" +
                            "varying vec2 texCoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
                            "}";
            int program = loadShader(vssSource, fssSource);
            GLES20.glUseProgram(program);
            int hPosition = GLES20.glGetAttribLocation(program, "vPosition");
            // If the position attribute is missing, every cached program is deleted and the whole
            // method runs again, so loadShader builds a fresh program. The retry happens at most
            // once per call.
            if (hPosition == -1) {
                L.e("Shader param not found", "vPosition");
                if (!cameraRetrying) {
                    cameraRetrying = true;
                    deleteCamera();
                    drawCameraTo(texFbo,requiredOrientation, HD, camTex);
                    cameraRetrying = false;
                }
                return;
            }
            int hTexCoord = GLES20.glGetAttribLocation(program, "vTexCoord");
            if (hTexCoord == -1)
                L.e("Shader param not found", "vTexCoord");
            int texM = GLES20.glGetUniformLocation(program, "sTexture");
            if (texM == -1)
                L.e("Shader param not found", "sTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex);
            GLES20.glUniform1i(texM, 2);
            // Rotation comes only from the chosen position buffer; the texture coordinates stay
            // standartTexCoord, so the same texel corners land on rotated screen corners.
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, vertex);
            GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);
            GLES20.glEnableVertexAttribArray(hPosition);
            GLES20.glEnableVertexAttribArray(hTexCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            L.d("glerror", "glDrawArrays3" + GLES20.glGetError());
        }
    }

    /**
     * Copies texId to the default framebuffer with the unrotated quad; does nothing before
     * initStandart.
     */
    public void drawToScreen(int texId) {
        if (standartVertex2 != null) {
            drawToScreen(texId, standartVertex2);
        }
    }

    /**
     * Creates the texture that a camera stream writes into. External textures allow only
     * clamp-to-edge wrapping and nearest or linear filtering, and these settings stay within that.
     * Returns the new name, which is also kept in cameraTex.
     */
    public int initCamera() {
        cameraTex = new int[1];
        GLES20.glGenTextures(1, cameraTex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        return cameraTex[0];
    }

    /**
     * Compiles and caches the plain copy program ahead of time and keeps its handle.
     */
    public void initScreen() {

        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";

        String fssSource =
                "precision highp float;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
                        "}";
        screenProgram = loadShader(vssSource, fssSource);
    }

    /**
     * Builds the non-HD quad buffers: b scales x and a scales y in the 0 and 180 quads, and the 90
     * and 270 quads swap them. With a = b = 1, corners0 equals corners2. It also fills
     * standartVertex2 and both texture coordinate buffers, which every filter pass needs.
     */
    public void initStandart(float a, float b) {
        //обрабатываемая поверхность

        float[] corners0 = new float[8];
        corners0[0] = b * 1.0f;
        corners0[1] = a * -1.0f;
        corners0[2] = b * -1.0f;
        corners0[3] = a * -1.0f;
        corners0[4] = b * 1.0f;
        corners0[5] = a * 1.0f;
        corners0[6] = b * -1.0f;
        corners0[7] = a * 1.0f;

        // Direct buffer in native byte order, 4 bytes per float, because glVertexAttribPointer
        // reads client memory outside the Java heap; position(0) afterwards makes GL read from the
        // first float.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(corners0.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex0 = byteBuf.asFloatBuffer();
        standartVertex0.put(corners0);
        standartVertex0.position(0);

        // Each corners0 vertex turned clockwise by a quarter: (x, y) becomes (y, -x), so (b, -a)
        // becomes (-a, -b).
        float[] corners90 = new float[8];
        corners90[0] = a * -1.0f;
        corners90[1] = b * -1.0f;
        corners90[2] = a * -1.0f;
        corners90[3] = b * 1.0f;
        corners90[4] = a * 1.0f;
        corners90[5] = b * -1.0f;
        corners90[6] = a * 1.0f;
        corners90[7] = b * 1.0f;


        byteBuf = ByteBuffer.allocateDirect(corners90.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex90 = byteBuf.asFloatBuffer();
        standartVertex90.put(corners90);
        standartVertex90.position(0);

        // Half turn: (x, y) becomes (-x, -y), so (b, -a) becomes (-b, a).
        float[] corners180 = new float[8];
        corners180[0] = b * -1.0f;
        corners180[1] = a * 1.0f;
        corners180[2] = b * 1.0f;
        corners180[3] = a * 1.0f;
        corners180[4] = b * -1.0f;
        corners180[5] = a * -1.0f;
        corners180[6] = b * 1.0f;
        corners180[7] = a * -1.0f;

        byteBuf = ByteBuffer.allocateDirect(corners180.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex180 = byteBuf.asFloatBuffer();
        standartVertex180.put(corners180);
        standartVertex180.position(0);

        // Three quarters clockwise: (x, y) becomes (-y, x), so (b, -a) becomes (a, b).
        float[] corners270 = new float[8];
        corners270[0] = a * 1.0f;
        corners270[1] = b * 1.0f;
        corners270[2] = a * 1.0f;
        corners270[3] = b * -1.0f;
        corners270[4] = a * -1.0f;
        corners270[5] = b * 1.0f;
        corners270[6] = a * -1.0f;
        corners270[7] = b * -1.0f;

        byteBuf = ByteBuffer.allocateDirect(corners270.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex270 = byteBuf.asFloatBuffer();
        standartVertex270.put(corners270);
        standartVertex270.position(0);

        // Fixed full-screen quad, independent of a and b.
        float[] corners2 = new float[8];
        corners2[0] = 1.0f;
        corners2[1] = -1.0f;
        corners2[2] = -1.0f;
        corners2[3] = -1.0f;
        corners2[4] = 1.0f;
        corners2[5] = 1.0f;
        corners2[6] = -1.0f;
        corners2[7] = 1.0f;

        byteBuf = ByteBuffer.allocateDirect(corners2.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex2 = byteBuf.asFloatBuffer();
        standartVertex2.put(corners2);
        standartVertex2.position(0);

        // Pairs with the strip vertices in order: (1,-1) to (1,1), (-1,-1) to (0,1), (1,1) to
        // (1,0) and (-1,1) to (0,0), so texture t runs opposite to clip-space y.
        float texCorners[] = new float[8];
        texCorners[0] = 1.0f;
        texCorners[1] = 1.0f;
        texCorners[2] = 0.0f;
        texCorners[3] = 1.0f;
        texCorners[4] = 1.0f;
        texCorners[5] = 0.0f;
        texCorners[6] = 0.0f;
        texCorners[7] = 0.0f;


        byteBuf = ByteBuffer.allocateDirect(texCorners.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartTexCoord = byteBuf.asFloatBuffer();
        standartTexCoord.put(texCorners);
        standartTexCoord.position(0);

        // A separate buffer with the same values, so the second coordinate attribute has its own
        // buffer to point at.
        byteBuf = ByteBuffer.allocateDirect(texCorners.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartTexCoord2 = byteBuf.asFloatBuffer();
        standartTexCoord2.put(texCorners);
        standartTexCoord2.position(0);
    }

    /**
     * Builds the same four rotated quads as initStandart but stores them in the HD fields, leaving
     * the full-screen quad and texture coordinates untouched.
     */
    public void initStandartHD(float a, float b) {
        //обрабатываемая поверхность

        float[] corners0 = new float[8];
        corners0[0] = b * 1.0f;
        corners0[1] = a * -1.0f;
        corners0[2] = b * -1.0f;
        corners0[3] = a * -1.0f;
        corners0[4] = b * 1.0f;
        corners0[5] = a * 1.0f;
        corners0[6] = b * -1.0f;
        corners0[7] = a * 1.0f;

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(corners0.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex0HD = byteBuf.asFloatBuffer();
        standartVertex0HD.put(corners0);
        standartVertex0HD.position(0);

        float[] corners90 = new float[8];
        corners90[0] = a * -1.0f;
        corners90[1] = b * -1.0f;
        corners90[2] = a * -1.0f;
        corners90[3] = b * 1.0f;
        corners90[4] = a * 1.0f;
        corners90[5] = b * -1.0f;
        corners90[6] = a * 1.0f;
        corners90[7] = b * 1.0f;


        byteBuf = ByteBuffer.allocateDirect(corners90.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex90HD = byteBuf.asFloatBuffer();
        standartVertex90HD.put(corners90);
        standartVertex90HD.position(0);

        float[] corners180 = new float[8];
        corners180[0] = b * -1.0f;
        corners180[1] = a * 1.0f;
        corners180[2] = b * 1.0f;
        corners180[3] = a * 1.0f;
        corners180[4] = b * -1.0f;
        corners180[5] = a * -1.0f;
        corners180[6] = b * 1.0f;
        corners180[7] = a * -1.0f;

        byteBuf = ByteBuffer.allocateDirect(corners180.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex180HD = byteBuf.asFloatBuffer();
        standartVertex180HD.put(corners180);
        standartVertex180HD.position(0);

        float[] corners270 = new float[8];
        corners270[0] = a * 1.0f;
        corners270[1] = b * 1.0f;
        corners270[2] = a * 1.0f;
        corners270[3] = b * -1.0f;
        corners270[4] = a * -1.0f;
        corners270[5] = b * 1.0f;
        corners270[6] = a * -1.0f;
        corners270[7] = b * -1.0f;

        byteBuf = ByteBuffer.allocateDirect(corners270.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        standartVertex270HD = byteBuf.asFloatBuffer();
        standartVertex270HD.put(corners270);
        standartVertex270HD.position(0);
    }

    /**
     * Turns each pixel point, an x,y pair in coords, into num points on a circle of the given
     * pixel radius, in clip space scaled by width and height. x maps as x*2/displayWidth-1 and y
     * is flipped, so with displayWidth 720, x = 360 maps to 0. Each point fills 2*num floats at
     * offset i*num, where i is the even index of its x. coords must have even length, since an odd
     * trailing x makes get(i + 1) throw.
     */
    public float[] makeCircles(ArrayList<Float> coords, int displayWidth, int displayHeight, int radius, int num, float width, float height) {
        float xx, yy;
        float[] results = new float[coords.size() * num];
        float angle = (float) (Math.PI * 2f / num);
        for (int i = 0; i < coords.size(); i += 2) {
            xx = coords.get(i).floatValue();
            yy = coords.get(i + 1).floatValue();
            for (int j = 0; j < num; j++) {
                // The first vertex uses angle -2*angle; with num 8 that is -90 degrees, i.e. pixel
                // y minus radius, which after the flip is directly above the centre.
                results[i * num + j * 2] = ((float) (xx + radius * Math.cos((j - 2) * angle)) * 2.0f / displayWidth - 1) * width;
                results[i * num + j * 2 + 1] = (float) -((yy + radius * Math.sin((j - 2) * angle)) * 2.0f / displayHeight - 1) * height;
            }
        }
        return results;
    }

    /**
     * Gives each pixel point four endpoints at half-length radius, 8 floats at offset i*4, using
     * the same pixel-to-clip mapping as makeCircles.
     */
    public float[] makeCrosses(ArrayList<Float> coords, int displayWidth, int displayHeight, int radius, float width, float height) {
        float xx, yy;
        float[] results = new float[coords.size() * 4];
        float angle;
        for (int i = 0; i < coords.size(); i += 2) {
            xx = coords.get(i).floatValue();
            yy = coords.get(i + 1).floatValue();
            // The order 0, 2, 1, 3 gives angles 0, pi, pi/2 and 3pi/2, so vertices 0-1 form the
            // horizontal arm and vertices 2-3 the vertical arm.
            int[] ior = new int[]{0, 2, 1, 3};
            for (int j = 0; j < 4; j++) {
                angle = (float) (Math.PI * 0.5f) * ior[j];
                results[i * 4 + j * 2] = ((float) (xx + radius * Math.cos(angle)) * 2.0f / displayWidth - 1) * width;
                results[i * 4 + j * 2 + 1] = -(float) ((yy + radius * Math.sin(angle)) * 2.0f / displayHeight - 1) * height;
            }
        }
        return results;
    }

    /**
     * Each point gets 2*num+3 vertices: the centre, an outer ring of num vertices, the first ring
     * vertex repeated, the centre again, then an inner ring. They take 2*(2*num+3) floats starting
     * at i*(2*num+3); with num 4 that is 11 vertices and 22 floats.
     */
    public float[] makeDoubledCircles(ArrayList<Float> coords, int displayWidth, int displayHeight, int radius, int num, float width, float height) {
        float xx, yy;
        float[] results = new float[coords.size() * (num * 2 + 3)];
        float angle = (float) (Math.PI * 2f / num);
        for (int i = 0; i < coords.size(); i += 2) {
            xx = coords.get(i).floatValue();
            yy = coords.get(i + 1).floatValue();
            int offset = i * (num * 2 + 3);
            results[offset] = (xx * 2.0f / displayWidth - 1) * width;
            results[offset + 1] = -(yy * 2.0f / displayHeight - 1) * height;
            for (int j = 1; j < 1 + num; j++) {
                // Ring vertex j uses angle (j-2)*angle, so the ring starts at -angle for j = 1.
                results[offset + j * 2] = ((float) (xx + radius * Math.cos((j - 2) * angle)) * 2.0f / displayWidth - 1) * width;
                results[offset + j * 2 + 1] = (float) -((yy + radius * Math.sin((j - 2) * angle)) * 2.0f / displayHeight - 1) * height;
            }
            // Repeating ring vertex 1 closes the outer ring, and the centre copy after it returns
            // to the middle before the inner ring starts.
            results[offset + (1 + num) * 2] = results[offset + 1 * 2];
            results[offset + (1 + num) * 2 + 1] = results[offset + 1 * 2 + 1];
            results[offset + (2 + num) * 2] = results[offset];
            results[offset + (2 + num) * 2 + 1] = results[offset + 1];
            // inner circle with a third of the radius
            for (int j = num + 3; j < num * 2 + 3; j++) {
                // Angles continue from (num+1)*angle, which equals one step past zero modulo a
                // full turn.
                results[offset + j * 2] = ((float) (xx + radius * Math.cos((j - 2) * angle) / 3.0) * 2.0f / displayWidth - 1) * width;
                results[offset + j * 2 + 1] = (float) -((yy + radius * Math.sin((j - 2) * angle) / 3.0) * 2.0f / displayHeight - 1) * height;
            }
        }
        return results;
    }

    /**
     * Runs two separable passes, horizontal from input1 into output1 and then vertical from input2
     * into output2, with w and h passed to Shader's vertex builder. The second pass reads input2
     * and never reads output1 itself, so the caller must chain the two passes.
     */
    public void useBoxBlur11(int input1, int input2, int output1, int output2, int w, int h) {
        useShader(input1, output1, Shader.fssBoxBlurR11(Shader.X_COORD), Shader.vssBoxBlurR11(w, h, Shader.X_COORD));
        useShader(input2, output2, Shader.fssBoxBlurR11(Shader.Y_COORD), Shader.vssBoxBlurR11(w, h, Shader.Y_COORD));
    }

    /**
     * Same two-pass layout as useBoxBlur11, using the R7 builders from Shader.
     */
    public void useBoxBlur7(int input1, int input2, int output1, int output2, int w, int h) {
        useShader(input1, output1, Shader.fssBoxBlurR7(Shader.X_COORD), Shader.vssBoxBlurR7(w, h, Shader.X_COORD));
        useShader(input2, output2, Shader.fssBoxBlurR7(Shader.Y_COORD), Shader.vssBoxBlurR7(w, h, Shader.Y_COORD));
    }

    /**
     * Warps a texture into framebuffer output with a quad taken from controlPoints, which must
     * hold at least 12 values: indices 0-7 are the four corner x,y pairs in clip space and 8-11 a
     * weight w per corner. Each vertex gets texture coordinate (s*w, t*w, 0, w), and the fragment
     * shader divides by w, so interpolation is projective rather than affine. With every w equal
     * to 1 it reduces to the plain corner texels (1,1), (0,1), (1,0) and (0,0).
     */
    public void useProgrWarp(int output, ArrayList<Float> controlPoints) {
        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec4 vTexCoord;\n" +
                "varying vec4 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";

        String fssSource =
                "precision highp float;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "varying vec4 texCoord;\n" +
                        "uniform float transparence;\n" +
                        "void main() {\n" +
                        " gl_FragColor = texture2D(sTexture, vec2(texCoord.x/texCoord.w , texCoord.y/texCoord.w))*vec4(1.0,1.0,1.0,transparence);" + "}";
        int mProgram = loadShader(vssSource, fssSource);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, output);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        L.d("glerror", "glBindFramebuffer1 " + GLES20.glGetError());
        GLES20.glUseProgram(mProgram);
        L.d("glerror", "glUseProgram2 " + GLES20.glGetError());
        // Locations are looked up and their arrays enabled only while the cached value is -1, i.e.
        // on the first call per instance; later calls reuse them even if loadShader returns
        // another program.
        if (ph2 == -1) {
            ph2 = GLES20.glGetAttribLocation(mProgram, "vPosition");
            GLES20.glEnableVertexAttribArray(ph2);
        }
        if (ph2 == -1)
            L.e("Shader param not found", "vPosition");
        if (tch2 == -1) {
            tch2 = GLES20.glGetAttribLocation(mProgram, "vTexCoord");
            GLES20.glEnableVertexAttribArray(tch2);
        }
        if (tch2 == -1)
            L.e("Shader param not found", "vTexCoord");
        if (th2 == -1) {
            th2 = GLES20.glGetUniformLocation(mProgram, "sTexture");
        }
        if (th2 == -1)
            L.e("Shader param not found", "sTexture");

        // The sampler reads texture unit 1, and this method binds no texture there, so the source
        // must already be bound on that unit.
        GLES20.glUniform1i(th2, 1);

        float[] vertexPoints = new float[8];
        for (int i = 0; i < 8; i++) {
            // Only the first eight values are positions. The debug log below maps them back to a
            // 720 by 1280 pixel frame, so x = -1 gives 0 and y = 1 gives 0.
            vertexPoints[i] = controlPoints.get(i).floatValue();
        }
        //отладка
        L.d("getProgressiveTransform", "gpu" +
                ((vertexPoints[0] + 1) / 2 * 720) + " " + ((-vertexPoints[1] + 1) / 2 * 1280) + " " +
                ((vertexPoints[2] + 1) / 2 * 720) + " " + ((-vertexPoints[3] + 1) / 2 * 1280) + " " +
                ((vertexPoints[4] + 1) / 2 * 720) + " " + ((-vertexPoints[5] + 1) / 2.0 * 1280.0) + " " +
                ((vertexPoints[6] + 1) / 2 * 720) + " " + ((-vertexPoints[7] + 1) / 2 * 1280));
        FloatBuffer byteBuf = ByteBuffer.allocateDirect(vertexPoints.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        byteBuf.put(vertexPoints);
        byteBuf.position(0);

        float texCoords[] = new float[16];

        // Each corner's s,t texel is multiplied by its own w: with w0 = 2, vertex 0 gets (2, 2, 0,
        // 2), which divides back to (1, 1) at that corner.
        texCoords[0] = controlPoints.get(8).floatValue() * 1.0f;
        texCoords[1] = controlPoints.get(8).floatValue() * 1.0f;
        texCoords[2] = 0;//z
        texCoords[3] = controlPoints.get(8).floatValue();

        texCoords[4] = 0;
        texCoords[5] = controlPoints.get(9).floatValue() * 1.0f;
        texCoords[6] = 0;//z
        texCoords[7] = controlPoints.get(9).floatValue();

        texCoords[8] = controlPoints.get(10).floatValue() * 1.0f;
        texCoords[9] = 0;
        texCoords[10] = 0;//z
        texCoords[11] = controlPoints.get(10).floatValue();

        texCoords[12] = 0;
        texCoords[13] = 0;
        texCoords[14] = 0;//z
        texCoords[15] = controlPoints.get(11).floatValue();

        FloatBuffer texBuf = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texBuf.put(texCoords);
        texBuf.position(0);

        // Pass in the position information
        GLES20.glVertexAttribPointer(ph2, 2, GLES20.GL_FLOAT, false, 8, byteBuf);
        // Four floats per vertex with a 16-byte stride, matching the vec4 vTexCoord.
        GLES20.glVertexAttribPointer(tch2, 4, GLES20.GL_FLOAT, false, 16, texBuf);
        // transparence multiplies only alpha, so 1.0 leaves the texture's alpha unchanged.
        int transparenceId = GLES20.glGetUniformLocation(mProgram, "transparence");
        GLES20.glUniform1f(transparenceId, 1.f);
        // draw the object
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        L.d("glerror", "glDrawArrays5 " + GLES20.glGetError());
    }

    /**
     * Binds inputTex on unit 2 and runs a single-input pass with the pass-through vertex shader;
     * fssSource must declare sampler sTexture and read the varying texCoord.
     */
    public void useShader(int inputTex, int outputTex, String fssSource) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTex);
        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";
        useShaderUni(2, outputTex, fssSource, vssSource);
    }

    /**
     * Binds inputTex on unit 2 and runs a two-input pass, with the background put on unit 3 by
     * useShader2InputsUni; fssSource must read textureCoordinate and textureCoordinate2.
     */
    public void useShader2Inputs(int inputTex, int backgroundTex, int outputTex, String fssSource) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTex);
        String vssSource = "attribute vec4 vPosition;\n" +
                "attribute vec4 vTexCoord;\n" +
                "attribute vec4 vTexCoord2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vPosition;\n" +
                "    textureCoordinate = vTexCoord.xy;\n" +
                "    textureCoordinate2 = vTexCoord2.xy;\n" +
                "}";
        // This overload takes the vertex source before the fragment source, the reverse of the
        // four-argument useShaderUni.
        useShader2InputsUni(2, backgroundTex, outputTex, vssSource, fssSource);
    }

    /**
     * Works like useShader2Inputs, but the caller must bind the input texture on unit inputTexNum,
     * an index such as 2 rather than GL_TEXTURE2.
     */
    public void useShader2InputsUni(int inputTexNum, int backgroundTex, int outputTex, String fssSource) {
        String vssSource = "attribute vec4 vPosition;\n" +
                "attribute vec4 vTexCoord;\n" +
                "attribute vec4 vTexCoord2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vPosition;\n" +
                "    textureCoordinate = vTexCoord.xy;\n" +
                "    textureCoordinate2 = vTexCoord2.xy;\n" +
                "}";
        useShader2InputsUni(inputTexNum, backgroundTex, outputTex, vssSource, fssSource);
    }

    /**
     * Runs a single-input pass with an extra float uniform threshStd set from textColorThreshold
     * narrowed to float. Here the input is bound on unit 2 after the program has been made
     * current.
     */
    public void useShaderDouble(int inputTex, int outputTex, String fssSource, double textColorThreshold) {
        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";
        int mProgram = loadShader(vssSource, fssSource);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputTex);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        L.d("glerror", "glBindFramebuffer2 " + GLES20.glGetError());
        GLES20.glUseProgram(mProgram);
        L.d("glerror", "glUseProgram3 " + GLES20.glGetError() + " input:" + inputTex + " output:" + outputTex + " program:" + mProgram);
        int hPosition = GLES20.glGetAttribLocation(mProgram, "vPosition");
        if (hPosition == -1)
            L.e("Shader param not found", "vPosition");
        int hTexCoord = GLES20.glGetAttribLocation(mProgram, "vTexCoord");
        if (hTexCoord == -1)
            L.e("Shader param not found", "vTexCoord");
        int texM = GLES20.glGetUniformLocation(mProgram, "sTexture");
        if (texM == -1)
            L.e("Shader param not found", "sTexture");
        int threshStd = GLES20.glGetUniformLocation(mProgram, "threshStd");
        if (threshStd == -1)
            L.e("Shader param not found", "threshStd");

        GLES20.glUniform1i(texM, 2);

        GLES20.glUniform1f(threshStd, (float) textColorThreshold);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTex);

        if (standartVertex2 != null) { //разобраться как заполнить вершины, они обычно локальные
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, standartVertex2);
            if (standartTexCoord != null) { //разобраться как заполнить текстурные координаты, они обычно локальные
                GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);
                if (hPosition != -1) {
                    GLES20.glEnableVertexAttribArray(hPosition);
                }
                if (hTexCoord != -1) {
                    GLES20.glEnableVertexAttribArray(hTexCoord);
                }

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                L.d("glerror", "glDrawArrays4 " + GLES20.glGetError());
            }
        }
    }

    /**
     * Pairs the pass-through vertex shader with the caller's fragment shader; the caller binds the
     * input on unit inputTexNum beforehand.
     */
    public void useShaderUni(int inputTexNum, int outputTex, String fssSource) {
        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";
        useShaderUni(inputTexNum, outputTex, fssSource, vssSource);
    }

    /**
     * Shared body of the two-input passes: it fetches or builds the program, clears framebuffer
     * outputTex, points sTexture at unit inputTexNum, binds backgroundTex to unit 3 as sTexture2
     * and draws the full-screen quad. vTexCoord2 may be absent, since its pointer and enable are
     * skipped when the location is -1.
     */
    public void useShader2InputsUni(int inputTexNum, int backgroundTex, int outputTex, String vssSource, String fssSource) {
        int mProgram = loadShader(vssSource, fssSource);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputTex);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        L.d("glerror", "glBindFramebuffer2 " + GLES20.glGetError());
        GLES20.glUseProgram(mProgram);
        L.d("glerror", "glUseProgram2 " + GLES20.glGetError() + " output:" + outputTex + " program:" + mProgram);
        int hPosition = GLES20.glGetAttribLocation(mProgram, "vPosition");
        if (hPosition == -1)
            L.e("Shader param not found", "vPosition");
        int hTexCoord = GLES20.glGetAttribLocation(mProgram, "vTexCoord");
        if (hTexCoord == -1)
            L.e("Shader param not found", "vTexCoord");
        int hTexCoord2 = GLES20.glGetAttribLocation(mProgram, "vTexCoord2");
        if (hTexCoord2 == -1)
            L.e("Shader param not found", "vTexCoord2");

        int texM = GLES20.glGetUniformLocation(mProgram, "sTexture");
        if (texM == -1)
            L.e("Shader param not found", "sTexture");
        int texM2 = GLES20.glGetUniformLocation(mProgram, "sTexture2");
        if (texM2 == -1)
            L.e("Shader param not found", "sTexture2");
        GLES20.glUniform1i(texM, inputTexNum);
        // Unit 3 becomes the active unit here and stays active after the call returns.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTex);
        GLES20.glUniform1i(texM2, 3);
        if (standartVertex2 != null) { //разобраться как заполнить вершины, они обычно локальные
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, standartVertex2);
            if (standartTexCoord != null) { //разобраться как заполнить текстурные координаты, они обычно локальные
                GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);
                if (hTexCoord2 != -1) {
                    GLES20.glVertexAttribPointer(hTexCoord2, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord2);
                }
                if (hPosition != -1) {
                    GLES20.glEnableVertexAttribArray(hPosition);
                }
                if (hTexCoord != -1) {
                    GLES20.glEnableVertexAttribArray(hTexCoord);
                }
                if (hTexCoord2 != -1) {
                    GLES20.glEnableVertexAttribArray(hTexCoord2);
                    L.d("glerror", "glEnableVertexAttribArray2 " + GLES20.glGetError());
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                L.d("glerror", "glDrawArrays2 " + GLES20.glGetError());
            }
        }
    }

    /**
     * Core of the single-input passes, where every useShader variant ends up. It clears
     * framebuffer outputTex, sets sTexture to unit inputTexNum and draws the full-screen quad, but
     * skips the draw until initStandart has run.
     */
    public void useShaderUni(int inputTexNum, int outputTex, String fssSource, String vssSource) {
        // Create the shader program
        int mProgram = loadShader(vssSource, fssSource);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputTex);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        L.d("glerror", "glBindFramebuffer1 " + GLES20.glGetError());
        GLES20.glUseProgram(mProgram);
        int hPosition = GLES20.glGetAttribLocation(mProgram, "vPosition");
        if (hPosition == -1)
            L.e("Shader param not found", "vPosition");
        int hTexCoord = GLES20.glGetAttribLocation(mProgram, "vTexCoord");
        if (hTexCoord == -1)
            L.e("Shader param not found", "vTexCoord");
        int texM = GLES20.glGetUniformLocation(mProgram, "sTexture");
        if (texM == -1)
            L.e("Shader param not found", "sTexture");

        GLES20.glUniform1i(texM, inputTexNum);

        if (standartVertex2 != null) { //разобраться как заполнить вершины, они обычно локальные
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, standartVertex2);
            if (standartTexCoord != null) { //разобраться как заполнить текстурные координаты, они обычно локальные

                GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);

                GLES20.glEnableVertexAttribArray(hPosition);
                GLES20.glEnableVertexAttribArray(hTexCoord);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                L.d("glerror", "glDrawArrays6 " + GLES20.glGetError());
            }
        }
    }

    /**
     * Picks an HD quad for the screen by shifting the angle a quarter turn: multiples of 180 add
     * 90 and others subtract 90, so 0 gives 90, 180 gives 270, 90 gives 0 and 270 gives 180. The
     * float is cast to int before % 360, and any angle outside these four gives a null buffer.
     */
    public void drawToScreen(int texId, float modulo) {
        if (modulo % 180 == 0) {
            drawToScreen(texId, getStandartVertexHD((int) (modulo + 90) % 360));
        } else {
            drawToScreen(texId, getStandartVertexHD((int) (modulo - 90) % 360));
        }
    }

    /**
     * Binds inputTex on unit 2 and runs useShaderUni with the caller's vertex shader, which must
     * still declare vPosition and vTexCoord.
     */
    public void useShader(int inputTex, int outputTex, String fssSource, String vssSource) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTex);
        useShaderUni(2, outputTex, fssSource, vssSource);
    }

    /**
     * Draws texId to the default framebuffer 0 through the given position buffer with
     * standartTexCoord. The source pair equals initScreen's, so the program comes from the same
     * cache entry.
     */
    public void drawToScreen(int texId, FloatBuffer buffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        //создание программы
        String vssSource = "attribute vec2 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "  texCoord = vTexCoord;\n" +
                "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                "}";

        String fssSource =
                "precision highp float;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "varying vec2 texCoord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
                        "}";
        int program = loadShader(vssSource, fssSource);
        GLES20.glUseProgram(program);
        int hPosition = GLES20.glGetAttribLocation(program, "vPosition");
        if (hPosition == -1)
            L.e("Shader param not found", "vPosition");
        int hTexCoord = GLES20.glGetAttribLocation(program, "vTexCoord");
        if (hTexCoord == -1)
            L.e("Shader param not found", "vTexCoord");
        int texM = GLES20.glGetUniformLocation(program, "sTexture");
        if (texM == -1)
            L.e("Shader param not found", "sTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(texM, 2);
        GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 8, buffer);
        GLES20.glVertexAttribPointer(hTexCoord, 2, GLES20.GL_FLOAT, false, 8, standartTexCoord);
        GLES20.glEnableVertexAttribArray(hPosition);
        GLES20.glEnableVertexAttribArray(hTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
