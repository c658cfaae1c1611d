package tech.valnodor.huawei.draw.huawei;

/**
 * Result codes of the HiAI model calls in ModelManager.
 */
public class Constant {

    /**
     * Returned by ModelManager.loadModelSync and unloadModelSync on success. Boxed, because the
     * callers compare it with Objects.equals and read intValue().
     */
    public static final Integer AI_OK = 0;
}
