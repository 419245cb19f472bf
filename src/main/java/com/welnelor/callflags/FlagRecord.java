/*
 * Mutable holder for one call's flag row, filled by getFlag and edited by toggleFlag.
 */
package com.welnelor.callflags;

public class FlagRecord {

    public Boolean flagged;
    public Long due;
    public String message;
    public Long reminder;
    public Integer reminderOffset;
    public String assignedToUsername;
    public String assignedToName;

}
