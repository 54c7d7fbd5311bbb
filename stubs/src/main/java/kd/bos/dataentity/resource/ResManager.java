/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Gives the text itself (no translations here), formatted with the args when there are any.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
