/*
 * Stand-in for DataFixerUpper's data format operations. The stand-in keeps only what its codecs
 * read: a value's string, number, list or map form.
 */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    T createString(String value);
}
