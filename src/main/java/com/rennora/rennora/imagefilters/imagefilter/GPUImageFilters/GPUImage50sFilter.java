/*
 * Gives each pixel a fixed grain, turns it fully grey, pulls its contrast toward mid grey and
 * darkens the edges with a radial vignette, all in one fragment pass. onInit fills every uniform
 * once the program exists, so the look is fixed at construction and nothing depends on the output
 * size.
 */
package com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.R;

public class GPUImage50sFilter extends GPUImageTwoInputFilter {

    /**
     * The noise comes from a hash of textureCoordinate alone, so the grain pattern is the same
     * each time the same coordinate is drawn. Saturation mixes toward a luminance-weighted grey,
     * and contrast scales each channel's distance from 0.5.
     */
    private static final String SHADER_STRING =
            "precision highp float;\n" +
            " \n" +
            " varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " \n" +
            " uniform lowp float noiseAmount;\n" +
            " \n" +
            " uniform lowp float saturation;\n" +
            " uniform lowp float contrast;\n" +
            " \n" +
            " uniform lowp vec2 vignetteCenter;\n" +
            " uniform lowp vec3 vignetteColor;\n" +
            " uniform highp float vignetteStart;\n" +
            " uniform highp float vignetteEnd;\n" +
            " \n" +
            " const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            " \n" +
            " float rand(vec2 co){\n" +
            "     return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            "{\n" +
            "    vec4 newClutColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    \n" +
            "    vec4 clutPlusNoise = mix(newClutColor, vec4(vec3(rand(textureCoordinate)),1.0), noiseAmount);\n" +
            "    //Saturation\n" +
            "    \n" +
            "    lowp float luminance = dot(clutPlusNoise.rgb, luminanceWeighting);\n" +
            "    lowp vec3 greyScaleColor = vec3(luminance);\n" +
            "    \n" +
            "    vec4 luminanceColor = vec4(mix(greyScaleColor, clutPlusNoise.rgb, saturation), 1.0);\n" +
            "    \n" +
            "    //Contrast\n" +
            "    vec4 contrastColor = vec4(((luminanceColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), 1.0);\n" +
            "    \n" +
            "    float d = distance(textureCoordinate, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
            "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
            "    \n" +
            "    gl_FragColor = vec4(mix(contrastColor.rgb, vignetteColor.xyz, percent), 1.0);\n" +
            "}";

    public GPUImage50sFilter() {
        super(SHADER_STRING);
    }

    @Override
    public void onInit() {
        // The program only exists after super.onInit(), so every uniform lookup below must follow
        // it. A misspelt name gives location -1, which OpenGL silently ignores.
        super.onInit();

        //SATURATION

        final int uSaturationLoc = GLES20.glGetUniformLocation(getProgram(), "saturation");
        // Saturation 0 makes mix return the grey value, so the output is monochrome whatever the
        // input hue.
        setFloat(uSaturationLoc, 0.0f);

        final int uContrastLoc = GLES20.glGetUniformLocation(getProgram(), "contrast");
        // 0.85 shrinks each channel's distance from 0.5: white 1.0 becomes 0.5 + 0.5 * 0.85 =
        // 0.925, and black becomes 0.075.
        setFloat(uContrastLoc, 0.85f);

        final int uNoiseAmount = GLES20.glGetUniformLocation(getProgram(), "noiseAmount");
        // Mixes 10% of the per-coordinate random grey into the input before it is desaturated.
        setFloat(uNoiseAmount, 0.1f);

        int uCenter = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        int uColor = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");

        int uStart = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        int uEnd = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");

        // The centre is in texture coordinates. With start 0.3 and end 0.85, pixels within 0.3 of
        // it are untouched, and a corner about 0.707 away gets a smoothstep weight of roughly 0.83
        // toward the vignette colour.
        setPoint(uCenter, new PointF(0.5f, 0.5f));

        setFloat(uStart, 0.3f);
        setFloat(uEnd, 0.85f);

        // A dark grey vignette rather than pure black; the shader also forces alpha to 1.0.
        setFloatVec3(uColor, new float[]{0.15f, 0.15f, 0.15f});

    }

    @Override
    public int getImageResourceId() {
        return R.drawable.hald_1950s;
    }

    @Override
    public GPUImageTwoInputFilter createNewInstance() {
        return new GPUImage50sFilter();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
