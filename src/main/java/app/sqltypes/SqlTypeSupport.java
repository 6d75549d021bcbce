/*
 * Decides once, at class load, whether java.sql types are available, and publishes the matching
 * Gson date types and adapter factories as static fields. When java.sql.Date cannot be loaded,
 * every one of those fields is null, so callers must check SQL_SUPPORTED before using them.
 */
package app.sqltypes;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter;

import java.sql.Timestamp;

public abstract class SqlTypeSupport {
  public static final boolean SQL_SUPPORTED;
  public static DefaultDateTypeAdapter.DateType SQL_DATE_TYPE;
  public static DefaultDateTypeAdapter.DateType SQL_TIMESTAMP_TYPE;
  public static TypeAdapterFactory DATE_FACTORY;
  public static TypeAdapterFactory TIME_FACTORY;
  public static TypeAdapterFactory TIMESTAMP_FACTORY;
  static {
    // The java.sql types are only set up when java.sql.Date can be loaded
    boolean sqlTypesSupport;
    try {
      Class.forName("java.sql.Date");
      sqlTypesSupport = true;
    } catch (ClassNotFoundException e) {
      sqlTypesSupport = false;
    }
    SQL_SUPPORTED = sqlTypesSupport;


    if (SQL_SUPPORTED) {
      // Each DateType converts a parsed java.util.Date into the SQL subtype by copying its epoch
      // milliseconds.
      SQL_DATE_TYPE = new DefaultDateTypeAdapter.DateType<java.sql.Date>(java.sql.Date.class) {
        @Override public java.sql.Date deserialize(java.util.Date date) {
          return new java.sql.Date(date.getTime());
        }
      };
      SQL_TIMESTAMP_TYPE = new DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
        @Override public Timestamp deserialize(java.util.Date date) {
          return new Timestamp(date.getTime());
        }
      };

      // The factories are the same static instances each adapter class defines, not new ones.
      DATE_FACTORY = SqlDateTypeAdapter.DATE_FACTORY;
      TIME_FACTORY = SqlTimeTypeAdapter.TIME_FACTORY;
      TIMESTAMP_FACTORY = SqlTimestampTypeAdapter.TIMESTAMP_FACTORY;
    }else{
      SQL_DATE_TYPE = null;
      SQL_TIMESTAMP_TYPE = null;
      DATE_FACTORY = null;
      TIME_FACTORY = null;
      TIMESTAMP_FACTORY = null;
    }
  }
}
