package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Fields shared by every content row (calendar events, infos and interest points). The images
 * travel in the JSON only; stored rows reach theirs through the image link tables.
 */
public abstract class Item {

    //region JSON Values
    @DatabaseField(id = true)
    @SerializedName(value = "ID")
    protected int id;

    @DatabaseField
    @SerializedName(value = "TITLE")
    protected String title;

    @DatabaseField
    @SerializedName(value = "DESCRIPTION")
    protected String description;

    @DatabaseField
    @SerializedName(value = "CREATED_ON")
    protected String createdOn;

    @SerializedName(value = "IMAGES")
    protected ArrayList<Image> images = new ArrayList<>();
    //endregion JSON Values

    //region Database Values
    @DatabaseField
    protected String startDate;

    @DatabaseField
    protected String startHour;
    //endregion Database Values

    //region Getters
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    /**
     * The day and hour as shown in lists, e.g. "12 Mar 2019 10:30".
     */
    public String getFormatedDate() {
        return startDate == null ? "" : startDate + " " + startHour;
    }
    //endregion Getters
}
