/*
 * Carries the query part of a news record: an int platform and a list of tokens, each bound by
 * Gson to its JSON key.
 */
package tech.valnodor.huawei.server.response.news;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Query {

    @SerializedName("platform")
    @Expose
    private int platform;
    /**
     * Stays null when the key is missing. Because the type is List<Object>, Gson fills each
     * element as a String, Double or map, according to its JSON type.
     */
    @SerializedName("tokens")
    @Expose
    private List<Object> tokens = null;

    public int getPlatform() {
        return platform;
    }

    public List<Object> getTokens() {
        return tokens;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setTokens(List<Object> tokens) {
        this.tokens = tokens;
    }

}
