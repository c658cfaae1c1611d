package tech.valnodor.huawei.view;

/**
 * Implemented by the screens that host the project and gallery grids, which switch the selection
 * mode and show the number of selected items.
 */
public interface SelectingProjectsListener {
    void changeSelectingMode(boolean isInSelectMode, boolean itemsDeleted);

    void refreshSelectingTitle();
}
