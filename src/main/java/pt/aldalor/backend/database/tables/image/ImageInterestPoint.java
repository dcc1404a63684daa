package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/**
 * Links an image to its InterestPoint. The id joins both ids, so writing the same pair again updates
 * the row.
 */
@DatabaseTable(tableName = "ImageInterestPoint")
public class ImageInterestPoint {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true)
    private InterestPoint interestPoint;

    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(columnName = "order")
    private int order;

    public ImageInterestPoint() {
        // Used for bd
    }

    public ImageInterestPoint(InterestPoint interestPoint, Image image) {
        this.id = interestPoint.getId() + "_" + image.getId();
        this.interestPoint = interestPoint;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
