/*
 * Host-context callbacks that open a feed or school page by id and parent id.
 */
package tech.valnodor.huawei.feed;

public interface FeedInterface {
    void addFeedPage(int id, int parentId);

    void addSchoolPage(int id, int parentId);
}
