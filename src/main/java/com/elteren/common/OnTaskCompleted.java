/*
 * Callback interface that receives a variable number of untyped result values.
 */
package com.elteren.common;

public interface OnTaskCompleted
{
    void onTaskCompleted(Object... params);
}
