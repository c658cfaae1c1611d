/*
 * Lets a page ask its host activity to push another settings page by id, with or without animating
 * to it.
 */
package tech.valnodor.huawei.settings.page;

public interface SettingsInterface {
    void addPage(int pageId, boolean move2Page);
}
