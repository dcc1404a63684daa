package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A named extra value of an info, such as the speakers' "Group".
 */
@DatabaseTable(tableName = "Option")
public class Option {

    @DatabaseField(id = true)
    @SerializedName(value = "ID")
    private int id;

    @DatabaseField
    @SerializedName(value = "NAME")
    private String name;

    @DatabaseField
    @SerializedName(value = "VALUE")
    private String value;

    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    public Option() {
        // Used for bd
    }

    /**
     * A stored copy of a received option, tied to its info.
     */
    public Option(InfoItem infoItem, Option option) {
        this.id = option.id;
        this.name = option.name;
        this.value = option.value;
        this.infoItem = infoItem;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
