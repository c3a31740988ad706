package unnamed;

/** One entry of a json_info file: an asset's path below its folder and its size in bytes. */
public final class AssetFileInfo {
    public final String name;
    public final long size;

    public AssetFileInfo(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
