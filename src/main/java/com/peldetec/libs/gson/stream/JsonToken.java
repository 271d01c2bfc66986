package com.peldetec.libs.gson.stream;

public enum JsonToken {

  BEGIN_ARRAY,

  END_ARRAY,

  BEGIN_OBJECT,

  END_OBJECT,

  NAME,

  STRING,

  NUMBER,

  BOOLEAN,

  NULL,

  /**
   * Reported once the input is exhausted after the top-level value.
   */
  END_DOCUMENT
}
