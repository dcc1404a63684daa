package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links an image to its InfoItem. The id joins both ids, so writing the same pair again updates
 * the row.
 */
@DatabaseTable(tableName = "ImageInfo")
public class ImageInfo {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(columnName = "order")
    private int order;

    public ImageInfo() {
        // Used for bd
    }

    public ImageInfo(InfoItem infoItem, Image image) {
        this.id = infoItem.getId() + "_" + image.getId();
        this.infoItem = infoItem;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
