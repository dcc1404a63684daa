/*
 * Keeps one SQLite database for the app through ORMLite: it creates every table on first install,
 * lazily builds and caches one DAO per table, and offers query, update and delete helpers for
 * content items, their images, user likes, ads, 360 images and the RFID, POI, crossroads and
 * stairs data. Callers obtain the shared instance from getHelper, then use the DAO getters or the
 * helper methods, which all go through the same cached DAOs. Images link to calendar, info and
 * interest-point items through three join tables, so image reads and cleanups always pass through
 * one of those tables. Most helper methods print SQLException and return an empty list, null or
 * false instead of throwing, while the DAO getters and the RFID/POI/crossroads/stairs create and
 * get-all methods let it propagate.
 */
package pt.aldalor.backend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.Image360Item;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.bengala.CrossRoads;
import pt.aldalor.backend.database.tables.bengala.POI;
import pt.aldalor.backend.database.tables.bengala.RfidTag;
import pt.aldalor.backend.database.tables.bengala.Stairs;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.image.ImageCalendar;
import pt.aldalor.backend.database.tables.image.ImageDao;
import pt.aldalor.backend.database.tables.image.ImageInfo;
import pt.aldalor.backend.database.tables.image.ImageInterestPoint;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.services.BackOffice;

/**
 * AzzApp Database Helper
 *
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application -- change to something appropriate for your app
    private static final String DB_NAME = "azapp.db";

    /**
     * Sentinel for getInfoItemsFiltered meaning no row limit; other methods here instead skip the
     * limit for any value that is not greater than zero.
     */
    public static final long NO_LIMIT = -1;

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DB_VERSION = 1;

    // the DAO objects servering the tables in your application
    private Dao<CalendarItem, Integer> calendarDao;
    /**
     * Each DAO field starts null and is filled on first use by its getter, so no DAO is built
     * until a caller needs it.
     */
    private Dao<InfoItem, Integer> infoDao;
    private Dao<Option, Integer> extraOptionDao;
    private Dao<Image360Item, Integer> image360Dao;

    /**
     * Held as ImageDao, so getImageDao casts the DAO that ORMLite returns for Image; that cast
     * only succeeds if the Image entity is set up to use ImageDao as its DAO class.
     */
    private ImageDao<Image, Integer> imageDao;
    /**
     * The three image join tables use String ids, unlike the entity tables, which use Integer ids.
     */
    private Dao<ImageCalendar, String> imageCalendarDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<ImageInterestPoint, String> imageInterestPointDao;


    private Dao<Beacon, Integer> beaconDao;

    private Dao<UserLike, String> userLikesDao;

    /**
     * Stored from the first getHelper call and not read anywhere in this class.
     */
    private SharedPreferences preferences;

    /**
     * DAOs for the RFID tag, POI, crossroads and stairs tables; only the private getters below
     * hand them out, so other classes reach this data through the public create/get/clear methods.
     */
    private Dao<RfidTag, Integer> rfidDao = null;
    private Dao<POI, Integer> poiDao = null;
    private Dao<CrossRoads, Integer> crDao = null;
    private Dao<Stairs, Integer> stDao = null;


    /**
     * Process-wide single helper, so every caller shares one open database and one set of cached
     * DAOs.
     */
    private static DBHelper instance = null;

    /**
     * Raw ORDER BY term that groups rows before the plain orderValue sort: positive values rank 1,
     * NULL ranks 2, zero or negative ranks 3. For example, orderValue 3, NULL, 0, 1 sorted
     * ascending gives 1, 3, then NULL, then 0.
     */
    private static String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 WHEN orderValue IS NULL THEN 2 ELSE 3 end";

    /**
     * Synchronized so two threads can't each build a helper. Only the first call's context and
     * preferences are used; later calls get the same instance and their arguments are ignored.
     */
    public static synchronized DBHelper getHelper(Context context, SharedPreferences preferences) {
        if (instance == null) {

            instance = new DBHelper(context, preferences);


        }
        return instance;
    }

    private Dao<InterestPoint, Integer> interestPointDao = null;
    private Dao<Publicity, Integer> publicityDao = null;



    /**
     * Private so that getHelper is the only way to build a helper; the null cursor factory means
     * the default SQLite cursors are used.
     */
    private DBHelper(Context context, SharedPreferences preferences) {
        super(context, DB_NAME, null, DB_VERSION);
        this.preferences = preferences;
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Creates all sixteen entity and join tables; createTableIfNotExists leaves any table that
        // already exists as it is.
        try {
            Log.i(DBHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, CalendarItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Option.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCalendar.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, Beacon.class);
            TableUtils.createTableIfNotExists(connectionSource, Image360Item.class);
            TableUtils.createTableIfNotExists(connectionSource, UserLike.class);
            TableUtils.createTableIfNotExists(connectionSource, InterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, Publicity.class);
            TableUtils.createTableIfNotExists(connectionSource, RfidTag.class);
            TableUtils.createTableIfNotExists(connectionSource, POI.class);
            TableUtils.createTableIfNotExists(connectionSource, CrossRoads.class);
            TableUtils.createTableIfNotExists(connectionSource, Stairs.class);
        } catch (SQLException e) {
            // A failure here is rethrown unchecked, so opening the database fails instead of
            // continuing with missing tables.
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same lazy pattern as every DAO getter below: build the DAO once with getDao, keep it in the
     * field, return the cached one afterwards. The check and assignment are not synchronized, so
     * two threads arriving at once may each call getDao.
     */
    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        if (calendarDao == null) {
            calendarDao = getDao(CalendarItem.class);
        }
        return calendarDao;
    }


    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        if (interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        if (publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }


    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {

            if (infoDao == null) {
                infoDao = getDao(InfoItem.class);
            }
            return infoDao;


    }

    public Dao<Option, Integer> getExtraOptionDao() throws SQLException {
        if (extraOptionDao == null) {
            extraOptionDao = getDao(Option.class);
        }
        return extraOptionDao;
    }

    /**
     * The raw ImageDao cast lets the field keep its ImageDao type while the method still returns
     * the plain Dao interface.
     */
    public Dao<Image, Integer> getImageDao() throws SQLException {
        if (imageDao == null) {
            imageDao = (ImageDao) getDao(Image.class);
        }
        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        if (imageInfoDao == null) {
            imageInfoDao = getDao(ImageInfo.class);
        }
        return imageInfoDao;
    }

    public Dao<ImageCalendar, String> getImageCalendarDao() throws SQLException {
        if (imageCalendarDao == null) {
            imageCalendarDao = getDao(ImageCalendar.class);
        }
        return imageCalendarDao;
    }

    public Dao<ImageInterestPoint, String> getImageInterestPointsDao() throws SQLException {
        if (imageInterestPointDao == null) {
            imageInterestPointDao = getDao(ImageInterestPoint.class);
        }
        return imageInterestPointDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        if (beaconDao == null) {
            beaconDao = getDao(Beacon.class);
        }
        return beaconDao;
    }

    public Dao<Image360Item, Integer> getImage360Dao() throws SQLException {
        if (image360Dao == null) {
            image360Dao = getDao(Image360Item.class);
        }
        return image360Dao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        if (userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }


    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int olderVersion, int newVersion) {
        // Upgrade only logs the two versions and changes no tables or data; DB_VERSION is 1, so no
        // upgrade path exists yet.
        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: " + olderVersion + " newVersion: " + newVersion);
        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


    /*
    rfid consumption
     */
    private Dao<RfidTag, Integer> getRfidDataDao() throws SQLException{
        // Private RFID DAO getter with the same lazy caching as the public getters; the POI,
        // stairs and crossroads getters below follow the same pattern.
        if(rfidDao == null){
            rfidDao = getDao(RfidTag.class);
        }
        return rfidDao;
    }

    private Dao<POI, Integer> getPOIDataDao() throws SQLException{
        if(poiDao == null){
            poiDao = getDao(POI.class);
        }
        return poiDao;
    }



    private Dao<Stairs, Integer> getstDataDao() throws SQLException{
        if(stDao == null){
            stDao = getDao(Stairs.class);
        }
        return stDao;
    }
    private Dao<CrossRoads, Integer> getcrDataDao() throws SQLException{
        if(crDao == null){
            crDao = getDao(CrossRoads.class);
        }
        return crDao;
    }






    /**
     * Runs on every open, after onCreate on first install, so the foreign key setting applies to
     * each connection SQLite opens.
     */
    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        super.onOpen(sqLiteDatabase);
        // Only a writable connection gets foreign key enforcement turned on; a read-only one is
        // left as SQLite opened it.
        if (!sqLiteDatabase.isReadOnly()) {
            // Enable foreign key constraints
            sqLiteDatabase.setForeignKeyConstraintsEnabled(true);
        }
    }

    /*
     * Other methods
     *
     */
    public List<Image> lookupImagesFor(Object o) throws SQLException {
        // Builds a join from Image to the link table that matches the owner's type, filtered by
        // the owner's id and sorted by the link's order column, and returns the images in that
        // order. A null or any other type sets no join and yields an empty list.
        QueryBuilder<Image, Integer> imageQb = getImageDao().queryBuilder();

        QueryBuilder<?, ?> joinImages = null;
        if (o instanceof CalendarItem) {
            joinImages = getImageCalendarDao().queryBuilder();
            joinImages.where().eq("calendarItem_id", ((CalendarItem) o).getId());
            joinImages.orderBy("order", true);
        } else if (o instanceof InfoItem) {
            joinImages = getImageInfoDao().queryBuilder();
            joinImages.where().eq("infoItem_id", ((InfoItem) o).getId());
            joinImages.orderBy("order", true);
        } else if (o instanceof InterestPoint) {
            joinImages = getImageInterestPointsDao().queryBuilder();
            joinImages.where().eq("interestPoint_id", ((InterestPoint) o).getId());
            joinImages.orderBy("order", true);
        }

        List<Image> images = new ArrayList<>();

        if (joinImages != null) {
            // Joins Image.id to the link table's image_id, so only images linked to this owner
            // come back, carrying the join's filter and order.
            images = imageQb.join("id", "image_id", joinImages).query();
        }

        return images;
    }

    /**
     * Same join as lookupImagesFor, cut to one row, so it returns the lowest-order image or null.
     * A null argument returns null before any DAO is queried; an unknown type also ends with null
     * because no join is built.
     */
    public Image lookupFirstImageFor(Object o) throws SQLException {
        QueryBuilder<Image, Integer> imageQb = getImageDao().queryBuilder();
        // The limit is set on the image query before the join is added, so the join still keeps
        // its filter and order when it runs.
        imageQb.limit(1L);
        QueryBuilder<?, ?> joinImages = null;
        if (o != null) {
            if (o instanceof CalendarItem) {
                joinImages = getImageCalendarDao().queryBuilder();
                joinImages.where().eq("calendarItem_id", ((CalendarItem) o).getId());
                joinImages.orderBy("order", true);
            } else if (o instanceof InfoItem) {
                joinImages = getImageInfoDao().queryBuilder();
                joinImages.where().eq("infoItem_id", ((InfoItem) o).getId());
                joinImages.orderBy("order", true);
            } else if (o instanceof InterestPoint) {
                joinImages = getImageInterestPointsDao().queryBuilder();
                joinImages.where().eq("interestPoint_id", ((InterestPoint) o).getId());
                joinImages.orderBy("order", true);
            }
        } else {
            return null;
        }

        List<Image> images = new ArrayList<>();

        if (joinImages != null) {
            images = imageQb.join("id", "image_id", joinImages).query();
        }

        if (!images.isEmpty()) {
            return images.get(0);
        }

        return null;
    }

    /**
     * Deletes every extra option row whose infoItem_id equals the item's id; a failure is only
     * printed, so the caller can't tell whether rows were removed.
     */
    public void clearItemExtraOptions(InfoItem o) {

        try {
            DeleteBuilder<Option, Integer> where = getExtraOptionDao().deleteBuilder();
            where.where().eq("infoItem_id", o.getId());
            where.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the owner's image links whose image_id is not among the given images, so only the
     * listed images stay linked. The link rows are deleted; the Image rows themselves are left for
     * clearUnusedImages. The type checks run in order InfoItem, CalendarItem, InterestPoint, and
     * any other object changes nothing.
     */
    public void clearItemImages(Object o, ArrayList<Image> images) {
        try {
            if ((o instanceof InfoItem) && (getImageInfoDao() != null)) {
                DeleteBuilder<ImageInfo, String> deleteBuilder = getImageInfoDao().deleteBuilder();
                // eq limits the delete to this item's links, and notIn spares the links to images
                // in the passed list.
                deleteBuilder.where().eq("infoItem_id", ((Item) o).getId()).and().notIn("image_id", images);
                int deleted = deleteBuilder.delete();
                Log.d("Info", "Deleted ids: " + deleted);
            } else if ((o instanceof CalendarItem) && (getImageCalendarDao() != null)) {
                DeleteBuilder<ImageCalendar, String> deleteBuilder = getImageCalendarDao().deleteBuilder();
                deleteBuilder.where().eq("calendarItem_id", ((Item) o).getId()).and().notIn("image_id", images);
                deleteBuilder.delete();
            } else if ((o instanceof InterestPoint) && (getImageInterestPointsDao() != null)) {
                DeleteBuilder<ImageInterestPoint, String> deleteBuilder = getImageInterestPointsDao().deleteBuilder();
                deleteBuilder.where().eq("interestPoint_id", ((InterestPoint) o).getId()).and().notIn("image_id", images);
                deleteBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every Image row that no info, calendar or interest-point link still points to. It
     * gathers the ids referenced from all three link tables, duplicates included, and then deletes
     * images whose id is outside that set.
     */
    public void clearUnusedImages() {
        List<Integer> ids = new ArrayList<>();

        try {

            // The three link tables are read in full here, so this costs time in proportion to the
            // total number of links.
            for (ImageInfo image : getImageInfoDao().queryForAll()) {
                ids.add(image.getImage().getId());
            }
            for (ImageCalendar image : getImageCalendarDao().queryForAll()) {
                ids.add(image.getImage().getId());
            }
            for (ImageInterestPoint image : getImageInterestPointsDao().queryForAll()) {
                ids.add(image.getImage().getId());
            }


            DeleteBuilder<Image, Integer> deleteBuilder = getImageDao().deleteBuilder();
            deleteBuilder.where().notIn("id", ids);
            deleteBuilder.prepare();

            int delete = deleteBuilder.delete();

            Log.i("Deleted ", delete + " unused imaged");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all 360 images sorted by order_value ascending, or null if the query fails.
     */
    public List<Image360Item> getImages360() {
        try {
            QueryBuilder<Image360Item, Integer> imageQb = getImage360Dao().queryBuilder();
            imageQb.orderBy("order_value", true);
            return getImage360Dao().query(imageQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filters info items on one column equal to a value, but only when both are non-null; a
     * "category" value is passed through BackOffice stripAccents first, so the stored category
     * column is matched with accents removed. orderBy must be non-null because equals is called on
     * it.
     */
    public List<InfoItem> getInfoItemsFiltered(String column, String value, long limit, String orderBy, boolean ascending) {
        try {
            QueryBuilder<InfoItem, Integer> infoItemQb = getInfoDao().queryBuilder();
            if ((column != null) && (value != null)) {
                if (column.equals("category")) {
                    infoItemQb.where().eq(column, BackOffice.Companion.stripAccents(value));
                } else {
                    infoItemQb.where().eq(column, value);
                }
            }
            // When sorting by orderValue, the CASE grouping comes first, so positive values lead,
            // NULLs follow and zero or negative values go last, each group then sorted by
            // orderValue in the requested direction.
            if (orderBy.equals("orderValue")) {
                infoItemQb.orderByRaw(caseOrderBy);
            }
            infoItemQb.orderBy(orderBy, ascending);
            // Only the exact NO_LIMIT value skips the limit; for example limit 5 returns at most
            // five rows.
            if (limit != NO_LIMIT) {
                infoItemQb.limit(limit);
            }
            // On failure an empty list is returned, so callers never receive null from this
            // method.
            return getInfoDao().query(infoItemQb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }


    /**
     * Empties the info item, calendar item, option and interest point tables and leaves the
     * images, link tables, likes and other tables in place. An error stops the remaining clears
     * and is only printed.
     */
    public void deleteLanguageDependentContent() {
        try {
            TableUtils.clearTable(getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(getConnectionSource(), CalendarItem.class);
            TableUtils.clearTable(getConnectionSource(), Option.class);
            TableUtils.clearTable(getConnectionSource(), InterestPoint.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one like row matches both the item id and the user id; a query failure is
     * reported as false, the same as not liked.
     */
    public boolean userLikesItem(Item item, int userID) {
        try {
            QueryBuilder<UserLike, String> userLikeQb = getUserLikesDao().queryBuilder();
            userLikeQb.where().eq("itemId", item.getId()).and().eq("userId",userID);
            PreparedQuery<UserLike> prepare = userLikeQb.prepare();
            List<UserLike> userLikes = getUserLikesDao().query(prepare);
            return userLikes.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves changes to an existing info or calendar item through its own DAO; any other Item
     * subtype is silently ignored.
     */
    public void updateItem(Item item) {
        try {
            if (item instanceof InfoItem) {
                getInfoDao().update((InfoItem) item);
            } else if (item instanceof CalendarItem){
                getCalendarDao().update((CalendarItem)item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate inserts the like, or updates the existing row when one with the same id is
     * already stored.
     */
    public void likeItem(Item item, int userId) {
        try {
            getUserLikesDao().createOrUpdate(new UserLike(item, userId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all like rows for this item and user pair, so repeating the call when nothing
     * matches has no effect.
     */
    public void dislikeItem(Item item, int userId) {
        try {
            DeleteBuilder<UserLike, String> deleteBuilder = getUserLikesDao().deleteBuilder();

            deleteBuilder.where().eq("itemId", item.getId()).and().eq("userId",userId);

            getUserLikesDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns interest points sorted by distance first, with the CASE grouping and orderValue only
     * breaking ties between equal distances. Any limit of zero or less means all rows, and on any
     * exception the list is empty or holds what was added before the failure.
     */
    public List<InterestPoint> getPOIs(long limit) {
        List<InterestPoint> interestPoints = new ArrayList<>();
        try {
            QueryBuilder<InterestPoint, Integer> queryBuilder = getInterestPointsDao().queryBuilder();
            queryBuilder.orderBy("distance", true);
            queryBuilder.orderByRaw(caseOrderBy);
            queryBuilder.orderBy("orderValue", true);

            if (limit > 0) {
                queryBuilder.limit(limit);
            }

            interestPoints.addAll(getInterestPointsDao().query(queryBuilder.prepare()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return interestPoints;
    }

    /**
     * Returns calendar items sorted by beginTimeInMillis ascending with no date filter, so past
     * events are included. The boxed limit is unboxed in the comparison, so a null limit throws;
     * zero or less means no limit, and a query failure returns null.
     */
    public List<CalendarItem> getCurrentCalendarEvents(Long limit) {

        try {
            QueryBuilder<CalendarItem, Integer> queryBuilder = getCalendarDao().queryBuilder();
            queryBuilder.orderBy("beginTimeInMillis", true);
            if (limit > 0) {
                queryBuilder.limit(limit);
            }
            return getCalendarDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns publicity rows whose type equals the given value and whose active flag is true,
     * sorted by order ascending, within the date window built below. A limit of zero or less
     * returns every match, and a null limit throws on unboxing.
     */
    public List<Publicity> queryForActivePublicityWithType(Integer nearsSlider, Long limit) {

        // The current local day is formatted as text and compared as text against date(startDate)
        // and date(endDate) in the raw clause, so both days are included. A NULL startDate or
        // endDate leaves that side of the window open.
        String nowDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // Each condition is joined with and(), so a row must match the type, be active and fall
        // inside the date window; the date text is built from the formatted day and placed
        // straight into the raw clause.
        try {
            QueryBuilder<Publicity, Integer> queryBuilder = getPublicityDao().queryBuilder();

            queryBuilder.orderBy("order", true)
                    .where()
                    .eq("type", nearsSlider)
                    .and()
                    .eq( "active", true)
                    .and()
                    .raw("( startDate is null OR  '"+nowDate+"' >= date(startDate)) and ( endDate is null OR  '"+nowDate+"' <= date(endDate))");

            if (limit > 0) {
                queryBuilder.limit(limit);
            }
            return getPublicityDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Keeps interest points whose distance is at most the given value, nearest first; quantity of
     * zero or less returns all of them, and a failure returns an empty list.
     */
    public List<InterestPoint> getNearestPOIs(long minDistance, long quantity) {
        try {
            QueryBuilder<InterestPoint, Integer> queryBuilder = getInterestPointsDao().queryBuilder();
            queryBuilder.where().le("distance", minDistance);
            queryBuilder.orderBy("distance", true);

            if (quantity > 0) {
                queryBuilder.limit(quantity);
            }

            return getInterestPointsDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }



    /*
    RFIDS
     */
    public void clearRFIDTags(ConnectionSource connectionSource){
        // Empties the RFID tag table through the connection source the caller passes in rather
        // than this helper's own; errors are only printed.
        try {
            TableUtils.clearTable(connectionSource, RfidTag.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the tag, or updates it when its id is already stored; errors reach the caller.
     */
    public void createRFIDTag(RfidTag rfidTag) throws SQLException {
        this.getRfidDataDao().createOrUpdate(rfidTag);
    }

    public List<RfidTag> getRfidTags() throws SQLException {
        return this.getRfidDataDao().queryForAll();
    }

    /**
     * Finds the first tag whose internal_id equals the given text, or null when none matches or
     * the query fails. Building the query builder sits outside the try, so a failure to get the
     * DAO still reaches the caller.
     */
    public RfidTag getRfidTagWithID(String id) throws SQLException {
        QueryBuilder<RfidTag, Integer> queryBuilder = this.getRfidDataDao().queryBuilder();
        try{
            queryBuilder.where().eq("internal_id",id);
            List<RfidTag> tags = queryBuilder.query();
            if(tags.size() >0){
                return tags.get(0);
            }
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /*
    POI´S UTAD
     */

    public void clearPOIs(ConnectionSource connectionSource){
        // Empties the POI table through the caller's connection source; the same pattern is used
        // for the crossroads and stairs tables below.
        try {
            TableUtils.clearTable(connectionSource, POI.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createPOI(POI poi) throws SQLException {
        this.getPOIDataDao().createOrUpdate(poi);
    }

    public List<POI> getPOIUtad() throws SQLException {
        return this.getPOIDataDao().queryForAll();
    }

    /**
     * Returns POIs whose categoria column equals the given number, or null if the query fails,
     * which callers must tell apart from an empty list.
     */
    public List<POI> getPoiWithCategory(int category) throws SQLException {
        QueryBuilder<POI, Integer> queryBuilder = getPOIDataDao().queryBuilder();
        try {
            queryBuilder.where().eq("categoria",category);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getRfidTagWithID, on the POI table: first match on internal_id, or null.
     */
    public POI getPoiWithID(String id) throws SQLException {
        QueryBuilder<POI, Integer> queryBuilder = this.getPOIDataDao().queryBuilder();
        try{
            queryBuilder.where().eq("internal_id",id);
            List<POI> pois = queryBuilder.query();
            if(pois.size() >0){
                return pois.get(0);
            }
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        return null;
    }



    /*
    Cross-Roads
     */

     public void clearCrs(ConnectionSource connectionSource){
        // Empties the crossroads table through the caller's connection source; errors are printed
        // and not rethrown.
        try {
            TableUtils.clearTable(connectionSource, CrossRoads.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates one crossroads row by its id; a failure is thrown to the caller.
     */
    public void createCR(CrossRoads crossRoads) throws SQLException {
        this.getcrDataDao().createOrUpdate(crossRoads);
    }

    public List<CrossRoads> getCRs() throws SQLException {
        return this.getcrDataDao().queryForAll();
    }


    

    /*
    Stairs
     */

    public void clearSts(ConnectionSource connectionSource){
        // Empties the stairs table through the caller's connection source; errors are printed and
        // not rethrown.
        try {
            TableUtils.clearTable(connectionSource, Stairs.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates one stairs row by its id; a failure is thrown to the caller.
     */
    public void createST(Stairs stairs) throws SQLException {
        this.getstDataDao().createOrUpdate(stairs);
    }

    /**
     * Returns every stairs row in whatever order the database gives back, since no ordering is
     * applied.
     */
    public List<Stairs> getSTs() throws SQLException {
        return this.getstDataDao().queryForAll();
    }
}
