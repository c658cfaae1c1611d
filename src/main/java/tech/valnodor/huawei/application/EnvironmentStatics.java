/*
 * Public picture-folder paths under shared external storage, computed once when the class loads.
 */
package tech.valnodor.huawei.application;

import android.os.Environment;

public class EnvironmentStatics {

    /**
     * Each path ends with a slash, so file names can be appended directly.
     */
    public final static String DEFAULT_PHOTOFOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/ValnoDor Captures/";

    public final static String DEFAULT_TEST_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/ValnoDor Test/";

}
