package com.peldetec.libs.gson.internal.bind;

import com.peldetec.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

  /**
   * Returns the adapter that actually writes values for this type.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
