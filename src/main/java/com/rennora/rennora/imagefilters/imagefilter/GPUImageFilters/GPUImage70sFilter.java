/*
 * Applies the same two-entry colour-table lookup as GPUImage60sFilter, but the table's share falls
 * off with distance from the centre before a dark grey vignette is mixed in. The blend weight is
 * (0.5 - d) + clutAmount, so clutAmount sets a baseline rather than a fixed strength. onInit sets
 * all uniforms once the program is built.
 */
package com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.R;

public class GPUImage70sFilter extends GPUImageTwoInputFilter {

    /**
     * The table colour is mixed against the input colour rounded down to a 4/255 step. A weight
     * above 1 moves past the table colour, because mix extrapolates linearly. The same distance d
     * drives both the table weight and the vignette.
     */
    private static final String SHADER_STRING =
            "precision highp float;\n" +
            " \n" +
            " varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            " uniform float clutAmount;\n" +
            " \n" +
            " uniform lowp vec2 vignetteCenter;\n" +
            " uniform lowp vec3 vignetteColor;\n" +
            " uniform highp float vignetteStart;\n" +
            " uniform highp float vignetteEnd;\n" +
            " \n" +
            " vec2 getTexCoord(vec4 color) {\n" +
            "     float size = 64.0;\n" +
            "     \n" +
            "     color = floor(color * 63.0);\n" +
            "     \n" +
            "     float coordinate = color.b * size * size + color.g * size + color.r;\n" +
            "     \n" +
            "     float y = floor(coordinate / (size * 8.0)) + 0.5;\n" +
            "     float x = mod(coordinate, size * 8.0) + 0.5;\n" +
            "     \n" +
            "     vec2 textCoord = vec2(x, y) / vec2(512.0);\n" +
            "     return textCoord;\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            "{\n" +
            "    //HALD CLUT\n" +
            "    \n" +
            "    float fractionalPart = 4.0 / 255.0;\n" +
            "    \n" +
            "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    \n" +
            "    highp vec4 colorMids = mod(color, fractionalPart) / vec4(fractionalPart);\n" +
            "    \n" +
            "    color = color - mod(color, fractionalPart);\n" +
            "    \n" +
            "    highp vec4 color2 = color + vec4(fractionalPart);\n" +
            "    \n" +
            "    highp vec2 loc1 = getTexCoord(color);\n" +
            "    highp vec2 loc2 = getTexCoord(color2);\n" +
            "    \n" +
            "    vec4 outColor1 = texture2D(inputImageTexture2, loc1);\n" +
            "    vec4 outColor2 = texture2D(inputImageTexture2, loc2);\n" +
            "    \n" +
            "    vec4 clutColor = mix(outColor1, outColor2, colorMids);\n" +
            "    \n" +
            "    float d = distance(textureCoordinate, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
            "    \n" +
            "    lowp float inverseD = 0.5 - d;\n" +
            "    vec4 newClutColor = mix(color, clutColor, inverseD + clutAmount);\n" +
            "    \n" +
            "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
            "    \n" +
            "    \n" +
            "    \n" +
            "    gl_FragColor = vec4(mix(newClutColor.rgb, vignetteColor.xyz, percent), 1.0);\n" +
            "}";

    public GPUImage70sFilter() {
        super(SHADER_STRING);
    }

    @Override
    public void onInit() {
        // The uniform lookups must follow super.onInit(), which builds the program returned by
        // getProgram(). A misnamed uniform gives location -1, which OpenGL silently ignores.
        super.onInit();

        final int uIntensityLoc = GLES20.glGetUniformLocation(getProgram(), "clutAmount");
        // With 0.7 the weight is 1.2 at the centre, 0.7 at distance 0.5 and about 0.49 in a corner
        // (d about 0.707), so the table look is strongest in the middle.
        setFloat(uIntensityLoc, 0.7f);


        int uCenter = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        int uColor = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");

        int uStart = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        int uEnd = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");

        // The same centre feeds the table weight. Here the vignette weight goes by smoothstep from
        // 0 at distance 0.3 to 1 at 0.85, reaching about 0.83 in the corners.
        setPoint(uCenter, new PointF(0.5f, 0.5f));

        setFloat(uStart, 0.3f);
        setFloat(uEnd, 0.85f);

        // Dark grey rather than black, the same vignette colour as GPUImage50sFilter.
        setFloatVec3(uColor, new float[]{0.15f, 0.15f, 0.15f});

    }

    @Override
    public int getImageResourceId() {
        return R.drawable.hald_1970s;
    }

    @Override
    public GPUImageTwoInputFilter createNewInstance() {
        return new GPUImage70sFilter();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
