package welrerio.meshblelight.data;

/**
 * A song on the device: its title, its file, and whether it is ticked in the song list.
 */
public class MusicItem {
    private final String name;
    private final String path;
    private boolean selected;

    public MusicItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
