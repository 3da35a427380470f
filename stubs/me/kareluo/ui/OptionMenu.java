// Stand-in for the kareluo PopupMenu library (option menu item): called members only.
package me.kareluo.ui;

public class OptionMenu {
    final String title;

    public OptionMenu(String title) {
        this.title = title;
    }
}
