/*
 * Plain mutable holder for one library row. It is filled field by field from a cursor and read
 * when a song is inserted or played. id is 0 until set, and DBManager ignores it on insert because
 * the database assigns ids. No field is checked, so any of them may be null.
 */
package ml.yike.yueyin.entity;

/**
 * One song of the library, as DBManager stores it.
 */
public class MusicInfo {
    private int id;
    private String name;
    private String singer;
    private String path;
    private String parentPath;
    private String firstLetter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }
}
