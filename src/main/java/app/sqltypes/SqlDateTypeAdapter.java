/*
 * Gson adapter that reads and writes java.sql.Date as text in the "MMM d, yyyy" pattern, with a
 * factory that offers the adapter only for that exact raw type. Reads accept JSON null and wrap
 * parse failures in JsonSyntaxException. Writes emit null for a null value.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import reflect.typetoken.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Adapter for java.sql.Date.
 */
public final class SqlDateTypeAdapter extends TypeAdapter<Date> {

  public static final TypeAdapterFactory DATE_FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      // Returning null for every other type tells Gson to keep looking in its other factories.
      // Each match gets a new adapter instance.
      return typeToken.getRawType() == java.sql.Date.class
          ? (TypeAdapter<T>) new SqlDateTypeAdapter()
          : null;
    }
  };

  /**
   * The pattern uses the default locale and time zone and holds no time of day, so a written value
   * reads back at midnight of the same day.
   */
  public final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

  public SqlDateTypeAdapter() {
  }

  @Override
  public void write(JsonWriter out, Date value) throws IOException {
    writeDate(out, value);
  }

  @Override
  public java.sql.Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    try {
      java.util.Date date;
      // SimpleDateFormat keeps mutable state, so both parse and format lock on the adapter.
      synchronized (this) {
        date = dateFormat.parse(s);
      }
      return new java.sql.Date(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.u(), e);
    }
  }

  public void writeDate(JsonWriter out, java.sql.Date value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }
    String dateFormatAsString;
    synchronized (this) {
      dateFormatAsString = dateFormat.format(value);
    }
    out.value(dateFormatAsString);
  }
}
