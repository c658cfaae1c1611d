/*
 * Holds the delivery counters of a news record (total, success, fail and error). Each is a
 * Gson-mapped int that stays 0 when its key is absent.
 */
package tech.valnodor.huawei.server.response.news;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Results {

    @SerializedName("error")
    @Expose
    private int error;
    @SerializedName("fail")
    @Expose
    private int fail;
    @SerializedName("success")
    @Expose
    private int success;
    /**
     * Nothing here ties total to the other three counts; any sum or consistency check must be done
     * by the caller.
     */
    @SerializedName("total")
    @Expose
    private int total;

    public int getError() {
        return error;
    }

    public int getFail() {
        return fail;
    }

    public int getSuccess() {
        return success;
    }

    public int getTotal() {
        return total;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
