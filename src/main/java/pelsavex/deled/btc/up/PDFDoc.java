/*
 * Holds a document's name and path as plain mutable fields, with setters for both and a getter
 * only for the path.
 */
package pelsavex.deled.btc.up;

public class PDFDoc {
    String name;
    String path;

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
