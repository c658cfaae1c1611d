package com.huawei.hiai.vision.visionkit.image.sr;

/**
 * Stand-in for HiAI Engine's (vision) super-resolution settings: scale and quality.
 */
public class SuperResolutionConfiguration {
    private final float scale;
    private final int quality;

    public SuperResolutionConfiguration(float scale, int quality) {
        this.scale = scale;
        this.quality = quality;
    }
}
