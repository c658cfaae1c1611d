/*
 * Builds OpenGL ES shader source text, either as fixed strings or by splicing image sizes, radii
 * and thresholds into GLSL when a builder is called, for a GPU pipeline that blurs, thresholds,
 * masks and merges textures. Vertex and fragment sources work in pairs that must agree on varying
 * names and array sizes (texCoord2D with offH[3] or offL[2], texCoord, textureCoordinate and
 * textureCoordinate2, the dilation step coordinates), and a fragment source reads only what its
 * partner writes. The version 300 blur runs in order: the first pass blurs along y and packs two
 * kernel widths of two channels into RGBA, then the second blurs that result along x and compares
 * the widths. Sizes baked into source text mean a fresh program is needed whenever the texture
 * size changes, while the version 300 pair reads the size from the uSize_HD uniform instead.
 * X_COORD and Y_COORD are shared mutable static state read by every builder that takes an axis.
 */
package tech.valnodor.huawei.draw.crosses;

import java.util.Locale;

import tech.valnodor.huawei.view.L;

/**
 * All members are static, so callers read the strings or call the builders without an instance;
 * nothing in this class compiles, links or binds the sources.
 */
public class Shader {

    /**
     * axis arguments are compared with X_COORD by value, and any other value, Y_COORD included,
     * selects the other branch. These fields are not final, so a reassignment would change every
     * builder.
     */
    public static int X_COORD = 0;
    public static int Y_COORD = 1;

    /**
     * Holds no state; an instance adds nothing over the static members.
     */
    public Shader(){}

    // ===========================================================
    // SHADER PROGRAM SOURSE
    // ===========================================================

    public static String vssBoxBlurR11(int width, int height, int axis) {
        String vssBoxBlurH;
        // The X_COORD branch puts the offsets in the y component, scaled by height; any other axis
        // value puts them in x, scaled by width. Both branches declare texCoord2D and offH[3],
        // which fssBoxBlurR11 reads by those names.
        if(axis == X_COORD) {
            // The sizes go into the source as Java float text, e.g. 1000 becomes "1000.0", so GLSL
            // sees a float literal. With height = 1000, offH[0] = 1.496901 / 1000.0, about 1.5
            // texels. A zero size puts a division by 0.0 into the shader.
            float div_h = 1.0f*height;
            vssBoxBlurH =
            "attribute vec2 vPosition;\n"+
            "attribute vec2 vTexCoord;\n"+
            "varying vec2 texCoord2D;\n"+
            "varying vec2 offH[3]; \n\n"+

            "void main() {\n"+
            "  texCoord2D = vTexCoord;\n   "+
            " offH[0] = vec2(0.0, 1.496901 / "+div_h+"); \n "+
            " offH[1] = vec2(0.0, 3.492769 /  "+div_h+"); \n "+
            " offH[2] = vec2(0.0, 5.488638 /  "+div_h+"); \n "+
            " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n"+
            "}";
        }
        else {
            // For example, width 720 gives offH[0].x = 1.496901 / 720.0 ≈ 0.00208 and offH[2].x =
            // 5.488638 / 720.0 ≈ 0.00762 in texture coordinates.
            float div_w = 1.0f*width;
            vssBoxBlurH =

            "attribute vec2 vPosition;\n"+
            "attribute vec2 vTexCoord;\n"+
            "varying vec2 texCoord2D;\n"+

            "varying vec2 offH[3]; \n\n"+
            "void main() {\n"+
            "  texCoord2D = vTexCoord;\n   "+
            " offH[0] = vec2(1.496901 / "+div_w+", 0.0); \n "+
            " offH[1] = vec2(3.492769 / "+div_w+", 0.0); \n "+
            " offH[2] = vec2(5.488638 / "+div_w+", 0.0); \n "+
            " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n"+
            "}";
        }
        return vssBoxBlurH;
    }

    /**
     * Pairs with fssBoxBlurR7, which reads offL[2] by that exact name. The axis convention is the
     * same as in vssBoxBlurR11, and the offsets near 1.5 and 3.5 texels reach 4 texels on each
     * side.
     */
    public static String vssBoxBlurR7(int width, int height, int axis) {
        String vssBoxBlurL;
        if(axis == X_COORD) {
            // For example, height 800 gives offL[0].y = 1.492348 / 800.0 ≈ 0.00187 and offL[1].y =
            // 3.482151 / 800.0 ≈ 0.00435.
            float div_h = 1.0f*height;
            vssBoxBlurL =
            "attribute vec2 vPosition;\n"+
            "attribute vec2 vTexCoord;\n"+
            "varying vec2 texCoord2D;\n"+
            "\n"+
            "varying vec2 offL[2]; \n\n"+

            "void main() {\n"+
            "  texCoord2D = vTexCoord;\n   "+
            " offL[0] = vec2(0.0, 1.492348 / "+div_h+"); \n "+
            " offL[1] = vec2(0.0, 3.482151 / "+div_h+"); \n "+
            "\n "+
            " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n"+
            "}";
        }
        else {
            float div_w = 1.0f*width;
            vssBoxBlurL =

            "attribute vec2 vPosition;\n"+
            "attribute vec2 vTexCoord;\n"+
            "varying vec2 texCoord2D;\n"+
            "\n"+
            "varying vec2 offL[2]; \n\n"+
            "void main() {\n"+
            "  texCoord2D = vTexCoord;\n "+
            "\n   "+
            " offL[0] = vec2(1.492348 / "+div_w+", 0.0); \n "+
            " offL[1] = vec2(3.482151 / "+div_w+", 0.0); \n "+
            "\n "+
            " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n"+
            "}";
        }
        return vssBoxBlurL;
    }

    /**
     * Computes the eight neighbours of each vertex coordinate once per vertex and passes them as
     * varyings, so fssStdFilter reads its inner 3x3 without building offsets per fragment.
     */
    public static String vssStdFilter(int width, int height) {
        // Appending ".0" turns the integer into a float literal, which GLSL ES 1.00 needs because
        // it has no implicit int-to-float conversion; width 640 gives the text 1.0/640.0, and
        // width 0 gives 1.0/0.0.
        String texelWidthValue = "1.0/"+width+".0";
        String texelHeightValue = "1.0/"+height+".0";
        // Top means −y and bottom +y here: topRight is (+w, −h) and bottomLeft is (−w, +h).
        // fssStdFilter reads these eight varyings and texCoord by name, so renaming one means
        // changing both sources.
        return "attribute vec2 vPosition;\n" +
        "attribute vec2 vTexCoord;\n" +
        " varying highp vec2 texCoord;\n" +

        " varying highp vec2 topLeftTextureCoordinate;\n" +
        " varying highp vec2 topTextureCoordinate;\n" +
        " varying highp vec2 topRightTextureCoordinate;\n" +

        " varying highp vec2 leftTextureCoordinate;\n" +
        " varying highp vec2 rightTextureCoordinate;\n" +

        " varying highp vec2 bottomLeftTextureCoordinate;\n" +
        " varying highp vec2 bottomTextureCoordinate;\n" +
        " varying highp vec2 bottomRightTextureCoordinate;\n" +

        "void main() {\n     " +
        "float texelWidth = "+ texelWidthValue + ";\n"+
        "     float texelHeight = "+texelHeightValue+";\n     "+

        "vec2 widthStep = vec2(texelWidth, 0.0);\n     "+
        "vec2 heightStep = vec2(0.0, texelHeight);\n     "+
        "vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n     "+
        "vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n     "+
        "\n     "+

        "texCoord = vTexCoord.xy;\n     "+
        "leftTextureCoordinate = vTexCoord.xy - widthStep;\n     "+
        "rightTextureCoordinate = vTexCoord.xy + widthStep;\n     "+
        "\n     "+

        "topTextureCoordinate = vTexCoord.xy - heightStep;\n     "+
        "topLeftTextureCoordinate = vTexCoord.xy - widthHeightStep;\n     "+
        "topRightTextureCoordinate = vTexCoord.xy + widthNegativeHeightStep;\n     "+
        "\n     "+

        "bottomTextureCoordinate = vTexCoord.xy + heightStep;\n     "+
        "bottomLeftTextureCoordinate = vTexCoord.xy - widthNegativeHeightStep;\n     "+
        "bottomRightTextureCoordinate = vTexCoord.xy + widthHeightStep;\n"+

        "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
        "}";
    }

    /**
     * Unlike vssBoxBlurR11 and vssBoxBlurR7, the size comes from the uSize_HD uniform at draw
     * time, so one linked program serves any size; uSize_HD.y must be nonzero before drawing. The
     * texture coordinate attribute is named vTexCoord_2D here, not vTexCoord, so attribute lookups
     * by name must use it. Both offset sets lie along y, with the same constants as the 1.00
     * builders.
     */
    public static String vssBlur1Pass =
        "#version 300 es\n"+
        "in vec2 vPosition;\n" +
        "in vec2 vTexCoord_2D;\n"+
        "uniform vec2 uSize_HD;\n"+
        "out vec2 texCoord2D;\n"+
        "out vec2 offH[3]; \n"+
        "\n"+
        "out vec2 offL[2]; \n"+
        "\n"+
        "void main() {\n" +
        "  texCoord2D = vTexCoord_2D;\n"+
        "   "+
        " offH[0] = vec2(0.0, 1.496901 / uSize_HD.y); \n "+
        " offH[1] = vec2(0.0, 3.492769 / uSize_HD.y); \n "+
        " offH[2] = vec2(0.0, 5.488638 / uSize_HD.y); \n "+
        "\n "+
        "   offL[0] = vec2(0.0, 1.492348 / uSize_HD.y); \n "+
        " offL[1] = vec2(0.0, 3.482151 / uSize_HD.y); \n "+
        "\n "+
        " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
        "}";

    /**
     * Each centre fetch feeds two kernels: colorH, seven taps whose weights sum to 0.081398 +
     * 2*(0.161127 + 0.154618 + 0.143556) = 1.0, and colorL, five taps summing to 0.999999. Only
     * red and green of the input survive; the output packs them as (wide r, narrow r, wide g,
     * narrow g). It links with vssBlur1Pass, whose out offH and offL match these in variables.
     */
    public static String fssBlur1pass =
        "#version 300 es\nprecision highp float;\n" +
        "uniform sampler2D sTexture;\n" +
        "in vec2 texCoord2D;\n" +
        "in vec2 offH[3]; \n"+
        "\n"+
        "in vec2 offL[2]; \n"+
        "\n"+
        "layout( location = 0 ) out vec4 fragColor0;\n"+
        "void main() {\n"+
        "  vec4 c0 = texture(sTexture, texCoord2D);\n  "+
        "  vec4 colorH = c0 * 0.081398 "+
        "+ (texture(sTexture, texCoord2D - offH[0]) + texture(sTexture, texCoord2D + offH[0])) * 0.161127 " +
        "+ (texture(sTexture, texCoord2D - offH[1]) + texture(sTexture, texCoord2D + offH[1])) * 0.154618 " +
        "+ (texture(sTexture, texCoord2D - offH[2]) + texture(sTexture, texCoord2D + offH[2])) * 0.143556; \n" +
        "\n"+
        "    vec4 colorL = c0 * 0.118723 "+
        "+ (texture(sTexture, texCoord2D - offL[0]) + texture(sTexture, texCoord2D + offL[0])) * 0.231493 " +
        "+ (texture(sTexture, texCoord2D - offL[1]) + texture(sTexture, texCoord2D + offL[1])) * 0.209145; \n" +
        "\n"+
        "  fragColor0 = vec4(colorH.r, colorL.r, colorH.g, colorL.g);\n"+
        "}";

    /**
     * Same as vssBlur1Pass except that the offsets lie along x and divide by uSize_HD.x. Run on
     * the output of fssBlur1pass, it completes a separable 2D blur of both kernel widths.
     */
    public static String vssBlur2pass =
        "#version 300 es\n"+
        "in vec2 vPosition;\n" +
        "in vec2 vTexCoord_2D;\n"+
        "uniform vec2 uSize_HD;\n"+
        "out vec2 texCoord2D;\n"+
        "out vec2 offH[3]; \n"+
        "\n"+
        "out vec2 offL[2]; \n"+
        "\n"+
        "void main() {\n" +
        "  texCoord2D = vTexCoord_2D;\n"+
        "   "+
        " offH[0] = vec2(1.496901 / uSize_HD.x, 0.0); \n "+
        " offH[1] = vec2(3.492769 / uSize_HD.x, 0.0); \n "+
        " offH[2] = vec2(5.488638 / uSize_HD.x, 0.0); \n "+
        "\n "+
        "   offL[0] = vec2(1.492348 / uSize_HD.x, 0.0); \n "+
        " offL[1] = vec2(3.482151 / uSize_HD.x, 0.0); \n "+
        "\n "+
        " gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
        "}";

    /**
     * On the packed texture, colorH and colorL blur all four channels along x, so colorH.r and
     * colorL.g are the wide and narrow 2D blurs of the source red, and colorH.b and colorL.a those
     * of source green. Each output becomes (0, 0, 127/255, 67/255) where the narrow blur exceeds
     * the wide one, e.g. narrow 0.6 against wide 0.5, and transparent zero otherwise. Writing
     * fragColor1 at location 1 needs a second draw buffer bound.
     */
    public static String fssBlur2pass =
        "#version 300 es\nprecision highp float;\n" +
        "uniform sampler2D sTexture;\n" +
        "uniform sampler2D sTexture1;\n" +
        "in vec2 texCoord2D;\n" +
        "in vec2 offH[3]; \n"+
        "\n"+
        "in vec2 offL[2]; \n"+
        "\n"+
        "layout( location = 0 ) out vec4 fragColor0;\n"+
        "layout( location = 1 ) out vec4 fragColor1;\n"+
        "void main() {\n"+
        "  vec4 c0 = texture(sTexture, texCoord2D);\n  "+
        "  vec4 colorH = c0 * 0.081398 "+
        "+ (texture(sTexture, texCoord2D - offH[0]) + texture(sTexture, texCoord2D + offH[0])) * 0.161127 " +
        "+ (texture(sTexture, texCoord2D - offH[1]) + texture(sTexture, texCoord2D + offH[1])) * 0.154618 " +
        "+ (texture(sTexture, texCoord2D - offH[2]) + texture(sTexture, texCoord2D + offH[2])) * 0.143556; \n" +
        "\n"+
        "    vec4 colorL = c0 * 0.118723 "+
        "+ (texture(sTexture, texCoord2D - offL[0]) + texture(sTexture, texCoord2D + offL[0])) * 0.231493 " +
        "+ (texture(sTexture, texCoord2D - offL[1]) + texture(sTexture, texCoord2D + offL[1])) * 0.209145; \n" +
        "\n"+
        "  fragColor0 = vec4(0.0, 0.0, 0.0, 0.0);\n  if (colorL.g > colorH.r) fragColor0 = vec4(0.0, 0.0, 127.0 / 255.0, 67.0 / 255.0);\n" +
        "  fragColor1 = vec4(0.0, 0.0, 0.0, 0.0);\n  if (colorL.a > colorH.b) fragColor1 = vec4(0.0, 0.0, 127.0 / 255.0, 67.0 / 255.0);\n" +
        "}";

    /**
     * Positions arrive already in clip space, since gl_Position is the vertex with no transform,
     * and the whole draw shares the single color uniform, handed to fssDraw through v_color.
     */
    public static final String vssDraw =
        "precision highp float;\n" +
        "precision highp int;\n" +
        "attribute vec4 vertex;\n"+
        "uniform vec4 color;\n"+
        "varying vec4 v_color;\n"+
        "varying vec4 v_position;\n"+
        "void main() {\n" +
        "  gl_Position = vertex;\n" +
        "  v_color = color;\n" +
        "  v_position = vertex;\n" +
        "}\n";

    /**
     * Like vssDraw, but 2D positions are lifted to (x, y, 0, 1) and multiplied by the mvp uniform
     * before output.
     */
    public static final String vssDrawMVP =
        "attribute vec2 vPosition;\n" +
        "uniform mat4 mvp;\n" +
        "varying vec4 v_color;\n" +
        "uniform vec4 color;\n" +
        "void main() {\n" +
        "  gl_Position = mvp*vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
        "  v_color = color;\n" +
        "}";

    /**
     * Differs from vssDraw only in taking color as a per-vertex attribute, so colors are
     * interpolated across each primitive before fssDrawBlured outputs them.
     */
    public static final String vssDrawBlured =
        "precision highp float;\n" +
        "precision highp int;\n" +
        "attribute vec4 vertex;\n"+
        "attribute vec4 color;\n"+
        "varying vec4 v_color;\n"+
        "varying vec4 v_position;\n"+
        "void main() {\n" +
        "  gl_Position = vertex;\n" +
        "  v_color = color;\n" +
        "  v_position = vertex;\n" +
        "}\n";

    /**
     * Pass-through for a textured quad: vPosition is already in clip space and texCoord is
     * forwarded unchanged for fssCamera.
     */
    public static final String vssCamera =
        "attribute vec2 vPosition;\n" +
        "attribute vec2 vTexCoord;\n" +
        "varying vec2 texCoord;\n" +
        "void main() {\n" +
        "  texCoord = vTexCoord;\n" +
        "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
        "}";

    /**
     * Same text as vssCamera; fragment shaders that read texCoord, such as fssTexture,
     * fssTextureTr, fssGray, fssMoreThan0, fssMoreThanMore, fssBoxBlurR5 and
     * fssPerspectiveTransform, can pair with it.
     */
    public static final String vssTexture =
        "attribute vec2 vPosition;\n" +
        "attribute vec2 vTexCoord;\n" +
        "varying vec2 texCoord;\n" +
        "void main() {\n" +
        "  texCoord = vTexCoord;\n" +
        "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
        "}";

    /**
     * vssTexture with the mvp matrix applied to the position only; texture coordinates pass
     * through untransformed.
     */
    public static final String vssTextureMVP =
        "attribute vec2 vPosition;\n" +
        "attribute vec2 vTexCoord;\n" +
        "varying vec2 texCoord;\n" +
        "uniform mat4 mvp;\n" +
        "void main() {\n" +
        "  texCoord = vTexCoord;\n" +
        "  gl_Position = mvp*vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
        "}";

    /**
     * All four components of vTexCoord are forwarded so the fragment side can divide by w per
     * fragment; if the caller supplies (u*q, v*q, 0, q), the division after interpolation gives a
     * projective rather than affine mapping across a quad.
     */
    public static final String vssTextureUVW =
        "attribute vec2 vPosition;\n" +
        "attribute vec4 vTexCoord;\n" +
        "varying vec4 texCoord;\n" +
        "void main() {\n" +
        "  texCoord = vTexCoord;\n" +
        "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
        "}";

    /**
     * Feeds the two-texture fragment shaders that read textureCoordinate and textureCoordinate2;
     * only xy of each vec4 coordinate is forwarded, and vPosition is used as the clip position
     * directly.
     */
    public static final String vss2Textures =
        "attribute vec4 vPosition;\n" +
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

    /**
     * Writes the interpolated v_color unchanged; v_position is declared but does not affect the
     * output.
     */
    public static final String fssDraw =
        "precision highp float;\n" +
        "varying vec4 v_color;\n"+
        "varying vec4 v_position;\n"+
        "void main() {\n" +
        "      gl_FragColor = v_color;\n" +
        "}\n";
    /**
     * Produces the same output as fssDraw and pairs with vssDrawBlured, whose per-vertex colors
     * arrive interpolated.
     */
    public static final String fssDrawBlured =
        "precision highp float;\n" +
        "varying vec4 v_color;\n"+
        "varying vec4 v_position;\n"+
        "void main() {\n" +
        "      gl_FragColor = v_color;" +
        "}\n";
    /**
     * samplerExternalOES needs the GL_OES_EGL_image_external extension line before any other
     * statement, and the texture must be bound to the external target rather than GL_TEXTURE_2D.
     */
    public static final String fssCamera =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision highp float;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "varying vec2 texCoord;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
        "}";
    /**
     * Luma uses the BT.601 weights, which sum to 1.0, so white stays 1.0 and pure red gives 0.299;
     * alpha passes through unchanged.
     */
    public static final String fssGray =
        "precision highp float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec2 texCoord;\n" +
            "void main() {\n" +
        "highp vec4 textureColor = texture2D(sTexture, texCoord);\n" +
        "     float luminance = dot(textureColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
        "    \n" +
        "     gl_FragColor = vec4(vec3(luminance), textureColor.a);\n" +
        "}";

    /**
     * Plain copy of the sampled texel at texCoord.
     */
    public static final String fssTexture =
        "precision highp float;\n" +
        "uniform sampler2D sTexture;\n" +
        "varying vec2 texCoord;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
        "}";
    /**
     * Only alpha is scaled by the transparence uniform: 0.5 halves alpha and leaves RGB as is, so
     * the result shows only when blending is enabled.
     */
    public static final String fssTextureTr =
        "precision highp float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec2 texCoord;\n" +
            "uniform float transparence;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture,texCoord)*vec4(1.0,1.0,1.0,transparence);\n" +
            "}";
    /**
     * Projective lookup: texCoord (0.6, 0.3, 0, 2.0) samples (0.3, 0.15), and w must be nonzero.
     * Alpha is scaled by transparence as in fssTextureTr.
     */
    public static final String fssTextureUVW =
            "precision highp float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec4 texCoord;\n" +
                    "uniform float transparence;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vec2(texCoord.x/texCoord.w , texCoord.y/texCoord.w))*vec4(1.0,1.0,1.0,transparence);}";

    /**
     * Same text as vssTextureUVW; pairs with frag_sketch.
     */
    public static final String vert_sketch =
            "attribute vec2 vPosition;\n" +
                    "attribute vec4 vTexCoord;\n" +
                    "varying vec4 texCoord;\n" +
                    "void main() {\n" +
                    "  texCoord = vTexCoord;\n" +
                    "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
                    "}";

    /**
     * Like fssTextureUVW but reads 1.0 − v/w, flipping the image vertically: with w = 1, v = 0.2
     * samples row 0.8.
     */
    public static final String frag_sketch =
            "precision highp float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec4 texCoord;\n" +
                    "uniform float transparence;\n" +
                    "void main() {\n" +
                    " gl_FragColor = texture2D(sTexture, vec2(texCoord.x/texCoord.w , 1.0 - texCoord.y/texCoord.w))*vec4(1.0,1.0,1.0,transparence);}";

    /**
     * Maps texCoord through the 3x3 mat as homogeneous (u, v, 1) and divides by z, so the identity
     * matrix samples texCoord itself. The source sets no default float precision, which a GLSL ES
     * fragment shader requires for floats, so every float declaration carries highp and a new one
     * needs it too.
     */
    public static String fssPerspectiveTransform =
        "varying highp vec2 texCoord;\n"+
        "uniform sampler2D sTexture;\n"+
        "uniform highp mat3 mat;\n"+
        "void main()\n"+
            "{\n"+
            "highp vec3 v = mat*vec3(texCoord.xy, 1.0);\n"+
            "highp vec2 coords = vec2(v.x/v.z, v.y/v.z);\n"+
            "gl_FragColor = texture2D(sTexture, coords);\n"+
            "}";

    /**
     * Computes the red-channel standard deviation over a 5x5 window: the inner 3x3 comes from the
     * varyings of vssStdFilter, and the 16-texel outer ring from ±2-texel offsets of texCoord
     * built here. Both sums divide by 25, giving the mean and the mean of squares, and std =
     * sqrt(E[x²] − E[x]²). With 5 texels at 1.0 and 20 at 0.0, the mean is 0.2, the mean square
     * 0.2, the variance 0.16 and the output 0.4 in RGB with alpha 1.
     */
    public static String fssStdFilter(int width, int height) {
        // Must receive the same width and height as vssStdFilter, so that the inner samples and
        // the outer ring share one texel size.
        String texelWidthValue = "1.0/"+width+".0";
        String texelHeightValue = "1.0/"+height+".0";
        return " precision highp float;\n"+
        " \n"+
        " uniform sampler2D sTexture;\n"+
        " varying highp vec2 texCoord;\n"+
        " \n"+
        " varying highp vec2 topLeftTextureCoordinate;\n"+
        " varying highp vec2 topTextureCoordinate;\n"+
        " varying highp vec2 topRightTextureCoordinate;\n"+
        " varying highp vec2 leftTextureCoordinate;\n"+
        " varying highp vec2 rightTextureCoordinate;\n"+
        " varying highp vec2 bottomLeftTextureCoordinate;\n"+
        " varying highp vec2 bottomTextureCoordinate;\n"+
        " varying highp vec2 bottomRightTextureCoordinate;\n"+
        " \n"+
        " void main()\n"+
        "{\n"+
        "   float texelWidthUniform = " + texelWidthValue + ";\n" +
        "   float texelHeightUniform = " + texelHeightValue + ";\n" +

        "   float a11 = texture2D(sTexture, topLeftTextureCoordinate).r;\n"+
        "   float a12 = texture2D(sTexture, topTextureCoordinate).r;\n"+
        "   float a13 = texture2D(sTexture, topRightTextureCoordinate).r;\n"+
        "   float a21 = texture2D(sTexture, leftTextureCoordinate).r;\n"+
        "   float a22 = texture2D(sTexture, texCoord).r;\n"+
        "   float a23 = texture2D(sTexture, rightTextureCoordinate).r;\n"+
        "   float a31 = texture2D(sTexture, bottomLeftTextureCoordinate).r;\n"+
        "   float a32 = texture2D(sTexture, bottomTextureCoordinate).r;\n"+
        "   float a33 = texture2D(sTexture, bottomRightTextureCoordinate).r;\n"+
        "   \n"+

        "   float a00 = texture2D(sTexture, texCoord.xy + vec2(-2.*texelWidthUniform, -2.*texelHeightUniform)).r;\n"+
        "   float a01 = texture2D(sTexture, texCoord.xy + vec2(-1.*texelWidthUniform, -2.*texelHeightUniform)).r;\n"+
        "   float a02 = texture2D(sTexture, texCoord.xy + vec2( 0.*texelWidthUniform, -2.*texelHeightUniform)).r;\n"+
        "   float a03 = texture2D(sTexture, texCoord.xy + vec2( 1.*texelWidthUniform, -2.*texelHeightUniform)).r;\n"+
        "   float a04 = texture2D(sTexture, texCoord.xy + vec2( 2.*texelWidthUniform, -2.*texelHeightUniform)).r;\n"+
        "   \n"+

        "   float a40 = texture2D(sTexture, texCoord.xy + vec2(-2.*texelWidthUniform,  2.*texelHeightUniform)).r;\n"+
        "   float a41 = texture2D(sTexture, texCoord.xy + vec2(-1.*texelWidthUniform,  2.*texelHeightUniform)).r;\n"+
        "   float a42 = texture2D(sTexture, texCoord.xy + vec2( 0.*texelWidthUniform,  2.*texelHeightUniform)).r;\n"+
        "   float a43 = texture2D(sTexture, texCoord.xy + vec2( 1.*texelWidthUniform,  2.*texelHeightUniform)).r;\n"+
        "   float a44 = texture2D(sTexture, texCoord.xy + vec2( 2.*texelWidthUniform,  2.*texelHeightUniform)).r;\n"+
        "   \n"+

        "   float a10 = texture2D(sTexture, texCoord.xy + vec2(-2.*texelWidthUniform, -1.*texelHeightUniform)).r;\n"+
        "   float a20 = texture2D(sTexture, texCoord.xy + vec2(-2.*texelWidthUniform,  0.*texelHeightUniform)).r;\n"+
        "   float a30 = texture2D(sTexture, texCoord.xy + vec2(-2.*texelWidthUniform,  1.*texelHeightUniform)).r;\n"+
        "   \n"+

        "   float a14 = texture2D(sTexture, texCoord.xy + vec2(2.*texelWidthUniform, -1.*texelHeightUniform)).r;\n"+
        "   float a24 = texture2D(sTexture, texCoord.xy + vec2(2.*texelWidthUniform,  0.*texelHeightUniform)).r;\n"+
        "   float a34 = texture2D(sTexture, texCoord.xy + vec2(2.*texelWidthUniform,  1.*texelHeightUniform)).r;\n"+
        "   \n"+
        "   \n"+

        "   float sqmd = pow( (a11+a12+a13+a21+a22+a23+a31+a32+a33)/25. +" +
                "(a00+a01+a02+a03+a04+a40+a41+a42+a43)/25. +" +
                "(a44+a10+a20+a30+a14+a24+a34)/25., 2.);\n"+

        "   float mdsq = ( (a11*a11 + a12*a12 + a13*a13 + a21*a21 + a22*a22 + a23*a23 + a31*a31 + a32*a32 + a33*a33)/25. +\n"+
                "                  (a00*a00 + a01*a01 + a02*a02 + a03*a03 + a04*a04 + a40*a40 + a41*a41 + a42*a42 + a43*a43)/25. +\n"+
                "                  (a44*a44 + a10*a10 + a20*a20 + a30*a30 + a14*a14 + a24*a24 + a34*a34)/25. );"+
                      "      float std_val = sqrt(mdsq - sqmd);\n" +
        "    \n" +
        "    gl_FragColor = vec4(vec3( std_val ), 1.);\n" +
        "}\n";
    }

    /**
     * Keeps the first texture's RGB and the smaller of the two alphas, so alphas 0.8 and 0.3 give
     * 0.3; the second texture can only reduce coverage, never add it.
     */
    public static final String fssAlphaMask =
        "varying highp vec2 textureCoordinate;\n"+
        " varying highp vec2 textureCoordinate2;\n"+
        " \n"+
        " uniform sampler2D sTexture;\n"+
        " uniform sampler2D sTexture2;\n"+
        " \n"+
        " void main()\n"+
        " {\n"+
        "     highp vec4 textureColor = texture2D(sTexture, textureCoordinate);\n"+
        "     highp vec4 textureColor2 = texture2D(sTexture2, textureCoordinate2);\n"+
        "     \n"+
        "     highp float newAlpha = min(textureColor.a, textureColor2.a);\n"+
        "     \n"+
        "     gl_FragColor = vec4(textureColor.xyz, newAlpha);\n"+
        " }";

    /**
     * Packs channels from two inputs: r is fixed at 1.0, g comes from sTexture2.r, b from
     * sTexture.a and a from sTexture.r, all sampled at textureCoordinate. The // notes are GLSL
     * comments inside the source, each ended by its newline; dropping a newline would comment out
     * the arguments that follow.
     */
    public static String  fssCrossesChannels =
        "precision highp float;\n"+
        " \n"+
        " varying vec2 textureCoordinate;\n"+
        " varying vec2 textureCoordinate2;\n"+
        " \n"+
        " uniform sampler2D sTexture;\n"+
        " uniform sampler2D sTexture2;\n"+
        " \n"+
        " void main()\n"+
        " {\n"+
        "     gl_FragColor = vec4(1.0,                    // reserved channel\n"+
        "     texture2D(sTexture2, textureCoordinate).r,  // progressive warp\n"+
        "     texture2D(sTexture, textureCoordinate).a,   // gray\n"+
        "     texture2D(sTexture, textureCoordinate).r);  // crosses mask\n"+
        "                         \n"+
        " }";

    /**
     * Same layout as fssCrossesChannels, but g is binary: the bool sTexture2.r > threshStd
     * converts to 1.0 or 0.0 in the vec4 constructor. With threshStd 0.3, red 0.35 gives 1.0, and
     * a red equal to 0.3 gives 0.0.
     */
    public static String  fssCrossesChannelsStd =
        "precision highp float;\n"+
        " \n"+
        " varying vec2 textureCoordinate;\n"+
        " varying vec2 textureCoordinate2;\n"+
        " \n"+
        " uniform sampler2D sTexture;\n"+
        " uniform sampler2D sTexture2;\n"+
        " uniform float threshStd;\n"+
        " \n"+
        " void main()\n"+
        " {\n"+
        "     gl_FragColor = vec4(1.0,                    // reserved channel\n"+
        "     texture2D(sTexture2, textureCoordinate).r > threshStd, // page mask\n"+
        "     texture2D(sTexture, textureCoordinate).a,   // gray\n"+
        "     texture2D(sTexture, textureCoordinate).r);  // crosses mask\n"+
        "                         \n"+
        " }";

    /**
     * Integer thresholds become text after "0." with %02d, so 7 gives 0.07 and 35 gives 0.35, and
     * inputs 0 to 99 map to 0.00 to 0.99. Locale.US keeps the digits ASCII in the shader text.
     */
    public static String fssBlurThreshold(int blurThresh, int pageThresh) {
        L.d("detected", "diffBlur:"+blurThresh+" diffPage:"+pageThresh);
        // step(t, x) is 1.0 when x ≥ t, so r and g mark an input red at or above the blur and page
        // thresholds respectively; b and a copy sTexture2.g at textureCoordinate and sTexture2.b
        // at textureCoordinate2.
        return  "precision highp float;\n"
        + " varying highp vec2 textureCoordinate;\n"
        + " varying highp vec2 textureCoordinate2;\n "
        + "\n "
        + "uniform sampler2D sTexture;\n "
        + "uniform sampler2D sTexture2;\n "
        + "\n "
        + "float diffBlurThreshold = 0." + String.format(Locale.US, "%02d", blurThresh)
            + ";\n "
            + "float diffBlurPageThreshold = 0." + String.format(Locale.US, "%02d", pageThresh)
            + ";\n "
            +"\n "
            +"void main()\n {\n"
            +"     highp float inp =         texture2D(sTexture, textureCoordinate).r;\n"
            +"     highp float thresh_diff = step(diffBlurThreshold, inp);\n"
            +"     highp float thresh_page = step(diffBlurPageThreshold, inp);\n"
            +"     highp float gray =        texture2D(sTexture2, textureCoordinate).g;\n"
            +"     highp float divide =      texture2D(sTexture2, textureCoordinate2).b;\n"
            +"     \n"
            +"     gl_FragColor = vec4(thresh_diff, thresh_page, gray, divide);\n}";
    }

    /**
     * edge and divide are 8-bit levels written as float text, so 20 becomes 20.0/255.0. is_edge is
     * 1.0 when overlay.r exceeds base.r by at least edge/255: edge 20 ≈ 0.078 with base 0.4 and
     * overlay 0.5 gives 1.0. is_edge_div is 1.0 when base.r/overlay.r ≤ divide/255: divide 200 ≈
     * 0.784 with 0.4/0.6 ≈ 0.667 gives 1.0. An overlay.r of 0 divides by zero.
     */
    public static String fssDiffThres(int divide, int edge) {
        return "varying highp vec2 textureCoordinate;\n"
                + "varying highp vec2 textureCoordinate2;\n"
                +"\n"
                + " uniform sampler2D sTexture;\n"
                + " uniform sampler2D sTexture2;\n"
                + " void main()\n"
                + " {\n"
                + "highp vec4 base = texture2D(sTexture, textureCoordinate);\n"
                + "highp vec4 overlay = texture2D(sTexture2, textureCoordinate2);\n"
                + "     \n"
                + "     highp float is_edge =     step( "+edge+".0/255.0,   overlay.r - base.r);\n"
                + "     \n"
                + "     highp float is_edge_div = step( base.r    / overlay.r, "+divide+".0/255.0 );\n"
                + "     \n"
                + "     // r - diff+threshold\n"
                + "     // g - gray\n"
                + "     // b - divide+threshold\n"
                + "     gl_FragColor = vec4(is_edge, base.r, is_edge_div, 1.); "
                + "}";
    }

    /**
     * Logical AND of two red channels: 1.0 only where both are above 0, so 0.01 and 0.5 give 1.0
     * while 0.0 and 1.0 give 0.0. The first texture is read at textureCoordinate and the second at
     * textureCoordinate2.
     */
    public static String fssCrossesMask =
        " precision highp float;\n"+
        " \n"+
        " varying vec2 textureCoordinate;\n"+
        " varying vec2 textureCoordinate2;\n"+
        " \n"+
        " uniform sampler2D sTexture;\n"+
        " uniform sampler2D sTexture2;\n"+
        " uniform float threshStd;\n"+
        " \n"+
        " void main()\n"+
        " {\n"+
        "     float val1 = texture2D(sTexture, textureCoordinate).r;\n"+
        "     float val2 = texture2D(sTexture2, textureCoordinate2).r;\n"+
        "     float res = float(val1>0. && val2>0.);\n"+
        "     \n"+
        "     gl_FragColor = vec4(vec3(res), 1.);\n"+
        " }";

    /**
     * RGB comes from sTexture2 and alpha from the red of sTexture, both read at textureCoordinate.
     */
    public static String fssCrossesMaskAndGray =
        "precision highp float;\n"+
        " \n"+
        " varying vec2 textureCoordinate;\n"+
        " varying vec2 textureCoordinate2;\n"+
        " \n"+
        " uniform sampler2D sTexture;\n"+
        " uniform sampler2D sTexture2;\n"+
        " \n"+
        " void main()\n"+
        " {\n"+
        "     gl_FragColor = vec4(texture2D(sTexture2, textureCoordinate).rgb, // mask\n"+
        "                         texture2D(sTexture, textureCoordinate).r); // gray\n"+
        " }";


    /**
     * Binary threshold at 0.01: for 8-bit input, level 3 (≈ 0.0118) passes and level 2 (≈ 0.0078)
     * does not, so levels 3 to 255 become white.
     */
    public static String fssMoreThan0 =
            " precision highp float;\n"
                    +" \n"
                    +"varying vec2 texCoord;\n"
                    +" \n"
                    +" uniform sampler2D sTexture;\n"
                    +" \n"
                    +" void main()\n"
                    +" {\n"
                    +"     float mask = texture2D(sTexture, texCoord).r;\n"
                    +"     float res = mask >= 0.01 ? 1.0 : 0.0;\n"
                    +"     \n"
                    +"     gl_FragColor = vec4(vec3(res), 1.);\n"
                    +" }";

    /**
     * Same as fssMoreThan0 with the cutoff taken from the threshStd uniform; the test is ≥, so a
     * texel equal to threshStd becomes 1.0.
     */
    public static String fssMoreThanMore =
            " precision highp float;\n"
                    +" \n"
                    +"varying vec2 texCoord;\n"
                    +" \n"
                    +" uniform sampler2D sTexture;\n"
                    +" uniform float threshStd;\n"
                    +" \n"
                    +" void main()\n"
                    +" {\n"
                    +"     float mask = texture2D(sTexture, texCoord).r;\n"
                    +"     float res = mask >= threshStd ? 1.0 : 0.0;\n"
                    +"     \n"
                    +"     gl_FragColor = vec4(vec3(res), 1.);\n"
                    +" }";

    /**
     * Only the chosen axis gets a step of 1/width or 1/height; the other stays 0.0, so the 7 taps
     * lie on one line. Each tap is weighted 1/7, giving a flat average over offsets -3 to +3.
     */
    public static String fssBoxBlurR5(int width, int height, int axis) {
        String fssBoxBlurM;
        // The axis that is not chosen keeps the text "0.0", which zeroes its term in every tap.
        String div_w = "0.0";
        String div_h = "0.0";
        // Here X_COORD steps along x by 1/width, so width 640 puts the +3 tap at texCoord.x +
        // 3/640; the X_COORD branch of vssBoxBlurR11 offsets along y instead.
        if(axis == X_COORD) {
            div_w = "1.0/"+width+".0";
        }
        else {
            div_h = "1.0/"+height+".0";
        }
        // The precision statement has no newline, so the next declaration continues on the same
        // GLSL line; a // comment added there would also hide that declaration. The steps are
        // const floats, fixed when the text is generated.
        fssBoxBlurM =
            "precision highp float;"+
            "varying vec2 texCoord;\n"+
            "uniform float u_Scale_x1;\n"+
            "uniform float u_Scale_y1;\n"+

            "const float u_Scale_x = "+div_w+";\n"+
            "const float u_Scale_y = "+div_h+";\n"+
            "uniform sampler2D sTexture;\n"+
            "void main()\n"+
            "{\n"+

                "vec4 color = vec4(0.0);\n"+
                "vec2 coord = vec2( texCoord.x+u_Scale_x*(-3.), texCoord.y+u_Scale_y*(-3.) );\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+
                "coord = vec2( texCoord.x+u_Scale_x*(-2.), texCoord.y+u_Scale_y*(-2.) );\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+
                "coord = vec2( texCoord.x+u_Scale_x*(-1.), texCoord.y+u_Scale_y*(-1.) );\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+
                "coord = vec2(texCoord.x,texCoord.y);\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+
                "coord = vec2( texCoord.x+u_Scale_x, texCoord.y+u_Scale_y );\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+
                "coord = vec2( texCoord.x+u_Scale_x*(2.), texCoord.y+u_Scale_y*(2.) );\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+
                "coord = vec2( texCoord.x+u_Scale_x*(3.), texCoord.y+u_Scale_y*(3.) );\n"+
                "color += texture2D( sTexture,coord)/7.;\n"+

                "gl_FragColor = color;\n"+
            "}";
        return fssBoxBlurM;
    }

    /**
     * Both branches sample the same way, so axis does not change the math here. The direction comes
     * only from offL, which vssBoxBlurR7 computes. Weights: 0.118723 + 2*(0.231493 + 0.209145) =
     * 0.999999, which keeps brightness.
     */
    public static String fssBoxBlurR7(int axis) {
        String fssBoxBlurR7;

        if(axis == X_COORD) {
            // Uses the same taps as colorL in fssBlur1pass: the centre plus ±offL[0] and ±offL[1],
            // five fetches. It links only with a vertex shader that writes texCoord2D and offL[2],
            // as vssBoxBlurR7 does.
            fssBoxBlurR7 ="precision highp float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec2 texCoord2D;\n" +
                    "\n"+
                    "varying vec2 offL[2]; \n"+
                    "\n"+
                    "void main() {\n" +
                    "  vec4 c0 = texture2D(sTexture, texCoord2D);\n  "+
                    "  gl_FragColor = c0 * 0.118723 "+
                    "+ (texture2D(sTexture, texCoord2D - offL[0]) + texture2D(sTexture, texCoord2D + offL[0])) * 0.231493 " +
                    "+ (texture2D(sTexture, texCoord2D - offL[1]) + texture2D(sTexture, texCoord2D + offL[1])) * 0.209145; \n" +
                    "}";
        }
        else {
            fssBoxBlurR7 ="precision highp float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec2 texCoord2D;\n" +
                    "\n"+
                    "varying vec2 offL[2]; \n"+
                    "void main() {\n" +
                    "  vec4 c0 = texture2D(sTexture, texCoord2D);\n  "+
                    "  gl_FragColor = c0 * 0.118723 "+
                    "+ (texture2D(sTexture, texCoord2D - offL[0]) + texture2D(sTexture, texCoord2D + offL[0])) * 0.231493 " +
                    "+ (texture2D(sTexture, texCoord2D - offL[1]) + texture2D(sTexture, texCoord2D + offL[1])) * 0.209145; \n" +
                    "}";
        }
        return fssBoxBlurR7;
    }

    /**
     * Eleven taps at offsets −5 to +5 along one axis, each weighted 1/11, so the weights sum to
     * 1.0 and flat regions keep their value. X_COORD selects x with step 1/width, and any other
     * axis value selects y with 1/height; width 640 on X_COORD reaches ±5/640 ≈ ±0.0078 in texture
     * coordinates.
     */
    public static String fssBoxBlurR9(int width, int height, int axis) {
        String fssBoxBlurM;
        String div_w = "0.0";
        String div_h = "0.0";
        if(axis == X_COORD) {
            div_w = "1.0/"+width+".0";
        }
        else {
            div_h = "1.0/"+height+".0";
        }
        fssBoxBlurM =
                "precision highp float;"+
                        "varying vec2 texCoord;\n"+
                        "uniform float u_Scale_x1;\n"+
                        "uniform float u_Scale_y1;\n"+

                        "const float u_Scale_x = "+div_w+";\n"+
                        "const float u_Scale_y = "+div_h+";\n"+
                        "uniform sampler2D sTexture;\n"+
                        "void main()\n"+
                        "{\n"+

                        "vec4 color = vec4(0.0);\n"+
                        "vec2 coord = vec2( texCoord.x+u_Scale_x*(-5.), texCoord.y+u_Scale_y*(-5.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(-4.), texCoord.y+u_Scale_y*(-4.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(-3.), texCoord.y+u_Scale_y*(-3.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(-2.), texCoord.y+u_Scale_y*(-2.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(-1.), texCoord.y+u_Scale_y*(-1.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2(texCoord.x,texCoord.y);\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x, texCoord.y+u_Scale_y );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(2.), texCoord.y+u_Scale_y*(2.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(3.), texCoord.y+u_Scale_y*(3.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(4.), texCoord.y+u_Scale_y*(4.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "coord = vec2( texCoord.x+u_Scale_x*(5.), texCoord.y+u_Scale_y*(5.) );\n"+
                        "color += texture2D( sTexture,coord)/11.;\n"+
                        "gl_FragColor = color;\n"+
                        "}";
        return fssBoxBlurM;
    }

    /**
     * Both branches hold the same source, so the result does not depend on axis; the direction
     * comes from the offH that vssBoxBlurR11 writes. The seven weights sum to 1.0. The fractional
     * offsets near 1.5, 3.5 and 5.5 texels fall between texel centres, so with linear filtering
     * each off-centre fetch mixes two texels and the kernel reaches 6 texels per side.
     */
    public static String fssBoxBlurR11(int axis) {
        String fssBoxBlurR11;
        if(axis == X_COORD)
            fssBoxBlurR11 = "precision highp float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec2 texCoord2D;\n" +
                    "varying vec2 offH[3]; \n"+
                    "\n"+
                    "void main() {\n" +
                    "  vec4 c0 = texture2D(sTexture, texCoord2D);\n  "+
                    "gl_FragColor = c0 * 0.081398 "+
                    "+ (texture2D(sTexture, texCoord2D - offH[0]) + texture2D(sTexture, texCoord2D + offH[0])) * 0.161127 " +
                    "+ (texture2D(sTexture, texCoord2D - offH[1]) + texture2D(sTexture, texCoord2D + offH[1])) * 0.154618 " +
                    "+ (texture2D(sTexture, texCoord2D - offH[2]) + texture2D(sTexture, texCoord2D + offH[2])) * 0.143556; \n" +

                    "}";
            else
                fssBoxBlurR11 = "precision highp float;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "varying vec2 texCoord2D;\n" +
                        "varying vec2 offH[3]; \n"+
                        "void main() {\n" +
                        "  vec4 c0 = texture2D(sTexture, texCoord2D);\n  "+
                        "gl_FragColor = c0 * 0.081398 "+
                        "+ (texture2D(sTexture, texCoord2D - offH[0]) + texture2D(sTexture, texCoord2D + offH[0])) * 0.161127 " +
                        "+ (texture2D(sTexture, texCoord2D - offH[1]) + texture2D(sTexture, texCoord2D + offH[1])) * 0.154618 " +
                        "+ (texture2D(sTexture, texCoord2D - offH[2]) + texture2D(sTexture, texCoord2D + offH[2])) * 0.143556; \n" +
                        "}";
        return fssBoxBlurR11;
    }

    /**
     * res is 1.0 where gray is below middleBrightness times the local blur, marking texels darker
     * than their surroundings: with 0.9 and blur 0.5 the cutoff is 0.45, so gray 0.4 gives 1.0.
     * The float enters the text through Java's float-to-string, so 0.9f becomes 0.9 and 1f becomes
     * 1.0. Both textures are read at textureCoordinate.
     */
    public static String fssblurMask(float middleBrightness) {
        return "precision highp float;\n" +
        " \n" +
        " varying vec2 textureCoordinate;\n" +
        " varying vec2 textureCoordinate2;\n" +
        " \n" +
        " uniform sampler2D sTexture;\n" +
        " uniform sampler2D sTexture2;\n" +
        " \n" +
        " void main()\n" +
        " {\n" +
        "     float gray = texture2D(sTexture, textureCoordinate).r;\n" +
        "     float blur = texture2D(sTexture2, textureCoordinate).r;\n" +
        "     float res = gray < "+middleBrightness+"*blur ? 1.0 : 0.0;\n" +
        "     \n" +
        "     gl_FragColor = vec4(vec3(res), 1.);\n" +
        " }";
    }

    /**
     * radius decides which step pairs exist: ±1 and ±2 are always present, and each of radius > 2,
     * > 3 and > 4 adds one more pair, so radius 0 to 2 reaches 2 steps and any radius of 5 or more
     * reaches 5. The output is the maximum red over those samples, in RGB with alpha 1.
     * vssDilationFilter must get the same radius, because this shader reads the step varyings that
     * it writes.
     */
    public static String fssDilationFilter(int radius) {
        String shader = "" +
                "precision highp float;\n" +
                "\n" +
                "varying vec2 centerTextureCoordinate;\n" +
                "varying vec2 oneStepPositiveTextureCoordinate;\n" +
                "varying vec2 oneStepNegativeTextureCoordinate;\n" +
                "varying vec2 twoStepsPositiveTextureCoordinate;\n" +
                "varying vec2 twoStepsNegativeTextureCoordinate;\n" +
                ((radius > 2) ? "varying vec2 threeStepsPositiveTextureCoordinate;\n" +
                        "varying vec2 threeStepsNegativeTextureCoordinate;\n" : "") +
                ((radius > 3) ? "varying vec2 fourStepsPositiveTextureCoordinate;\n" +
                        "varying vec2 fourStepsNegativeTextureCoordinate;\n" : "") +
                ((radius > 4) ? "varying vec2 fiveStepsPositiveTextureCoordinate;\n" +
                        "varying vec2 fiveStepsNegativeTextureCoordinate;\n" : "") +
                "\n" +
                "uniform sampler2D sTexture;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "float centerIntensity = texture2D(sTexture, centerTextureCoordinate).r;\n" +
                "float oneStepPositiveIntensity = texture2D(sTexture, oneStepPositiveTextureCoordinate).r;\n" +
                "float oneStepNegativeIntensity = texture2D(sTexture, oneStepNegativeTextureCoordinate).r;\n" +
                "float twoStepsPositiveIntensity = texture2D(sTexture, twoStepsPositiveTextureCoordinate).r;\n" +
                "float twoStepsNegativeIntensity = texture2D(sTexture, twoStepsNegativeTextureCoordinate).r;\n" +
                ((radius > 2) ? "float threeStepsPositiveIntensity = texture2D(sTexture, threeStepsPositiveTextureCoordinate).r;\n" +
                        "float threeStepsNegativeIntensity = texture2D(sTexture, threeStepsNegativeTextureCoordinate).r;\n" : "") +
                ((radius > 3) ? "float fourStepsPositiveIntensity = texture2D(sTexture, fourStepsPositiveTextureCoordinate).r;\n" +
                        "float fourStepsNegativeIntensity = texture2D(sTexture, fourStepsNegativeTextureCoordinate).r;\n" : "") +
                ((radius > 4) ? "float fiveStepsPositiveIntensity = texture2D(sTexture, fiveStepsPositiveTextureCoordinate).r;\n" +
                        "float fiveStepsNegativeIntensity = texture2D(sTexture, fiveStepsNegativeTextureCoordinate).r;\n" : "") +
                "\n" +
                "highp float maxValue = max(centerIntensity, oneStepPositiveIntensity);\n" +
                "maxValue = max(maxValue, oneStepNegativeIntensity);\n" +
                "maxValue = max(maxValue, twoStepsPositiveIntensity);\n" +
                "maxValue = max(maxValue, twoStepsNegativeIntensity);\n" +
                ((radius > 2) ? "maxValue = max(maxValue, threeStepsPositiveIntensity);\n" +
                        "maxValue = max(maxValue, threeStepsNegativeIntensity);\n" : "") +
                ((radius > 3) ? "maxValue = max(maxValue, fourStepsPositiveIntensity);\n" +
                        "maxValue = max(maxValue, fourStepsNegativeIntensity);\n" : "") +
                ((radius > 4) ? "maxValue = max(maxValue, fiveStepsPositiveIntensity);\n" +
                        "maxValue = max(maxValue, fiveStepsNegativeIntensity);\n" : "") +
                "\n" +
                "gl_FragColor = vec4(vec3(maxValue), 1.0);\n" +
                "}\n";
        return shader;
    }

    /**
     * offset holds both 1/width and 1/height, so each step moves along x and y at once and the
     * samples lie on a diagonal through the texel; 640 by 480 gives a step of (0.0015625,
     * 0.00208). The sizes are floats written through Java's float-to-string, so 640f becomes
     * 640.0. The radius cutoffs match those of fssDilationFilter.
     */
    public static String vssDilationFilter(float uTexSizeWidth, float uTexSizeHeight, int radius) {
        String vert = "" +
                "" +
                "attribute vec4 vPosition;\n" +
                "attribute vec2 vTexCoord;\n" +
                "\n" +
                "uniform float texelWidthOffset;\n" +
                "uniform float texelHeightOffset;\n" +
                "\n" +
                "varying vec2 centerTextureCoordinate;\n" +
                "varying vec2 oneStepPositiveTextureCoordinate;\n" +
                "varying vec2 oneStepNegativeTextureCoordinate;\n" +
                "varying vec2 twoStepsPositiveTextureCoordinate;\n" +
                "varying vec2 twoStepsNegativeTextureCoordinate;\n" +
                ((radius > 2) ? "varying vec2 threeStepsPositiveTextureCoordinate;\n" +
                        "varying vec2 threeStepsNegativeTextureCoordinate;\n" : "") +
                ((radius > 3) ? "varying vec2 fourStepsPositiveTextureCoordinate;\n" +
                        "varying vec2 fourStepsNegativeTextureCoordinate;\n" : "") +
                ((radius > 4) ? "varying vec2 fiveStepsPositiveTextureCoordinate;\n" +
                        "varying vec2 fiveStepsNegativeTextureCoordinate;\n" : "") +
                "\n" +
                "void main()\n" +
                "{\n" +
                "gl_Position = vPosition;\n" +
                "\n" +
                "vec2 offset = vec2(1./" + uTexSizeWidth + ", 1./" + uTexSizeHeight + ");\n\n" +
                "" +
                "centerTextureCoordinate = vTexCoord;\n" +
                "oneStepNegativeTextureCoordinate = vTexCoord - offset;\n" +
                "oneStepPositiveTextureCoordinate = vTexCoord + offset;\n" +
                "twoStepsNegativeTextureCoordinate = vTexCoord - (offset * 2.0);\n" +
                "twoStepsPositiveTextureCoordinate = vTexCoord + (offset * 2.0);\n" +
                ((radius > 2) ? "threeStepsNegativeTextureCoordinate = vTexCoord - (offset * 3.0);\n" +
                        "threeStepsPositiveTextureCoordinate = vTexCoord + (offset * 3.0);\n" : "") +
                ((radius > 3) ? "fourStepsNegativeTextureCoordinate = vTexCoord - (offset * 4.0);\n" +
                        "fourStepsPositiveTextureCoordinate = vTexCoord + (offset * 4.0);\n" : "") +
                ((radius > 4) ? "fiveStepsNegativeTextureCoordinate = vTexCoord - (offset * 5.0);\n" +
                        "fiveStepsPositiveTextureCoordinate = vTexCoord + (offset * 5.0);\n" : "") +
                "" +
                "}\n";
        return vert;
    }
}
