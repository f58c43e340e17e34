/*
 * Recolours each pixel through a 64x64x64 colour table held in the second input texture, with no
 * vignette or other adjustment, and blends the result with the input by clutAmount.
 * GPUImage00sFilter, GPUImage10sFilter and GPUImageTodayFilter extend it, keeping this shader and
 * changing the table image through getImageResourceId or the strength through onInit.
 */
package com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters;

import android.opengl.GLES20;

import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.R;

public class GPUImage90sFilter extends GPUImageTwoInputFilter {

    /**
     * The lookup index b*4096 + g*64 + r over channels scaled to 0..63 is wrapped into rows of 512
     * and divided by 512, so the table image is read as 512x512 with one texel per entry. Unlike
     * the 50s to 70s shaders, alpha is not forced to 1.0; it goes through the same lookup and mix
     * as the colours.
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
            "    gl_FragColor = mix(color, clutColor, clutAmount);\n" +
            "}";

    public GPUImage90sFilter() {
        super(SHADER_STRING);
    }

    @Override
    public void onInit() {
        // The uniform lookup must follow super.onInit(), which builds the program returned by
        // getProgram(). A misnamed uniform gives location -1, which OpenGL silently ignores.
        super.onInit();

        final int uIntensityLoc = GLES20.glGetUniformLocation(getProgram(), "clutAmount");
        // Full strength. GPUImageTodayFilter sets this uniform again after calling this method, so
        // its value replaces this one.
        setFloat(uIntensityLoc, 1.0f);

    }

    @Override
    public int getImageResourceId() {
        return R.drawable.hald_1990s;
    }

    @Override
    public GPUImageTwoInputFilter createNewInstance() {
        // Each subclass overrides this too, so a new copy keeps the subclass's table and strength
        // instead of becoming a plain GPUImage90sFilter.
        return new GPUImage90sFilter();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
