/*
 * Gson adapter that writes and reads java.sql.Time as 12-hour clock text in the "hh:mm:ss a"
 * pattern, with a factory that matches only that raw type. JSON null maps to null both ways.
 * Unparseable text becomes a JsonSyntaxException carrying the input string.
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
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Adapter for java.sql.Time.
 */
public final class SqlTimeTypeAdapter extends TypeAdapter<Time> {

  public static final TypeAdapterFactory TIME_FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      return typeToken.getRawType() == Time.class
          ? (TypeAdapter<T>) new SqlTimeTypeAdapter()
          : null;
    }
  };

  /**
   * The pattern has only time fields, so parsing leaves the date at the epoch day in the default
   * time zone and drops milliseconds; "02:30:15 PM" reads as 14:30:15. The AM/PM marker text
   * follows the default locale.
   */
  public final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

  public SqlTimeTypeAdapter() {
  }

  @Override
  public void write(JsonWriter out, Time value) throws IOException {
    writeTime(out, value);
  }

  @Override
  public Time read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();

    try {
      // The whole parse and conversion run under the lock, because the shared SimpleDateFormat is
      // not thread-safe.
      synchronized (this) {
        java.util.Date date = timeFormat.parse(s);
        return new Time(date.getTime());
      }
    } catch (ParseException e) {
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path " + in.u(), e);
    }

  }

  public void writeTime(JsonWriter out, Time value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }
    String timeFormatAsString;
    synchronized (this) {
      timeFormatAsString = timeFormat.format(value);
    }
    out.value(timeFormatAsString);
  }
}
