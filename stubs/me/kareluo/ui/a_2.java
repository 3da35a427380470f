// Stand-in for the kareluo PopupMenu library (option menu item): called members only.
package me.kareluo.ui;

public class a_2 {
    final String title;

    public a_2(String title) {
        this.title = title;
    }
}
