package com.peldetec.libs.gson;

import com.peldetec.libs.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
  /**
   * Reads the next number token and picks which Number subtype to return.
   */
  Number readNumber(JsonReader in) throws IOException;
}
