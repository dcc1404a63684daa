package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;

/**
 * Links an image to its CalendarItem. The id joins both ids, so writing the same pair again updates
 * the row.
 */
@DatabaseTable(tableName = "ImageCalendar")
public class ImageCalendar {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true)
    private CalendarItem calendarItem;

    @DatabaseField(foreign = true)
    private Image image;

    @DatabaseField(columnName = "order")
    private int order;

    public ImageCalendar() {
        // Used for bd
    }

    public ImageCalendar(CalendarItem calendarItem, Image image) {
        this.id = calendarItem.getId() + "_" + image.getId();
        this.calendarItem = calendarItem;
        this.image = image;
        this.order = image.getOrder();
    }

    public Image getImage() {
        return image;
    }
}
