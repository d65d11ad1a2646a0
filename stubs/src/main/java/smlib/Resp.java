/*
 * Stands in for the outside library smlib (the switch manager client). This is not that library:
 * it is a small replacement written for this project, holding only what the project's code uses.
 */
package smlib;

/** One answer of the switch manager: the HTTP status and the body as text (UTF-8). */
public class Resp {

    /** HTTP status code of the answer. */
    public int status;

    /** Body of the answer as text; callers parse it with fastjson or show it as a message. */
    public String content;

    public Resp(int status, String content) {
        this.status = status;
        this.content = content;
    }

    @Override
    public String toString() {
        return "Resp{status=" + status + ", content=" + content + "}";
    }
}
