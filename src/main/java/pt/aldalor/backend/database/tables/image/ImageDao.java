package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The DAO class named by Image's table, so DBHelper can keep it as an ImageDao.
 */
public class ImageDao<T, ID> extends BaseDaoImpl<T, ID> {

    public ImageDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
