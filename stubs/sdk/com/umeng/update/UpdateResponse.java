/*
 * Stand-in for the Umeng update SDK (not served by any registry): the new version an update check
 * found. The stand-in never finds one, so this carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
