package com.rendario.addressables.metadata;

/** Catalog encodings: a ".bin" catalog package is BINARY, any other is JSON. */
public enum CatalogContentFormat {
    JSON,
    BINARY
}
