package tech.valnodor.huawei.view;

/**
 * Answers of a HintMessage dialog.
 */
public interface MessageInterface {
    void onYesClicked();

    void onNoClicked();

    void onDismiss();
}
