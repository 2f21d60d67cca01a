/*
 * Stand-in for the platform's AfterDeleteRowEventArgs: rows of an entry were deleted (which ones,
 * no caller asks).
 */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
