/**
 * Caches loaded images by name in one shared static array. loadEntry searches it linearly by name;
 * on a miss it builds, loads and optionally cuts a new entry, then appends it.
 */
public final class ImageCache {

    public static ImageEntry[] entries;

    public static ImageEntry loadEntry(String name, String path) {
        ImageEntry entry = null;

        boolean found = false;
        // On a hit the stored entry comes back and path is ignored, so a later request with the
        // same name but another path still gets the first image.
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (entries[i].name.equals(name)) {
                entry = entries[i];
                found = true;
                break;
            }
        }
        if (!found) {
            entry = new ImageEntry();
            entry.setName(name);
            entry.load(path);
            if (GameMIDlet.self.cutSpLibImg) {
                entry.cutImage();
            }
            if (entries == null) {
                entries = new ImageEntry[1];
            } else {
                // The array grows by one slot per miss, so each new entry copies every existing
                // reference once.
                ImageEntry[] tempEntries = new ImageEntry[entries.length + 1];
                System.arraycopy(entries, 0, tempEntries, 0, entries.length);
                entries = tempEntries;
            }
            entries[entries.length - 1] = entry;
        }
        return entry;
    }
}
