/*
 * Describes one lesson step parsed by Gson: its description, image, position and instrument ids.
 * The ids arrive as a JSON list, but getInstrumentIds and setInstruments exchange them as one
 * packed decimal int, converting between the two forms.
 */
package tech.valnodor.huawei.server.response.schoolnet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Step implements Serializable {

    @SerializedName("description")
    @Expose
    private Description description;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("image")
    @Expose
    private Image image;
    @SerializedName("position")
    @Expose
    private int position;
    /**
     * Public, and written directly by Gson from instrument_ids. Its getter returns the packed int
     * rather than this list.
     */
    @SerializedName("instrument_ids")
    @Expose
    public List<Integer> instrumentIds = null;

    public Description getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    // Packs the ids into one number, one decimal digit each, first id in the lowest digit.
    public int getInstrumentIds() {
        // Example: [3, 1, 2] gives 3 + 1*10 + 2*100 = 213. A null list gives 0, and an id of 10 or
        // more carries into the next digit.
        int num = 0;

        if (instrumentIds != null) {
            int placeValue = 1;
            for (int instrumentId : instrumentIds) {
                num += placeValue * instrumentId;
                placeValue *= 10;
            }
        }
        return num;
    }

    public int getPosition() {
        return position;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Unpacks the four lowest decimal digits, lowest first, so setInstruments(213) yields [3, 1,
     * 2, 0]. The list always has four entries and higher digits are dropped. A round trip
     * therefore keeps only up to four ids from 0 to 9 and pads the result with zeros.
     */
    public void setInstruments(int num) {
        List<Integer> data = new ArrayList<>();
        data.add(num % 10);
        data.add((num % 100) / 10);
        data.add((num % 1000) / 100);
        data.add((num % 10000) / 1000);
        this.instrumentIds = data;

    }

    public void setPosition(int position) {
        this.position = position;
    }
}
