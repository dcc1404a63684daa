/*
 * Maps an advert row that arrives through Gson under the upper-case JSON keys and is stored by
 * ORMLite. autoClose, pathToFile and the two counters have no SerializedName, so they exist only
 * in the local table. A copy freshly read from JSON holds false, null and 0 for them until the app
 * sets them.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An advert of a given type, shown between startDate and endDate while active. Prints and clicks
 * are counted locally until they are posted to the back office.
 */
@DatabaseTable(tableName = "Publicity")
public class Publicity {

    /**
     * The back office id is also the primary key, so the table keeps one row per advert id.
     */
    @DatabaseField(id = true)
    @SerializedName(value = "ID")
    private int id;

    @DatabaseField
    @SerializedName(value = "TYPE")
    private Integer type;

    @DatabaseField
    @SerializedName(value = "ACTIVE")
    private boolean active;

    @DatabaseField
    @SerializedName(value = "START_DATE")
    private String startDate;

    @DatabaseField
    @SerializedName(value = "END_DATE")
    private String endDate;

    @DatabaseField
    @SerializedName(value = "ORDER")
    private Integer order;

    @DatabaseField
    @SerializedName(value = "SOURCE_LINK")
    private String sourceLink;

    /**
     * Seconds before the advert closes itself; null or 0 means it stays.
     */
    @DatabaseField
    @SerializedName(value = "AUTO_CLOSE_TIME")
    private Integer isAutoCloseTime;

    /**
     * Set only locally through setAutoClose. It is separate from isAutoCloseTime, which holds the
     * seconds from the JSON.
     */
    @DatabaseField
    private boolean autoClose;

    /**
     * Where the app keeps its own copy of the advert's file; sourceLink is the remote address.
     */
    @DatabaseField
    private String pathToFile;

    /**
     * The setters replace the whole count, so adding one is a get followed by a set with the value
     * plus one.
     */
    @DatabaseField
    private int numberOfPrints;

    @DatabaseField
    private int numberOfClicks;

    public Publicity() {
    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    /**
     * Null when the JSON left AUTO_CLOSE_TIME out, so any caller unboxing it must check for null
     * first.
     */
    public Integer getIsAutoCloseTime() {
        return isAutoCloseTime;
    }

    public boolean getAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public int getNumberOfPrints() {
        return numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }
}
