package com.peldetec.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
  /**
   * Builds the JSON tree for src; typeOfSrc may carry generic information.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
