package com.peldetec.libs.gson;

/**
 * Constants run from most to least permissive parsing.
 */
public enum Strictness {
  LENIENT,

  LEGACY_STRICT,

  STRICT
}
