package com.peldetec.libs.gson.internal;

public interface ObjectConstructor<T> {
  /**
   * Each call yields an object for deserialization to populate.
   */
  T construct();
}
