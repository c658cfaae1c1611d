package tech.valnodor.huawei.view;

import java.io.File;

/**
 * Receives the file of the tapped grid item and its position.
 */
public interface OnFileClickListener {
    void onClick(File file, int position);
}
