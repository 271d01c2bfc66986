package com.peldetec.libs.gson.internal;

import com.peldetec.libs.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {

  /**
   * Volatile so a value set once is visible to every reading thread.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
