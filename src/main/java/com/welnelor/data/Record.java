/*
 * Plain holder for a named, described item whose priority starts at zero.
 */
package com.welnelor.data;

public class Record
{
    public String   name;
    public String   description;
    public Integer  priority = 0;
}
