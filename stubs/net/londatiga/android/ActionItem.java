/*
 * Stand-in for ActionItem of the QuickAction popup library, which no registry here serves.
 * Written for this project from its callers: one titled entry of a QuickAction.
 */
package net.londatiga.android;

public class ActionItem {

    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
