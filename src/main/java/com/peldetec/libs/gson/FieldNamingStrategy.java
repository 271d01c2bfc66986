package com.peldetec.libs.gson;

import java.lang.reflect.Field;

/**
 * Maps a Java field to the JSON member name used for it.
 */
public interface FieldNamingStrategy {
  String translateName(Field f);
}
