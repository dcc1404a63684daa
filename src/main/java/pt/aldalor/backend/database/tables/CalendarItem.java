/*
 * Holds one calendar entry as both a Gson target and an ORMLite row in the Calendar table. JSON
 * fills the last update, date, location and time strings, while the begin and end millis and the
 * calendar event id are set through setters and stored only in the database. Parcel transfer
 * carries just the four JSON strings, written and read in the same order, so the database-only
 * values come back unset after unparcelling.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item implements android.os.Parcelable {

    //region JSON Values
    @DatabaseField
    @SerializedName(value = "LAST_UPDATE_ON")
    private String lastUpdate;

    @SerializedName("DATE")
    private String dateFromJson;

    public String getDateFromJson() {
        return dateFromJson;
    }

    @DatabaseField
    @SerializedName(value = "LOCATION")
    private String location;

    @DatabaseField
    @SerializedName(value = "TIME")
    private String time;
    //endregion JSON Values

    //region Database Values
    @DatabaseField
    private Long beginTimeInMillis;

    /**
     * Boxed Long, so a row whose times were never set keeps null here rather than 0.
     */
    @DatabaseField
    private Long endTimeInMillis;

    /**
     * Primitive int, so it reads 0 until setCalendarEventId is called or a stored row supplies it.
     */
    @DatabaseField
    private int calendarEventId;

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }
    //endregion Database Values

    //region Static Values

    public final static String TIME_IN_MILIS = "beginTimeInMillis";
    //endregion Static Values

    //region Constructors
    public CalendarItem() {
    }

    //Used for Parcelable
    protected CalendarItem(Parcel in) {
        // Reads must follow writeToParcel's order exactly (last update, date, location, time);
        // swapping two lines would shift every later value into the wrong field.
        lastUpdate = in.readString();
        dateFromJson = in.readString();
        location = in.readString();
        time = in.readString();
    }

    /**
     * Android rebuilds instances from a Parcel through this static CREATOR, which Parcelable
     * requires.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };
    //endregion Constructors

    //region Getters
    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLocation() {
        return location;
    }

    public String getTime() {
        return time;
    }

    public Long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public void setBeginTimeInMillis(Long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public Long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(Long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }
//endregion Getters

    @Override
    public int describeContents() {
        return 0;
    }

    //region Writers
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these four strings are written; the begin and end millis and the event id are not.
        dest.writeString(lastUpdate);
        dest.writeString(dateFromJson);
        dest.writeString(location);
        dest.writeString(time);
    }
//endregion Writers
}
