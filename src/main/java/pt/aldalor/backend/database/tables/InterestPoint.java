package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of the event's map. distance is the point's distance in meters from the venue, as the
 * back office gives it.
 */
@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item {

    @DatabaseField
    @SerializedName(value = "ORDER_VALUE")
    private Integer orderValue;

    @DatabaseField
    @SerializedName(value = "DISTANCE")
    private Double distance;

    public InterestPoint() {
    }

    public Double getDistance() {
        return distance;
    }
}
