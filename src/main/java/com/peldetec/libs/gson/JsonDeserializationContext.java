package com.peldetec.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
  /**
   * Hands a nested element back to the configured adapters for typeOfT.
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
