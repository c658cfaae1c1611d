/*
 * Holds one push-news record as Gson maps it from JSON. Each field binds to the snake_case key
 * named in its @SerializedName, and @Expose keeps it in play when Gson is built to honour that
 * annotation. The nested Message, Query and Results objects are filled the same way, so the whole
 * record comes from a single fromJson call. Getters and setters only read and write the fields;
 * none of them validates or converts a value.
 */
package tech.valnodor.huawei.server.response.news;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Keys absent from the JSON leave their fields at Java defaults: null for strings and objects, 0
 * for ints and false for sandbox. Callers therefore can't tell a missing id from an id of 0.
 */
public class Data {

    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("lang")
    @Expose
    private String lang;
    @SerializedName("message")
    @Expose
    private Message message;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * nextSendTime, nextTz, sendTime and state are plain ints, so Gson fails the whole parse if
     * the JSON holds a number outside int range for any of them.
     */
    @SerializedName("next_send_time")
    @Expose
    private int nextSendTime;
    @SerializedName("next_tz")
    @Expose
    private int nextTz;
    @SerializedName("query")
    @Expose
    private Query query;
    @SerializedName("results")
    @Expose
    private Results results;
    @SerializedName("sandbox")
    @Expose
    private boolean sandbox;
    @SerializedName("send_time")
    @Expose
    private int sendTime;
    @SerializedName("state")
    @Expose
    private int state;
    /**
     * Timestamps stay as the server's strings; nothing here parses them into dates.
     */
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public Message getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public int getNextSendTime() {
        return nextSendTime;
    }

    public int getNextTz() {
        return nextTz;
    }

    public Query getQuery() {
        return query;
    }

    public Results getResults() {
        return results;
    }

    public int getSendTime() {
        return sendTime;
    }

    public int getState() {
        return state;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * Stores its argument in createdAt despite the parameter's name; updatedAt is written only by
     * setUpdatedAt.
     */
    public void setCreatedAt(String updatedAt) {
        this.createdAt = updatedAt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextSendTime(int nextSendTime) {
        this.nextSendTime = nextSendTime;
    }

    public void setNextTz(int nextTz) {
        this.nextTz = nextTz;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
