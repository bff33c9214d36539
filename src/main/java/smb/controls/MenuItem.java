package smb.controls;

/**
 * One entry of a menu or picker: an id the caller acts on, the text shown, and any object the
 * caller hands along.
 */
public class MenuItem {
    public int id;
    public String text;
    public Object data;

    public MenuItem(int id, String text) {
        this(id, text, null);
    }

    public MenuItem(int id, String text, Object data) {
        this.id = id;
        this.text = text;
        this.data = data;
    }
}
