package com.peldetec.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
  public JsonElement serialize(Object src);
  /**
   * Pass typeOfSrc when the runtime class loses generic type arguments.
   */
  public JsonElement serialize(Object src, Type typeOfSrc);
}
