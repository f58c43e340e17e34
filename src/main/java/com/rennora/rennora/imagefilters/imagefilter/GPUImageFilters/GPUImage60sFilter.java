/*
 * Recolours each pixel through a 64x64x64 colour table stored as a 512x512 image in the second
 * input texture, blending two neighbouring table entries, then fades the edges to black with a
 * radial vignette. onInit sets every uniform once the program is built: full table strength, plus
 * the same vignette centre, start and end that the 50s and 70s filters use.
 */
package com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.R;

public class GPUImage60sFilter extends GPUImageTwoInputFilter{

    /**
     * getTexCoord scales each channel to 0..63, forms the index b*4096 + g*64 + r and lays it out
     * in rows of 512, with +0.5 to hit the texel centre; r=1, g=0, b=0 gives index 63 and the
     * coordinate (63.5/512, 0.5/512). main splits the input into 4/255 steps plus a fraction, so a
     * channel of 0.5 (31.875 steps) uses the entries for 124/255 and 128/255, and that channel
     * takes 87.5% of the upper lookup.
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
            "    vec4 newClutColor = mix(color, clutColor, clutAmount);\n" +
            "    \n" +
            "    float d = distance(textureCoordinate, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
            "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
            "    \n" +
            "    gl_FragColor = vec4(mix(newClutColor.rgb, vignetteColor.xyz, percent), 1.0);\n" +
            "\n" +
            "}";


    public GPUImage60sFilter(){
        super(SHADER_STRING);
    }

    @Override
    public void onInit() {
        // The uniform lookups must follow super.onInit(), which builds the program returned by
        // getProgram(). A misnamed uniform gives location -1, which OpenGL silently ignores.
        super.onInit();

        final int uIntensityLoc = GLES20.glGetUniformLocation(getProgram(), "clutAmount");
        // 1.0 makes mix return the table colour outright, with no share of the input colour.
        setFloat(uIntensityLoc, 1.0f);

        int uCenter = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        int uColor = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");

        int uStart = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        int uEnd = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");

        // The vignette weight rises by smoothstep from 0 at distance 0.3 from the centre to 1 at
        // 0.85, so a corner about 0.707 away reaches roughly 0.83.
        setPoint(uCenter, new PointF(0.5f, 0.5f));

        setFloat(uStart, 0.3f);
        setFloat(uEnd, 0.85f);

        // A black vignette colour, so the edges darken toward black.
        setFloatVec3(uColor, new float[]{0.0f, 0.0f, 0.0f});

    }

    @Override
    public int getImageResourceId() {
        return R.drawable.hald_1960s;
    }


    @Override
    public GPUImageTwoInputFilter createNewInstance() {
        return new GPUImage60sFilter();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
