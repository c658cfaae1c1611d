package com.huawei.hiai.vision.visionkit.image.sr;

/**
 * Stand-in for HiAI Engine's (vision) super-resolution settings: scale and quality.
 */
public class SuperResolutionConfiguration {
    public SuperResolutionConfiguration(float scale, int quality) {
    }
}
