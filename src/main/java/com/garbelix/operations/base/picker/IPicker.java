/*
 * The contract for picking up to count files for one item in a given format.
 */
package com.garbelix.operations.base.picker;

public interface IPicker {
    void pickup(int count, String itemId, String format);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
