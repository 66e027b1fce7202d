/*
 * A menu entry made of a title and an icon id, where isActived starts false.
 */
package org.galnedor.galnedor.app.model;

public class SlideMenuModel {
    public String title;
    public int icon;
    public boolean isActived;

    public SlideMenuModel(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }
}
