/*
 * Holds one navigation entry with a title, an icon int and a header flag; the two-argument
 * constructor makes a non-header entry.
 */
package com.norvevel.dbus.adapter;

public class NavigationItemAdapter {
    public String title;
    public int icon;
    public boolean isHeader;
    public NavigationItemAdapter(String title, int icon) 
    {
        this(title, icon, false);
    }
    public NavigationItemAdapter(String title, int icon, boolean header)
    {
        this.title = title;
        this.icon = icon;
        this.isHeader = header;
    }
}
