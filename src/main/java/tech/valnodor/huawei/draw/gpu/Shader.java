/*
 * Builds the GLSL source strings for a GPU drawing pipeline, as fixed constants or from small
 * generators. The blur templates carry ${declaration_X}, ${assignmentV_X}, ${assignmentH_X} and
 * ${result_X} placeholders. replaceGaussianBlurShaderPart fills them for one kernel suffix per
 * call, so each template must be passed through it once for "H" and once for "L" before it will
 * compile. The first blur pass samples vertically and packs results that the second, horizontal
 * pass compares. The other strings sample an external camera texture or a substitute 2D texture,
 * warp frames by homography, or draw points, masks and textured sketches.
 */
package tech.valnodor.huawei.draw.gpu;

import java.util.Locale;

/**
 * Has only static members and keeps no state, so its strings and generators can be used from any
 * GL setup code.
 */
public class Shader {


    /**
     * Fills the ${declaration_X}, ${assignmentV_X}, ${assignmentH_X} and ${result_X} placeholders
     * of a blur shader with the Gaussian offsets and weights computed by native code.
     * Returns an empty string if native code yields no taps.
     */
    public static String replaceGaussianBlurShaderPart(
            int radius,
            int kernelSize,
            String shader,
            String subCode,
            String textureName
    ) {
        // Both arrays are output buffers for the native call, which reports in got how many
        // leading entries it filled; entries past got are ignored.
        float[] weight = new float[kernelSize];
        float[] offset = new float[kernelSize];
        // Tap 0 is the centre sample: only weight[0] is used for it, applied to c0, and offset[0]
        // is never read. Every later tap i is sampled twice, at plus and minus offset[i], so got
        // taps cost 1 + 2*(got-1) texture reads.
        int got = CVJNINative.getGaussianHalfSubsampled(radius, kernelSize, weight, offset);
        if (got == 0) return "";
        // Placeholder names carry subCode, so one template can hold several kernels side by side,
        // for example "H" and "L", each filled by a separate call with its own radius.
        String offSitePlaceholder = "${declaration_" + subCode + "}";
        String offsetAssignmentsPlaceholderV    = "${assignmentV_" + subCode + "}";
        String offsetAssignmentsPlaceholderH    = "${assignmentH_" + subCode + "}";
        String resultPlaceholder    = "${result_" + subCode + "}";
        // The declaration carries its own type, size and semicolon, and the template supplies the
        // in or out qualifier in front of it. The size is got-1 because the centre tap needs no
        // offset slot.
        String offsetDeclaration = "vec2 off" + subCode + "[" + (got - 1) + "]; \n";
        String offsetAssignmentsV = "";
        for (int i = 0; i < got - 1; i++) {
            // Offsets come back in pixels and are divided by uSize_HD.y in GLSL to become texture
            // units. Locale.US keeps the decimal point a dot, which GLSL requires; "%f" prints six
            // fraction digits.
            offsetAssignmentsV += "  off" + subCode  + "[" + i + "] = vec2(0.0, " + String.format(Locale.US, "%f", offset[i+1]) + " / uSize_HD.y); \n";
        }
        String offsetAssignmentsH = "";
        for (int i = 0; i < got - 1; i++) {
            // Same offsets as the vertical loop, but placed on the x axis and normalised by
            // uSize_HD.x, for the second, horizontal pass.
            offsetAssignmentsH += "  off" + subCode  + "[" + i + "] = vec2(" + String.format(Locale.US, "%f", offset[i+1]) + " / uSize_HD.x, 0.0); \n";
        }
        // For got = 3 and subCode "H" this builds: vec4 colorH = c0 * w0 + (texture(t, texCoord2D
        // - offH[0]) + texture(t, texCoord2D + offH[0])) * w1 + (same pair with offH[1]) * w2. The
        // template must already define c0 and texCoord2D.
        String accumulator = "  vec4 color" + subCode + " = c0 * " + String.format(Locale.US, "%f", weight[0]);
        for (int i = 0; i < got - 1; i++) {
            accumulator += " + (texture(" + textureName + ", texCoord2D - off" + subCode + "[" + i + "]) + texture(" + textureName + ", texCoord2D + off" + subCode + "[" + i + "])) * " + String.format(Locale.US, "%f", weight[i+1]);
        }
        accumulator += "; \n";

        // String.replace swaps every occurrence of each placeholder. A placeholder absent from the
        // template is simply left alone, so one call can serve templates that use only the V or
        // only the H assignments.
        return shader
                .replace(offSitePlaceholder, offsetDeclaration)
                .replace(offsetAssignmentsPlaceholderV, offsetAssignmentsV)
                .replace(offsetAssignmentsPlaceholderH, offsetAssignmentsH)
                .replace(resultPlaceholder, accumulator);
    }


    /**
     * Computes the vertical offset arrays once per vertex and hands them to the fragment stage as
     * varyings. Both kernels are filled through ${assignmentV_X}.
     */
    public static final String vert_blur_1st_pass = "#version 300 es\n" +
            "in vec2 vPosition;\n" +
            "in vec2 vTexCoord_2D;\n" +
            "uniform vec2 uSize_HD;\n" +
            "out vec2 texCoord2D;\n" +
            "out ${declaration_H}\n" +
            "out ${declaration_L}\n" +
            "void main() {\n" +
            "  texCoord2D = vTexCoord_2D;\n" +
            "  ${assignmentV_H} \n" +
            "  ${assignmentV_L} \n" +
            "  gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
            "}";
    /**
     * Blurs sTexture vertically with both kernels and packs the results: r holds the H-blurred
     * red, g the L-blurred red, b the H-blurred green, a the L-blurred green.
     */
    public static final String frag_blur_1st_pass = "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D sTexture;\n" +
            "in vec2 texCoord2D;\n" +
            "in ${declaration_H}\n" +
            "in ${declaration_L}\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  vec4 c0 = texture(sTexture, texCoord2D);\n" +
            "  ${result_H}\n" +
            "  ${result_L}\n" +
            "  fragColor0 = vec4(colorH.r, colorL.r, colorH.g, colorL.g);\n" +
            "}";
    /**
     * Same as the first-pass vertex shader except that it fills the horizontal offsets through
     * ${assignmentH_X}.
     */
    public static final String vert_blur_2nd_pass = "#version 300 es\n" +
            "in vec2 vPosition;\n" +
            "in vec2 vTexCoord_2D;\n" +
            "uniform vec2 uSize_HD;\n" +
            "out vec2 texCoord2D;\n" +
            "out ${declaration_H}\n" +
            "out ${declaration_L}\n" +
            "void main() {\n" +
            "  texCoord2D = vTexCoord_2D;\n" +
            "  ${assignmentH_H} \n" +
            "  ${assignmentH_L} \n" +
            "  gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
            "}";
    /**
     * Blurs the packed first-pass output horizontally, so colorH.r and colorL.g become the full
     * two-dimensional H and L blurs of the original red, and colorH.b and colorL.a those of green.
     * fragColor0 marks pixels where the L blur of red exceeds the H blur, and fragColor1 does the
     * same for green, writing a fixed colour where it does and zero elsewhere.
     */
    public static final String frag_blur_2nd_pass_and_mask = "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sTexture1;\n" +
            "in vec2 texCoord2D;\n" +
            "in ${declaration_H}\n" +
            "in ${declaration_L}\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "layout( location = 1 ) out vec4 fragColor1;\n" +
            "void main() {\n" +
            "  vec4 c0 = texture(sTexture, texCoord2D);\n" +
            "  ${result_H}\n" +
            "  ${result_L}\n" +
            "  fragColor0 = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "  if (colorL.g > colorH.r) fragColor0 = vec4(0.0, 0.0, 127.0 / 255.0, 67.0 / 255.0);\n" +
            "  fragColor1 = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "  if (colorL.a > colorH.b) fragColor1 = vec4(0.0, 0.0, 127.0 / 255.0, 67.0 / 255.0);\n" +
            "}";

    /**
     * Passes both texture coordinate sets through and places the quad without transforming it.
     */
    public static final String vert_OEStoFBO = "#version 300 es\n" +
            "in vec2 vPosition;\n" +
            "in vec2 vTexCoord_OES;\n" +
            "in vec2 vTexCoord_2D;\n" +
            "out vec2 texCoordOES;\n" +
            "out vec2 texCoord2D;\n" +
            "void main() {\n" +
            "  texCoordOES = vTexCoord_OES;\n" +
            "  texCoord2D = vTexCoord_2D;\n" +
            "  gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
            "}";
    /**
     * Rotates the quad a quarter turn in clip space by mapping (x, y) to (y, -x); the texture
     * coordinates pass through unchanged.
     */
    public static final String vert_OEStoFBOScreen = "#version 300 es\n" +
            "in vec2 vPosition_OES;\n" +
            "in vec2 vTexCoord_OES;\n" +
            "in vec2 vTexCoord_2D;\n" +
            "out vec2 texCoordOES;\n" +
            "out vec2 texCoord2D;\n" +
            "void main() {\n" +
            "  texCoordOES = vTexCoord_OES;\n" +
            "  texCoord2D = vTexCoord_2D;\n" +
            "  gl_Position = vec4(vPosition_OES.y, -vPosition_OES.x, 0.0, 1.0);\n" +
            "}";
    public static final String vert_OEStoFBOInv = "#version 300 es\n" +
            "in vec2 vPosition;\n" +
            "in vec2 vTexCoord_OES;\n" +
            "in vec2 vTexCoord_2D;\n" +
            "out vec2 texCoordOES;\n" +
            "out vec2 texCoord2D;\n" +
            "void main() {\n" +
            "  texCoordOES = vTexCoord_OES;\n" +
            "  texCoord2D = vTexCoord_2D;\n" +
            "  gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
            "}";
    /**
     * uUseMockFrame picks the plain 2D texture instead of the external camera texture, and both
     * are sampled at the same coordinates.
     */
    public static final String frag_OEStoFBO = "#version 300 es\n" +
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "precision highp float;\n" +
            "uniform samplerExternalOES sTexture_cam;\n" +
            "uniform bool uUseMockFrame;\n" +
            "uniform sampler2D sTexture;\n" +
            "in vec2 texCoordOES;\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  if (uUseMockFrame) { \n" +
            "    fragColor0 = texture(sTexture, texCoordOES); \n" +
            "  } else { \n" +
            "    fragColor0 =  texture(sTexture_cam, vec2(texCoordOES.x, texCoordOES.y)); \n" +
            "  } \n" +
            "}";
    /**
     * Samples the camera texture with x and y swapped, which transposes the image. With
     * uUseMockFrame set, the same camera sample becomes grey: all four channels, alpha included,
     * get the mean of r, g and b.
     */
    public static final String frag_OEStoScreen = "#version 300 es\n" +
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "precision highp float;\n" +
            "uniform bool uUseMockFrame;\n" +
            "uniform samplerExternalOES sTexture_cam;\n" +
            "in vec2 texCoordOES;\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  vec4 c = texture(sTexture_cam, vec2(texCoordOES.y, texCoordOES.x)); \n" +
            "  if (uUseMockFrame) { \n" +
            "     fragColor0 = vec4(c.r + c.g + c.b) / 3.0; \n" +
            "  } else { \n" +
            "     fragColor0 = c; \n" +
            "  } \n" +
            "}";
    /**
     * Like frag_OEStoScreen but without the swap, mirroring x instead, so texCoordOES.x = 0.2
     * reads column 0.8.
     */
    public static final String frag_OEStoScreenLand = "#version 300 es\n" +
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "precision highp float;\n" +
            "uniform bool uUseMockFrame;\n" +
            "uniform samplerExternalOES sTexture_cam;\n" +
            "in vec2 texCoordOES;\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  vec4 c = texture(sTexture_cam, vec2(1.0 - texCoordOES.x, texCoordOES.y)); \n" +
            "  if (uUseMockFrame) { \n" +
            "     fragColor0 = vec4(c.r + c.g + c.b) / 3.0; \n" +
            "  } else { \n" +
            "     fragColor0 = c; \n" +
            "  } \n" +
            "}";
    /**
     * Mirrors y instead of x; otherwise the same as frag_OEStoScreenLand.
     */
    public static final String frag_OEStoScreenLandInv = "#version 300 es\n" +
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "precision highp float;\n" +
            "uniform bool uUseMockFrame;\n" +
            "uniform samplerExternalOES sTexture_cam;\n" +
            "in vec2 texCoordOES;\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  vec4 c = texture(sTexture_cam, vec2(texCoordOES.x, 1.0 - texCoordOES.y)); \n" +
            "  if (uUseMockFrame) { \n" +
            "     fragColor0 = vec4(c.r + c.g + c.b) / 3.0; \n" +
            "  } else { \n" +
            "     fragColor0 = c; \n" +
            "  } \n" +
            "}";
    /**
     * Produces homogeneous coordinates for the current and previous frames; the fragment stage
     * divides by z after interpolation, as a projective warp needs. Coordinates are scaled to
     * pixels by uSize_HD, multiplied by the inverted 3x3 transform, then scaled back while z is
     * kept. The optional flip is undone as z - x, because (z - x) / z equals 1 - x / z after
     * division.
     */
    public static final String vert_warp_OEStoFBOInv = "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform mat3 uTransformCurrentInputInverted;\n" +
            "uniform mat3 uTransformPreviousInputInverted;\n" +
            "uniform vec2 uSize_HD;\n" +
            "uniform bool uInvX_OES;\n" +
            "uniform bool uInvY_OES;\n" +
            "in vec2 vPosition;\n" +
            "in vec2 vTexCoord_OES;\n" +
            "in vec2 vTexCoord_2D;\n" +
            "out vec2 texCoordOES;\n" +
            "out vec2 texCoord2D;\n" +
            "out vec3 transCoordCurrent;\n" +
            "out vec3 transCoordPrevious;\n" +
            "void main() {\n" +
            "  texCoordOES = vTexCoord_OES;\n" +
            "  texCoord2D = vTexCoord_2D;\n" +
            "  vec2 coordCurrentNormalized = vTexCoord_OES; \n" +
            "  if (uInvX_OES) coordCurrentNormalized.x = 1.0 - coordCurrentNormalized.x; \n" +
            "  if (uInvY_OES) coordCurrentNormalized.y = 1.0 - coordCurrentNormalized.y; \n" +
            "  vec3 coordCurrent = uTransformCurrentInputInverted * vec3(coordCurrentNormalized.x * uSize_HD.x, coordCurrentNormalized.y * uSize_HD.y, 1.0); \n" +
            "  transCoordCurrent = vec3(coordCurrent.x / uSize_HD.x, coordCurrent.y / uSize_HD.y, coordCurrent.z); \n" +
            "  if (uInvX_OES) transCoordCurrent.x = coordCurrent.z - transCoordCurrent.x; \n" +
            "  if (uInvY_OES) transCoordCurrent.y = coordCurrent.z - transCoordCurrent.y; \n" +
            "  vec3 coordPrevious = uTransformPreviousInputInverted * vec3(vTexCoord_2D.x * uSize_HD.x, vTexCoord_2D.y * uSize_HD.y, 1.0); \n" +
            "  transCoordPrevious = vec3(coordPrevious.x / uSize_HD.x, coordPrevious.y / uSize_HD.y, coordPrevious.z); \n" +
            "  gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
            "}";
    /**
     * Writes grey levels in two channels: r is the warped current frame, taken from the camera or
     * the mock texture, and g is the warped previous texture. A channel stays 0 where its warped
     * coordinate falls outside [0, 1]; alpha is always 1.
     */
    public static final String frag_warpPreviousAndCurrentInput = "#version 300 es\n" +
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "precision highp float;\n" +
            "uniform sampler2D sTexture_prev;\n" +
            "uniform samplerExternalOES sTexture_cam;\n" +
            "uniform bool uUseMockFrame;\n" +
            "uniform sampler2D sTexture;\n" +
            "in vec3 transCoordCurrent;\n" +
            "in vec3 transCoordPrevious;\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  fragColor0 = vec4(0.0, 0.0, 0.0, 1.0); \n" +
            "  vec2 coordCurrent = transCoordCurrent.xy / transCoordCurrent.z; \n" +
            "  if (coordCurrent.x >= 0.0 && coordCurrent.x <= 1.0 && coordCurrent.y >= 0.0 && coordCurrent.y <= 1.0) {\n" +
            "      vec4 colorN; \n" +
            "      if (uUseMockFrame) { \n" +
            "        colorN = texture(sTexture, coordCurrent); \n" +
            "      } else { \n" +
            "        colorN = texture(sTexture_cam, coordCurrent); \n" +
            "      } \n" +
            "      fragColor0.r = (colorN.r + colorN.g + colorN.b) / 3.0; \n" +
            "  } \n" +
            "  vec2 coordPrevious = transCoordPrevious.xy / transCoordPrevious.z; \n" +
            "  if (coordPrevious.x >= 0.0 && coordPrevious.x <= 1.0 && coordPrevious.y >= 0.0 && coordPrevious.y <= 1.0) {\n" +
            "      vec4 colorC = texture(sTexture_prev, coordPrevious);\n" +
            "      fragColor0.g = (colorC.r + colorC.g + colorC.b) / 3.0; \n" +
            "  } \n" +
            "}";
    /**
     * Like frag_warpPreviousAndCurrentInput, but g is the unwarped current frame sampled at
     * texCoordOES, so one frame is compared with its own warped copy.
     */
    public static final String frag_passCurrentAndWarpCurrentInput = "#version 300 es\n" +
            "#extension GL_OES_EGL_image_external_essl3 : require\n" +
            "precision highp float;\n" +
            "uniform samplerExternalOES sTexture_cam;\n" +
            "uniform bool uUseMockFrame;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec2 uSize_HD;\n" +
            "in vec3 transCoordCurrent;\n" +
            "in vec2 texCoordOES;\n" +
            "layout( location = 0 ) out vec4 fragColor0;\n" +
            "void main() {\n" +
            "  fragColor0 = vec4(0.0, 0.0, 0.0, 1.0); \n" +
            "  vec2 coordCurrent = transCoordCurrent.xy / transCoordCurrent.z; \n" +
            "  if (coordCurrent.x >= 0.0 && coordCurrent.x <= 1.0 && coordCurrent.y >= 0.0 && coordCurrent.y <= 1.0) {\n" +
            "      vec4 colorN; \n" +
            "      if (uUseMockFrame) { \n" +
            "        colorN = texture(sTexture, coordCurrent); \n" +
            "      } else { \n" +
            "        colorN = texture(sTexture_cam, coordCurrent); \n" +
            "      } \n" +
            "      fragColor0.r = (colorN.r + colorN.g + colorN.b) / 3.0; \n" +
            "  } \n" +
            "  vec4 colorC;\n" +
            "  if (uUseMockFrame) { \n" +
            "    colorC = texture(sTexture, texCoordOES); " +
            "  } else { \n" +
            "    colorC = texture(sTexture_cam, texCoordOES); " +
            "  } \n" +
            "  fragColor0.g = (colorC.r + colorC.g + colorC.b) / 3.0; \n" +
            "}";


    /**
     * Picks the rotation by exact float comparison: 0 keeps the position, 90 maps (x, y) to (y,
     * -x), and any other value, 270 included, negates both axes, a half turn. It uses GLSL ES 1.00
     * attributes, and each point is sized from its own vPointSize.
     */
    public static String vssPoints(float angle) {

        String vss = "attribute vec2 vPosition; \n" +
                "attribute float vPointSize; \n" +
                "varying vec4 aColor; \n" +
                "void main() { \n" +
                (angle == 0.0f ? " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0); \n" :
                angle == 90.0f ? "   gl_Position = vec4(vPosition.y, -vPosition.x, 0.0, 1.0); \n" :
                "   gl_Position = vec4(-vPosition.x, -vPosition.y, 0.0, 1.0); \n") +
                "   gl_PointSize = vPointSize; \n" +
                "} \n";
        return vss;
    }

    /**
     * Draws every point white at half opacity; blending must be enabled for the 0.5 alpha to take
     * effect.
     */
    public static String fssPoints() {
        String fss = "precision mediump float; \n" +
                "void main() { \n" +
                "   gl_FragColor = vec4(1,1,1,0.5); \n" +
                "} \n";
        return fss;
    }

    /**
     * Fills every covered pixel opaque white.
     */
    public static final String frag_bg = "precision highp float;\n" +
            "void main() {\n"
            + " gl_FragColor = vec4(1.0,1.0,1.0,1.0);}";

    /**
     * Fills the page mask geometry opaque white, like frag_bg.
     */
    public static final String frag_pageMask = "precision highp float;\n" +
            "void main() {\n" +
            "      gl_FragColor = vec4(1.0,1.0,1.0,1.0);\n" +
            "}\n";

    /**
     * Reads the attribute named vertex, not vPosition, so the caller must bind it by that name.
     */
    public static final String vert_pageMask = "precision highp float;\n" +
            "precision highp int;\n" +
            "attribute vec2 vertex;\n" +
            "void main() {\n" +
            "  gl_Position = vec4 ( vertex.x, vertex.y, 0.0, 1.0 );\n" +
            "}\n";

    /**
     * Divides the vec4 coordinate by its w to undo the projective interpolation, then flips y.
     * Multiplying by (1, 1, 1, transparence) scales only alpha.
     */
    public static final String frag_sketch = "precision highp float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec4 texCoord;\n" +
            "uniform float transparence;\n" +
            "void main() {\n" +
            " gl_FragColor = texture2D(sTexture, vec2(texCoord.x/texCoord.w , 1.0 - texCoord.y/texCoord.w))*vec4(1.0,1.0,1.0,transparence);}";

    /**
     * Same projective lookup as frag_sketch, but with the sampled alpha left unscaled.
     */
    public static final String frag_sketch2 = "precision highp float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec4 texCoord;\n" +
            "void main() {\n" +
            " gl_FragColor = texture2D(sTexture, vec2(texCoord.x/texCoord.w , 1.0 - texCoord.y/texCoord.w));}";

    /**
     * Passes the four-component texture coordinate through so the fragment stage can divide by w
     * itself.
     */
    public static final String vert_sketch = "attribute vec2 vPosition;\n"
            + "attribute vec4 vTexCoord;\n" +
            "varying vec4 texCoord;\n" +
            "void main() {\n" +
            "  texCoord = vTexCoord;\n" +
            "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
            "}";

    /**
     * Same as vert_sketch, with identical attribute and varying names.
     */
    public static final String vert_sketch_brush = "attribute vec2 vPosition;\n"
            + "attribute vec4 vTexCoord;\n" +
            "varying vec4 texCoord;\n" +
            "void main() {\n" +
            "  texCoord = vTexCoord;\n" +
            "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
            "}";

    /**
     * Same as vert_sketch, except that the coordinate attribute is named vTexCoord_2D, so the
     * caller must bind attributes under that name.
     */
    public static final String vert_sketch2 = "attribute vec2 vPosition;\n"
            + "attribute vec4 vTexCoord_2D;\n" +
            "varying vec4 texCoord;\n" +
            "void main() {\n" +
            "  texCoord = vTexCoord_2D;\n" +
            "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
            "}";
}
