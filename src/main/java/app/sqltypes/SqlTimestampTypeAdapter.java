/*
 * Gson adapter for java.sql.Timestamp that reuses whatever java.util.Date adapter the Gson
 * instance has, so the text format follows that Gson's date configuration. Reading converts the
 * parsed Date to a Timestamp by milliseconds. Writing passes the Timestamp straight to the date
 * adapter, since Timestamp is a java.util.Date.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import reflect.typetoken.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Adapter for java.sql.Timestamp.
 */
public class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {

  public static final TypeAdapterFactory TIMESTAMP_FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      if (typeToken.getRawType() != Timestamp.class) {
        return null;
      }

      // The adapter is fetched from the Gson passed to create, so any date settings registered on
      // that Gson apply.
      final TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };

  public final TypeAdapter<Date> dateAdapter;

  public SqlTimestampTypeAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override
  public void write(JsonWriter out, Timestamp value) throws IOException {
    writeTimestamp(out, value);
  }

  @Override
  public Timestamp read(JsonReader in) throws IOException {
    // A null from the date adapter stays null. The new Timestamp carries only millisecond
    // precision.
    Date date = dateAdapter.read(in);
    return date != null
        ? new Timestamp(date.getTime())
        : null;
  }

  public void writeTimestamp(JsonWriter out, Timestamp value) throws IOException {
    dateAdapter.write(out, value);
  }
}
