/*
 * Holds one info entry as both a Gson target and an ORMLite row in the Info table. Gson fills the
 * scalar fields and an in-memory options list, while stored options are reached through the
 * optionsStored foreign collection that ORMLite manages. lastDate is set only through its setter
 * and is persisted. Parcel transfer writes the scalar fields in a fixed order that the Parcel
 * constructor mirrors, and it leaves out both option collections.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;

@DatabaseTable(tableName = "Info")
public class InfoItem extends Item implements android.os.Parcelable {

    //region JSON Values
    @DatabaseField
    @SerializedName(value = "LAST_UPDATE_ON")
    private String lastUpdate;

    @DatabaseField
    @SerializedName(value = "ORDER_VALUE")
    private Integer orderValue;

    @DatabaseField
    @SerializedName(value = "CATEGORY")
    private String category;

    @DatabaseField
    @SerializedName(value = "SUBCATEGORY_ID")
    private String subcategoryId;

    @DatabaseField
    @SerializedName(value = "LIKES")
    private int likes;

    @DatabaseField
    @SerializedName(value = "SHOW_TITLE")
    private boolean showTitle;

    @DatabaseField
    @SerializedName(value = "LANGUAGE_ID")
    private String languageId;

    @SerializedName(value = "OPTIONS")
    private ArrayList<Option> options;
    //endregion JSON Values

    //region Database Values
    @DatabaseField
    private String lastDate;

    /**
     * ORMLite populates this collection from related Option rows; getOptionsStored reads it, while
     * getOptions reads the JSON list.
     */
    @ForeignCollectionField
    private ForeignCollection<Option> optionsStored;
    //endregion Database Values

    //region Static Values
    public final static String ORDER_VALUE = "orderValue";
    /**
     * Holds the field name, which ORMLite also uses as the default column name, so queries can
     * refer to the column through this constant.
     */
    public final static String CATEGORY = "category";
    //endregion Static Values

    //region Constructors
    public InfoItem() {
    }

    //Used for Parcelable
    protected InfoItem(Parcel in) {
        // The read order must match writeToParcel field for field, including the presence byte in
        // front of orderValue.
        lastUpdate = in.readString();
        // A leading byte tells null from a value: 0 means no int follows, and any other byte means
        // the next int is the value.
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        category = in.readString();
        subcategoryId = in.readString();
        likes = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false.
        showTitle = in.readByte() != 0;
        languageId = in.readString();
        lastDate = in.readString();
    }

    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };
    //endregion Constructors

    //region Getters
    public List<Option> getOptions() {
        return options;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }

    /**
     * Returns the same subcategoryId value as getSubcategoryId.
     */
    public String getSubcategory() {
        return subcategoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategoryId() {
        return subcategoryId;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getLanguageId() {
        return languageId;
    }
    //endregion Getters

    @Override
    public int describeContents() {
        return 0;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    //region Writers
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        // Example: null writes only byte 0, while 7 writes byte 1 and then int 7, which lets a
        // nullable Integer survive the round trip.
        if (orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orderValue);
        }
        dest.writeString(category);
        dest.writeString(subcategoryId);
        dest.writeInt(likes);
        // Parcel has no boolean write here, so the flag is encoded as a byte that the reader
        // compares with 0.
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeString(languageId);
        dest.writeString(lastDate);
    }
    //endregion Writers
}
