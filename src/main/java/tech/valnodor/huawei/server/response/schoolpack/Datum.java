/*
 * Maps one lesson-pack entry from a lessonpacks reply: an id, timestamp strings, an enable flag, a
 * product id and a list of product strings, each bound by Gson to its snake_case key. The getters
 * and setters only pass the values through.
 */
package tech.valnodor.huawei.server.response.schoolpack;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Datum {

    /**
     * Timestamps stay as the server's strings; no date parsing happens here.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("enable")
    @Expose
    private boolean enable;
    @SerializedName("id")
    @Expose
    private int id;
    /**
     * Kept as the raw string from product_id, unlike the int id.
     */
    @SerializedName("product_id")
    @Expose
    private String productId;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * Null, not empty, when products is absent from the JSON.
     */
    @SerializedName("products")
    @Expose
    private List<String> products = null;

    public String getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Boolean getter uses the is- prefix, so JavaBeans-style tools see the property as enable.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
