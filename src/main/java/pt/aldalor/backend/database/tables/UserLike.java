package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One like of a user on an item. The id joins item, type and user, so liking twice keeps one row.
 */
@DatabaseTable(tableName = "UserLike")
public class UserLike {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private int itemId;

    @DatabaseField
    private String type;

    @DatabaseField
    private int userId;

    public UserLike() {
        // Used for bd
    }

    public UserLike(int itemId, String type, int userId) {
        this.id = itemId + "_" + type + "_" + userId;
        this.itemId = itemId;
        this.type = type;
        this.userId = userId;
    }

    public UserLike(Item item, int userId) {
        this(item.getId(), item instanceof CalendarItem ? "Calendar" : "Info", userId);
    }
}
