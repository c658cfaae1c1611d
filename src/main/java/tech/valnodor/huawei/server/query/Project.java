/*
 * Gson model of a project as the server sends it. Every field carries @Expose and a snake_case
 * name, so a Gson configured to skip unexposed fields still reads and writes them all. The getters
 * and setters only read and store values and do no checks. Boxed Integer fields stay null when the
 * JSON leaves them out, while the float and long fields default to 0.
 */
package tech.valnodor.huawei.server.query;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Project {

	/**
	 * A primitive float, so a missing "alpha" reads as 0.0f, and a missing value cannot be told
	 * apart from an explicit 0.
	 */
	@Expose
	@SerializedName("alpha")
	private float alpha;
	/**
	 * Null when "author_id" is missing or null in the JSON. Unboxing it into an int would then
	 * throw NullPointerException.
	 */
	@Expose
	@SerializedName("author_id")
	private Integer authorId;
	/**
	 * Stored as raw text. Nothing here parses it or keeps it in step with createdTimestamp.
	 */
	@Expose
	@SerializedName("created_at")
	private String createdAt;
	/**
	 * A long, so it is 0 rather than null when the server omits it.
	 */
	@Expose
	@SerializedName("created_timestamp")
	private long createdTimestamp;
	@Expose
	@SerializedName("dark_image_url")
	private String darkImageUrl;
	@Expose
	@SerializedName("drawing_url")
	private String drawingUrl;
	/**
	 * Boxed like the other ids, so a project not yet saved on the server can have a null id.
	 */
	@Expose
	@SerializedName("id")
	private Integer id;
	@Expose
	@SerializedName("image_url")
	private String imageUrl;
	@Expose
	@SerializedName("lesson_id")
	private Integer lessonId;
	@Expose
	@SerializedName("lesson_step_index")
	private Integer lessonStepIndex;
	@Expose
	@SerializedName("outline_layer_url")
	private String outlineLayerUrl;
	@Expose
	@SerializedName("paint_layer_url")
	private String paintLayerUrl;
	/**
	 * rotation, scale, shift_x and shift_y are all primitive floats, so each reads as 0.0f when
	 * absent.
	 */
	@Expose
	@SerializedName("rotation")
	private float rotation;
	@Expose
	@SerializedName("scale")
	private float scale;
	@Expose
	@SerializedName("shift_x")
	private float shiftX;
	@Expose
	@SerializedName("shift_y")
	private float shiftY;
	@Expose
	@SerializedName("sketch_id")
	private Integer sketchId;
	/**
	 * Held as a free string; nothing here limits which values are accepted.
	 */
	@Expose
	@SerializedName("type")
	private String type;
	/**
	 * Independent of updatedTimestamp: setting one leaves the other unchanged, so the two can
	 * disagree.
	 */
	@Expose
	@SerializedName("updated_at")
	private String updatedAt;
	@Expose
	@SerializedName("updated_timestamp")
	private long updatedTimestamp;

	public float getAlpha() {
		return alpha;
	}

	public Integer getAuthorId() {
		return authorId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public String getDarkImageUrl() {
		return darkImageUrl;
	}

	public String getDrawingUrl() {
		return drawingUrl;
	}

	/**
	 * May return null, for example when the JSON had no "id". Check it before unboxing or
	 * comparing with ==.
	 */
	public Integer getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Integer getLessonId() {
		return lessonId;
	}

	public Integer getLessonStepIndex() {
		return lessonStepIndex;
	}

	public String getOutlineLayerUrl() {
		return outlineLayerUrl;
	}

	public String getPaintLayerUrl() {
		return paintLayerUrl;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	public float getShiftX() {
		return shiftX;
	}

	public float getShiftY() {
		return shiftY;
	}

	public Integer getSketchId() {
		return sketchId;
	}

	public String getType() {
		return type;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public long getUpdatedTimestamp() {
		return updatedTimestamp;
	}

	/**
	 * Stores the value as given, with no range check, and the same is true for every setter below.
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setAuthorId(Integer authorId) {
		this.authorId = authorId;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public void setDarkImageUrl(String darkImageUrl) {
		this.darkImageUrl = darkImageUrl;
	}

	public void setDrawingUrl(String drawingUrl) {
		this.drawingUrl = drawingUrl;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLessonId(Integer lessonId) {
		this.lessonId = lessonId;
	}

	public void setLessonStepIndex(Integer lessonStepIndex) {
		this.lessonStepIndex = lessonStepIndex;
	}

	public void setOutlineLayerUrl(String outlineLayerUrl) {
		this.outlineLayerUrl = outlineLayerUrl;
	}

	public void setPaintLayerUrl(String paintLayerUrl) {
		this.paintLayerUrl = paintLayerUrl;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setShiftX(float shiftX) {
		this.shiftX = shiftX;
	}

	public void setShiftY(float shiftY) {
		this.shiftY = shiftY;
	}

	public void setSketchId(Integer sketchId) {
		this.sketchId = sketchId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setUpdatedTimestamp(long updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}

}
