package com.peldetec.libs.gson;

import java.lang.reflect.Type;

/**
 * Supplies the object that deserialization then fills for the given type.
 */
public interface InstanceCreator<T> {
  T createInstance(Type type);
}
