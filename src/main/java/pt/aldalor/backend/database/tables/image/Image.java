package pt.aldalor.backend.database.tables.image;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image of a calendar event, info or interest point. path is where the app keeps its copy.
 */
@DatabaseTable(tableName = "Image", daoClass = ImageDao.class)
public class Image {

    @DatabaseField(id = true)
    @SerializedName(value = "ID")
    private int id;

    @DatabaseField
    @SerializedName(value = "SOURCE_LINK")
    private String sourceLink;

    /**
     * Position among its owner's images; it goes to the link row's "order" column.
     */
    @SerializedName(value = "ORDER")
    private int order;

    @DatabaseField
    private String path;

    public Image() {
        // Used for bd
    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public int getOrder() {
        return order;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
