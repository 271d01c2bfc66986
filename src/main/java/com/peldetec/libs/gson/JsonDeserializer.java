package com.peldetec.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
  /**
   * Throw JsonParseException when the element cannot become a T.
   */
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
