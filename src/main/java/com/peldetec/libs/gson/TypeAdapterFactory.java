package com.peldetec.libs.gson;

import com.peldetec.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
  /**
   * Return null when this factory does not handle the requested type.
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
