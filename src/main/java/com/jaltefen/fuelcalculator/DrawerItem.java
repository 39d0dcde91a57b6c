package com.jaltefen.fuelcalculator;

/**
 * One row of the navigation drawer: a header made from a title, or an item made from a name and an
 * icon. getTitle() is null for items, which is how MainActivity tells the two apart.
 */
public class DrawerItem {
    private String title;
    private String itemName;
    private int imgResID;

    // Header row
    public DrawerItem(String title) {
        this.title = title;
    }

    // Item row
    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    public String getTitle() {
        return title;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }
}
