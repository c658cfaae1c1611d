/*
 * Wraps one lessons reply: Gson fills metaData from meta_data and fills data from the data array
 * of Datum entries. The class implements Serializable.
 */
package tech.valnodor.huawei.server.response.schoolnet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LessonsResponse implements Serializable {

    @SerializedName("meta_data")
    @Expose
    private MetaData metaData;

    /**
     * Null, not empty, when the reply has no data key.
     */
    @SerializedName("data")
    @Expose
    private List<Datum> data = null;

    public List<Datum> getData() {
        return data;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
}
