/* Stand-in for com.gu:option (see Option): a function that returns nothing. */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
