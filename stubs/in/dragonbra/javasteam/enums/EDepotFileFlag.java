// Stand-in for JavaSteam's EDepotFileFlag: flags of a depot manifest's file entries.
package in.dragonbra.javasteam.enums;

public enum EDepotFileFlag {
    Executable(32), Directory(64), Symlink(512);

    private final int code;

    EDepotFileFlag(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
