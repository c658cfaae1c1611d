package tech.valnodor.huawei.pictureedit;

/**
 * Callback for refreshing the cropped bitmap.
 */
interface CroppedBitmapCallback {
    /**
     * Implementations redo whatever depends on the current cropped bitmap.
     */
    void updateCroppedBitmap();
}
