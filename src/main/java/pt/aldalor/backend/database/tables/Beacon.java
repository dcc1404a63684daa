/*
 * Maps the Beacon table, whose only column is its integer id, for ORMLite.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Beacon")
public class Beacon {

    @DatabaseField(id = true)
    private int id;

    public Beacon() {
        // Used for bd
    }
}
