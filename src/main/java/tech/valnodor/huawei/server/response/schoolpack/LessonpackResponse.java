/*
 * Top-level shape of the lessonpacks reply: meta_data fills metaData, and the data array becomes a
 * list of this package's Datum. Unlike the lessons wrapper, it is not Serializable.
 */
package tech.valnodor.huawei.server.response.schoolpack;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LessonpackResponse {

    @SerializedName("meta_data")
    @Expose
    private MetaData metaData;

    /**
     * Null when the reply has no data key.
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
